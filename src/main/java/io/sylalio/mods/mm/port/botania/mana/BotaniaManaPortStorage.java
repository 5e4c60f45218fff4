/*
 * Holds a mana port's amount and offers it to Botania as a mana receiver. The block entity calls
 * attach once it is built, which sets the port whose level and position the receiver reports and
 * whether that port is an input. An input accepts positive mana and bursts, while an output gives
 * up mana only when offered a negative amount. Screens show one gauge of the stored amount over
 * the capacity.
 */
package io.sylalio.mods.mm.port.botania.mana;

import io.sylalio.mods.mm.port.PortContent;
import io.sylalio.mods.mm.port.common.AmountPortStorage;
import io.sylalio.mods.mm.port.common.INotifyChangeFunction;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.capabilities.BlockCapability;

import org.jetbrains.annotations.Nullable;

import vazkii.botania.api.BotaniaForgeCapabilities;
import vazkii.botania.api.mana.ManaReceiver;

/**
 * The mana a mana port holds. Bursts fill an input port; an output port is drained as Botania drains a
 * pool, by receiving negative mana.
 */
public class BotaniaManaPortStorage extends AmountPortStorage {
    /**
     * An opaque ARGB colour, also used by the mana ingredient's display gauge.
     */
    public static final int FILL_COLOR = 0xFF3FC8F0;

    private final BotaniaManaPortStorageModel model;
    /**
     * There is one receiver per storage, and handler returns that same object each time.
     */
    private final Receiver receiver = new Receiver();
    /**
     * This stays null until attach is called. Until then the receiver reports no level and the
     * zero position.
     */
    @Nullable private BlockEntity port;

    public BotaniaManaPortStorage(BotaniaManaPortStorageModel model, INotifyChangeFunction changed) {
        super(model, model.capacity(), "Mana", changed);
        this.model = model;
    }

    /** The port this storage belongs to, which Botania asks for the receiver's place. */
    public void attach(BlockEntity port, boolean input) {
        this.port = port;
        this.input = input;
    }

    @Override
    public AmountPortStorage emptyCopy() {
        // The copy is not attached and ignores change notifications, so its receiver reports no
        // level until attach is called on it.
        return new BotaniaManaPortStorage(model, () -> {
        });
    }

    @Override
    protected Object handler() {
        return receiver;
    }

    @Override
    public <T> boolean hasCapability(BlockCapability<T, ?> capability) {
        // The mana receiver is the only capability this storage answers.
        return capability == BotaniaForgeCapabilities.MANA_RECEIVER;
    }

    @Override
    public List<PortContent> contents() {
        return List.of(PortContent.gauge(Component.translatable("port.mm.botania_mana.name"), FILL_COLOR, stored, getCapacity(), "Mana"));
    }

    @Override
    public List<Component> describeContents() {
        return List.of(Component.translatable("gui.mm.port.botania_mana.storage", stored, getCapacity()));
    }

    @Override
    public int fillColor() {
        return FILL_COLOR;
    }

    private class Receiver implements ManaReceiver {
        @Override
        public Level getManaReceiverLevel() {
            return port == null ? null : port.getLevel();
        }

        @Override
        public BlockPos getManaReceiverPos() {
            return port == null ? BlockPos.ZERO : port.getBlockPos();
        }

        @Override
        public int getCurrentMana() {
            return stored;
        }

        @Override
        public boolean isFull() {
            return stored >= getCapacity();
        }

        @Override
        public void receiveMana(int mana) {
            // Mana with the wrong sign for the port's side is ignored. For example, 500 offered to
            // an input is received, and −500 offered to an output extracts 500, but 500 offered to
            // an output does nothing.
            if (input && mana > 0) {
                receive(mana, false);
            } else if (!input && mana < 0) {
                extract(-mana, false);
            }
        }

        @Override
        public boolean canReceiveManaFromBursts() {
            // Bursts land only on input ports, and output ports are emptied through negative
            // receiveMana calls.
            return input;
        }
    }
}
