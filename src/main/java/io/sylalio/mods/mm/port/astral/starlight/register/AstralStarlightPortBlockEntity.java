/*
 * The placed starlight port. It is a storage port block entity typed to hold an astral starlight
 * storage. It gives its screen title and opens its menu with the same model and registry group it
 * was built with.
 */
package io.sylalio.mods.mm.port.astral.starlight.register;

import io.sylalio.mods.mm.model.PortModel;
import io.sylalio.mods.mm.port.common.StoragePortBlockEntity;
import io.sylalio.mods.mm.port.astral.starlight.AstralStarlightPortStorage;
import io.sylalio.mods.mm.setup.RegistryGroupHolder;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.NotNull;

public class AstralStarlightPortBlockEntity extends StoragePortBlockEntity<AstralStarlightPortStorage> {
    public AstralStarlightPortBlockEntity(PortModel model, RegistryGroupHolder groupHolder, BlockPos pos, BlockState state) {
        super(model, groupHolder, pos, state);
    }

    @Override
    public @NotNull Component getDisplayName() {
        return Component.translatable("port.mm.astral_starlight.title");
    }

    @Override
    public AbstractContainerMenu createMenu(int windowId, @NotNull Inventory inv, @NotNull Player player) {
        // The menu keeps this entity. Its validity check therefore follows this block's position
        // and whether the block has been removed.
        return new AstralStarlightPortMenu(model, groupHolder, windowId, inv, this);
    }
}
