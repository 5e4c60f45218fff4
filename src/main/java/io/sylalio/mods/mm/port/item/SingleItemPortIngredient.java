package io.sylalio.mods.mm.port.item;

import io.sylalio.mods.mm.pattern.PatternIngredient;
import io.sylalio.mods.mm.util.AmountRange;

import java.util.List;

import lombok.Getter;

import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/** One item, by id. */
public class SingleItemPortIngredient extends BaseItemPortIngredient {
    @Getter
    private final ResourceLocation itemId;
    private final Item item;
    @Nullable
    private final Component name;
    private final boolean strict;

    /**
     * @param name   a name to show instead of the item's; null for the item's own
     * @param strict whether a matching stack must carry exactly the given components and no others
     */
    public SingleItemPortIngredient(ResourceLocation itemId, AmountRange amount, @Nullable Component name, boolean strict,
                                    DataComponentPatch components) {
        super(amount, components);
        this.itemId = itemId;
        this.item = BuiltInRegistries.ITEM.get(itemId);
        this.name = name;
        this.strict = strict;
    }

    @Override
    public boolean matches(ItemStack stack) {
        if (!stack.is(item)) {
            return false;
        }
        return strict ? stack.getComponentsPatch().equals(components) : componentsMatch(stack);
    }

    @Override
    public List<ItemStack> exampleStacks() {
        ItemStack stack = new ItemStack(item);
        stack.applyComponents(components);
        return List.of(stack);
    }

    @Override
    public Component displayName() {
        return name != null ? name : exampleStacks().get(0).getHoverName();
    }

    /** The item, with the components the ingredient asks for (none: null). */
    @Override
    public PatternIngredient asPatternIngredient() {
        return new PatternIngredient(PatternIngredient.Kind.ITEM, itemId, getCount(), components.isEmpty() ? null : components);
    }
}
