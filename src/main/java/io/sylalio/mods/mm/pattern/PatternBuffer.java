/*
 * Builds a two-sided buffer for a pattern run: forRun decides which chemical storages each side
 * gets, from the pattern's inputs and the recipe's displayed outputs, and insert only ever fills
 * the input side. inputs and outputs hand out each side's port storages. leftovers reads both
 * sides back by scanning every slot, tank and chemical storage and merging equal resources. remove
 * drains the input side before the output side, and save and load write and rebuild both sides
 * under the In and Out keys.
 */
package io.sylalio.mods.mm.pattern;

import io.sylalio.mods.mm.compat.mekanism.PatternChemicals;
import io.sylalio.mods.mm.port.IPortStorage;
import io.sylalio.mods.mm.port.fluid.FluidPortStorage;
import io.sylalio.mods.mm.port.fluid.FluidPortStorageModel;
import io.sylalio.mods.mm.port.item.ItemPortHandler;
import io.sylalio.mods.mm.port.item.ItemPortStorage;
import io.sylalio.mods.mm.port.item.ItemPortStorageModel;
import io.sylalio.mods.mm.recipe.RecipeModel;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

// Ingredient storage for one pattern run. Two sides — "in" holds the inserted inputs,
// "out" receives what the run produces. Each side has item and fluid ports, plus
// chemical ports created on demand for the chemical kinds involved.
public final class PatternBuffer {

    /**
     * Passed to both the item and the fluid port models of every side.
     */
    private static final int SLOTS = 9;
    /**
     * 1 << 14 is 16384, the per-slot capacity handed to the item port model.
     */
    private static final int ITEM_SLOT_CAPACITY = 1 << 14;
    private static final int FLUID_TANK_CAPACITY = 1_000_000;
    private static final long CHEMICAL_CAPACITY = 1_000_000L;

    /**
     * The kinds chemicalStorage accepts; for ITEM and FLUID it returns null, so those are always
     * handled by the item and fluid ports.
     */
    private static final Set<PatternIngredient.Kind> CHEMICALS = Set.of(
            PatternIngredient.Kind.GAS, PatternIngredient.Kind.INFUSION,
            PatternIngredient.Kind.PIGMENT, PatternIngredient.Kind.SLURRY);

    private final Side in;
    private final Side out;

    /**
     * Private: a buffer is made only by forRun for a new run or by load from saved data.
     */
    private PatternBuffer(Side in, Side out) {
        this.in = in;
        this.out = out;
    }

    public static PatternBuffer forRun(PatternSpec spec, RecipeModel recipe) {
        var in = new Side();
        for (var input : spec.inputs()) {
            in.chemicalStorage(input.kind()); // creates a chemical storage for chemical inputs only
        }
        var out = new Side();
        // Only displayed outputs that convert to a pattern ingredient decide the output side's
        // chemical storages; a null conversion is skipped, and item and fluid ports exist on both
        // sides regardless.
        for (var output : recipe.outputs().outputs()) {
            for (var displayed : output.displayedOutputs()) {
                var ingredient = displayed.ingredient().asPatternIngredient();
                if (ingredient != null) {
                    out.chemicalStorage(ingredient.kind());
                }
            }
        }
        return new PatternBuffer(in, out);
    }

    public boolean insert(PatternIngredient stack) {
        return in.insert(stack);
    }

    public List<IPortStorage> inputs() {
        return in.storages();
    }

    public List<IPortStorage> outputs() {
        return out.storages();
    }

    // Everything still held across the two sides.
    public List<PatternIngredient> leftovers() {
        // Input entries come first, then output entries, and the two sides are not merged, so one
        // resource held on both sides appears twice.
        var all = new ArrayList<>(in.contents());
        all.addAll(out.contents());
        return all;
    }

    public boolean isEmpty() {
        // Builds the full leftovers list just to test it for emptiness.
        return leftovers().isEmpty();
    }

    // Remove a resource from the buffer, preferring the input side.
    public void remove(PatternIngredient stack) {
        // For example, removing 10 of a resource when the input side holds 4 takes those 4, leaves
        // 6, and then takes up to 6 from the output side.
        long left = in.remove(stack, stack.amount());
        if (left > 0) {
            out.remove(stack, left);
        }
    }

    public CompoundTag save(HolderLookup.Provider provider) {
        var tag = new CompoundTag();
        tag.put("In", in.save(provider));
        tag.put("Out", out.save(provider));
        return tag;
    }

    public static PatternBuffer load(CompoundTag tag, HolderLookup.Provider provider) {
        return new PatternBuffer(Side.load(tag.getCompound("In"), provider), Side.load(tag.getCompound("Out"), provider));
    }

    private static final class Side {

        /**
         * Each side owns its own item and fluid ports, built from the shared constants, so the two
         * sides never share a slot or tank.
         */
        final ItemPortStorage items = new ItemPortStorage(
                new ItemPortStorageModel(1, SLOTS, () -> false, ITEM_SLOT_CAPACITY, 0), () -> {});

        final FluidPortStorage fluids = new FluidPortStorage(
                new FluidPortStorageModel(1, SLOTS, FLUID_TANK_CAPACITY, () -> false, 0), () -> {});

        /**
         * Filled lazily by chemicalStorage; an EnumMap keeps storages in Kind declaration order,
         * which fixes their order in storages and in saved data.
         */
        final Map<PatternIngredient.Kind, IPortStorage> chemicals = new EnumMap<>(PatternIngredient.Kind.class);

        IPortStorage chemicalStorage(PatternIngredient.Kind kind) {
            if (!CHEMICALS.contains(kind)) {
                return null;
            }
            // computeIfAbsent makes a repeated request for the same kind return the existing
            // storage instead of replacing it.
            return chemicals.computeIfAbsent(kind, k -> PatternChemicals.storageFor(k, CHEMICAL_CAPACITY));
        }

        boolean insert(PatternIngredient stack) {
            // Item and fluid ports take an int amount, so larger amounts are capped at
            // Integer.MAX_VALUE; the chemical branch receives the whole stack instead.
            int amount = (int) Math.min(Integer.MAX_VALUE, stack.amount());
            return switch (stack.kind()) {
                case ITEM -> {
                    Item item = BuiltInRegistries.ITEM.get(stack.id());
                    var probe = new ItemStack(item);
                    if (stack.components() != null) probe.applyComponents(stack.components());
                    // Any positive canInsert result rejects the stack before anything is inserted,
                    // so an item insert is all or nothing; the same holds for fluids through the
                    // simulated fill below.
                    if (probe.isEmpty() || items.canInsert(probe, amount) > 0) {
                        yield false;
                    }
                    items.insert(probe, amount);
                    yield true;
                }
                case FLUID -> {
                    var fluid = new FluidStack(BuiltInRegistries.FLUID.get(stack.id()), amount);
                    if (fluid.isEmpty() || fluids.getHandler().fill(fluid, IFluidHandler.FluidAction.SIMULATE) < amount) {
                        yield false;
                    }
                    fluids.getHandler().fill(fluid, IFluidHandler.FluidAction.EXECUTE);
                    yield true;
                }
                // chemicalStorage creates the storage on first use, so a chemical of a kind not
                // seen in forRun still gets somewhere to go.
                default -> PatternChemicals.insert(chemicalStorage(stack.kind()), stack);
            };
        }

        long remove(PatternIngredient stack, long amount) {
            long has = 0L;
            // contents merges each resource into one entry, so this finds how much of it the side
            // holds; has stays 0 when it holds none.
            for (var held : contents()) {
                if (held.sameResource(stack)) {
                    has = held.amount();
                }
            }
            // Takes the smallest of what is held, what is asked and the int limit; when taking is
            // 0 no port is touched.
            int taking = (int) Math.min(Math.min(has, amount), Integer.MAX_VALUE);
            if (taking > 0) {
                switch (stack.kind()) {
                    case ITEM -> items.getHandler().extractMatching(
                            BuiltInRegistries.ITEM.get(stack.id()),
                            s -> Objects.equals(components(s), stack.components()), taking, false);
                    case FLUID -> fluids.getHandler().drain(
                            new FluidStack(BuiltInRegistries.FLUID.get(stack.id()), taking),
                            IFluidHandler.FluidAction.EXECUTE);
                    // Safe to look up directly: has is positive only when contents found the
                    // chemical, and contents only reads storages already in the map.
                    default -> PatternChemicals.remove(chemicals.get(stack.kind()), taking);
                }
            }
            // The part this side could not supply, which PatternBuffer.remove passes on to the
            // output side.
            return amount - taking;
        }

        List<IPortStorage> storages() {
            var all = new ArrayList<IPortStorage>();
            all.add(items);
            all.add(fluids);
            // Item port first, fluid port second, then the chemical storages in Kind order.
            all.addAll(chemicals.values());
            return all;
        }

        List<PatternIngredient> contents() {
            var found = new ArrayList<PatternIngredient>();
            ItemPortHandler handler = items.getHandler();
            for (int i = 0; i < handler.getSlots(); i++) {
                var stack = handler.getStackInSlot(i);
                if (!stack.isEmpty()) {
                    // The amount comes from getActualCount rather than the stack's own count.
                    add(found, new PatternIngredient(PatternIngredient.Kind.ITEM,
                            BuiltInRegistries.ITEM.getKey(stack.getItem()), handler.getActualCount(i),
                            components(stack)));
                }
            }
            // Tanks are merged the same way, and fluids always carry null components.
            for (int i = 0; i < fluids.getHandler().getTanks(); i++) {
                var stack = fluids.getHandler().getFluidInTank(i);
                if (!stack.isEmpty()) {
                    add(found, new PatternIngredient(PatternIngredient.Kind.FLUID,
                            BuiltInRegistries.FLUID.getKey(stack.getFluid()), stack.getAmount(), null));
                }
            }
            // Each chemical storage gives at most one entry and is added without merging, since
            // there is one storage per kind.
            chemicals.forEach((kind, storage) -> {
                var chemical = PatternChemicals.contents(storage, kind);
                if (chemical != null) {
                    found.add(chemical);
                }
            });
            return found;
        }

        // A stack's components as a pattern ingredient carries them: null when it has none.
        private static DataComponentPatch components(ItemStack stack) {
            // Returning null for an empty patch lets these ingredients match, through
            // sameResource, ones built with null components.
            return stack.getComponentsPatch().isEmpty() ? null : stack.getComponentsPatch();
        }

        private static void add(List<PatternIngredient> found, PatternIngredient stack) {
            for (int i = 0; i < found.size(); i++) {
                if (found.get(i).sameResource(stack)) {
                    // Merging adds amounts: 64 in one slot and 30 in another of the same item
                    // become one entry of 94.
                    found.set(i, found.get(i).withAmount(found.get(i).amount() + stack.amount()));
                    return;
                }
            }
            found.add(stack);
        }

        CompoundTag save(HolderLookup.Provider provider) {
            var tag = new CompoundTag();
            tag.put("Items", items.save(new CompoundTag(), provider));
            tag.put("Fluids", fluids.save(new CompoundTag(), provider));
            var list = new ListTag();
            // Each chemical entry is the storage's own saved tag with its Kind name added, so load
            // knows which storage type to rebuild.
            chemicals.forEach((kind, storage) -> {
                var entry = storage.save(new CompoundTag(), provider);
                entry.putString("Kind", kind.name());
                list.add(entry);
            });
            tag.put("Chemicals", list);
            return tag;
        }

        static Side load(CompoundTag tag, HolderLookup.Provider provider) {
            var side = new Side();
            side.items.load(tag.getCompound("Items"), provider);
            side.fluids.load(tag.getCompound("Fluids"), provider);
            for (Tag rawEntry : tag.getList("Chemicals", Tag.TAG_COMPOUND)) {
                var entry = (CompoundTag) rawEntry;
                // The storage is recreated through chemicalStorage before loading, so the saved
                // Kind name alone decides which storage type the data goes into.
                side.chemicalStorage(PatternIngredient.Kind.valueOf(entry.getString("Kind"))).load(entry, provider);
            }
            return side;
        }
    }
}
