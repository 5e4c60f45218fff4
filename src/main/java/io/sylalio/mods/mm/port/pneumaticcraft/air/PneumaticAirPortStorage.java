/*
 * Keeps a port's compressed air as an amount in mL; the pressure is worked out as stored air over
 * the model's volume. The amount-based parent holds the stored count, the capacity and the input
 * flag, and it does receive and extract. This class supplies a PneumaticCraft machine air handler
 * as the capability object, plus the gauges, the text and the debug output. Through that handler,
 * tubes can add air only to input ports and remove air only from output ports.
 */
package io.sylalio.mods.mm.port.pneumaticcraft.air;

import com.google.gson.JsonObject;

import io.sylalio.mods.mm.port.PortContent;
import io.sylalio.mods.mm.port.common.AmountPortStorage;
import io.sylalio.mods.mm.port.common.INotifyChangeFunction;

import java.util.List;

import me.desht.pneumaticcraft.api.PNCCapabilities;
import me.desht.pneumaticcraft.api.tileentity.IAirHandlerMachine;

import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.capabilities.BlockCapability;

/**
 * The compressed air an air port holds. Tubes may only fill an input port and only draw from an output
 * port, up to its maximum pressure.
 */
public class PneumaticAirPortStorage extends AmountPortStorage {
    /**
     * An opaque colour shared by the storage gauge and the ingredient's gauge.
     */
    public static final int FILL_COLOR = 0xFF8CB4C8;

    private final PneumaticAirPortStorageModel model;
    private final AirHandler handler = new AirHandler();

    public PneumaticAirPortStorage(PneumaticAirPortStorageModel model, INotifyChangeFunction changed) {
        // The capacity is volume times maximum pressure, rounded down: a volume of 1000 at 5 bar
        // holds 5000 mL.
        super(model, model.capacity(), "Air", changed);
        this.model = model;
    }

    public int getAir() {
        return stored;
    }

    public float getPressure() {
        // Float division, so 2500 mL in a volume of 1000 gives 2.5 bar.
        return (float) stored / model.volume();
    }

    @Override
    public AmountPortStorage emptyCopy() {
        // Same model, empty, with a change callback that does nothing.
        return new PneumaticAirPortStorage(model, () -> {
        });
    }

    @Override
    protected Object handler() {
        return handler;
    }

    @Override
    public <T> boolean hasCapability(BlockCapability<T, ?> capability) {
        return capability == PNCCapabilities.AIR_HANDLER_MACHINE;
    }

    @Override
    public List<PortContent> contents() {
        return List.of(PortContent.gauge(Component.translatable("port.mm.pneumatic_air.name"), FILL_COLOR, stored, getCapacity(), "mL"));
    }

    @Override
    public List<Component> describeContents() {
        return List.of(Component.translatable("gui.mm.port.pneumatic_air.storage", stored, getCapacity(),
            String.format(java.util.Locale.ROOT, "%.2f", getPressure())));
    }

    @Override
    public int fillColor() {
        return FILL_COLOR;
    }

    @Override
    public JsonObject debugDump() {
        JsonObject json = new JsonObject();
        json.addProperty("uid", getStorageUid().toString());
        json.addProperty("air", stored);
        json.addProperty("pressure", getPressure());
        json.addProperty("capacity", getCapacity());
        return json;
    }

    private class AirHandler implements IAirHandlerMachine {
        @Override
        public float getPressure() {
            return PneumaticAirPortStorage.this.getPressure();
        }

        @Override
        public int getAir() {
            return stored;
        }

        @Override
        public void addAir(int amount) {
            // A negative amount removes air. A positive amount fills only an input port, a
            // negative one drains only an output port, and every other case is dropped.
            if (input && amount > 0) {
                receive(amount, false);
            } else if (!input && amount < 0) {
                extract(-amount, false);
            }
        }

        @Override
        public int getVolume() {
            return model.volume();
        }

        @Override
        public float maxPressure() {
            return model.maxPressure();
        }
    }
}
