// Stand-in for Minecraft's SimpleJsonResourceReloadListener: reads every JSON file under a data folder,
// keyed by its id without the folder and ".json"; a file that doesn't parse is logged and left out.
package net.minecraft.server.packs.resources;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.profiling.ProfilerFiller;

import org.slf4j.LoggerFactory;

public abstract class SimpleJsonResourceReloadListener extends SimplePreparableReloadListener<Map<ResourceLocation, JsonElement>> {
    private final Gson gson;
    private final String directory;

    public SimpleJsonResourceReloadListener(Gson gson, String directory) {
        this.gson = gson;
        this.directory = directory;
    }

    @Override
    protected Map<ResourceLocation, JsonElement> prepare(ResourceManager manager, ProfilerFiller profiler) {
        Map<ResourceLocation, JsonElement> found = new HashMap<>();
        manager.listResources(directory, id -> id.getPath().endsWith(".json")).forEach((file, resource) -> {
            String path = file.getPath();
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(file.getNamespace(),
                path.substring(directory.length() + 1, path.length() - ".json".length()));
            try (Reader reader = resource.openAsReader()) {
                // An empty file makes Gson return null, which is stored here as a null value;
                // Minecraft rejects it as empty, logs it and leaves it out.
                found.put(id, gson.fromJson(reader, JsonElement.class));
            } catch (Exception e) {
                LoggerFactory.getLogger(getClass()).error("Couldn't parse data file {} from {}", id, file, e);
            }
        });
        return found;
    }
}
