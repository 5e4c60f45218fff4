// Stand-in for Minecraft's Bootstrap: fills the built-in registries with the vanilla blocks, items, fluids, particle and entity types.
package net.minecraft.server;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;

public final class Bootstrap {
    private Bootstrap() {
    }

    public static void bootStrap() {
        Blocks.AIR.getClass();
        Fluids.EMPTY.getClass();
        Items.AIR.getClass();
        EntityType.PIG.getClass();
        Enchantments.bootstrap();
        ParticleTypes.FLAME.getClass();
    }
}
