/*
 * Tells JEI how to name, identify and copy rotation ingredients, and ties them back to the shared
 * CREATE_ROTATION type. Every rotation gets the same unique id and resource location, so JEI
 * treats all speeds as one ingredient. The speed lives only in the stack itself, which
 * copyIngredient rebuilds from speed.
 */
package io.sylalio.mods.mm.compat.jei.ingredient.create;

import io.sylalio.mods.mm.Ref;
import io.sylalio.mods.mm.compat.jei.ingredient.MMJeiIngredients;

import mezz.jei.api.ingredients.IIngredientHelper;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.subtypes.UidContext;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/** Rotation is one ingredient whatever its speed. */
public class CreateRotationIngredientHelper implements IIngredientHelper<CreateRotationStack> {

    @Override
    public IIngredientType<CreateRotationStack> getIngredientType() {
        return MMJeiIngredients.CREATE_ROTATION;
    }

    @Override
    public String getDisplayName(CreateRotationStack rotationStack) {
        return Component.translatable("jei.mm.ingredient.create_rotation.title").getString();
    }

    @Override
    public String getUniqueId(CreateRotationStack rotationStack, UidContext uidContext) {
        // Ignores both speed and context, so a 64 RPM stack and a 256 RPM stack give the same id
        // and JEI counts them as the same ingredient.
        return "create/rotation";
    }

    @Override
    public ResourceLocation getResourceLocation(CreateRotationStack rotationStack) {
        return Ref.id("create/rotation");
    }

    @Override
    public CreateRotationStack copyIngredient(CreateRotationStack rotationStack) {
        return new CreateRotationStack(rotationStack.speed());
    }

    @Override
    public String getErrorInfo(@Nullable CreateRotationStack rotationStack) {
        return rotationStack == null ? "null rotation" : rotationStack.toString();
    }
}
