// Stand-in for Minecraft's ResourceManager: the files of the loaded packs of one kind (assets or data).
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;

public interface ResourceManager {
    /** The top file of that id, from the last pack that has it. */
    Optional<Resource> getResource(ResourceLocation id);

    /** Every file under the folder in every namespace, by full id (e.g. {@code mm:mm_fx/a.json}). */
    Map<ResourceLocation, Resource> listResources(String folder, Predicate<ResourceLocation> filter);

    default InputStream open(ResourceLocation id) throws IOException {
        return getResource(id).orElseThrow(() -> new FileNotFoundException(id.toString())).open();
    }
}
