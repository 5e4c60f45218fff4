/*
 * Block entity of a chemical port. The parent constructor builds the storage, and this constructor
 * then copies the port model's input flag onto it, which sets the direction pipes may move
 * chemicals. Its display name is a translation key built from the port type id, and it opens no
 * menu.
 */
package io.sylalio.mods.mm.port.mekanism.chemical.register;

import io.sylalio.mods.mm.model.PortModel;
import io.sylalio.mods.mm.port.common.StoragePortBlockEntity;
import io.sylalio.mods.mm.port.mekanism.chemical.MekanismChemicalPortStorage;
import io.sylalio.mods.mm.setup.RegistryGroupHolder;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A chemical port. It has no screen: Jade and Mekanism's own tools show what its tank holds. */
public class MekanismChemicalPortBlockEntity extends StoragePortBlockEntity<MekanismChemicalPortStorage> {
    public MekanismChemicalPortBlockEntity(PortModel model, RegistryGroupHolder groupHolder, BlockPos pos, BlockState state) {
        super(model, groupHolder, pos, state);
        // Must come after super, which fills in the storage field. Without this line the storage
        // keeps input false and acts as an output to pipes.
        storage.setInput(model.input());
    }

    @Override
    public @NotNull Component getDisplayName() {
        // For the type mm:mekanism_gas the key is port.mm.mekanism_gas.name.
        return Component.translatable("port." + model.type().getNamespace() + "." + model.type().getPath() + ".name");
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int windowId, @NotNull Inventory inv, @NotNull Player player) {
        // Null means no screen opens for this port.
        return null;
    }
}
