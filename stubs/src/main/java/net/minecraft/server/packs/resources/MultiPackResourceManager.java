// Stand-in for Minecraft 1.21.1 (net.minecraft.server.packs.resources), not served by any registry: a ResourceManager over folders and jars, lowest pack first.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;

/**
 * Each pack is a folder holding assets/ or data/ (a classpath entry, folder or jar, or a world
 * datapack). A file is assets|data/&lt;namespace&gt;/&lt;path&gt;; later packs override earlier ones.
 */
public class MultiPackResourceManager implements ResourceManager {
    private final PackType type;
    /** Pack id to pack root, lowest first. */
    private final Map<String, Path> packs;

    /** The classpath packs of that type. */
    public MultiPackResourceManager(PackType type) {
        this(type, classpathPacks(type));
    }

    /**
     * Unlike Minecraft's constructor, which takes a list of PackResources, this one takes pack
     * roots on disk keyed by pack id, lowest first, and copies the map, so later changes to the
     * caller's map are not seen.
     */
    public MultiPackResourceManager(PackType type, Map<String, Path> packs) {
        this.type = type;
        this.packs = new LinkedHashMap<>(packs);
    }

    /** Every classpath entry (folder or jar) that holds an assets/ or data/ folder, as packs named mod_resources. */
    public static Map<String, Path> classpathPacks(PackType type) {
        Map<String, Path> found = new LinkedHashMap<>();
        try {
            List<URL> urls = Collections.list(MultiPackResourceManager.class.getClassLoader().getResources(type.getDirectory()));
            for (int i = 0; i < urls.size(); i++) {
                Path dir = toPath(urls.get(i).toURI());
                found.put(i == 0 ? "mod_resources" : "mod_resources/" + i, dir.getParent());
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Cannot list the classpath packs", e);
        }
        return found;
    }

    private static Path toPath(URI uri) throws IOException {
        if ("jar".equals(uri.getScheme())) {
            FileSystem fs;
            try {
                fs = FileSystems.newFileSystem(uri, Map.of());
            } catch (FileSystemAlreadyExistsException e) {
                fs = FileSystems.getFileSystem(uri);
            }
            return fs.provider().getPath(uri);
        }
        return Path.of(uri);
    }

    @Override
    public Optional<Resource> getResource(ResourceLocation location) {
        List<Resource> stack = getResourceStack(location);
        return stack.isEmpty() ? Optional.empty() : Optional.of(stack.get(stack.size() - 1));
    }

    @Override
    public List<Resource> getResourceStack(ResourceLocation location) {
        List<Resource> stack = new ArrayList<>();
        for (Map.Entry<String, Path> pack : packs.entrySet()) {
            Path file = pack.getValue().resolve(type.getDirectory()).resolve(location.getNamespace()).resolve(location.getPath());
            if (Files.isRegularFile(file)) stack.add(new Resource(pack.getKey(), file));
        }
        return stack;
    }

    @Override
    public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> found = new TreeMap<>((a, b) -> a.toString().compareTo(b.toString()));
        for (Map.Entry<String, Path> pack : packs.entrySet()) {
            Path root = pack.getValue().resolve(type.getDirectory());
            if (!Files.isDirectory(root)) continue;
            try (Stream<Path> namespaces = Files.list(root)) {
                for (Path namespace : namespaces.filter(Files::isDirectory).toList()) {
                    Path folder = namespace.resolve(path);
                    if (!Files.isDirectory(folder)) continue;
                    try (Stream<Path> files = Files.walk(folder)) {
                        for (Path file : files.filter(Files::isRegularFile).toList()) {
                            String relative = namespace.relativize(file).toString().replace('\\', '/');
                            ResourceLocation id = ResourceLocation.tryParse(fileName(namespace) + ":" + relative);
                            if (id != null && filter.test(id)) found.put(id, new Resource(pack.getKey(), file));
                        }
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException("Cannot list " + root, e);
            }
        }
        return found;
    }

    private static String fileName(Path path) {
        String name = path.getFileName().toString();
        return name.endsWith("/") ? name.substring(0, name.length() - 1) : name;
    }
}
