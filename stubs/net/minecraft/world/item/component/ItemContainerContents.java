// Stand-in for Minecraft's ItemContainerContents: the item stacks a container item holds, by slot.
package net.minecraft.world.item.component;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

public final class ItemContainerContents {
    public static final ItemContainerContents EMPTY = new ItemContainerContents(List.of());
    /** As vanilla's: [{"slot": n, "item": stack}, ...] for the slots that hold something. */
    public static final Codec<ItemContainerContents> CODEC = Codec.of(json -> {
        List<ItemStack> items = new ArrayList<>();
        json.getAsJsonArray().forEach(e -> {
            // Unlike vanilla, whose codec rejects a slot outside 0 to 255, this stub accepts any
            // slot; a negative one throws from the set below.
            int slot = e.getAsJsonObject().get("slot").getAsInt();
            while (items.size() <= slot) items.add(ItemStack.EMPTY);
            items.set(slot, ItemStack.CODEC.decode(e.getAsJsonObject().get("item")));
        });
        return fromItems(items);
    }, contents -> {
        JsonArray array = new JsonArray();
        for (int i = 0; i < contents.items.size(); i++) {
            if (contents.items.get(i).isEmpty()) continue;
            JsonObject entry = new JsonObject();
            entry.addProperty("slot", i);
            entry.add("item", ItemStack.CODEC.encode(contents.items.get(i)));
            array.add(entry);
        }
        return array;
    });

    private final List<ItemStack> items;

    private ItemContainerContents(List<ItemStack> items) {
        this.items = items;
    }

    public static ItemContainerContents fromItems(List<ItemStack> items) {
        List<ItemStack> copies = new ArrayList<>();
        items.forEach(stack -> copies.add(stack.copy()));
        while (!copies.isEmpty() && copies.get(copies.size() - 1).isEmpty()) copies.remove(copies.size() - 1);
        return copies.isEmpty() ? EMPTY : new ItemContainerContents(List.copyOf(copies));
    }

    /** Copies the stacks into the list, slot for slot; the list's other slots are emptied. */
    public void copyInto(NonNullList<ItemStack> list) {
        for (int i = 0; i < list.size(); i++) list.set(i, i < items.size() ? items.get(i).copy() : ItemStack.EMPTY);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ItemContainerContents other) || other.items.size() != items.size()) return false;
        for (int i = 0; i < items.size(); i++) if (!ItemStack.matches(items.get(i), other.items.get(i))) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Vanilla hashes the stacks themselves; this stub hashes only the count, so contents of
        // equal length collide.
        return items.size();
    }
}
