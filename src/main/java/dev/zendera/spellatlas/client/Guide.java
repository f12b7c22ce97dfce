package dev.zendera.spellatlas.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.zendera.spellatlas.AtlasSpells;
import dev.zendera.spellatlas.ClientAtlas;
import dev.zendera.spellatlas.ClientConfig;
import dev.zendera.spellatlas.SetBonuses;

import io.redspace.ironsspellbooks.api.registry.SchoolRegistry;
import io.redspace.ironsspellbooks.api.spells.SchoolType;
import io.redspace.ironsspellbooks.api.spells.SpellRarity;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;

/**
 * The atlas book's page model: built-in pages plus data-driven JSON pages
 * ({@code spell_atlas_guide/*.json} resources), one generated page per gear set without a JSON
 * page, and one page per shown school, assembled and sorted in {@link #load()}.
 */
final class Guide {

    /** How a page's body is rendered; {@code JSON} pages render their content elements. */
    enum Kind { JSON, NEXT, SCHOOL, CHALLENGES, PACKGOALS, DAILY, RUMOURS, PERKS, HUNTER, CARDS, TITLES, REWARDS, SHOP, SLOTS, COSMETICS, AFFINITY, CONTRACTS, ANOMALIES, DUELS, NEMESES, TREE }

    /** One block in a page: a heading / text paragraph, or an icon strip (item ids or spell ids). */
    record Element(String type, String text, List<String> items) {}

    /**
     * One atlas page: a titled, categorized, ordered entry of the book.
     * {@code school} carries the school for school pages; {@code extra} carries extra page data
     * (the rarity index of a shop page). Both stay null elsewhere.
     */
    record Page(String id, String category, int order, String icon, Component title, List<Element> content, Kind kind, SchoolType school, String extra) {
    }

    // Fixed browse order for built-in categories; unlisted (pack) categories sort after, by name.
    private static final List<String> CATEGORY_ORDER = List.of("challenges", "packgoals", "perks", "perk_shop", "trophies", "start", "basics", "crafting", "progression", "builds", "addon_builds", "schools");

    private Guide() {}

    /** Resolves a content string: a lang key when one exists, else the literal (eg. spell names). */
    static Component text(String keyOrText) {
        return I18n.exists(keyOrText) ? Component.translatable(keyOrText) : Component.literal(keyOrText);
    }

    /**
     * Localizes a {@code category} id for a section header via its
     * {@code spell_atlas.guide.category.*} key; without a translation the key itself is shown.
     */
    static Component category(String id) {
        return text("spell_atlas.guide.category." + id);
    }

    /** A {@code requires} mod (or every mod of a list) must be loaded and allowed. */
    private static boolean requirementsMet(JsonElement requires) {
        if (requires == null) {
            return true;
        }
        if (requires.isJsonArray()) {
            for (JsonElement e : requires.getAsJsonArray()) {
                if (!ModList.get().isLoaded(e.getAsString()) || !AtlasSpells.allowed(e.getAsString())) {
                    return false;
                }
            }
            return true;
        }
        return ModList.get().isLoaded(requires.getAsString()) && AtlasSpells.allowed(requires.getAsString());
    }

    private static Page parse(ResourceLocation file, JsonObject json) {
        // The id drops only the leading folder and the trailing ".json", so
        // "ns:spell_atlas_guide/basics/intro.json" becomes "ns:basics/intro".
        String id = file.getNamespace() + ":" + file.getPath().replaceFirst("^spell_atlas_guide/", "").replaceFirst("\\.json$", "");
        List<Element> content = new ArrayList<>();
        // A page with no "content" array still loads, with an empty body.
        JsonArray array = json.has("content") ? json.getAsJsonArray("content") : new JsonArray();
        for (JsonElement e : array) {
            // A non-object entry or a wrongly typed value throws here, and the caller's catch then
            // drops the whole file, not just this entry.
            JsonObject entry = e.getAsJsonObject();
            // The first matching key wins, so an entry holding both "heading" and "text" becomes a
            // heading. Entries with no known key are skipped without error.
            if (entry.has("heading")) {
                content.add(new Element("heading", entry.get("heading").getAsString(), List.of()));
            } else if (entry.has("text")) {
                content.add(new Element("text", entry.get("text").getAsString(), List.of()));
            } else if (entry.has("items")) { // {"items": [<item id>, ...]}
                List<String> items = new ArrayList<>();
                entry.getAsJsonArray("items").forEach(i -> items.add(i.getAsString()));
                content.add(new Element("items", "", items));
            } else if (entry.has("spells")) { // {"spells": [<spell id>, ...]}
                List<String> spells = new ArrayList<>();
                entry.getAsJsonArray("spells").forEach(i -> spells.add(i.getAsString()));
                content.add(new Element("spells", "", spells));
            } else if (entry.has("set")) { // {"set": "<ns>:<path>"}: the registered set's bonus card
                content.add(new Element("set", entry.get("set").getAsString(), List.of()));
            } else if (entry.has("reactions")) {
                content.add(new Element("reactions", "", List.of()));
            } else if (entry.has("knowledge")) {
                content.add(new Element("knowledge", "", List.of()));
            } else if (entry.has("magnet")) {
                content.add(new Element("magnet", "", List.of()));
            } else if (entry.has("mastery_progress")) {
                content.add(new Element("mastery_progress", "", List.of()));
            } else if (entry.has("thresholds")) {
                content.add(new Element("thresholds", "", List.of()));
            } else if (entry.has("keybinds")) {
                content.add(new Element("keybinds", "", List.of()));
            } else if (entry.has("addons")) {
                content.add(new Element("addons", "", List.of()));
            } else if (entry.has("recipe")) { // {"recipe": "<recipe id>"}: the crafting grid
                content.add(new Element("recipe", entry.get("recipe").getAsString(), List.of()));
            } else if (entry.has("inks")) {
                content.add(new Element("inks", "", List.of()));
            } else if (entry.has("focuses")) {
                content.add(new Element("focuses", "", List.of()));
            }
        }
        // Defaults: category "other", order 100, the chronicle icon, and the page id as title. The
        // title goes through text(), so it may be a lang key.
        return new Page(id, json.has("category") ? json.get("category").getAsString() : "other",
            json.has("order") ? json.get("order").getAsInt() : 100,
            json.has("icon") ? json.get("icon").getAsString() : "irons_spellbooks:chronicle",
            text(json.has("title") ? json.get("title").getAsString() : id), content, Kind.JSON, null, null);
    }

    /**
     * A set's generated page: its text, its spells under a heading, its gear icons under a Gear
     * heading, then the set's bonus card. Titled by the set's title or a name derived from its id.
     */
    private static Page setPage(SetBonuses.GearSet set) {
        List<Element> content = new ArrayList<>();
        if (!set.text().isEmpty()) {
            content.add(new Element("text", set.text(), List.of()));
        }
        if (!set.spells().isEmpty()) {
            content.add(new Element("heading", "spell_atlas.build.spells", List.of()));
            content.add(new Element("spells", "", set.spells()));
        }
        content.add(new Element("heading", "spell_atlas.build.gear", List.of()));
        content.add(new Element("items", "", set.items()));
        content.add(new Element("set", set.id(), List.of()));
        // Example: "ns:fire/ember_mage" gives "fire ember mage", then "Fire ember mage". An id
        // ending in ':' leaves an empty name, so the raw id is used.
        String name = set.id().substring(set.id().indexOf(':') + 1).replace('/', ' ').replace('_', ' ');
        name = name.isEmpty() ? set.id() : Character.toUpperCase(name.charAt(0)) + name.substring(1);
        // With no icon set, the first gear item is used, so such a set needs at least one item.
        return new Page("set/" + set.id(), "builds", set.order(), set.icon().isEmpty() ? set.items().get(0) : set.icon(),
            text(set.title().isEmpty() ? name : set.title()), content, Kind.JSON, null, null);
    }

    /** The pages a player actually gets: {@code hiddenIds} ({@link ClientAtlas#hiddenPages}) dropped. */
    static List<Page> visible(List<Page> pages, Collection<String> hiddenIds) {
        return without(pages, Page::id, hiddenIds);
    }

    /** Same filter for any list of entries ({@code idOf} gives each entry's hideable id). */
    static <T> List<T> without(List<T> entries, Function<T, String> idOf, Collection<String> hiddenIds) {
        // With nothing hidden this returns the same list instance; load() relies on that identity
        // check.
        return hiddenIds.isEmpty() ? entries : entries.stream().filter(e -> !hiddenIds.contains(idOf.apply(e))).toList();
    }

    /** True when build pages should be hidden ({@link ClientConfig#HIDE_BUILDS}). */
    static boolean hideBuilds() {
        // Until the client config is loaded, builds are shown.
        return ClientConfig.SPEC.isLoaded() && ClientConfig.HIDE_BUILDS.get();
    }

    /** The guide's pages with the client hide-list applied. */
    static List<Page> load() {
        return load(true);
    }

    /**
     * Page ids mapped to display titles, for any consumer outside the Guide screen. Known ids
     * resolve to their page title; unknown ids get a tidy id-derived name instead of the raw id.
     */
    static Map<String, String> titlesOf(Collection<String> pageIds) {
        // This loads without the hide-list so hidden pages still resolve to their real titles. It
        // runs the full load, resets included.
        Map<String, String> known = new HashMap<>();
        for (Page page : load(false)) {
            known.put(page.id(), page.title().getString());
        }
        // Insertion order keeps the caller's id order; duplicate ids collapse to one entry.
        Map<String, String> out = new LinkedHashMap<>();
        for (String id : pageIds) {
            // Example: "set/ns:fire_mage" gives "fire_mage", then "Fire mage". An id ending in '/'
            // falls back to the raw id.
            String name = id.substring(id.lastIndexOf('/') + 1);
            name = name.substring(name.indexOf(':') + 1).replace('_', ' ');
            out.put(id, known.getOrDefault(id, name.isEmpty() ? id : Character.toUpperCase(name.charAt(0)) + name.substring(1)));
        }
        return out;
    }

    private static List<Page> load(boolean dropHidden) {
        PageIcons.reset();
        GuideShop.resetTree();
        List<Page> pages = new ArrayList<>();
        pages.add(new Page("next", "start", 0, "spell_atlas:textures/gui/page/next.png",
            Component.translatable("spell_atlas.guide.next.title"), List.of(), Kind.NEXT, null, null));
        pages.add(new Page("daily", "challenges", 0, "spell_atlas:textures/gui/page/daily.png",
            Component.translatable("spell_atlas.challenges.daily_title"), List.of(), Kind.DAILY, null, null));
        // Indexed by rarity 0..4, matching the five-page loop below.
        String[] rarityIcons = {"spell_atlas:textures/gui/page/shop_0.png", "spell_atlas:textures/gui/page/shop_1.png",
            "spell_atlas:textures/gui/page/shop_2.png", "spell_atlas:textures/gui/page/shop_3.png",
            "spell_atlas:textures/gui/page/shop_4.png"};
        pages.add(new Page("shop_slots", "perk_shop", 0, "spell_atlas:textures/gui/page/shop_slots.png",
            Component.translatable("spell_atlas.shop.slots_title"), List.of(), Kind.SLOTS, null, null));
        // The tree page's order -1 puts it before the slots page (0), cards (1), the rarity pages
        // (2..6) and cosmetics (8).
        if (ClientAtlas.tree().enabled()) {
            // Replaces the five rarity pages.
            pages.add(new Page("shop_tree", "perk_shop", -1, "spell_atlas:textures/gui/page/tree.png",
                Component.translatable("spell_atlas.tree.title"), List.of(), Kind.TREE, null, null));
        } else {
            for (int r = 0; r < 5; r++) {
                // The rarity index is carried as a string in extra. SpellRarity must have at
                // least five values.
                pages.add(new Page("shop_" + r, "perk_shop", 2 + r, rarityIcons[r],
                    Component.translatable("spell_atlas.shop.page", SpellRarity.values()[r].getDisplayName()), List.of(),
                    Kind.SHOP, null, String.valueOf(r)));
            }
        }
        pages.add(new Page("cards", "perk_shop", 1, "spell_atlas:textures/gui/page/cards.png",
            Component.translatable("spell_atlas.cards.title"), List.of(), Kind.CARDS, null, null));
        pages.add(new Page("shop_cosmetics", "perk_shop", 8, "spell_atlas:textures/gui/page/shop_cosmetics.png",
            Component.translatable("spell_atlas.cosmetics.title"), List.of(), Kind.COSMETICS, null, null));
        pages.add(new Page("perk_list", "perks", 0, "spell_atlas:textures/gui/page/perk_list.png",
            Component.translatable("spell_atlas.perks.title"), List.of(), Kind.PERKS, null, null));
        pages.add(new Page("affinity", "perks", 5, "spell_atlas:textures/gui/page/affinity.png",
            Component.translatable("spell_atlas.affinity.title"), List.of(), Kind.AFFINITY, null, null));
        pages.add(new Page("rewards", "trophies", 10, "spell_atlas:textures/gui/page/rewards.png",
            Component.translatable("spell_atlas.rewards.title"), List.of(), Kind.REWARDS, null, null));
        pages.add(new Page("titles", "trophies", 0, "spell_atlas:textures/gui/page/titles.png",
            Component.translatable("spell_atlas.titles.title"), List.of(), Kind.TITLES, null, null));
        pages.add(new Page("hunter_list", "perks", 20, "spell_atlas:textures/gui/page/hunter.png",
            Component.translatable("spell_atlas.hunter.title"), List.of(), Kind.HUNTER, null, null));
        // The contracts page exists only when the "bountiful" mod is loaded.
        if (ModList.get().isLoaded("bountiful")) {
            pages.add(new Page("contracts", "challenges", 2, "irons_spellbooks:bloody_vellum",
                Component.translatable("spell_atlas.contracts.title"), List.of(), Kind.CONTRACTS, null, null));
        }
        pages.add(new Page("nemeses", "challenges", 5, "spell_atlas:textures/gui/page/nemeses.png", Component.translatable("spell_atlas.nemesis.title"), List.of(), Kind.NEMESES, null, null));
        pages.add(new Page("duels", "challenges", 4, "spell_atlas:textures/gui/page/duels.png", Component.translatable("spell_atlas.duel.title"), List.of(), Kind.DUELS, null, null));
        pages.add(new Page("anomalies", "challenges", 3, "spell_atlas:textures/gui/page/anomalies.png", Component.translatable("spell_atlas.anomaly.title"), List.of(), Kind.ANOMALIES, null, null));
        pages.add(new Page("pack_goals", "packgoals", 0, "spell_atlas:textures/gui/page/pack_goals.png",
            Component.translatable("spell_atlas.pack.title"), List.of(), Kind.PACKGOALS, null, null));
        pages.add(new Page("challenges", "challenges", 1, "spell_atlas:textures/gui/page/weekly.png",
            Component.translatable("spell_atlas.challenges.title"), List.of(), Kind.CHALLENGES, null, null));
        pages.add(new Page("rumours", "start", 2, "spell_atlas:textures/gui/page/rumours.png",
            Component.translatable("spell_atlas.rumours.title"), List.of(), Kind.RUMOURS, null, null));

        // Sets named by a JSON page; these get no generated page below.
        Set<String> shown = new HashSet<>();
        Map<ResourceLocation, Resource> files = Minecraft.getInstance().getResourceManager()
            .listResources("spell_atlas_guide", location -> location.getPath().endsWith(".json"));
        files.forEach((location, resource) -> {
            // try-with-resources closes each reader even when parsing fails.
            try (Reader reader = resource.openAsReader()) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                // A file whose requirements fail neither adds a page nor marks its sets as shown,
                // so those sets still get a generated page.
                if (requirementsMet(json.get("requires"))) {
                    Page page = parse(location, json);
                    // Sets are recorded before the disabled check, so a page dropped for a
                    // disabled set also stops the generated page for that set.
                    page.content().stream().filter(element -> element.type().equals("set"))
                        .forEach(element -> shown.add(element.text()));
                    // The page is dropped if any set it names is disabled, except for titlesOf: a
                    // hidden page's sets are switched off with it, and it still needs its title.
                    if (!dropHidden || page.content().stream().noneMatch(element -> element.type().equals("set")
                            && ClientAtlas.setDisabled(element.text()))) {
                        pages.add(page);
                    }
                }
            } catch (Exception ignored) {
                // a malformed guide entry is skipped rather than crashing the screen
            }
        });

        // Sets without a JSON page get a generated one.
        for (SetBonuses.GearSet set : ClientAtlas.gearSets()) {
            if (!shown.contains(set.id())) {
                pages.add(setPage(set));
            }
        }

        // The hide-list is applied before school pages are added, so neither this filter nor
        // hideBuilds ever removes a school page.
        List<Page> unhidden = dropHidden ? visible(pages, ClientAtlas.hiddenPages()) : pages;
        // A filtered result is copied back so pages stays mutable for the removeIf, adds and sort
        // that follow.
        if (unhidden != pages) {
            pages.clear();
            pages.addAll(unhidden);
        }
        if (hideBuilds()) {
            pages.removeIf(p -> p.category().equals("builds") || p.category().equals("addon_builds"));
        }
        // i counts only shown schools, so school pages take orders 0, 1, 2… in registry order with
        // no gaps.
        int i = 0;
        for (SchoolType school : SchoolRegistry.REGISTRY) {
            if (!AtlasSpells.schoolShown(school)) {
                continue;
            }
            // Page icon: the school's first focus item, else the chronicle.
            List<ItemStack> focus = SpellSources.focus(school, 1);
            String icon = focus.isEmpty() ? "irons_spellbooks:chronicle"
                : BuiltInRegistries.ITEM.getKey(focus.get(0).getItem()).toString();
            // This id format must match GuideBase.schoolPage.
            pages.add(new Page("school/" + school.getId().getNamespace() + "/" + school.getId().getPath(), "schools",
                i++, icon, Names.school(school), List.of(), Kind.SCHOOL, school, null));
        }

        // Known categories first (by CATEGORY_ORDER), then unknown pack categories alphabetically;
        // category, page order, title, then id break ties so equal-category pages never flicker.
        pages.sort(Comparator.comparingInt((Page p) -> {
                    int idx = CATEGORY_ORDER.indexOf(p.category());
                    // Unlisted categories all get rank 12 (the list size), and the category
                    // comparison then orders them by name.
                    return idx < 0 ? CATEGORY_ORDER.size() : idx;
                }).thenComparing(Page::category).thenComparingInt(Page::order)
                .thenComparing(p -> p.title().getString()).thenComparing(Page::id));
        return pages;
    }

}
