/*
 * Resolves a fluid's still or flowing texture on the block atlas into a sprite region, and maps
 * 0-1 coordinates into that region's UVs, pulled in slightly from each edge. A lookup returns null
 * when the fluid names no texture or the atlas answers with its missing-texture sprite; the
 * flowing lookup then falls back to the still texture. Two translucent entity render types on the
 * block atlas are created lazily and reused.
 */
package io.sylalio.mods.mm.client.fx;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;
import net.neoforged.neoforge.fluids.FluidStack;

import org.jetbrains.annotations.Nullable;

/** A region of a fluid's block-atlas still/flowing texture, addressed by normalized 0-1 coords. */
public final class FxFluidSprite {
    // Inset a hair - texels at the UV edge can sample a neighbouring frame.
    private static final float INSET = 0.02f;
    private static RenderType plain;
    private static RenderType culled;

    /**
     * Sprite origin and extent in atlas UV space, captured once so u and v are plain arithmetic.
     */
    private final float u0, v0, du, dv;

    private FxFluidSprite(TextureAtlasSprite sprite) {
        this.u0 = sprite.getU0();
        this.v0 = sprite.getV0();
        this.du = sprite.getU1() - u0;
        this.dv = sprite.getV1() - v0;
    }

    @Nullable
    public static FxFluidSprite still(FluidStack fluid) {
        return of(IClientFluidTypeExtensions.of(fluid.getFluid()).getStillTexture(fluid));
    }

    @Nullable
    public static FxFluidSprite flowing(FluidStack fluid) {
        FxFluidSprite flowing = of(IClientFluidTypeExtensions.of(fluid.getFluid()).getFlowingTexture(fluid));
        // Fluids without a flowing texture fall back to the still one.
        return flowing != null ? flowing : still(fluid);
    }

    @Nullable
    private static FxFluidSprite of(@Nullable ResourceLocation id) {
        if (id == null) {
            return null;
        }
        TextureAtlasSprite sprite = Minecraft.getInstance().getTextureAtlas(InventoryMenu.BLOCK_ATLAS).apply(id);
        // An id that isn't on the atlas resolves to the missing-texture sprite; that case is
        // reported as null, so callers see the same result as for a fluid with no texture.
        return sprite.contents().name().equals(MissingTextureAtlasSprite.getLocation()) ? null
            : new FxFluidSprite(sprite);
    }

    /** Translucent entity render type on the block atlas, cached per cull mode. */
    public static RenderType renderType(boolean cull) {
        if (cull) {
            if (culled == null) {
                culled = RenderType.entityTranslucentCull(InventoryMenu.BLOCK_ATLAS);
            }
            return culled;
        }
        if (plain == null) {
            plain = RenderType.entityTranslucent(InventoryMenu.BLOCK_ATLAS);
        }
        return plain;
    }

    public float u(double u) {
        // Clamps to 0-1, then maps into [INSET, 1-INSET] of the sprite: with INSET 0.02, u=0 lands
        // at u0 + 0.02·du, u=1 at u0 + 0.98·du, and u=0.5 at the midpoint.
        return u0 + du * (INSET + (1 - 2 * INSET) * (float) Math.max(0, Math.min(1, u)));
    }

    public float v(double v) {
        return v0 + dv * (INSET + (1 - 2 * INSET) * (float) Math.max(0, Math.min(1, v)));
    }
}
