package io.sylalio.mods.mm.builder.structure;

import io.sylalio.mods.mm.Ref;
import io.sylalio.mods.mm.builder.structure.generated.GeneratedMachine;
import io.sylalio.mods.mm.builder.structure.generated.GeneratedStructures;
import io.sylalio.mods.mm.structure.StructureManager;
import io.sylalio.mods.mm.structure.StructureModel;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

import org.jetbrains.annotations.Nullable;

/**
 * The structures the multiblock tool can build, by id: on the server every data pack structure and the
 * generated machines whose blocks are registered (with their default parameters), rebuilt after every
 * data reload; on a client what the server sent ({@code BuildableStructureSyncPkt}).
 */
public final class BuildableStructureRegistry {
    public static final BuildableStructureRegistry SERVER = new BuildableStructureRegistry();
    public static final BuildableStructureRegistry CLIENT = new BuildableStructureRegistry();

    private final Map<ResourceLocation, BuildableStructure> structures = new LinkedHashMap<>();

    @Nullable
    public BuildableStructure get(ResourceLocation id) {
        return structures.get(id);
    }

    public Collection<BuildableStructure> all() {
        return Collections.unmodifiableCollection(structures.values());
    }

    public void replace(Collection<BuildableStructure> all) {
        structures.clear();
        all.forEach(structure -> structures.put(structure.id(), structure));
    }

    /** Added after the structures' loader, so it reads the structures this reload loaded. */
    public static ResourceManagerReloadListener reloadListener() {
        return new ResourceManagerReloadListener() {
            @Override
            public void onResourceManagerReload(ResourceManager resources) {
                Map<ResourceLocation, BuildableStructure> all = new LinkedHashMap<>();
                for (StructureModel model : StructureManager.STRUCTURES.values()) {
                    all.put(model.id(), BuildableStructure.of(model));
                }
                for (GeneratedMachine machine : GeneratedStructures.available()) {
                    all.put(machine.id(), machine.build(Map.of()));
                }
                SERVER.replace(all.values());
                Ref.LOG.info("{} structures can be built", all.size());
            }

            @Override
            public String getName() {
                return "BuildableStructureRegistry";
            }
        };
    }
}
