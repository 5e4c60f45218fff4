package io.sylalio.mods.mm.util;

import com.google.gson.JsonElement;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Parsing and matching of item component patches.
 */
public final class ItemComponentUtil {

    @Nullable
    private static HolderLookup.Provider registries;

    private ItemComponentUtil() {}

    public static void setRegistries(@Nullable HolderLookup.Provider provider) {
        registries = provider;
    }

    public static DataComponentPatch parse(JsonElement json) {
        // Without registries set, parsing has no registry context.
        DynamicOps<JsonElement> ops = registries == null
                ? JsonOps.INSTANCE
                : registries.createSerializationContext(JsonOps.INSTANCE);
        // Invalid JSON throws, and the message includes the input and the codec error.
        return DataComponentPatch.CODEC.parse(ops, json)
                .getOrThrow(error -> new RuntimeException("Invalid item components " + json + ": " + error));
    }

    /**
     * Every component set in {@code required} must be set to an equal value on the stack, and every
     * component removed in {@code required} must be absent from it.
     */
    public static boolean matches(ItemStack stack, DataComponentPatch required) {
        // An empty patch matches every stack. Components not named in the patch are ignored.
        for (Map.Entry<DataComponentType<?>, Optional<?>> entry : required.entrySet()) {
            Object actual = stack.get(entry.getKey());
            if (entry.getValue().isPresent()) {
                if (!Objects.equals(actual, entry.getValue().get())) return false;
            } else if (actual != null) {
                return false;
            }
        }
        return true;
    }
}
