/*
 * The base menu for every kind of port. The constructor has the port's storage add its slots and
 * the player's inventory. type builds the menu type for the client: it reads the port's position
 * from the buffer and rebuilds the menu from the block entity found there. stillValid keeps the
 * menu open only while the block entity remains, the block at its position is still this group's
 * block, and the player stays within 8 blocks of the block's centre.
 */
package io.sylalio.mods.mm.port.common;

import io.sylalio.mods.mm.model.PortModel;
import io.sylalio.mods.mm.port.MMPortRegistry;
import io.sylalio.mods.mm.setup.RegistryGroupHolder;

import lombok.Getter;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;

/**
 * A port's menu: the slots its storage adds, then the player's inventory. The client builds its copy
 * from the port at the position the server sends.
 */
public abstract class AbstractPortMenu<BE extends AbstractPortBlockEntity> extends BlockSlotsMenu {
    @Getter
    private final PortModel model;
    private final RegistryGroupHolder groupHolder;
    @Getter
    private final BE blockEntity;

    protected AbstractPortMenu(MenuType<?> type, PortModel model, RegistryGroupHolder groupHolder, int windowId, Inventory inv, BE be) {
        super(type, windowId);
        this.model = model;
        this.groupHolder = groupHolder;
        this.blockEntity = be;
        // The storage decides which slots exist, and the model and inventory are passed so it can
        // lay them out.
        be.getStorage().setupContainer(this, inv, model);
    }

    /** The menu type of one kind of port. */
    @SuppressWarnings("unchecked")
    public static <M extends AbstractPortMenu<BE>, BE extends AbstractPortBlockEntity> MenuType<M> type(Factory<M, BE> factory) {
        return IMenuTypeExtension.create((windowId, inv, buf) -> {
            BlockPos pos = buf.readBlockPos();
            // Only the position travels in the buffer. The model and registry group are looked up
            // from the client's own block entity at that position.
            BE be = (BE) inv.player.level().getBlockEntity(pos);
            return factory.create(be.getModel(), MMPortRegistry.group(be.getModel()), windowId, inv, be);
        });
    }

    @Override
    public boolean stillValid(Player player) {
        BlockPos pos = blockEntity.getBlockPos();
        // 64 is a squared distance, which means 8 blocks from the block's centre.
        return !blockEntity.isRemoved() && player.level().getBlockState(pos).is(groupHolder.getBlock().get())
            && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64;
    }

    @FunctionalInterface
    public interface Factory<M, BE> {
        M create(PortModel model, RegistryGroupHolder groupHolder, int windowId, Inventory inv, BE be);
    }
}
