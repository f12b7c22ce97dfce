package dev.zendera.spellatlas;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Per-pack list of hidden builds: a JSON object that maps a page id to a list of build ids.
 */
public final class HiddenBuilds {

    private static final Logger LOGGER = LogUtils.getLogger();

    private HiddenBuilds() {}

    /** Reads the file; missing or broken files give an empty map (a broken file warns). */
    public static Map<String, List<String>> read(Path file) {
        Map<String, List<String>> out = new LinkedHashMap<>();
        // A missing file or a directory gives an empty map without a warning.
        if (!Files.isRegularFile(file)) {
            return out;
        }
        try {
            JsonElement root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
            if (!root.isJsonObject()) {
                LOGGER.warn("Spell Atlas: {} is not a JSON object, treating it as empty", file.getFileName());
                return out;
            }
            for (Map.Entry<String, JsonElement> e : root.getAsJsonObject().entrySet()) {
                if (!e.getValue().isJsonArray()) {
                    LOGGER.warn("Spell Atlas: {}: entry \"{}\" is not a list, skipped", file.getFileName(), e.getKey());
                    continue;
                }
                List<String> ids = new ArrayList<>();
                for (JsonElement el : e.getValue().getAsJsonArray()) {
                    // Elements that are not strings are dropped silently, e.g. ["a", 3, null]
                    // gives ["a"].
                    if (el.isJsonPrimitive() && el.getAsJsonPrimitive().isString()) {
                        ids.add(el.getAsString());
                    }
                }
                // Each page list is immutable, and the LinkedHashMap keeps pages in file order.
                out.put(e.getKey(), List.copyOf(ids));
            }
        } catch (IOException | RuntimeException e) {
            // Empty map means "hide nothing": the safe default when the file cannot be read.
            LOGGER.warn("Spell Atlas: {} is broken ({}), treating it as empty", file.getFileName(), e.toString());
            // Pages read before the failure are thrown away, so the result is the whole file or
            // nothing.
            out.clear();
        }
        return out;
    }

    /** Writes one `{page: [ids]}` map through BuildFiles.writeAtomic. */
    public static void write(Path file, Map<String, List<String>> data) throws IOException {
        JsonObject json = new JsonObject();
        data.forEach((page, ids) -> {
            JsonArray array = new JsonArray();
            ids.forEach(array::add);
            json.add(page, array);
        });
        BuildFiles.writeAtomic(file, json);
    }
}
