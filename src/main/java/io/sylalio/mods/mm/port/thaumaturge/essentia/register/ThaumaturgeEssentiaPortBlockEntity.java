/*
 * Block entity for an essentia port whose storage is built from the port model's config and bound
 * to this entity's level and input flag. On the server, input ports pull essentia from
 * neighbouring conduits into their own conduit every fifth game tick, offset by block position;
 * output ports only run the inherited tick. For each of the six sides the pull checks its own
 * suction, chunk loading, what the neighbour releases and holds, relative suction strength and the
 * aspect filter, then hands the move to EssentiaTransfer.
 */
package io.sylalio.mods.mm.port.thaumaturge.essentia.register;

import com.leclowndu93150.thaumaturge.api.aspect.IAspect;
import com.leclowndu93150.thaumaturge.api.essentia.EssentiaAccess;
import com.leclowndu93150.thaumaturge.api.essentia.EssentiaPull;
import com.leclowndu93150.thaumaturge.api.essentia.EssentiaTransfer;
import com.leclowndu93150.thaumaturge.api.essentia.IEssentiaConduit;

import io.sylalio.mods.mm.model.PortModel;
import io.sylalio.mods.mm.port.IPortStorage;
import io.sylalio.mods.mm.port.common.AbstractPortBlockEntity;
import io.sylalio.mods.mm.port.thaumaturge.essentia.ThaumaturgeEssentiaPortStorage;
import io.sylalio.mods.mm.port.thaumaturge.essentia.ThaumaturgeEssentiaPortStorageModel;
import io.sylalio.mods.mm.setup.RegistryGroupHolder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ThaumaturgeEssentiaPortBlockEntity extends AbstractPortBlockEntity {

    private static final int PULL_INTERVAL = 5;
    private final PortModel model;
    private final RegistryGroupHolder groupHolder;
    private final ThaumaturgeEssentiaPortStorage storage;

    public ThaumaturgeEssentiaPortBlockEntity(PortModel model, RegistryGroupHolder groupHolder, BlockPos pos, BlockState blockState) {
        super(groupHolder.getBe().get(), pos, blockState);
        this.model = model;
        this.groupHolder = groupHolder;
        // The cast throws ClassCastException if the config builds another storage type; setChanged
        // is handed in as the change callback.
        this.storage = (ThaumaturgeEssentiaPortStorage) model.config().createPortStorage(this::setChanged);
        this.storage.attach(this::getLevel, model.input());
    }

    @Override
    public IPortStorage getStorage() {
        return this.storage;
    }

    public ThaumaturgeEssentiaPortStorage getEssentiaStorage() {
        return this.storage;
    }

    @Override
    public boolean isInput() {
        return this.model.input();
    }

    @Override
    public PortModel getModel() {
        return this.model;
    }

    @Override
    public @NotNull Component getDisplayName() {
        return Component.translatable("port.mm.thaumaturge_essentia.title");
    }

    @Override
    public @Nullable AbstractContainerMenu createMenu(int windowId, @NotNull Inventory inv, @NotNull Player player) {
        return new ThaumaturgeEssentiaPortMenu(this.model, this.groupHolder, windowId, inv, this);
    }


    @Override
    public void tick() {
        // Skips a second call in the same game tick, and any call before the level is set.
        if (this.level == null || this.lastTick == this.level.getGameTime()) {
            return;
        }
        super.tick();
        if (this.model.input()
                && this.level instanceof ServerLevel server
                && Math.floorMod(server.getGameTime() + this.getBlockPos().asLong(), PULL_INTERVAL) == 0) {
            this.pull(server);
        }
    }

    private void pull(ServerLevel server) {
        IEssentiaConduit own = this.storage.getConduit();
        // Clamped so a zero or negative configured rate still requests at least one unit per
        // transfer.
        int rate = Math.max(1, ((ThaumaturgeEssentiaPortStorageModel) this.storage.getStorageModel()).transferRate());
        for (Direction side : Direction.values()) {
            EssentiaPull wanted = own.pull(side);
            if (!wanted.isActive()) {
                continue;
            }
            BlockPos sourcePos = this.getBlockPos().relative(side);
            if (!server.hasChunkAt(sourcePos)) {
                continue;
            }
            Direction face = side.getOpposite();
            IEssentiaConduit source = EssentiaAccess.conduit(server, sourcePos, face);
            // Skips neighbours with no conduit on the facing side, ones that don't release on it,
            // and ones holding nothing there.
            if (source == null || !source.releasesOn(face) || source.heldAmount(face) <= 0) {
                continue;
            }
            // Essentia flows only toward stronger suction: with own strength 64 and source 32 it
            // proceeds, but at 32 against 32 it skips; own strength must also reach the source's
            // threshold.
            if (wanted.strength() <= source.pull(face).strength()
                    || wanted.strength() < source.pullThreshold()) {
                continue;
            }
            // An aspect-specific pull takes that aspect; an open one takes whatever the source
            // holds on that face.
            Holder<IAspect> aspect = wanted.aspect() != null ? wanted.aspect() : source.heldAspect(face);
            if (aspect == null || !wanted.accepts(aspect)) {
                continue;
            }
            EssentiaTransfer.transfer(source, face, own, side, aspect, rate, false);
        }
    }
}
