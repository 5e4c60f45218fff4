// Stand-in for Thaumaturge's IAspectContainer: a block that holds aspects, as its older tools read it.
package com.leclowndu93150.thaumaturge.api.aspect;

import net.minecraft.core.Holder;

public interface IAspectContainer {
    AspectList getAspects();

    void setAspects(AspectList aspects);

    boolean accepts(Holder<IAspect> aspect);

    /** Returns what was left over. */
    int fill(Holder<IAspect> aspect, int amount);

    boolean drain(Holder<IAspect> aspect, int amount);
}
