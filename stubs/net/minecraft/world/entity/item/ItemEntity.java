// Stand-in for Minecraft's ItemEntity: a stack lying in a level, which a player touching it picks up.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private final ItemStack item;

    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        super(level);
        setPos(x, y, z);
        this.item = item;
    }

    public ItemStack getItem() {
        return item;
    }

    /** The player takes what fits into its inventory; true once none is left lying. */
    public boolean playerTouch(Player player) {
        return player.getInventory().add(item);
    }
}
