// Stand-in for FML's ModList: which mod ids are loaded, and their containers. The host says which other
// mods count as present; each reports the version its stand-in stands for.
package net.neoforged.fml;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

public final class ModList {
    /** The versions of the other mods whose stand-ins are here; any other mod reports 1.0.0. */
    private static final Map<String, String> STAND_IN_VERSIONS = Map.of("jei", "19.21.0.247");
    private static ModList instance = new ModList(Set.of("mm"));
    private final Set<String> loaded;

    public ModList(Set<String> loaded) {
        this.loaded = Set.copyOf(loaded);
    }

    public static ModList get() {
        return instance;
    }

    public static void set(ModList list) {
        instance = list;
    }

    public boolean isLoaded(String modId) {
        return loaded.contains(modId);
    }

    /** A loaded mod's container; other mods than the one the host runs have no bus of their own here. */
    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return isLoaded(modId) ? Optional.of(new ModContainer(modId, null, STAND_IN_VERSIONS.getOrDefault(modId, "1.0.0"))) : Optional.empty();
    }
}
