/*
 * Draws guide-page sections: an item's crafting grid, a table of spell inks with their
 * alchemist-cauldron brews, a list of schools with their focus items, and a box of gear-set
 * bonuses. Each drawing method takes a top y and returns the y just below what it drew, so callers
 * can stack sections down a page. Recipe and ink data come from the client level's recipe manager
 * and sit in static caches that are rebuilt after 30 seconds and shared by every instance. Hover
 * tooltips and click areas go into the inherited pageTip and clicks state, and a hover counts only
 * while the mouse is also inside the pane bounds.
 */
package dev.zendera.spellatlas.client;

import dev.zendera.spellatlas.AtlasSpells;
import dev.zendera.spellatlas.ClientAtlas;
import dev.zendera.spellatlas.Perks;
import dev.zendera.spellatlas.SetBonuses;

import io.redspace.ironsspellbooks.api.registry.SchoolRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.SchoolType;
import io.redspace.ironsspellbooks.api.spells.SpellRarity;
import io.redspace.ironsspellbooks.item.InkItem;
import io.redspace.ironsspellbooks.recipe_types.alchemist_cauldron.BrewAlchemistCauldronRecipe;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.fluids.FluidStack;

/** Guide page sections for crafting recipes, inks, focuses and gear set bonuses. */
abstract class GuideCrafting extends GuideBase {
    GuideCrafting(GuidePanel.Nav nav, ItemIcons icons) { super(nav, icons); }

    // --- Crafting recipes ---------------------------------------------------------------------

    private static final Map<String, Optional<CraftingRecipe>> RECIPES = new HashMap<>();
    /**
     * When the recipe cache was last cleared, in Util.getMillis time. It starts at 0, so the first
     * lookup clears the empty map and stamps the time.
     */
    private static long recipesAt;

    /** The crafting recipe that makes this item, looked up in the world's recipe manager and cached
     *  for 30 seconds. Prefers recipes from the item's own mod. */
    private static Optional<CraftingRecipe> craftingRecipe(String id) {
        ClientLevel world = Minecraft.getInstance().level;
        // Without a loaded client level nothing is looked up and nothing is cached.
        if (world == null) return Optional.empty();
        // The whole map is dropped at once rather than per entry, so a cached answer can be
        // anywhere from 0 to 30 seconds old.
        if (Util.getMillis() - recipesAt > 30_000) { RECIPES.clear(); recipesAt = Util.getMillis(); }
        // Misses are stored as Optional.empty too, so an item with no recipe is not searched again
        // until the next clear.
        return RECIPES.computeIfAbsent(id, k -> {
            ItemStack target = ItemIcons.stack(k);
            if (target.isEmpty()) return Optional.empty();
            // The id is expected as namespace:path; its namespace is everything before the first
            // colon.
            String ns = k.substring(0, k.indexOf(':'));
            // Comparing the negated match puts false first, so recipes whose id shares the item's
            // namespace win, and ties break on the full id for a stable choice. For example, for
            // item foo:staff, recipes bar:a and foo:z both making it give foo:z.
            return world.getRecipeManager().getAllRecipesFor(RecipeType.CRAFTING).stream()
                .filter(holder -> holder.value().getResultItem(world.registryAccess()).is(target.getItem()))
                .sorted(Comparator.<RecipeHolder<CraftingRecipe>, Boolean>comparing(h -> !h.id().getNamespace().equals(ns))
                    .thenComparing(h -> h.id().toString()))
                .map(RecipeHolder::value).findFirst();
        });
    }

    /** Cycle an ingredient's candidates once a second. */
    private static ItemStack cycle(Ingredient ingredient) {
        ItemStack[] options = ingredient.getItems();
        // Picks the candidate by whole seconds modulo the count: with 3 candidates at 7,400 ms, 7
        // % 3 = 1 shows the second. An ingredient with no candidates draws an empty slot.
        return options.length == 0 ? ItemStack.EMPTY : options[(int) (Util.getMillis() / 1000 % options.length)];
    }

    private static void slot(GuiGraphics g, int x, int y) {
        // An 18-pixel cell; item icons are drawn one pixel in so they sit inside the outline.
        g.fill(x, y, x + 18, y + 18, BookTheme.slot());
        g.renderOutline(x, y, 18, 18, BookTheme.line());
    }

    /** The item's crafting recipe, drawn as a 3×3 grid with an arrow to its result. */
    int recipe(GuiGraphics g, Font font, String id, int x, int y, int w) {
        ItemStack result = ItemIcons.stack(id);
        Optional<CraftingRecipe> found = craftingRecipe(id);
        if (found.isEmpty()) {
            // An item without a recipe is shown alone beside a note, and the block is at least 22
            // pixels tall so the slot is not cut off.
            if (result.isEmpty()) return y; // Neither a recipe nor an item: nothing to draw.
            slot(g, x, y);
            icons.draw(g, font, result, x + 1, y + 1);
            int end = paragraph(g, font, Component.translatable("spell_atlas.guide.recipe.none", result.getHoverName()), x + 24, y + 1, w - 24, BookTheme.dim());
            return Math.max(end, y + 22);
        }
        CraftingRecipe r = found.get();
        var ingredients = r.getIngredients();
        // Shapeless recipes are laid out as if 3 wide, so their ingredients fill the grid row by
        // row.
        int rw = r instanceof ShapedRecipe shaped ? shaped.getWidth() : 3;
        int rh = r instanceof ShapedRecipe shaped ? shaped.getHeight() : 3;
        for (int i = 0; i < 9; i++) {
            int col = i % 3, row = i / 3;
            int sx = x + col * 18, sy = y + row * 18;
            slot(g, sx, sy);
            // Shaped recipes sit in the grid's top-left corner. For a 2×2 recipe, column 1 of row
            // 1 reads index 1*2+1 = 3, while column 2 falls outside the width and stays empty.
            int index = col < rw && row < rh ? row * rw + col : -1;
            // The size check also covers shapeless recipes with fewer than nine ingredients.
            if (index >= 0 && index < ingredients.size()) icons.draw(g, font, cycle(ingredients.get(index)), sx + 1, sy + 1);
        }
        // The arrow sits just past the 54-pixel grid, level with its middle row.
        g.drawString(font, "→", x + 62, y + 23, BookTheme.gold(), false);
        ItemStack out = r.getResultItem(Minecraft.getInstance().level.registryAccess());
        slot(g, x + 76, y + 18);
        // Falls back to the looked-up item stack when the recipe reports an empty result.
        icons.draw(g, font, out.isEmpty() ? result : out, x + 77, y + 19);
        // The shaped or shapeless label appears only on wide pages and is cut to the width left
        // right of the result slot.
        if (w > 150) g.drawString(font, font.plainSubstrByWidth(Component.translatable(r instanceof ShapedRecipe ? "spell_atlas.guide.recipe.shaped" : "spell_atlas.guide.recipe.shapeless").getString(), w - 100), x + 100, y + 23, BookTheme.dim(), false);
        // 58 is the three 18-pixel rows plus 4 pixels of spacing.
        return y + 58;
    }

    // --- Inks ---------------------------------------------------------------------------------

    private record InkRow(SpellRarity rarity, ItemStack ink, ItemStack base, int bottles,
                          Ingredient reagent, int spells) {}

    /**
     * Null until the first build; together with inkRowsAt it forms the ink cache.
     */
    private static List<InkRow> inkRows;
    private static long inkRowsAt;

    /** One row per rarity that has an ink: how it is brewed in the alchemist cauldron and how many
     *  craftable spells it can write. Cached for 30 seconds. */
    private static List<InkRow> inkRows() {
        ClientLevel world = Minecraft.getInstance().level;
        // The && binds before ||, so a fresh cache is returned as is, and with no level the stale
        // cache or an empty list is returned without rebuilding.
        if (inkRows != null && Util.getMillis() - inkRowsAt < 30_000 || world == null) return inkRows == null ? List.of() : inkRows;
        List<BrewAlchemistCauldronRecipe> brews = world.getRecipeManager().getRecipes().stream()
            .map(RecipeHolder::value)
            .filter(BrewAlchemistCauldronRecipe.class::isInstance)
            .map(BrewAlchemistCauldronRecipe.class::cast).toList();
        List<InkRow> rows = new ArrayList<>();
        for (SpellRarity rarity : SpellRarity.values()) {
            InkItem ink;
            // A rarity with no ink, whether the lookup throws or returns null, gets no row.
            try { ink = InkItem.getInkForRarity(rarity); } catch (RuntimeException ignored) { continue; }
            if (ink == null) continue;
            Fluid fluid = ink.fluid().value();
            ItemStack base = ItemStack.EMPTY;
            int bottles = 0;
            Ingredient reagent = null;
            for (BrewAlchemistCauldronRecipe brew : brews) {
                // Only the first brew that produces this ink's fluid is used; the break below ends
                // the search.
                if (brew.results().stream().noneMatch(fluidStack -> fluidStack.getFluid().isSame(fluid))) continue; // Not this ink's brewing.
                // If several inks share the brew's input fluid, the last rarity checked decides
                // the base.
                for (SpellRarity lower : SpellRarity.values()) { // The base is the ink whose fluid the brew starts from.
                    InkItem lowerInk = InkItem.getInkForRarity(lower);
                    if (lowerInk != null && brew.fluidIn().getFluid().isSame(lowerInk.fluid().value())) base = new ItemStack(lowerInk);
                }
                int per = brew.results().stream().filter(f -> f.getFluid().isSame(fluid)).mapToInt(FluidStack::getAmount).findFirst().orElse(250);
                // Worked example: a brew taking 1000 of the base fluid and giving 250 of this ink
                // shows 4×. Both divisor and result are held at 1 or more, so a zero amount cannot
                // divide by zero.
                bottles = Math.max(1, brew.fluidIn().getAmount() / Math.max(1, per)); // Base bottles needed per bottle made.
                reagent = brew.reagent();
                break;
            }
            // A spell counts for this rarity when it can be crafted, its rarity at minimum level
            // is at or below this one, and its maximum rarity is at or above it.
            int spells = (int) AtlasSpells.all().stream()
                .filter(s -> s.allowCrafting() && AtlasSpells.rarity(s, s.getMinLevel()).getValue() <= rarity.getValue() && s.getMaxRarity() >= rarity.getValue())
                .count();
            rows.add(new InkRow(rarity, new ItemStack(ink), base, bottles, reagent, spells));
        }
        // An unmodifiable copy is cached so callers cannot change the shared list.
        inkRows = List.copyOf(rows);
        inkRowsAt = Util.getMillis();
        return inkRows;
    }

    /** The inks in one table: rarity, what brews it, how many spells the ink can write. */
    int inks(GuiGraphics g, Font font, int x, int y, int w, int mouseX, int mouseY) {
        List<InkRow> rows = inkRows();
        int arrow = x + 84; // The column the brewing recipe starts in.
        g.drawString(font, Component.translatable("spell_atlas.guide.inks.rarity"), x + 22, y, BookTheme.dim(), false);
        g.drawString(font, Component.translatable("spell_atlas.guide.inks.make"), arrow, y, BookTheme.dim(), false);
        String spellsHead = Component.translatable("spell_atlas.guide.inks.spells").getString();
        // The spells header is right-aligned so it lines up with the counts below it.
        g.drawString(font, spellsHead, x + w - font.width(spellsHead), y, BookTheme.dim(), false);
        y += 11;
        for (InkRow r : rows) {
            // Rows scrolled outside the pane neither highlight nor show a tooltip.
            boolean hover = inside(mouseX, mouseY, x, y, w, 20) && inside(mouseX, mouseY, paneX, paneY, paneW, paneH);
            g.fill(x, y, x + w, y + 20, hover ? BookTheme.hover() : BOX);
            icons.draw(g, font, r.ink(), x + 2, y + 2);
            g.drawString(font, r.rarity().getDisplayName().copy().withStyle(r.rarity().getChatFormatting()), x + 22, y + 6, BookTheme.text(), false);
            // The brew is drawn only when both a reagent and a base ink were found; otherwise a
            // note is shown in the same column.
            if (r.reagent() != null && !r.base().isEmpty()) {
                String times = r.bottles() + "×";
                g.drawString(font, times, arrow, y + 6, BookTheme.text(), false);
                // The base icon starts just after the bottle count, whose width depends on the
                // number.
                int ix = arrow + font.width(times) + 1;
                icons.draw(g, font, r.base(), ix, y + 2);
                g.drawString(font, "+", ix + 19, y + 6, BookTheme.gold(), false);
                icons.draw(g, font, cycle(r.reagent()), ix + 27, y + 2);
            } else {
                g.drawString(font, font.plainSubstrByWidth(Component.translatable("spell_atlas.guide.inks.found").getString(), w - 84 - 24), arrow, y + 6, BookTheme.dim(), false);
            }
            String count = String.valueOf(r.spells());
            g.drawString(font, count, x + w - font.width(count) - 3, y + 6, BookTheme.gold(), false);
            // The row tooltip never replaces an earlier page tooltip or an item icon's own
            // tooltip, so hovering an icon shows the item instead.
            if (hover && pageTip == null && icons.tooltip(mouseX, mouseY) == null)
                pageTip = List.of(r.rarity().getDisplayName().copy().withStyle(r.rarity().getChatFormatting()),
                    Component.translatable("spell_atlas.guide.inks.tip", r.spells()).withStyle(ChatFormatting.GRAY));
            // Rows are 20 pixels tall with a 1-pixel gap.
            y += 21;
        }
        return y + 4;
    }

    /** Each school with spells: its craftable spell count, a link to its page and its focus items.
     *  Iron's Spellbooks schools come first, then the rest by name. */
    int focuses(GuiGraphics g, Font font, int x, int y, int w, int mouseX, int mouseY) {
        List<SchoolType> schools = new ArrayList<>();
        for (SchoolType school : SchoolRegistry.REGISTRY) schools.add(school);
        // False sorts before true, so schools in the irons_spellbooks namespace come first, each
        // group ordered by displayed name.
        schools.sort(Comparator.<SchoolType, Boolean>comparing(s -> !s.getId().getNamespace().equals("irons_spellbooks")).thenComparing(s -> Names.school(s).getString()));
        for (SchoolType school : schools) {
            List<AbstractSpell> spells = AtlasSpells.forSchool(school);
            // Schools without spells are skipped entirely, header and focus row alike.
            if (spells.isEmpty()) continue;
            long craftable = spells.stream().filter(AbstractSpell::allowCrafting).count();
            boolean hover = inside(mouseX, mouseY, x, y - 1, w, 11) && inside(mouseX, mouseY, paneX, paneY, paneW, paneH);
            String count = Component.translatable("spell_atlas.guide.focuses.count", craftable, spells.size()).getString();
            Component name = Names.school(school);
            g.drawString(font, font.plainSubstrByWidth(name.getString(), w - font.width(count) - 6), x, y,
                hover ? BookTheme.gold() : (name.getStyle().getColor() != null ? 0xFF000000 | name.getStyle().getColor().getValue() : BookTheme.text()), false);
            g.drawString(font, count, x + w - font.width(count), y, BookTheme.dim(), false);
            // The click area matches the hover rectangle used above.
            clicks.add(new Click(x, y - 1, w, 11, () -> nav.openPage(schoolPage(school))));
            y += 11;
            List<ItemStack> focus = SpellSources.focus(school, 12);
            int used = icons.row(g, font, focus, x + 6, y, w - 6);
            // A row height of zero means no focus items were drawn, so a note takes their place.
            if (used == 0) {
                y = paragraph(g, font, Component.translatable("spell_atlas.school.no_focus"), x + 6, y, w - 6, BookTheme.dim());
            } else y += used + 4;
        }
        return y;
    }

    int gearSet(GuiGraphics g, Font font, String id, int x, int y, int w) {
        SetBonuses.GearSet set = ClientAtlas.gearSet(id);
        Player player = Minecraft.getInstance().player;
        // Nothing is drawn, and y is returned unchanged, when the set is unknown, no player is
        // loaded or the set has no bonuses.
        if (set == null || player == null || set.bonuses().isEmpty()) return y;
        int worn = SetBonuses.worn(player, set);
        // Held at 1 or more so narrow pages still give the font a positive wrap width.
        int textW = Math.max(1, w - 10);
        Component title = Component.translatable("spell_atlas.set.title");
        Component count = Component.translatable("spell_atlas.set.worn", worn, set.items().size());
        int countColor = worn > 0 ? BookTheme.gold() : BookTheme.dim();
        // Title and worn count share one line when both fit; otherwise each wraps on its own rows.
        boolean oneLine = font.width(title) + font.width(count) + 8 <= textW;
        List<List<FormattedCharSequence>> rows = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        if (!oneLine) {
            rows.add(font.split(title, textW)); colors.add(BookTheme.head());
            rows.add(font.split(count, textW)); colors.add(countColor);
        }
        for (SetBonuses.Bonus b : set.bonuses()) {
            rows.add(font.split(setBonusText(b), textW));
            // A bonus turns green once the number of worn pieces reaches its threshold.
            colors.add(worn >= b.pieces() ? BookTheme.green() : BookTheme.dim());
        }
        int lines = (oneLine ? 1 : 0);
        for (var row : rows) lines += row.size();
        // Each wrapped line takes 11 pixels plus 9 of padding: a one-line header and two one-line
        // bonuses give 3 lines and a 42-pixel box.
        int boxH = 9 + 11 * lines;
        g.fill(x, y, x + w, y + boxH, BOX);
        // The outline turns gold as soon as any piece of the set is worn.
        g.renderOutline(x, y, w, boxH, worn > 0 ? BookTheme.gold() : BookTheme.line());
        int lineY = y + 4;
        if (oneLine) {
            g.drawString(font, title, x + 5, lineY, BookTheme.head(), false);
            g.drawString(font, count, x + w - 5 - font.width(count), lineY, countColor, false);
            lineY += 12;
        }
        for (int i = 0; i < rows.size(); i++) {
            for (var line : rows.get(i)) {
                g.drawString(font, line, x + 5, lineY, colors.get(i), false);
                lineY += 11;
            }
        }
        return y + boxH + 6;
    }

    /**
     * Joins the bonus's positive effects into one comma-separated list behind its piece count;
     * effects of zero or less are left out.
     */
    private static Component setBonusText(SetBonuses.Bonus b) {
        List<String> parts = new ArrayList<>();
        if (b.power() > 0) {
            ResourceLocation rl = ResourceLocation.tryParse(b.school());
            // An empty or unparsable school id, or one not in the registry, uses the wording for
            // all schools.
            SchoolType school = b.school().isEmpty() || rl == null ? null : SchoolRegistry.REGISTRY.get(rl);
            parts.add(school == null
                ? Component.translatable("spell_atlas.set.power_all", Perks.pct(b.power())).getString()
                : Component.translatable("spell_atlas.set.power", Perks.pct(b.power()), Names.school(school)).getString());
        }
        // Mana is shown as a whole number, with any fraction dropped.
        if (b.mana() > 0) parts.add(Component.translatable("spell_atlas.set.mana", (int) b.mana()).getString());
        if (b.cooldown() > 0) parts.add(Component.translatable("spell_atlas.set.cooldown", Perks.pct(b.cooldown())).getString());
        return Component.translatable("spell_atlas.set.pieces", b.pieces(), String.join(", ", parts));
    }
}
