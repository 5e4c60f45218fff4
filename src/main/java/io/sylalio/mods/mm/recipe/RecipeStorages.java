package io.sylalio.mods.mm.recipe;

import io.sylalio.mods.mm.port.IPortStorage;
import io.sylalio.mods.mm.port.PortPriority;
import io.sylalio.mods.mm.port.item.ItemPortStorage;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.Item;

/**
 * The storages of a machine's ports, split into inputs and outputs. Outputs come in the order they are
 * filled: highest priority first.
 */
public record RecipeStorages(List<IPortStorage> inputStorages, List<IPortStorage> outputStorages) {

    public List<IPortStorage> allStorages() {
        List<IPortStorage> all = new ArrayList<>(inputStorages);
        all.addAll(outputStorages);
        return all;
    }

    public <T> List<T> getInputStorages(Class<T> type) {
        return ofType(inputStorages, type);
    }

    public <T> List<T> getOutputStorages(Class<T> type) {
        return ofType(PortPriority.orderedOutputs(outputStorages), type);
    }

    /** Output item storages for one item: by priority, those already holding the item before the others. */
    public List<ItemPortStorage> getOutputItemStorages(Item item) {
        List<ItemPortStorage> holding = new ArrayList<>();
        List<ItemPortStorage> others = new ArrayList<>();
        for (ItemPortStorage storage : getOutputStorages(ItemPortStorage.class)) {
            (storage.holds(item) ? holding : others).add(storage);
        }
        holding.addAll(others);
        return holding;
    }

    /** These storages with each output swapped for its simulation copy, for outputs to be tried against. */
    public RecipeStorages simulationCopy(HolderLookup.Provider registries) {
        List<IPortStorage> copies = new ArrayList<>(outputStorages.size());
        for (IPortStorage storage : outputStorages) {
            IPortStorage copy = storage.simulationCopy(registries);
            // Storages that give no simulation copy are left out of the trial entirely.
            if (copy != null) {
                copies.add(copy);
            }
        }
        // Input storages stay the real ones; only outputs are simulated.
        return new RecipeStorages(inputStorages, copies);
    }

    private static <T> List<T> ofType(List<IPortStorage> storages, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (IPortStorage storage : storages) {
            if (type.isInstance(storage)) {
                found.add(type.cast(storage));
            }
        }
        return found;
    }
}
