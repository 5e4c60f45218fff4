package io.sylalio.mods.mm.net.packet;

import io.sylalio.mods.mm.Ref;
import io.sylalio.mods.mm.builder.structure.BuildableStructureRegistry;
import io.sylalio.mods.mm.builder.structure.BuilderStructures;
import io.sylalio.mods.mm.builder.structure.generated.GeneratedMachine;
import io.sylalio.mods.mm.builder.structure.generated.GeneratedStructures;
import io.sylalio.mods.mm.builder.structure.variant.VariantRule;
import io.sylalio.mods.mm.builder.structure.variant.VariantRules;
import io.sylalio.mods.mm.tool.MultiblockToolItem;
import io.sylalio.mods.mm.tool.MultiblockToolMenu;
import io.sylalio.mods.mm.tool.ToolData;

import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.Nullable;

/**
 * Client → server: one setting of the tool in the open tool menu. {@code structure} is the structure
 * (or generated machine) it is about; {@code key}, {@code block} and {@code value} mean per setting:
 * TARGET picks the structure to build; TIER sets a layout key's tier to value; PARAM a generated
 * machine's parameter key to value; VARIANT the pick of category key to block (none: empty) and count
 * value (-1: auto); USE_ME turns taking blocks from the ME network on (value 1) or off.
 */
public record ToolSettingsPkt(Setting setting, ResourceLocation structure, String key, Optional<ResourceLocation> block, int value)
    implements CustomPacketPayload {
    public static final Type<ToolSettingsPkt> TYPE = new Type<>(Ref.id("tool_settings"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ToolSettingsPkt> STREAM_CODEC = StreamCodec.of(
        (buf, pkt) -> {
            buf.writeEnum(pkt.setting);
            buf.writeResourceLocation(pkt.structure);
            buf.writeUtf(pkt.key, 256);
            buf.writeBoolean(pkt.block.isPresent());
            pkt.block.ifPresent(buf::writeResourceLocation);
            buf.writeVarInt(pkt.value);
        },
        buf -> new ToolSettingsPkt(buf.readEnum(Setting.class), buf.readResourceLocation(), buf.readUtf(256),
            buf.readBoolean() ? Optional.of(buf.readResourceLocation()) : Optional.empty(), buf.readVarInt()));

    public enum Setting { TARGET, TIER, PARAM, VARIANT, USE_ME }

    public static void handle(ToolSettingsPkt pkt, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // Settings are made in the tool's menu; any other sender is dropped.
            if (!(ctx.player() instanceof ServerPlayer player) || !(player.containerMenu instanceof MultiblockToolMenu menu)) {
                return;
            }
            ItemStack tool = player.getItemInHand(menu.getHand());
            if (tool.getItem() instanceof MultiblockToolItem) {
                apply(pkt, tool);
            }
        });
    }

    /** Applies a setting that names what exists; others change nothing. */
    private static void apply(ToolSettingsPkt pkt, ItemStack tool) {
        switch (pkt.setting) {
            case TARGET -> {
                if (BuilderStructures.exists(pkt.structure, BuildableStructureRegistry.SERVER)) {
                    ToolData.setTarget(tool, pkt.structure);
                }
            }
            case TIER -> ToolData.setTier(tool, pkt.structure, pkt.key, Math.max(0, pkt.value));
            case PARAM -> {
                GeneratedMachine machine = GeneratedStructures.get(pkt.structure);
                if (machine != null && machine.generator().params().stream().anyMatch(p -> p.key().equals(pkt.key))) {
                    ToolData.setParam(tool, pkt.structure, pkt.key, pkt.value);
                }
            }
            case VARIANT -> {
                VariantRule.Category category = category(pkt.structure, pkt.key);
                ResourceLocation block = pkt.block.orElse(null);
                if (category != null && (block == null || category.blocks().contains(block)) && pkt.value >= -1) {
                    ToolData.setVariant(tool, pkt.structure, pkt.key, block, pkt.value);
                }
            }
            case USE_ME -> ToolData.setUseMe(tool, pkt.value != 0);
        }
    }

    @Nullable
    private static VariantRule.Category category(ResourceLocation structure, String name) {
        VariantRule rule = VariantRules.SERVER.ruleFor(structure);
        return rule == null ? null : rule.categories().stream().filter(c -> c.name().equals(name)).findFirst().orElse(null);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
