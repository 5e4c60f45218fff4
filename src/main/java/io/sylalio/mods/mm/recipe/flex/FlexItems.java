package io.sylalio.mods.mm.recipe.flex;

import io.sylalio.mods.mm.compat.mysticalagriculture.MACrops;

import java.util.Set;
import java.util.function.Function;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Where a flex recipe's outputs come from.
 *
 * <p>A rule's {@code item} is either an item id or one of a small set of {@code {token}}s that
 * are derived from the input instead, like the essence and crux of the crop whose seeds are
 * inserted.
 */
public final class FlexItems {

    /** The input-derived tokens a flex recipe may name. */
    public static final Set<String> TOKENS = Set.of("{ma:essence}", "{ma:crux}");

    private FlexItems() {
    }

    /**
     * Rejects an {@code item} that is a single unknown {@code {token}}.
     *
     * <p>{@code {ns}}, {@code {path}} and the {@link #TOKENS} pass, as does anything that is not a
     * single token.
     */
    public static void validate(String item) {
        String text = item.trim();
        // Only a text that is one whole brace token is checked; "{ns}:$1_seeds" closes its first
        // brace before the end and passes.
        if (!text.startsWith("{") || !text.endsWith("}") || text.indexOf('}') != text.length() - 1) {
            return;
        }
        // {ns} and {path} are filled in by FlexTemplate, so a rule that is just one of them is
        // still a valid template.
        if (text.equals("{ns}") || text.equals("{path}") || TOKENS.contains(text)) {
            return;
        }
        throw new RuntimeException("Unknown flex token " + text + ", known: " + TOKENS);
    }

    /**
     * Resolves an {@code item} template against the inserted {@code input}.
     *
     * <p>The template is filled in from the input's id, after which a result that is an
     * {@code {ma:...}} token asks for essence or crux. Any other result is read as an item id;
     * anything that does not name an item yields an empty output.
     *
     * @param template the rule being applied
     * @param input    what was inserted
     * @return the output item, or {@link ItemStack#EMPTY} when the template names nothing
     */
    public static ItemStack resolve(FlexTemplate template, ItemStack input) {
        ResourceLocation inputId = BuiltInRegistries.ITEM.getKey(input.getItem());
        String text = template.apply(inputId.getNamespace(), inputId.getPath());
        // Null means the input's path did not match this rule's pattern.
        if (text == null) {
            return ItemStack.EMPTY;
        }

        text = text.trim();
        // Tokens are compared after filling, so only a result that is exactly the token is
        // resolved from the input's crop.
        if (text.equals("{ma:essence}")) {
            return fromMA(input, MACrops.Info::essence);
        }
        if (text.equals("{ma:crux}")) {
            return fromMA(input, MACrops.Info::crux);
        }

        ResourceLocation outputId = ResourceLocation.tryParse(text);
        // An unknown id yields an empty output instead of whatever the registry's default item is.
        if (outputId == null || !BuiltInRegistries.ITEM.containsKey(outputId)) {
            return ItemStack.EMPTY;
        }
        return new ItemStack(BuiltInRegistries.ITEM.get(outputId));
    }

    private static ItemStack fromMA(ItemStack input, Function<MACrops.Info, Item> part) {
        MACrops.Info info = MACrops.forSeeds(input.getItem());
        // Seeds of no known crop, or a crop without that part, give an empty output.
        Item item = info == null ? null : part.apply(info);
        return item == null ? ItemStack.EMPTY : new ItemStack(item);
    }
}
