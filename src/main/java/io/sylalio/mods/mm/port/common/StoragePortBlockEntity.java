/*
 * Gives each port block entity its own storage, built in the constructor by the definition's
 * config factory. The factory gets setChanged as its change callback, so any change to the storage
 * marks this block entity dirty. The port's direction and model are read from the definition.
 */
package io.sylalio.mods.mm.port.common;

import io.sylalio.mods.mm.model.PortModel;
import io.sylalio.mods.mm.port.IPortStorage;
import io.sylalio.mods.mm.setup.RegistryGroupHolder;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** A port whose block entity holds the one storage its definition's factory makes. */
public abstract class StoragePortBlockEntity<S extends IPortStorage> extends AbstractPortBlockEntity {
    protected final PortModel model;
    protected final RegistryGroupHolder groupHolder;
    protected final S storage;

    @SuppressWarnings("unchecked")
    protected StoragePortBlockEntity(PortModel model, RegistryGroupHolder groupHolder, BlockPos pos, BlockState state) {
        super(groupHolder.getBe().get(), pos, state);
        this.model = model;
        this.groupHolder = groupHolder;
        // The unchecked cast holds only if the definition's factory builds the storage class S
        // that the subclass names.
        this.storage = (S) model.config().createPortStorage(this::setChanged);
    }

    @Override
    public S getStorage() {
        return storage;
    }

    @Override
    public boolean isInput() {
        return model.input();
    }

    @Override
    public PortModel getModel() {
        return model;
    }
}
