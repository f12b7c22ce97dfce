/*
 * Keeps a client-side set of favourite spell ids and per-spell note text, read from a JSON file on
 * first use and rewritten in full after each change. Each accessor calls load first, which runs
 * only once because a non-null favourites set marks the data as loaded. Before reading, it moves
 * the older notes file into place if the new file is absent. Read and write errors are swallowed,
 * so a missing or malformed file leaves the collections empty or partly filled.
 */
package dev.zendera.spellatlas.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Client-only spell notes and favourites, persisted to their own file.
 *
 * <p>json: { "favourites": ["spell_id", ...], "notes": { "spell_id": "text" } }
 *
 * <p>Lives at {@code gameDir/spellatlas/notes.json}, migrating an older copy that
 * sat loose at {@code config/spell_atlas-notes.json}.
 */
final class ClientNotes {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Cap on note length in Java chars, applied after stripping whitespace.
     */
    private static final int MAX_NOTE = 120;

    private static Set<String> favourites;
    private static Map<String, String> notes;

    private ClientNotes() {
    }

    private static Path file() {
        return net.neoforged.fml.loading.FMLPaths.GAMEDIR.get().resolve("spellatlas").resolve("notes.json");
    }

    /** One-time move of the old config/spell_atlas-notes.json into the new home. */
    private static void migrate() {
        Path old = net.neoforged.fml.loading.FMLPaths.CONFIGDIR.get().resolve("spell_atlas-notes.json");
        try {
            // Moves only when the new file does not exist yet, so a present new file is never
            // overwritten and the old one then stays where it is.
            if (java.nio.file.Files.exists(old) && !java.nio.file.Files.exists(file())) {
                java.nio.file.Files.createDirectories(file().getParent());
                java.nio.file.Files.move(old, file());
            }
        } catch (IOException ignored) {
        }
    }

    private static void load() {
        if (favourites != null) {
            return;
        }
        // Assigned before reading, so a failed read still counts as loaded and is not retried.
        favourites = new LinkedHashSet<>();
        notes = new LinkedHashMap<>();
        migrate();
        try {
            if (Files.exists(file())) {
                // Parse or type errors surface as runtime exceptions caught below; entries added
                // before the failure are kept.
                JsonObject json = JsonParser.parseString(Files.readString(file(), StandardCharsets.UTF_8)).getAsJsonObject();
                if (json.has("favourites")) {
                    json.getAsJsonArray("favourites").forEach(e -> favourites.add(e.getAsString()));
                }
                if (json.has("notes")) {
                    json.getAsJsonObject("notes").entrySet()
                            .forEach(e -> notes.put(e.getKey(), e.getValue().getAsString()));
                }
            }
        } catch (IOException | RuntimeException ignored) {
        }
    }

    private static void save() {
        JsonObject json = new JsonObject();
        JsonArray fav = new JsonArray();
        favourites.forEach(fav::add);
        json.add("favourites", fav);
        JsonObject n = new JsonObject();
        notes.forEach(n::addProperty);
        json.add("notes", n);
        try {
            Files.createDirectories(file().getParent());
            Files.writeString(file(), GSON.toJson(json), StandardCharsets.UTF_8);
        } catch (IOException ignored) {
        }
    }

    static boolean favourite(String spell) {
        load();
        return favourites.contains(spell);
    }

    static void toggleFavourite(String spell) {
        load();
        // A failed remove means the spell was absent, so it is added instead.
        if (!favourites.remove(spell)) {
            favourites.add(spell);
        }
        save();
    }

    static String note(String spell) {
        load();
        return notes.getOrDefault(spell, "");
    }

    static void setNote(String spell, String text) {
        load();
        String t = text == null ? "" : text.strip();
        // For example, a 130-char note after stripping keeps its first 120 chars.
        if (t.length() > MAX_NOTE) {
            t = t.substring(0, MAX_NOTE);
        }
        // Unchanged text, including clearing a note that does not exist, returns without writing
        // the file.
        if (t.equals(notes.getOrDefault(spell, ""))) {
            return;
        }
        if (t.isEmpty()) {
            notes.remove(spell);
        } else {
            notes.put(spell, t);
        }
        save();
    }

    static int maxNote() {
        return MAX_NOTE;
    }
}
