package io.sylalio.mods.mm.port.astral.lumen.compat;

import io.sylalio.mods.mm.compat.kjs.builder.PortConfigBuilderJS;
import io.sylalio.mods.mm.port.IPortStorageModel;
import io.sylalio.mods.mm.port.astral.lumen.AstralLumenPortStorageModel;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

/**
 * KubeJS config builder for the lumen port. Sets the capacity and the list
 * of Astral Sorcery lumen types the port holds.
 */
public class AstralLumenConfigBuilderJS extends PortConfigBuilderJS  {
    private int capacity;
    private final List<ResourceLocation> filter = new ArrayList<>();

    public AstralLumenConfigBuilderJS capacity(int capacity) {
        this.capacity = capacity;
        return this;
    }

    /**
     * Adds Astral Sorcery lumen types (registry ids) to the port's filter.
     */
    public AstralLumenConfigBuilderJS lumen(String ...lumen) {
        // Each id is parsed when this method is called, so an invalid id throws here. Duplicates
        // and call order are kept.
        for (String id : lumen) {
            filter.add(ResourceLocation.parse(id));
        }
        return this;
    }

    @Override
    public IPortStorageModel build() {
        // The built model gets its own copy of the filter, so later builder calls do not change
        // it. An unset capacity stays 0.
        return new AstralLumenPortStorageModel(capacity, List.copyOf(filter));
    }
}
