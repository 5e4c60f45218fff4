package io.sylalio.mods.mm.model;

import io.sylalio.mods.mm.port.IPortStorageFactory;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * One port definition: its block id, its port type, whether machines take from it (input) or put into
 * it (output), the name players see, and the storage settings each placed port gets.
 *
 * @param displayName null to use the block's translated name
 */
public record PortModel(ResourceLocation id, ResourceLocation type, boolean input, @Nullable Component displayName,
                        IPortStorageFactory config) {
}
