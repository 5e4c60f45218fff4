// The stand-in host's resource manager: one kind of pack content ("assets" or "data") read from folders,
// the mod's own resources first and each pack after it, a later pack winning for the same file.
package host;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Looks files up under each root's kind folder: getResource scans roots from last to first so a
 * pack overrides the mod, and listResources walks every root in order, later roots replacing
 * earlier ones per id, results sorted by id.
 */
public final class FolderResourceManager implements ResourceManager {
    private final List<Path> roots;
    private final String kind;

    public FolderResourceManager(List<Path> roots, String kind) {
        this.roots = roots;
        this.kind = kind;
    }

    @Override
    public Optional<Resource> getResource(ResourceLocation id) {
        for (int i = roots.size() - 1; i >= 0; i--) {
            Path file = roots.get(i).resolve(kind).resolve(id.getNamespace()).resolve(id.getPath());
            if (Files.isRegularFile(file)) return Optional.of(resource(roots.get(i), file));
        }
        return Optional.empty();
    }

    @Override
    public Map<ResourceLocation, Resource> listResources(String folder, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> found = new TreeMap<>();
        for (Path root : roots) {
            Path base = root.resolve(kind);
            if (!Files.isDirectory(base)) continue;
            try (Stream<Path> namespaces = Files.list(base)) {
                for (Path ns : namespaces.filter(Files::isDirectory).toList()) {
                    Path dir = ns.resolve(folder);
                    if (!Files.isDirectory(dir)) continue;
                    try (Stream<Path> files = Files.walk(dir)) {
                        for (Path file : files.filter(Files::isRegularFile).toList()) {
                            String path = ns.relativize(file).toString().replace('\\', '/');
                            ResourceLocation id = ResourceLocation.tryParse(ns.getFileName() + ":" + path);
                            if (id != null && filter.test(id)) found.put(id, resource(root, file));
                        }
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return found;
    }

    private static Resource resource(Path root, Path file) {
        return new Resource(root.getFileName().toString(), () -> Files.newInputStream(file));
    }
}
