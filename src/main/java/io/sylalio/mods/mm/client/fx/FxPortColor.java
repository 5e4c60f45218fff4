package io.sylalio.mods.mm.client.fx;

import com.mojang.blaze3d.platform.NativeImage;

import io.sylalio.mods.mm.Ref;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.io.InputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * Fluid colour of the machine's ports, resolved the way the world sees the fluid.
 *
 * <p>A fluid's colour is a pair - the still texture it uses and the tint applied to it; the
 * texture's average is multiplied by the tint.
 */
public final class FxPortColor {
    /**
     * Averages are keyed by texture location. A failed read caches its fallback, so clear() is the
     * only way to reread.
     */
    private static final Object2IntOpenHashMap<ResourceLocation> AVERAGES = new Object2IntOpenHashMap<>();

    private FxPortColor() {
    }

    public static void clear() {
        AVERAGES.clear();
    }

    /**
     * {@link #of} without reading the texture - the fluid's tint alone.
     */
    public static int tint(FluidStack fluid) {
        if (fluid.isEmpty()) {
            // The tint-only colour is RGB with the alpha byte stripped. An empty stack gives
            // white.
            return 0xFFFFFF;
        }
        return IClientFluidTypeExtensions.of(fluid.getFluid()).getTintColor(fluid) & 0xFFFFFF;
    }

    /** Colour of a fluid exactly as the world tints it. */
    public static int of(FluidStack fluid) {
        if (fluid.isEmpty()) {
            // Only the empty case carries alpha bits. Other results have a zero top byte.
            return 0xFFFFFFFF;
        }
        IClientFluidTypeExtensions ext = IClientFluidTypeExtensions.of(fluid.getFluid());
        int tint = ext.getTintColor(fluid);
        ResourceLocation still = ext.getStillTexture(fluid);
        int average = still == null ? 0xFFFFFF : AVERAGES.computeIfAbsent(still, FxPortColor::average);

        // Per-channel product scaled back to 0..255. For example, average 0x808080 with tint
        // 0xFF4000 gives r 128, g 32, b 0, so 0x802000.
        int r = ((average >> 16) & 0xFF) * ((tint >> 16) & 0xFF) / 255;
        int g = ((average >> 8) & 0xFF) * ((tint >> 8) & 0xFF) / 255;
        int b = (average & 0xFF) * (tint & 0xFF) / 255;
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Alpha-weighted average colour of a plain texture file (an item), cached.
     */
    public static int texture(ResourceLocation file) {
        return AVERAGES.computeIfAbsent(file, FxPortColor::averageTexture);
    }

    private static int averageTexture(ResourceLocation file) {
        return averageOf(file, 0xFFFFFFFF);
    }

    /** Alpha-weighted mean of a sprite's pixels; white when there is nothing to read it from. */
    private static int average(ResourceLocation sprite) {
        // A sprite id ns:block/x is read from ns:textures/block/x.png.
        return averageOf(ResourceLocation.fromNamespaceAndPath(sprite.getNamespace(),
                "textures/" + sprite.getPath() + ".png"), 0xFFFFFF);
    }

    private static int averageOf(ResourceLocation file, int fallback) {
        try (InputStream in = Minecraft.getInstance().getResourceManager().open(file);
             NativeImage image = NativeImage.read(in)) {

            long r = 0;
            long g = 0;
            long b = 0;
            long weight = 0;
            for (int y = 0; y < image.getHeight(); y++) {
                for (int x = 0; x < image.getWidth(); x++) {
                    int pixel = image.getPixelRGBA(x, y); // ABGR
                    int a = pixel >>> 24;
                    // Weighting by alpha keeps fully transparent pixels out of the mean.
                    r += (long) (pixel & 0xFF) * a;
                    g += (long) ((pixel >> 8) & 0xFF) * a;
                    b += (long) ((pixel >> 16) & 0xFF) * a;
                    weight += a;
                }
            }
            // A fully transparent image would divide by zero.
            if (weight == 0) {
                return fallback;
            }
            // Packs the result as RGB without alpha.
            return (int) (r / weight) << 16 | (int) (g / weight) << 8 | (int) (b / weight);
        } catch (Exception e) {
            Ref.LOG.warn("Effect: could not read texture {}: {}", file, e.getMessage());
            return fallback;
        }
    }
}
