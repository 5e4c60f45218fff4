/*
 * Pushes server data to clients from two NeoForge events. The datapack sync event sends the parsed
 * structures, variant rules and buildable structures. A player login sends the server's saved
 * helper slot overrides and structure categories. Each event builds its packets once, and the same
 * instances go to every player it covers.
 */
package io.sylalio.mods.mm.net;

import io.sylalio.mods.mm.builder.structure.BuildableStructureRegistry;
import io.sylalio.mods.mm.builder.structure.variant.VariantRules;
import io.sylalio.mods.mm.net.packet.BuildableStructureSyncPkt;
import io.sylalio.mods.mm.net.packet.HelperSlotsSyncPkt;
import io.sylalio.mods.mm.net.packet.StructureCategoriesSyncPkt;
import io.sylalio.mods.mm.net.packet.StructureSyncPkt;
import io.sylalio.mods.mm.net.packet.VariantRulesSyncPkt;
import io.sylalio.mods.mm.structure.HelperSlotOverrides;
import io.sylalio.mods.mm.structure.StructureManager;
import io.sylalio.mods.mm.tool.StructureCategories;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Sends clients what the server read: the data pack contents, and the saved helper slot overrides and gallery categories. */
@EventBusSubscriber(modid = "mm")
public final class DataSync {

    /**
     * Only static event handlers; never instantiated.
     */
    private DataSync() {
    }

    /** NeoForge posts this for a player joining and, after a reload, for every player. */
    @SubscribeEvent
    public static void onDatapackSync(OnDatapackSyncEvent event) {
        // Packets are built before the loop, so each player is sent the same snapshot.
        StructureSyncPkt structures = StructureSyncPkt.of(StructureManager.STRUCTURES.values());
        VariantRulesSyncPkt variants = new VariantRulesSyncPkt(VariantRules.SERVER.json());
        // List.copyOf freezes the registry's current entries into the packet.
        BuildableStructureSyncPkt buildable = new BuildableStructureSyncPkt(List.copyOf(BuildableStructureRegistry.SERVER.all()));
        // All three packets are sent to each player in one call.
        event.getRelevantPlayers().forEach(player -> PacketDistributor.sendToPlayer(player, structures, variants, buildable));
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // Only a server player has the server data to read.
        if (event.getEntity() instanceof ServerPlayer player) {
            // Both snapshots are taken at login, per player.
            PacketDistributor.sendToPlayer(player, new HelperSlotsSyncPkt(HelperSlotOverrides.get(player.getServer()).snapshot()),
                new StructureCategoriesSyncPkt(StructureCategories.get(player.getServer()).snapshot()));
        }
    }
}
