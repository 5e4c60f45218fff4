/*
 * Matches any stack whose item is in the tag and that passes the base class's component check. For
 * display it builds one example stack per item in the tag, each with the ingredient's components
 * applied, in the order the registry gives the tag. The display name is the tag id itself rather
 * than any item's name.
 */
package io.sylalio.mods.mm.port.item;

import io.sylalio.mods.mm.util.AmountRange;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Any item of a tag ({@code "tag": "c:ingots"}); as an output it makes the tag's first item. */
public class TagItemPortIngredient extends BaseItemPortIngredient {
    private final TagKey<Item> tag;

    public TagItemPortIngredient(TagKey<Item> tag, AmountRange amount, DataComponentPatch components) {
        super(amount, components);
        this.tag = tag;
    }

    @Override
    public boolean matches(ItemStack stack) {
        return stack.is(tag) && componentsMatch(stack);
    }

    @Override
    public List<ItemStack> exampleStacks() {
        List<ItemStack> stacks = new ArrayList<>();
        // getTagOrEmpty yields nothing for a tag that is unknown or not yet bound, so the list can
        // be empty and callers must not assume a first element.
        for (Holder<Item> item : BuiltInRegistries.ITEM.getTagOrEmpty(tag)) {
            ItemStack stack = new ItemStack(item);
            stack.applyComponents(components);
            stacks.add(stack);
        }
        return stacks;
    }

    @Override
    public Component displayName() {
        // Prints the tag's id with a leading #, so the tag c:ingots shows as #c:ingots.
        return Component.literal("#" + tag.location());
    }
}
