// Stand-in for Mekanism's MultiTypeCapability: one handler type offered by blocks (and, in Mekanism, items and entities).
package mekanism.common.capabilities;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.capabilities.BlockCapability;

import org.jetbrains.annotations.Nullable;

public record MultiTypeCapability<HANDLER>(BlockCapability<HANDLER, @Nullable Direction> block) {
    public MultiTypeCapability(ResourceLocation name, Class<HANDLER> handlerClass) {
        this(BlockCapability.createSided(name, handlerClass));
    }
}
