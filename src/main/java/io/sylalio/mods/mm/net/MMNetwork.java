/*
 * Registers every custom network payload of the mod on NeoForge's payload event, pairing each
 * payload type with its stream codec, its handler and the direction it may travel. playToClient
 * entries are sent by the server and handled on the client, and playToServer entries go the other
 * way. Some features span both directions: the HelperSlotEditPkt handler, for one, answers an
 * accepted edit by sending HelperSlotsSyncPkt to all players.
 */
package io.sylalio.mods.mm.net;

import io.sylalio.mods.mm.net.packet.AssemblyPkt;
import io.sylalio.mods.mm.net.packet.BuildableStructureSyncPkt;
import io.sylalio.mods.mm.net.packet.ControllerSettingsPkt;
import io.sylalio.mods.mm.net.packet.CycleLinkerModePkt;
import io.sylalio.mods.mm.net.packet.HelperSlotEditPkt;
import io.sylalio.mods.mm.net.packet.HelperSlotsSyncPkt;
import io.sylalio.mods.mm.net.packet.MMConfigEditPkt;
import io.sylalio.mods.mm.net.packet.MMConfigRequestPkt;
import io.sylalio.mods.mm.net.packet.MMConfigSyncPkt;
import io.sylalio.mods.mm.net.packet.OpenMachineScreenPkt;
import io.sylalio.mods.mm.net.packet.PortConfigPkt;
import io.sylalio.mods.mm.net.packet.ProcessesSyncPkt;
import io.sylalio.mods.mm.net.packet.SelectRecipePkt;
import io.sylalio.mods.mm.net.packet.StructureCategoriesSyncPkt;
import io.sylalio.mods.mm.net.packet.StructureCategoryEditPkt;
import io.sylalio.mods.mm.net.packet.StructureSyncPkt;
import io.sylalio.mods.mm.net.packet.ToggleRedstoneModePkt;
import io.sylalio.mods.mm.net.packet.ToolDismantlePkt;
import io.sylalio.mods.mm.net.packet.ToolBuildPkt;
import io.sylalio.mods.mm.net.packet.ToolHudPkt;
import io.sylalio.mods.mm.net.packet.ToolMeStockPkt;
import io.sylalio.mods.mm.net.packet.ToolMeStockRequestPkt;
import io.sylalio.mods.mm.net.packet.ToolRotatePkt;
import io.sylalio.mods.mm.net.packet.ToolSettingsPkt;
import io.sylalio.mods.mm.net.packet.VariantRulesSyncPkt;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/// Single registration point for every mod payload.
@EventBusSubscriber(modid = "mm", bus = EventBusSubscriber.Bus.MOD)
public class MMNetwork {
    /**
     * This version tag is given to the registrar for all payloads below, and client and server
     * compare it during connection negotiation.
     */
    private static final String PROTOCOL_VERSION = "1";

    /**
     * Runs once on the mod event bus during startup and is found through the class annotation. A
     * payload left out here cannot be sent or received.
     */
    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // Each payload is identified on the wire by the id in its TYPE, so every TYPE registered
        // here must be distinct.
        PayloadRegistrar registrar = event.registrar(PROTOCOL_VERSION);
        // The lambdas forward to each packet's static handle(). The handlers of the helper slot
        // packets queue their work with enqueueWork, so it runs on the main game thread rather
        // than the network thread.
        registrar.playToClient(StructureSyncPkt.TYPE, StructureSyncPkt.STREAM_CODEC, (pkt, ctx) -> StructureSyncPkt.handle(pkt, ctx));
        registrar.playToClient(VariantRulesSyncPkt.TYPE, VariantRulesSyncPkt.STREAM_CODEC, (pkt, ctx) -> VariantRulesSyncPkt.handle(pkt, ctx));
        registrar.playToClient(ProcessesSyncPkt.TYPE, ProcessesSyncPkt.STREAM_CODEC, (pkt, ctx) -> ProcessesSyncPkt.handle(pkt, ctx));
        // Server-bound payloads carry the sending player in the context. The HelperSlotEditPkt
        // handler uses it to check permission level and the open menu before acting.
        registrar.playToServer(ToggleRedstoneModePkt.TYPE, ToggleRedstoneModePkt.STREAM_CODEC, (pkt, ctx) -> ToggleRedstoneModePkt.handle(pkt, ctx));
        registrar.playToServer(OpenMachineScreenPkt.TYPE, OpenMachineScreenPkt.STREAM_CODEC, (pkt, ctx) -> OpenMachineScreenPkt.handle(pkt, ctx));
        registrar.playToServer(SelectRecipePkt.TYPE, SelectRecipePkt.STREAM_CODEC, (pkt, ctx) -> SelectRecipePkt.handle(pkt, ctx));
        registrar.playToServer(ControllerSettingsPkt.TYPE, ControllerSettingsPkt.STREAM_CODEC, (pkt, ctx) -> ControllerSettingsPkt.handle(pkt, ctx));
        registrar.playToServer(CycleLinkerModePkt.TYPE, CycleLinkerModePkt.STREAM_CODEC, (pkt, ctx) -> CycleLinkerModePkt.handle(pkt, ctx));
        registrar.playToServer(ToolRotatePkt.TYPE, ToolRotatePkt.STREAM_CODEC, (pkt, ctx) -> ToolRotatePkt.handle(pkt, ctx));
        registrar.playToServer(ToolDismantlePkt.TYPE, ToolDismantlePkt.STREAM_CODEC, (pkt, ctx) -> ToolDismantlePkt.handle(pkt, ctx));
        registrar.playToServer(ToolBuildPkt.TYPE, ToolBuildPkt.STREAM_CODEC, (pkt, ctx) -> ToolBuildPkt.handle(pkt, ctx));
        registrar.playToServer(ToolSettingsPkt.TYPE, ToolSettingsPkt.STREAM_CODEC, (pkt, ctx) -> ToolSettingsPkt.handle(pkt, ctx));
        registrar.playToClient(ToolHudPkt.TYPE, ToolHudPkt.STREAM_CODEC, (pkt, ctx) -> ToolHudPkt.handle(pkt, ctx));
        registrar.playToClient(BuildableStructureSyncPkt.TYPE, BuildableStructureSyncPkt.STREAM_CODEC, (pkt, ctx) -> BuildableStructureSyncPkt.handle(pkt, ctx));
        registrar.playToServer(AssemblyPkt.TYPE, AssemblyPkt.STREAM_CODEC, (pkt, ctx) -> AssemblyPkt.handle(pkt, ctx));
        // The stock request is registered server-bound, and ToolMeStockPkt, two lines below, is
        // registered client-bound.
        registrar.playToServer(ToolMeStockRequestPkt.TYPE, ToolMeStockRequestPkt.STREAM_CODEC, (pkt, ctx) -> ToolMeStockRequestPkt.handle(pkt, ctx));
        registrar.playToClient(ToolMeStockPkt.TYPE, ToolMeStockPkt.STREAM_CODEC, (pkt, ctx) -> ToolMeStockPkt.handle(pkt, ctx));
        registrar.playToServer(PortConfigPkt.TYPE, PortConfigPkt.STREAM_CODEC, (pkt, ctx) -> PortConfigPkt.handle(pkt, ctx));
        registrar.playToClient(StructureCategoriesSyncPkt.TYPE, StructureCategoriesSyncPkt.STREAM_CODEC, (pkt, ctx) -> StructureCategoriesSyncPkt.handle(pkt, ctx));
        registrar.playToServer(StructureCategoryEditPkt.TYPE, StructureCategoryEditPkt.STREAM_CODEC, (pkt, ctx) -> StructureCategoryEditPkt.handle(pkt, ctx));
        // HelperSlotsSyncPkt carries the full rule map to clients. HelperSlotEditPkt, registered
        // next, is the server-bound edit whose accepted changes trigger that broadcast.
        registrar.playToClient(HelperSlotsSyncPkt.TYPE, HelperSlotsSyncPkt.STREAM_CODEC, (pkt, ctx) -> HelperSlotsSyncPkt.handle(pkt, ctx));
        registrar.playToServer(HelperSlotEditPkt.TYPE, HelperSlotEditPkt.STREAM_CODEC, (pkt, ctx) -> HelperSlotEditPkt.handle(pkt, ctx));
        // The config request and edit are server-bound, while MMConfigSyncPkt is the config
        // payload registered to travel to clients.
        registrar.playToServer(MMConfigRequestPkt.TYPE, MMConfigRequestPkt.STREAM_CODEC, (pkt, ctx) -> MMConfigRequestPkt.handle(pkt, ctx));
        registrar.playToServer(MMConfigEditPkt.TYPE, MMConfigEditPkt.STREAM_CODEC, (pkt, ctx) -> MMConfigEditPkt.handle(pkt, ctx));
        registrar.playToClient(MMConfigSyncPkt.TYPE, MMConfigSyncPkt.STREAM_CODEC, (pkt, ctx) -> MMConfigSyncPkt.handle(pkt, ctx));
    }
}
