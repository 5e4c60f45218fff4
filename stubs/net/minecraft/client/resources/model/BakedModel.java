// Stand-in for Minecraft's BakedModel with NeoForge's extensions: a block model. The stand-in models are
// full cubes, drawn solid by blocks that occlude and cut out by those that don't (glass).
package net.minecraft.client.resources.model;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.ChunkRenderTypeSet;
import net.neoforged.neoforge.client.model.data.ModelData;

public interface BakedModel {
    default ModelData getModelData(BlockAndTintGetter level, BlockPos pos, BlockState state, ModelData modelData) {
        return modelData;
    }

    default ChunkRenderTypeSet getRenderTypes(BlockState state, RandomSource rand, ModelData data) {
        return ChunkRenderTypeSet.of(state.canOcclude() ? RenderType.solid() : RenderType.cutout());
    }
}
