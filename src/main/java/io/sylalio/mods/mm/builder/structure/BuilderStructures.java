/*
 * Looks an id up among the generated machines first and only then in the passed registry, so an
 * available generated machine shadows a registered structure with the same id. A generated
 * structure is built anew on every call from the parameters stored on the tool for that id.
 */
package io.sylalio.mods.mm.builder.structure;

import io.sylalio.mods.mm.builder.structure.generated.GeneratedMachine;
import io.sylalio.mods.mm.builder.structure.generated.GeneratedStructures;
import io.sylalio.mods.mm.builder.structure.variant.VariantApply;
import io.sylalio.mods.mm.builder.structure.variant.VariantRules;
import io.sylalio.mods.mm.tool.ToolData;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Resolves builder ids to concrete buildable structures. Available generated machines take
 * precedence over registered structures and are built from the tool's parameters. The tool's
 * variant rule is applied on the way out.
 */
public final class BuilderStructures {

    private BuilderStructures() {
    }

    public static boolean exists(ResourceLocation id, BuildableStructureRegistry structures) {
        return GeneratedStructures.get(id) != null || structures.get(id) != null;
    }

    @Nullable
    public static BuildableStructure resolve(ResourceLocation id, ItemStack tool, BuildableStructureRegistry structures, VariantRules rules) {
        GeneratedMachine generated = GeneratedStructures.get(id);
        // An unavailable generated machine comes back null here, so the id falls through to the
        // registry.
        BuildableStructure base = generated != null
                ? generated.build(ToolData.params(tool, id))
                : structures.get(id);
        // Null means neither source has the id.
        return base == null ? null : VariantApply.forTool(base, tool, rules);
    }
}
