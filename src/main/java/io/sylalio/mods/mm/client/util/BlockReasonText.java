package io.sylalio.mods.mm.client.util;

import io.sylalio.mods.mm.port.PortContent;
import io.sylalio.mods.mm.recipe.RecipeBlockReason;
import io.sylalio.mods.mm.recipe.RecipeModel;
import io.sylalio.mods.mm.util.NumberText;

import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;

/**
 * Builds the title/detail text for a row in the controller's blocked-reasons list — the friendly,
 * player-facing version of the {@link RecipeBlockReason}.
 */
public final class BlockReasonText {

    private BlockReasonText() {
    }

    /** The row's headline, naming the product and its amount when the reason carries one. */
    public static Component title(RecipeBlockReason r) {
        // The key comes from the reason's kind name in lowercase, so an INPUT reason gives
        // "gui.mm.controller.blocked.input".
        String key = "gui.mm.controller.blocked." + r.kind().name().toLowerCase(Locale.ROOT);
        // An input that is blocked on energy uses its own key instead of the generic input one.
        if (r.kind() == RecipeBlockReason.Kind.INPUT && r.content() != null
                && r.content().kind() == PortContent.Kind.ENERGY) {
            key = "gui.mm.controller.blocked.energy";
        }
        // Output reasons never name a product, so they always use the plain key with no ".for"
        // amount argument.
        PortContent subject = r.kind() == RecipeBlockReason.Kind.OUTPUT ? null : r.product();
        return subject == null ? Component.translatable(key) : Component.translatable(key + ".for", amount(subject));
    }

    /** The detail line: a condition's description, the content's amount, an output note, or the recipe id. */
    public static Component detail(RecipeBlockReason r) {
        RecipeModel recipe = r.recipe();
        if (r.kind() == RecipeBlockReason.Kind.CONDITION && recipe != null) {
            List<Component> conditions = recipe.conditions().describe();
            // An index outside the described conditions falls through to the content or recipe id
            // below.
            if (r.index() >= 0 && r.index() < conditions.size()) return conditions.get(r.index());
        }
        PortContent content = r.content();
        if (content != null) return amount(content);
        // This is reached only when the reason has no content.
        return r.kind() == RecipeBlockReason.Kind.OUTPUT
                ? Component.translatable("gui.mm.controller.blocked.output.together")
                : Component.literal(r.recipeId().toString());
    }

    /** "64,000 mB Molten Copper" — grouped amount with the content's unit and its name. */
    private static Component amount(PortContent content) {
        Component name = content.kind() == PortContent.Kind.ENERGY
                ? Component.translatable("gui.mm.port.energy")
                : (content.name() != null ? content.name() : Component.empty());
        String unit = content.unit().isEmpty() ? "" : " " + content.unit();
        return Component.literal(NumberText.grouped(content.amount()) + unit + " ").append(name);
    }
}
