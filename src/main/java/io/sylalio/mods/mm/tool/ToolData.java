package io.sylalio.mods.mm.tool;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.sylalio.mods.mm.builder.TierPrefs;
import io.sylalio.mods.mm.builder.structure.variant.VariantDistribution;
import io.sylalio.mods.mm.networklink.LinkData;
import io.sylalio.mods.mm.setup.MMRegisters;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;

import org.jetbrains.annotations.Nullable;

/**
 * The multiblock tool's data, kept as data components on its stack: the structure it builds, its
 * rotation, the tier picks, generated-machine parameters and variant picks per structure, the ME network
 * it is linked to and whether it takes blocks from it, and its store (the vanilla container component).
 */
public final class ToolData {
    /** Slots of the tool's store. */
    public static final int STORE_SIZE = 54;

    /** Per structure id, a map of keys to numbers: tier picks and generated-machine parameters. */
    public static final Codec<Map<ResourceLocation, Map<String, Integer>>> NUMBERS_CODEC =
        Codec.unboundedMap(ResourceLocation.CODEC, Codec.unboundedMap(Codec.STRING, Codec.INT));
    public static final StreamCodec<FriendlyByteBuf, Map<ResourceLocation, Map<String, Integer>>> NUMBERS_STREAM_CODEC =
        ByteBufCodecs.map(HashMap::new, ResourceLocation.STREAM_CODEC, ByteBufCodecs.map(HashMap::new, ByteBufCodecs.STRING_UTF8, ByteBufCodecs.VAR_INT));

    private static final Codec<VariantDistribution.Choice<ResourceLocation>> CHOICE_CODEC = RecordCodecBuilder.create(i -> i.group(
        ResourceLocation.CODEC.optionalFieldOf("block").forGetter(c -> Optional.ofNullable(c.block())),
        Codec.INT.fieldOf("count").forGetter(VariantDistribution.Choice::count)
    ).apply(i, (block, count) -> new VariantDistribution.Choice<>(block.orElse(null), count)));
    private static final StreamCodec<FriendlyByteBuf, VariantDistribution.Choice<ResourceLocation>> CHOICE_STREAM_CODEC = StreamCodec.composite(
        ByteBufCodecs.optional(ResourceLocation.STREAM_CODEC), c -> Optional.ofNullable(c.block()),
        ByteBufCodecs.VAR_INT, VariantDistribution.Choice::count,
        (block, count) -> new VariantDistribution.Choice<>(block.orElse(null), count));
    /** Per structure id, category name to the pick. */
    public static final Codec<Map<ResourceLocation, Map<String, VariantDistribution.Choice<ResourceLocation>>>> VARIANTS_CODEC =
        Codec.unboundedMap(ResourceLocation.CODEC, Codec.unboundedMap(Codec.STRING, CHOICE_CODEC));
    public static final StreamCodec<FriendlyByteBuf, Map<ResourceLocation, Map<String, VariantDistribution.Choice<ResourceLocation>>>> VARIANTS_STREAM_CODEC =
        ByteBufCodecs.map(HashMap::new, ResourceLocation.STREAM_CODEC, ByteBufCodecs.map(HashMap::new, ByteBufCodecs.STRING_UTF8, CHOICE_STREAM_CODEC));

    private ToolData() {
    }

    /** The structure the tool builds, or null before one is picked. */
    @Nullable
    public static ResourceLocation target(ItemStack tool) {
        return tool.get(MMRegisters.TOOL_TARGET.get());
    }

    public static void setTarget(ItemStack tool, ResourceLocation id) {
        tool.set(MMRegisters.TOOL_TARGET.get(), id);
    }

    /** Quarter turns clockwise added to the way the player faces, 0 to 3. */
    public static int rotation(ItemStack tool) {
        return tool.getOrDefault(MMRegisters.TOOL_ROTATION.get(), 0);
    }

    public static void rotate(ItemStack tool, int quarterTurns) {
        tool.set(MMRegisters.TOOL_ROTATION.get(), Math.floorMod(rotation(tool) + quarterTurns, 4));
    }

    /** The tier picks for one structure's keys. */
    public static TierPrefs tiers(ItemStack tool, ResourceLocation structureId) {
        return new TierPrefs(numbers(tool, MMRegisters.TOOL_TIERS.get(), structureId));
    }

    public static void setTier(ItemStack tool, ResourceLocation structureId, String key, int tier) {
        setNumber(tool, MMRegisters.TOOL_TIERS.get(), structureId, key, tier);
    }

    /** A generated machine's parameters as set on the tool; a parameter not set takes its default. */
    public static Map<String, Integer> params(ItemStack tool, ResourceLocation machineId) {
        return numbers(tool, MMRegisters.TOOL_PARAMS.get(), machineId);
    }

    public static void setParam(ItemStack tool, ResourceLocation machineId, String key, int value) {
        setNumber(tool, MMRegisters.TOOL_PARAMS.get(), machineId, key, value);
    }

    /** Category name to the block and count picked for it, for one structure. */
    public static Map<String, VariantDistribution.Choice<ResourceLocation>> variants(ItemStack tool, ResourceLocation structureId) {
        Map<ResourceLocation, Map<String, VariantDistribution.Choice<ResourceLocation>>> all = tool.getOrDefault(MMRegisters.TOOL_VARIANTS.get(), Map.of());
        return all.getOrDefault(structureId, Map.of());
    }

    public static void setVariant(ItemStack tool, ResourceLocation structureId, String category, @Nullable ResourceLocation block, int count) {
        var all = new LinkedHashMap<>(tool.getOrDefault(MMRegisters.TOOL_VARIANTS.get(), Map.of()));
        var picks = new LinkedHashMap<>(all.getOrDefault(structureId, Map.of()));
        picks.put(category, new VariantDistribution.Choice<>(block, count));
        all.put(structureId, Map.copyOf(picks));
        tool.set(MMRegisters.TOOL_VARIANTS.get(), Map.copyOf(all));
    }

    /** The ME network the tool is linked to, or null. */
    @Nullable
    public static LinkData.NetworkPos network(ItemStack tool) {
        return tool.get(MMRegisters.TOOL_NETWORK.get());
    }

    public static void setNetwork(ItemStack tool, @Nullable LinkData.NetworkPos network) {
        tool.set(MMRegisters.TOOL_NETWORK.get(), network);
    }

    /** Whether building also takes blocks from the linked ME network. */
    public static boolean useMe(ItemStack tool) {
        return tool.getOrDefault(MMRegisters.TOOL_USE_ME.get(), false);
    }

    public static void setUseMe(ItemStack tool, boolean useMe) {
        tool.set(MMRegisters.TOOL_USE_ME.get(), useMe);
    }

    /** A copy of the store's stacks, slot for slot. */
    public static NonNullList<ItemStack> store(ItemStack tool) {
        NonNullList<ItemStack> items = NonNullList.withSize(STORE_SIZE, ItemStack.EMPTY);
        tool.getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY).copyInto(items);
        return items;
    }

    public static void setStore(ItemStack tool, List<ItemStack> items) {
        tool.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(items));
    }

    private static Map<String, Integer> numbers(ItemStack tool, DataComponentType<Map<ResourceLocation, Map<String, Integer>>> type, ResourceLocation id) {
        Map<ResourceLocation, Map<String, Integer>> all = tool.getOrDefault(type, Map.of());
        return all.getOrDefault(id, Map.of());
    }

    private static void setNumber(ItemStack tool, DataComponentType<Map<ResourceLocation, Map<String, Integer>>> type, ResourceLocation id,
                                  String key, int value) {
        var all = new LinkedHashMap<>(tool.getOrDefault(type, Map.of()));
        var values = new LinkedHashMap<>(all.getOrDefault(id, Map.of()));
        values.put(key, value);
        all.put(id, Map.copyOf(values));
        tool.set(type, Map.copyOf(all));
    }
}
