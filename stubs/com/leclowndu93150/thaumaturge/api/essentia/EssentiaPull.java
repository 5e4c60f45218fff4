// Stand-in for Thaumaturge's EssentiaPull: the suction a conduit side exerts, and for which aspect (null: any).
package com.leclowndu93150.thaumaturge.api.essentia;

import com.leclowndu93150.thaumaturge.api.aspect.IAspect;

import net.minecraft.core.Holder;

import org.jetbrains.annotations.Nullable;

public record EssentiaPull(@Nullable Holder<IAspect> aspect, int strength) {
    public static final EssentiaPull NONE = new EssentiaPull(null, 0);

    public static EssentiaPull of(@Nullable Holder<IAspect> aspect, int strength) {
        return strength <= 0 ? NONE : new EssentiaPull(aspect, strength);
    }

    public boolean isActive() {
        return strength > 0;
    }

    public boolean accepts(Holder<IAspect> candidate) {
        return aspect == null || aspect.value() == candidate.value();
    }
}
