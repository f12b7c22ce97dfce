package dev.zendera.spellatlas;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import io.redspace.ironsspellbooks.api.registry.SpellRegistry;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;

/**
 * The build editor's server side. Builds are gear sets in the config folder's sets/, which the
 * overlay of {@link SetBonuses} reads: saving writes a build's file, deleting removes it, and a
 * shipped set, which has no file of its own to lose, is switched off by an override file holding
 * only {@code "enabled": false}. Hiding a guide page lists it in hidden_builds.json, with the
 * shipped sets the hiding switched off, so restoring undoes exactly that.
 *
 * <p>Every action answers with the translation keys it was refused with, empty on success. A
 * refusal also reaches the player as a translatable chat message, which the client's build views
 * read. A change reloads the sets and sends them to every player.
 */
public final class BuildAdmin {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * A guide page id, such as "spell_atlas:build_wayfarer" or "set/spell_atlas:x". It is only a
     * key in the hidden file, but ".." is refused all the same.
     */
    private static final Pattern PAGE = Pattern.compile("(?!.*\\.\\.)[a-z0-9_.:/-]{1,128}");

    /** The whole content of an override file. */
    private static final JsonObject OVERRIDE = new JsonObject();

    static {
        OVERRIDE.addProperty("enabled", false);
    }

    private BuildAdmin() {}

    /** Operators only (permission level 2). */
    public static boolean allowed(ServerPlayer player) {
        return player.hasPermissions(2);
    }

    /** The folder of the sets overlay; a build's file is {@code <id>.json} in it. */
    public static Path setsDir() {
        return ConfigFiles.dir().resolve("sets");
    }

    /** The hidden pages, each with the shipped sets its hiding switched off. */
    public static Path hiddenFile() {
        return ConfigFiles.dir().resolve("hidden_builds.json");
    }

    /** The hidden page ids, in file order; a missing or broken file hides nothing. */
    public static List<String> hiddenPages() {
        return List.copyOf(HiddenBuilds.read(hiddenFile()).keySet());
    }

    /**
     * Saves a build: a new one needs an id no set uses yet, an edit needs one that exists. An edit
     * keeps the items of mods this server does not have, which the editor could not show.
     */
    public static List<String> save(ServerPlayer player, boolean edit, BuildFiles.BuildEdit build) {
        if (!allowed(player)) return refuse(player, "spell_atlas.build.error.denied");
        List<String> errors = BuildFiles.validate(build, BuildAdmin::itemExists, BuildAdmin::spellExists);
        if (!errors.isEmpty()) {
            // Only the first is told: the client's build views show one error at a time.
            tell(player, errors.get(0));
            return errors;
        }
        Path file = setsDir().resolve(build.id() + ".json");
        // A shipped set's id is taken even while its override switches it off.
        boolean exists = Files.exists(file) || shipped(build.id());
        if (edit && !exists) return refuse(player, "spell_atlas.build.error.missing");
        if (!edit && exists) return refuse(player, "spell_atlas.build.error.exists");

        List<String> items = new ArrayList<>(build.items());
        if (edit) {
            for (String item : oldItems(file, build.id())) {
                if (!items.contains(item) && !itemExists(item)) items.add(item);
            }
        }
        JsonObject json = new JsonObject();
        json.addProperty("title", build.title());
        json.addProperty("text", build.text());
        json.addProperty("icon", build.icon());
        json.addProperty("order", build.order());
        json.add("spells", strings(build.spells()));
        json.add("items", strings(items));
        JsonArray bonuses = new JsonArray();
        for (SetBonuses.Bonus b : build.bonuses()) {
            JsonObject bonus = new JsonObject();
            bonus.addProperty("pieces", b.pieces());
            bonus.addProperty("school", b.school());
            bonus.addProperty("power", b.power());
            bonus.addProperty("mana", b.mana());
            bonus.addProperty("cooldown", b.cooldown());
            bonuses.add(bonus);
        }
        json.add("bonuses", bonuses);
        try {
            BuildFiles.writeAtomic(file, json);
        } catch (IOException e) {
            return failed(player, e);
        }
        changed(player, (edit ? "edited the build " : "created the build ") + build.id());
        return List.of();
    }

    /**
     * Deletes a build: its own file goes, and a shipped set gets the override instead. A build that
     * is not there, or a shipped set already switched off, is refused.
     */
    public static List<String> delete(ServerPlayer player, String id) {
        if (!allowed(player)) return refuse(player, "spell_atlas.build.error.denied");
        if (!BuildFiles.validId(id)) return refuse(player, "spell_atlas.build.error.id");
        Path file = setsDir().resolve(id + ".json");
        try {
            if (shipped(id)) {
                if (SetBonuses.disabled().contains("spell_atlas:" + id)) {
                    return refuse(player, "spell_atlas.build.error.missing");
                }
                BuildFiles.writeAtomic(file, OVERRIDE);
            } else if (!Files.deleteIfExists(file)) {
                return refuse(player, "spell_atlas.build.error.missing");
            }
        } catch (IOException e) {
            return failed(player, e);
        }
        changed(player, "deleted the build " + id);
        return List.of();
    }

    /**
     * Hides a guide page and switches off the shipped sets among {@code setIds} that are still on;
     * an operator's own sets, and shipped sets an operator edited, are left alone. With
     * {@code hidden} false the page comes back, and so do the sets its hiding switched off, unless
     * another hidden page still holds them; restoring a page that is not hidden changes nothing.
     */
    public static List<String> hide(ServerPlayer player, String pageId, List<String> setIds, boolean hidden) {
        if (!allowed(player)) return refuse(player, "spell_atlas.build.error.denied");
        if (!PAGE.matcher(pageId).matches()) return refuse(player, "spell_atlas.build.error.page");
        Path hiddenFile = hiddenFile();
        Map<String, List<String>> pages = new LinkedHashMap<>(HiddenBuilds.read(hiddenFile));
        try {
            if (hidden) {
                List<String> off = new ArrayList<>(pages.getOrDefault(pageId, List.of()));
                for (String set : setIds) {
                    String id = ownId(set);
                    // Sets of other namespaces have no file here to switch them off with.
                    if (!BuildFiles.validId(id) || !shipped(id) || SetBonuses.disabled().contains(set)
                            || off.contains(set) || edited(setsDir().resolve(id + ".json"), id)) continue;
                    BuildFiles.writeAtomic(setsDir().resolve(id + ".json"), OVERRIDE);
                    off.add(set);
                }
                pages.put(pageId, List.copyOf(off));
            } else {
                List<String> off = pages.remove(pageId);
                if (off == null) return List.of();
                for (String set : off) {
                    String id = ownId(set);
                    Path file = setsDir().resolve(id + ".json");
                    // A set edited since it was switched off is no longer an override and stays.
                    if (BuildFiles.validId(id) && pages.values().stream().noneMatch(ids -> ids.contains(set))
                            && isOverride(file)) {
                        Files.delete(file);
                    }
                }
            }
            HiddenBuilds.write(hiddenFile, pages);
        } catch (IOException e) {
            return failed(player, e);
        }
        changed(player, (hidden ? "hid the page " : "restored the page ") + pageId);
        return List.of();
    }

    /** The build id of a set id in this mod's namespace, else "", which is no valid id. */
    private static String ownId(String set) {
        return set.startsWith("spell_atlas:") ? set.substring("spell_atlas:".length()) : "";
    }

    /** Whether a data pack ships a set with this id. */
    private static boolean shipped(String id) {
        return SetBonuses.datapackFiles().containsKey(ResourceLocation.fromNamespaceAndPath("spell_atlas", id));
    }

    /** The items a build lists now: in its file, or without one in the shipped set. */
    private static List<String> oldItems(Path file, String id) {
        List<String> out = new ArrayList<>();
        try {
            JsonElement json = Files.exists(file)
                    ? JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8))
                    : SetBonuses.datapackFiles().get(ResourceLocation.fromNamespaceAndPath("spell_atlas", id));
            if (json != null && json.isJsonObject() && json.getAsJsonObject().get("items") instanceof JsonArray array) {
                array.forEach(item -> out.add(item.getAsString()));
            }
        } catch (IOException | RuntimeException e) {
            // The edit is still saved, only without the items it could not read.
            LOGGER.warn("Spell Atlas: cannot read the items of {}: {}", file.getFileName(), e.toString());
        }
        return out;
    }

    private static boolean isOverride(Path file) throws IOException {
        try {
            return Files.isRegularFile(file)
                    && OVERRIDE.equals(JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)));
        } catch (RuntimeException notJson) {
            return false;
        }
    }

    /** Whether a shipped set's file holds an operator's edit rather than the copy of the shipped set. */
    private static boolean edited(Path file, String id) throws IOException {
        try {
            return Files.isRegularFile(file) && !JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8))
                    .equals(SetBonuses.datapackFiles().get(ResourceLocation.fromNamespaceAndPath("spell_atlas", id)));
        } catch (RuntimeException notJson) {
            return true;
        }
    }

    private static JsonArray strings(List<String> values) {
        JsonArray array = new JsonArray();
        values.forEach(array::add);
        return array;
    }

    private static boolean itemExists(String id) {
        ResourceLocation rl = ResourceLocation.tryParse(id);
        return rl != null && BuiltInRegistries.ITEM.containsKey(rl) && BuiltInRegistries.ITEM.get(rl) != Items.AIR;
    }

    private static boolean spellExists(String id) {
        return ResourceLocation.tryParse(id) != null && SpellRegistry.getSpell(id) != SpellRegistry.none();
    }

    /** Reloads the sets from the files and sends them, with the hidden pages, to every player. */
    private static void changed(ServerPlayer player, String what) {
        LOGGER.info("Spell Atlas: {} {}", player.getGameProfile().getName(), what);
        SetBonuses.reloadFromConfig();
        PacketDistributor.sendToAllPlayers(SetBonuses.syncPayload());
    }

    private static List<String> refuse(ServerPlayer player, String key) {
        tell(player, key);
        return List.of(key);
    }

    private static List<String> failed(ServerPlayer player, IOException e) {
        LOGGER.warn("Spell Atlas: cannot write a build file", e);
        return refuse(player, "spell_atlas.build.error.write");
    }

    /** A translatable line, which AtlasClientEvents.onChat records as the build error. */
    private static void tell(ServerPlayer player, String key) {
        player.sendSystemMessage(Component.translatable(key).withStyle(ChatFormatting.RED));
    }
}
