/*
 * The placed mana port. Right after the storage port base is built, it attaches its storage to
 * itself with the model's input flag. This makes the Botania receiver report this block's level
 * and position and take mana only on the side the model sets.
 */
package io.sylalio.mods.mm.port.botania.mana.register;

import io.sylalio.mods.mm.model.PortModel;
import io.sylalio.mods.mm.port.common.StoragePortBlockEntity;
import io.sylalio.mods.mm.port.botania.mana.BotaniaManaPortStorage;
import io.sylalio.mods.mm.setup.RegistryGroupHolder;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.NotNull;

public class BotaniaManaPortBlockEntity extends StoragePortBlockEntity<BotaniaManaPortStorage> {
    public BotaniaManaPortBlockEntity(PortModel model, RegistryGroupHolder groupHolder, BlockPos pos, BlockState state) {
        super(model, groupHolder, pos, state);
        // This must come after super, which creates the storage. Without this call the receiver
        // would report no level and the zero position.
        storage.attach(this, model.input());
    }

    @Override
    public @NotNull Component getDisplayName() {
        return Component.translatable("port.mm.botania_mana.title");
    }

    @Override
    public AbstractContainerMenu createMenu(int windowId, @NotNull Inventory inv, @NotNull Player player) {
        return new BotaniaManaPortMenu(model, groupHolder, windowId, inv, this);
    }
}
