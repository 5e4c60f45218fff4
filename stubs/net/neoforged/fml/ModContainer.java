// Stand-in for FML's ModContainer: one loaded mod, its version, its bus, the configs it registered and its extension points.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforgespi.language.IModInfo;

import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

public class ModContainer {
    private final String modId;
    private final IEventBus eventBus;
    private final List<ModConfig> configs = new ArrayList<>();
    private final Map<Class<?>, IExtensionPoint> extensionPoints = new HashMap<>();
    private final IModInfo info;

    public ModContainer(String modId, IEventBus eventBus) {
        this(modId, eventBus, "1.0.0");
    }

    public ModContainer(String modId, IEventBus eventBus, String version) {
        this.modId = modId;
        this.eventBus = eventBus;
        DefaultArtifactVersion parsed = new DefaultArtifactVersion(version);
        // Mods here have no metadata file to name them, so each is named by its id.
        this.info = new IModInfo() {
            @Override
            public org.apache.maven.artifact.versioning.ArtifactVersion getVersion() {
                return parsed;
            }

            @Override
            public String getDisplayName() {
                return modId;
            }
        };
    }

    public IModInfo getModInfo() {
        return info;
    }

    public String getModId() {
        return modId;
    }

    public IEventBus getEventBus() {
        return eventBus;
    }

    /** Registers a config under the default file name {@code <modid>-<type>.toml}. */
    public void registerConfig(ModConfig.Type type, IConfigSpec spec) {
        configs.add(new ModConfig(type, spec, modId + "-" + type.extension() + ".toml"));
    }

    public List<ModConfig> getConfigs() {
        return configs;
    }

    public <T extends IExtensionPoint> void registerExtensionPoint(Class<? extends T> point, T extension) {
        extensionPoints.put(point, extension);
    }

    @SuppressWarnings("unchecked")
    public <T extends IExtensionPoint> Optional<T> getCustomExtension(Class<? extends T> point) {
        return Optional.ofNullable((T) extensionPoints.get(point));
    }
}
