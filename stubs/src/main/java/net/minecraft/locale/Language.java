// Stand-in for Minecraft's Language (net.minecraft.locale), not served by any registry: the English strings, merged from every assets/*/lang/en_us.json on the classpath.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.annotation.Nullable;

public abstract class Language {
    private static final Logger LOGGER = LoggerFactory.getLogger(Language.class);
    private static final Pattern LANG_FILE = Pattern.compile("assets/([^/]+)/lang/en_us\\.json");
    /** %d, %.2f, %1$d and the like become %s (or %1$s): arguments are shown as text. */
    private static final Pattern NUMBER_FORMAT = Pattern.compile("%(\\d+\\$)?[\\d.]*[df]");
    @Nullable
    private static volatile Language instance;

    /** The current language; the first call loads English from the classpath. */
    public static Language getInstance() {
        // The game fills its instance eagerly when the class loads and lets inject swap it; here
        // the first call loads it and nothing replaces it.
        Language current = instance;
        if (current == null) {
            synchronized (Language.class) {
                if (instance == null) {
                    instance = loadDefault();
                }
                current = instance;
            }
        }
        return current;
    }

    /** The key's text, or the key itself when there is none. */
    public String getOrDefault(String key) {
        return this.getOrDefault(key, key);
    }

    /**
     * Only these lookups are abstract here; the game's Language also declares isDefaultRightToLeft
     * and getVisualOrder, which this stub lacks.
     */
    public abstract String getOrDefault(String key, String fallback);

    public abstract boolean has(String key);

    /**
     * Every assets/NAMESPACE/lang/en_us.json that the class loader can see, namespaces in name
     * order. When two files give the same key, the one earlier on the classpath wins.
     */
    private static Language loadDefault() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = Language.class.getClassLoader();
        }
        // The game's default language reads only the built-in minecraft en_us.json; this one
        // merges every namespace found, so mod keys resolve as well.
        Map<String, String> entries = new HashMap<>();
        for (String namespace : namespaces(loader)) {
            try {
                Set<String> seen = new HashSet<>();
                for (URL file : Collections.list(loader.getResources("assets/" + namespace + "/lang/en_us.json"))) {
                    if (seen.add(file.toString())) {
                        read(file, entries);
                    }
                }
            } catch (IOException e) {
                LOGGER.error("Couldn't list the language files of {}", namespace, e);
            }
        }
        Map<String, String> table = Map.copyOf(entries);
        LOGGER.debug("Loaded {} English strings", table.size());
        return new Language() {
            @Override
            public String getOrDefault(String key, String fallback) {
                return table.getOrDefault(key, fallback);
            }

            @Override
            public boolean has(String key) {
                return table.containsKey(key);
            }
        };
    }

    private static void read(URL file, Map<String, String> into) {
        try (Reader reader = new InputStreamReader(file.openStream(), StandardCharsets.UTF_8)) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : json.entrySet()) {
                // A non-string value skips just that key here, while the game's loader stops
                // reading the file at it and logs an error.
                if (!e.getValue().isJsonPrimitive()) {
                    LOGGER.warn("Skipping {} in {}: not a string", e.getKey(), file);
                    continue;
                }
                String text = NUMBER_FORMAT.matcher(e.getValue().getAsString()).replaceAll("%$1s");
                into.putIfAbsent(e.getKey(), text);
            }
        } catch (IOException | RuntimeException e) {
            LOGGER.error("Couldn't read language file {}", file, e);
        }
    }

    /**
     * The namespaces having an en_us.json, found in the loader's "assets" folders, the class path
     * and the folders and jars of any URLClassLoader in the loader's chain.
     */
    private static Set<String> namespaces(ClassLoader loader) {
        Set<String> out = new TreeSet<>();
        try {
            for (URL assets : Collections.list(loader.getResources("assets"))) {
                URLConnection connection = assets.openConnection();
                if (connection instanceof JarURLConnection jar) {
                    scanJar(jar.getJarFile(), out);
                } else if ("file".equals(assets.getProtocol())) {
                    scanAssetsFolder(Paths.get(assets.toURI()), out);
                }
            }
        } catch (IOException | URISyntaxException e) {
            LOGGER.error("Couldn't list the assets folders", e);
        }
        Set<Path> roots = new LinkedHashSet<>();
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            if (!entry.isEmpty()) {
                roots.add(Paths.get(entry));
            }
        }
        for (ClassLoader l = loader; l != null; l = l.getParent()) {
            if (l instanceof URLClassLoader urls) {
                for (URL url : urls.getURLs()) {
                    try {
                        if ("file".equals(url.getProtocol())) {
                            roots.add(Paths.get(url.toURI()));
                        }
                    } catch (URISyntaxException | IllegalArgumentException e) {
                        LOGGER.warn("Couldn't look into {}", url, e);
                    }
                }
            }
        }
        for (Path root : roots) {
            try {
                if (Files.isDirectory(root)) {
                    scanAssetsFolder(root.resolve("assets"), out);
                } else if (Files.isRegularFile(root) && root.toString().endsWith(".jar")) {
                    try (JarFile jar = new JarFile(root.toFile())) {
                        scanJar(jar, out);
                    }
                }
            } catch (IOException e) {
                LOGGER.warn("Couldn't look into {}", root, e);
            }
        }
        return out;
    }

    private static void scanAssetsFolder(Path assets, Set<String> out) throws IOException {
        if (!Files.isDirectory(assets)) {
            return;
        }
        try (Stream<Path> children = Files.list(assets)) {
            children.filter(dir -> Files.isRegularFile(dir.resolve("lang").resolve("en_us.json")))
                    .forEach(dir -> out.add(dir.getFileName().toString()));
        }
    }

    private static void scanJar(JarFile jar, Set<String> out) {
        for (JarEntry entry : Collections.list(jar.entries())) {
            Matcher m = LANG_FILE.matcher(entry.getName());
            if (m.matches()) {
                out.add(m.group(1));
            }
        }
    }
}
