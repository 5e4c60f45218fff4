/*
 * build() asks the generator for a role layout, turns each role into its block through the
 * palette, and tracks the largest coordinates placed. available() runs the same per-role lookup
 * over the whole palette, so GeneratedStructures can hide machines whose blocks are not
 * registered.
 */
package io.sylalio.mods.mm.builder.structure.generated;

import io.sylalio.mods.mm.builder.structure.BuildableStructure;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.jetbrains.annotations.Nullable;

/**
 * A machine built from a generator's layout and a role-to-block palette. Block ids are
 * resolved when used, so a missing mod makes the machine unavailable instead of failing
 * to load.
 */
public record GeneratedMachine(ResourceLocation id, StructureGenerator generator, Map<Role, ResourceLocation> blocks) {

    @Nullable
    private static Block block(ResourceLocation id) {
        Block block = BuiltInRegistries.BLOCK.get(id);
        // A null lookup and the Blocks.AIR result both count as unresolved.
        return block == null || block == Blocks.AIR ? null : block;
    }

    /** The machine can actually be built in this pack only when every role resolved. */
    public boolean available() {
        for (ResourceLocation block : blocks.values()) {
            if (block(block) == null) {
                return false;
            }
        }
        return true;
    }

    public BuildableStructure build(Map<String, Integer> values) {
        Map<BlockPos, Role> layout = generator.layout(values);
        List<BuildableStructure.Placement> placements = new ArrayList<>(layout.size());
        int x = 0, y = 0, z = 0;
        for (Map.Entry<BlockPos, Role> entry : layout.entrySet()) {
            Block block = block(blocks.get(entry.getValue()));
            // Roles that do not resolve are dropped rather than failing the build, leaving gaps in
            // the structure.
            if (block == null) {
                continue;
            }
            BlockPos pos = entry.getKey();
            placements.add(new BuildableStructure.Placement(pos, block.defaultBlockState()));
            x = Math.max(x, pos.getX());
            y = Math.max(y, pos.getY());
            z = Math.max(z, pos.getZ());
        }
        // Layouts start at the origin, so the size is the largest coordinate plus one: a 7-wide,
        // 10-high shell reaches (6, 9, 6) and gives size (7, 10, 7).
        return BuildableStructure.of(id, new Vec3i(x + 1, y + 1, z + 1), placements);
    }
}
