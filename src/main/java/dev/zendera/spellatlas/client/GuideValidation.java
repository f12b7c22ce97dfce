package dev.zendera.spellatlas.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import io.redspace.ironsspellbooks.api.registry.SpellRegistry;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.neoforged.fml.ModList;

/**
 * The guide's checker. It walks every guide page and reports what is wrong: unreadable files,
 * missing titles, unnamed categories, unknown lang keys, and item or spell ids that do not exist.
 *
 * <p>Severities: errors are unreadable files, warnings are everything else, and a missing id that
 * names a mod which is not loaded is only informational (logged, not shown in chat). Pages behind
 * an unmet "requires" are skipped entirely.
 */
final class GuideValidation {
    private GuideValidation() {
    }

    /** `level` is 'E' (error), 'W' (warning) or 'I' (informational, log only). */
    private record Finding(char level, String where, String message) {
    }

    /** Validates every guide page and reports to the chat; returns the error count. */
    static int run() {
        List<Finding> out = new ArrayList<>();
        // Lists every .json under spell_atlas_guide in all namespaces, keyed by location.
        var files = Minecraft.getInstance().getResourceManager()
                .listResources("spell_atlas_guide",
                        loc -> loc.getPath().endsWith(".json"));
        int pages = 0;
        int hidden = 0;
        for (Map.Entry<ResourceLocation, Resource> entry : files.entrySet()) {
            String where = entry.getKey().toString();
            JsonObject json;
            try (Reader reader = entry.getValue().openAsReader()) {
                // A top-level value that is not an object throws too, and is reported as an
                // unreadable file.
                json = JsonParser.parseReader(reader).getAsJsonObject();
            } catch (Exception e) {
                out.add(new Finding('E', where, "cannot be read, so the page is left out: " + e.getMessage()));
                continue;
            }
            // A field of the wrong JSON type throws, and the page is reported as unreadable.
            try {
                // Pages behind unmet requirements are counted as hidden and not checked at all.
                if (!requirementsMet(json.get("requires"))) {
                    hidden++;
                    continue; // references are dead here by design
                }
                pages++;

                if (json.has("title")) {
                    key(out, where, "title", json.get("title").getAsString());
                } else {
                    out.add(new Finding('W', where, "has no title (its file name is shown)"));
                }
                if (json.has("category")) {
                    String cat = json.get("category").getAsString();
                    if (!I18n.exists("spell_atlas.guide.category." + cat)) {
                        out.add(new Finding('W', where, "category \"" + cat
                                + "\" has no name (lang key spell_atlas.guide.category." + cat + ")"));
                    }
                }
                if (json.has("icon")) {
                    item(out, where, "icon", json.get("icon").getAsString());
                }

                // A missing content array is treated as empty and warned about.
                JsonArray content = json.has("content") ? json.getAsJsonArray("content") : new JsonArray();
                if (content.isEmpty()) {
                    out.add(new Finding('W', where, "has no content"));
                }
                for (JsonElement el : content) {
                    if (!el.isJsonObject()) {
                        out.add(new Finding('W', where, "a content entry is not an object: " + el));
                        continue;
                    }
                    JsonObject o = el.getAsJsonObject();
                    if (o.has("text")) {
                        key(out, where, "text", o.get("text").getAsString());
                    }
                    if (o.has("heading")) {
                        key(out, where, "heading", o.get("heading").getAsString());
                    }
                    if (o.has("recipe")) {
                        item(out, where, "recipe", o.get("recipe").getAsString());
                    }
                    if (o.has("items")) {
                        o.getAsJsonArray("items")
                                .forEach(i -> item(out, where, "item", i.getAsString()));
                    }
                    if (o.has("spells")) {
                        for (JsonElement s : o.getAsJsonArray("spells")) {
                            ResourceLocation loc = ResourceLocation.tryParse(s.getAsString());
                            // An unparsable id gives a null location, which level() always rates 'W'.
                            if (loc == null || SpellRegistry.getSpell(loc) == SpellRegistry.none()) {
                                out.add(new Finding(level(loc), where,
                                        "spell \"" + s.getAsString() + "\" does not exist"));
                            }
                        }
                    }
                }
            } catch (RuntimeException e) {
                out.add(new Finding('E', where, "cannot be read, so the page is left out: " + e.getMessage()));
            }
        }

        ChatComponent chat = Minecraft.getInstance().gui.getChat();
        long errors = out.stream().filter(f -> f.level() == 'E').count();
        long warnings = out.stream().filter(f -> f.level() == 'W').count();
        // The summary is red if there are any errors, gold if there are only warnings, green
        // otherwise.
        chat.addMessage(Component.translatable("spell_atlas.validate.guide_title",
                        pages, hidden, errors, warnings)
                .withStyle(errors > 0 ? ChatFormatting.RED
                        : warnings > 0 ? ChatFormatting.GOLD : ChatFormatting.GREEN));
        int shown = 0;
        for (Finding f : out) {
            // Informational findings never count toward the 25-line chat cap.
            if (f.level() == 'I') {
                continue; // informational findings go to the log only
            }
            // At most 25 findings reach chat; with 30 errors and warnings, 25 are shown and the
            // line reports 5 more.
            if (shown++ >= 25) {
                chat.addMessage(Component.translatable("spell_atlas.validate.more", (int) (errors + warnings) - 25)
                        .withStyle(ChatFormatting.DARK_GRAY));
                break;
            }
            chat.addMessage(Component.literal(f.level() + " ")
                    .withStyle(f.level() == 'E' ? ChatFormatting.RED : ChatFormatting.GOLD)
                    .append(Component.literal(f.where()).withStyle(ChatFormatting.WHITE))
                    .append(Component.literal(": " + f.message()).withStyle(ChatFormatting.GRAY)));
        }
        // Everything, into the log too.
        out.forEach(f -> LogUtils.getLogger().info("Spell Atlas guide [{}] {}: {}",
                f.level(), f.where(), f.message()));
        return (int) errors;
    }

    private static void key(List<Finding> out, String where, String what, String value) {
        // Anything with dots and no spaces looks like a lang key; plain prose (spaces) is trusted
        // to be literal text.
        if (!value.contains(" ") && value.contains(".") && !I18n.exists(value)) {
            out.add(new Finding('W', where,
                    what + " \"" + value + "\" is not a known lang key (shown as it is)"));
        }
    }

    private static void item(List<Finding> out, String where, String what, String id) {
        ResourceLocation loc = ResourceLocation.tryParse(id);
        if (loc == null || !BuiltInRegistries.ITEM.containsKey(loc)) {
            out.add(new Finding(level(loc), where, what + " \"" + id + "\" does not exist"));
        }
    }

    /** A missing id from a mod that is not loaded is only informational; any other miss is a warning. */
    private static char level(ResourceLocation loc) {
        // A null location is never downgraded to 'I'.
        return loc != null && !ModList.get().isLoaded(loc.getNamespace()) ? 'I' : 'W';
    }

    /** A page's "requires" is a mod id or an array of mod ids; every one must be loaded. */
    private static boolean requirementsMet(JsonElement requires) {
        if (requires == null) {
            return true;
        }
        // Every listed mod must be loaded; an empty array counts as met.
        if (requires.isJsonArray()) {
            for (JsonElement e : requires.getAsJsonArray()) {
                if (!ModList.get().isLoaded(e.getAsString())) {
                    return false;
                }
            }
            return true;
        }
        return ModList.get().isLoaded(requires.getAsString());
    }
}
