/*
 * Lists and edits the key mappings and loaded client config values of each covered mod that is
 * loaded. The constructor builds one Section per mod from the game's key mappings and that mod's
 * client ModConfigSpec, and flattens nested config groups into one list of rows. layout must
 * supply the list and pane rectangles before render or click, which share the same row geometry
 * through row heights and controlX. Clicks change values through put, which saves the spec at
 * once. Clicking a key row's box makes it listen, and the next click or key press ends that by
 * rebinding and saving the game options.
 */
package dev.zendera.spellatlas.client;

import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.logging.LogUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.neoforged.fml.ModList;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.config.ModConfigs;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * The Settings page: for every listed mod that is loaded, its keybinds (rebindable right here) and
 * its client options, with their tooltips. Builds its rows from Minecraft's key mappings and the
 * mods' client config specs, and reads and writes the values through those specs.
 */
final class SettingsPanel {
    /**
     * Opaque ARGB colour of the "off" label on boolean rows.
     */
    private static final int OFF = 0xFFD97B7B;
    /**
     * Height of an entry's band in the left list; entries sit 16 pixels apart, so 2 pixels
     * separate the bands.
     */
    private static final int LIST_ROW = 14;
    /**
     * Row heights in the right pane for ordinary controls, group headers and the mod title with
     * its hint line; Row.height picks one by type.
     */
    private static final int ROW_H = 18;
    private static final int HEAD_H = 16;
    private static final int TITLE_H = 28;

    /** The mods this panel covers. */
    private static final List<String> MODS = List.of("spell_atlas", "artificers_almanac", "tempest_almanac");

    /**
     * TITLE and HEADER are labels only and KEY rows rebind a KeyMapping; the rest edit a config
     * value, and collect picks their kind from the class of the default value.
     */
    private enum Type { TITLE, HEADER, BOOL, INT, DOUBLE, ENUM, KEY }

    /** One setting row. Rows are plain data; the panel does the drawing and the mouse handling. */
    private static final class Row {
        final Type type;
        final Component label;
        /**
         * Lines shown while the label is hovered; for the title row, only the first line is drawn,
         * as the hint under the mod name.
         */
        final List<Component> tip;

        /** The value behind a config row, and the spec that holds it ({@code spec.save()} after a change). */
        ModConfigSpec spec;
        /**
         * Null on title, header and key rows; only collect sets it.
         */
        ModConfigSpec.ConfigValue<Object> value;
        /** The declared bounds, when the spec carries a range. */
        Number min;
        Number max;

        /** The mapping a key row rebinds. */
        KeyMapping key;

        Row(Type type, Component label, List<Component> tip) {
            this.type = type;
            this.label = label;
            this.tip = tip;
        }

        int height() {
            // For example, a mod with a title, one header and three keys is 28 + 16 + 3 * 18 = 98
            // pixels tall.
            return type == Type.TITLE ? TITLE_H : type == Type.HEADER ? HEAD_H : ROW_H;
        }

        /**
         * Width in pixels of the value control; TITLE and HEADER rows have none, so 0.
         */
        int controlWidth() {
            return switch (type) {
                case BOOL -> 40;
                case INT, DOUBLE -> 84;
                case ENUM -> 110;
                case KEY -> 84;
                default -> 0;
            };
        }
    }

    /**
     * Holds the mod id, its shown name, and its rows in drawing order with the title first.
     */
    private record Section(String mod, Component name, List<Row> rows) {}

    /**
     * Holds only mods that are loaded and yielded a row beyond the title; when empty, render draws
     * only the list and click finds no section.
     */
    private final List<Section> sections = new ArrayList<>();
    private final Smooth scroll = new Smooth();
    /**
     * Index of the mod shown in the pane; click only ever sets it to an index in range.
     */
    private int selected;
    /**
     * Key row waiting for a new binding, or null; the next click, key press or stopListening
     * clears it.
     */
    private Row listening;

    /**
     * Screen rectangles set by layout; they are zero until then, so no hit test matches before the
     * first layout call.
     */
    private int listX, listY, listW, listH;
    private int paneX, paneY, paneW, paneH;

    SettingsPanel() {
        for (String mod : MODS) {
            // A mod that is not loaded has no keys or config to list.
            if (!ModList.get().isLoaded(mod)) continue;
            try {
                var section = build(mod);
                // A section with nothing but its title is left out.
                if (section.rows().size() > 1) sections.add(section);
            } catch (RuntimeException | LinkageError e) {
                // Catching LinkageError as well as RuntimeException keeps one mod's failure from
                // dropping the others; only that mod is absent from the list.
                LogUtils.getLogger().warn("Spell Atlas: the settings of {} cannot be listed", mod, e);
            }
        }
    }

    /**
     * Call before render and click, and again whenever the rectangles change, since drawing and
     * hit testing both read these fields.
     */
    void layout(int listX, int listY, int listW, int listH, int paneX, int paneY, int paneW, int paneH) {
        this.listX = listX; this.listY = listY; this.listW = listW; this.listH = listH;
        this.paneX = paneX; this.paneY = paneY; this.paneW = paneW; this.paneH = paneH;
    }

    // ===== Building ====================================================================

    private static Section build(String mod) {
        String modName = Names.mod(mod);
        List<Row> rows = new ArrayList<>();
        // The title row always comes first; its tooltip's first line becomes the hint drawn under
        // the mod name.
        rows.add(new Row(Type.TITLE, Component.literal(modName),
                List.of(Component.translatable("spell_atlas.settings.hint"))));

        // Keys that belong to this mod, in the order Minecraft lists them.
        List<KeyMapping> keys = new ArrayList<>();
        for (KeyMapping k : Minecraft.getInstance().options.keyMappings) {
            // Matching on the "key.<mod>." name prefix means a mapping named any other way is not
            // listed.
            if (k.getName().startsWith("key." + mod + ".")) keys.add(k);
        }
        if (!keys.isEmpty()) {
            rows.add(new Row(Type.HEADER, Component.translatable("spell_atlas.settings.keys"), List.of()));
            for (KeyMapping k : keys) {
                Row r = new Row(Type.KEY, Component.translatable(k.getName()),
                        List.of(Component.translatable("spell_atlas.settings.key_hint")));
                r.key = k;
                rows.add(r);
            }
        }

        // Without a loaded client spec the options header is left out, so a mod that also has no
        // keys keeps only its title and the constructor drops it.
        ModConfigSpec spec = clientSpec(mod);
        if (spec != null) {
            rows.add(new Row(Type.HEADER, Component.translatable("spell_atlas.settings.options"), List.of()));
            collect(mod, spec, spec.getValues(), rows);
        }
        return new Section(mod, Component.literal(modName), rows);
    }

    private static ModConfigSpec clientSpec(String mod) {
        // Returns the first client config of the mod whose spec is a loaded ModConfigSpec, or null
        // if there is none.
        for (ModConfig c : ModConfigs.getConfigSet(ModConfig.Type.CLIENT)) {
            if (c.getModId().equals(mod)
                    && c.getSpec() instanceof ModConfigSpec spec && spec.isLoaded()) {
                return spec;
            }
        }
        return null;
    }

    private static void collect(String mod, ModConfigSpec spec, UnmodifiableConfig values, List<Row> rows) {
        // Walks the tree depth first, so values inside nested groups are flattened into the one
        // options list in the order entrySet yields them.
        for (var entry : values.entrySet()) {
            Object v = entry.getValue();
            if (v instanceof UnmodifiableConfig sub) {
                collect(mod, spec, sub, rows);
                continue;
            }
            // Entries that are neither groups nor ConfigValues get no row.
            if (!(v instanceof ModConfigSpec.ConfigValue<?> raw)) continue;

            // Only booleans, integers, doubles and enums get a control; other values are skipped.
            @SuppressWarnings("unchecked")
            var cv = (ModConfigSpec.ConfigValue<Object>) raw;
            // The type follows the default: a default of 0.5 gives DOUBLE, 3 gives INT, and a
            // String default gives null, so the value is skipped.
            Object def = cv.getDefault();
            Type type = def instanceof Boolean ? Type.BOOL
                    : def instanceof Integer ? Type.INT
                    : def instanceof Double ? Type.DOUBLE
                    : def instanceof Enum<?> ? Type.ENUM : null;
            if (type == null) continue;

            List<String> path = cv.getPath();
            // Only the last path segment names the option, so [general, wavesPerPayout] looks up
            // "<mod>.configuration.wavesPerPayout" whatever group holds it.
            String name = path.get(path.size() - 1);
            String key = mod + ".configuration." + name;
            Component label = I18n.exists(key) ? Component.translatable(key) : Component.literal(humanise(name));

            // A tooltip lang entry takes precedence over the spec's comment; both go through tip,
            // so both get the gold label line and the same line filtering.
            Row r = new Row(type, label, I18n.exists(key + ".tooltip")
                    ? tip(label, I18n.get(key + ".tooltip"))
                    : tip(label, cv.getSpec().getComment()));
            r.spec = spec;
            r.value = cv;

            // Numeric bounds, when the spec defines a range.
            var range = cv.getSpec().getRange();
            // The bounds are kept only when both are Numbers, so min and max are both set or both
            // null; step relies on that when it reads max after testing only min.
            if (range != null && range.getMin() instanceof Number lo && range.getMax() instanceof Number hi) {
                r.min = lo;
                r.max = hi;
            }
            rows.add(r);
        }
    }

    /** {@code wavesPerPayout} to {@code Waves per payout}, for the options without a lang entry. */
    private static String humanise(String name) {
        // "wavesPerPayout" becomes "waves Per Payout" and then "waves per payout" here, and the
        // next line makes it "Waves per payout".
        String words = name.replaceAll("([a-z0-9])([A-Z])", "$1 $2").toLowerCase(Locale.ROOT);
        return Character.toUpperCase(words.charAt(0)) + words.substring(1);
    }

    /** A tooltip from a config comment, leaving out empty, range and default lines. */
    private static List<Component> tip(Component label, String comment) {
        List<Component> lines = new ArrayList<>();
        // The tooltip's first line repeats the label in gold, above the gray comment lines.
        lines.add(label.copy().withStyle(ChatFormatting.GOLD));
        if (comment != null) {
            for (String line : comment.split("\n")) {
                String t = line.strip();
                // Lines are tested after stripping, so indented "Range:" and "Default:" lines are
                // dropped as well.
                if (t.isEmpty() || t.startsWith("Range:") || t.startsWith("Default:")) continue;
                lines.add(Component.literal(t).withStyle(ChatFormatting.GRAY));
            }
        }
        return lines;
    }

    // ===== Values =======================================================================

    private static Object get(Row r) {
        // If reading throws, the default is returned so drawing and stepping still have a value.
        try {
            return r.value.get();
        } catch (RuntimeException e) {
            return r.value.getDefault();
        }
    }

    /**
     * Setting and saving happen together, so each click is saved at once; a failure is only
     * logged, and the screen goes on.
     */
    private static void put(Row r, Object value) {
        try {
            r.value.set(value);
            r.spec.save();
        } catch (RuntimeException e) {
            LogUtils.getLogger().warn("Spell Atlas: cannot change {}", r.label.getString(), e);
        }
    }

    private static String show(Row r) {
        Object v = get(r);
        if (v instanceof Double d) {
            // Rounds half up to two places and drops trailing zeros: 0.125 shows as "0.13", 1.50
            // as "1.5" and 2.0 as "2".
            return BigDecimal.valueOf(d).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
        }
        if (v instanceof Enum<?> e) {
            // An enum constant FAST_MODE becomes "fast mode" here and "Fast mode" after humanise.
            return humanise(e.name().toLowerCase(Locale.ROOT).replace('_', ' '));
        }
        return String.valueOf(v);
    }

    private static void step(Row r, int dir, boolean big) {
        Object v = get(r);
        if (v instanceof Integer i) {
            // The step grows with the range: for a range 0 to 500 the span is 500, so one click
            // moves 5, or 50 with Shift; without a range it moves 1, or 10.
            double span = r.min == null ? 0 : r.max.doubleValue() - r.min.doubleValue();
            int step = (span > 100 ? 5 : 1) * (big ? 10 : 1);
            int next = i + dir * step;
            if (r.min != null) next = Mth.clamp(next, r.min.intValue(), r.max.intValue());
            put(r, next);
        } else if (v instanceof Double d) {
            double step = big ? 1.0 : 0.1;
            // Rounding to hundredths removes float drift: 0.2 + 0.1 gives 0.30000000000000004,
            // which is stored as 0.3.
            double next = Math.round((d + dir * step) * 100.0) / 100.0;
            // Clamping keeps the value inside the declared range, so 0.95 plus 0.1 with a maximum
            // of 1.0 is stored as 1.0.
            if (r.min != null) next = Mth.clamp(next, r.min.doubleValue(), r.max.doubleValue());
            put(r, next);
        }
    }

    /** Left steps forward, right steps back, and it wraps around. */
    private static void cycle(Row r, int dir) {
        if (!(get(r) instanceof Enum<?> e)) return;
        // floorMod keeps the index in range in both directions: ordinal 0 with dir -1 among three
        // constants picks index 2.
        Object[] all = e.getDeclaringClass().getEnumConstants();
        put(r, all[Math.floorMod(e.ordinal() + dir, all.length)]);
    }

    private static void bind(KeyMapping mapping, InputConstants.Key key) {
        Minecraft mc = Minecraft.getInstance();
        // resetMapping rebuilds the lookup from keys to mappings so the new binding takes effect,
        // then options.save writes it out.
        mc.options.setKey(mapping, key);
        KeyMapping.resetMapping();
        mc.options.save();
    }

    // ===== Drawing ======================================================================

    private Section section() {
        // Clamping guards the index; null means there are no sections to show.
        return sections.isEmpty() ? null : sections.get(Mth.clamp(selected, 0, sections.size() - 1));
    }

    private int contentHeight(Section s) {
        // Starts at 4: 2 pixels of padding above the first row and 2 below the last.
        int total = 4;
        for (Row r : s.rows()) total += r.height();
        return total;
    }

    /** The control's left edge, shared by drawing and hit-testing. Keys make room for their reset button. */
    private int controlX(Row row) {
        // With paneX 200 and paneW 180, an INT control starts at 200 + 180 - 10 - 84 = 286 and a
        // KEY box at 270, leaving room for its 14-pixel reset button.
        return paneX + paneW - 10 - row.controlWidth() - (row.type == Type.KEY ? 16 : 0);
    }

    private static boolean inside(double mx, double my, int x, int y, int w, int h) {
        // Half-open on both axes, so the edges of neighbouring boxes and rows never match the same
        // point.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /** Returns the tooltip of whatever the cursor is on. */
    List<Component> render(GuiGraphics g, Font font, int mouseX, int mouseY) {
        List<Component> tooltip = null;

        // The list of mods. Selected and hovered entries get a filled band.
        for (int i = 0; i < sections.size(); i++) {
            // The 16-pixel pitch must match the one click uses, or clicks would select the wrong
            // entry.
            int y = listY + i * 16;
            boolean active = i == selected;
            boolean hover = inside(mouseX, mouseY, listX, y, listW, LIST_ROW);
            if (active) {
                g.fill(listX, y, listX + listW, y + LIST_ROW, BookTheme.selected());
            } else if (hover) {
                g.fill(listX, y, listX + listW, y + LIST_ROW, BookTheme.hover());
            }
            String name = font.plainSubstrByWidth(sections.get(i).name().getString(), listW - 10);
            g.drawString(font, name, listX + 5, y + 3, active ? BookTheme.gold() : BookTheme.text(), false);
        }

        Section section = section();
        if (section == null) return null;
        // Limits scrolling to the content height minus the pane height, so the last row can reach
        // the pane's bottom but not pass it.
        scroll.clamp(contentHeight(section) - paneH);
        int offset = scroll.update();
        g.enableScissor(paneX, paneY, paneX + paneW, paneY + paneH);

        // Rows start 2 pixels below the pane top, shifted by the scroll offset; click rebuilds the
        // same positions from scroll.current().
        int y = paneY + 2 - offset;
        boolean inPane = inside(mouseX, mouseY, paneX, paneY, paneW, paneH);
        for (Row row : section.rows()) {
            int rh = row.height();
            // Only rows within the pane are drawn.
            if (y + rh >= paneY && y <= paneY + paneH) {
                List<Component> t = drawRow(g, font, row, y, mouseX, mouseY, inPane);
                // The last non-null tooltip wins; since rows do not overlap, at most one row is
                // under the cursor.
                if (t != null) tooltip = t;
            }
            y += rh;
        }
        g.disableScissor();

        // The scroll bar, only while there is something to scroll to.
        int content = contentHeight(section);
        if (content > paneH) {
            // The bar's length is the visible fraction of the content, but never under 12 pixels:
            // with paneH 100 and content 250 it is 40, and at offset 75 of 150 its top is 30
            // pixels down.
            int barH = Math.max(12, paneH * paneH / content);
            int barY = paneY + (paneH - barH) * offset / Math.max(1, content - paneH);
            g.fill(paneX + paneW - 3, barY, paneX + paneW - 1, barY + barH, BookTheme.line());
        }
        return tooltip;
    }

    private List<Component> drawRow(GuiGraphics g, Font font, Row row, int y, int mouseX, int mouseY, boolean inPane) {
        if (row.type == Type.TITLE) {
            g.drawString(font, row.label, paneX + 6, y + 2, BookTheme.gold(), false);
            // The hint is cut to the pane's width so it never runs under the scroll bar.
            g.drawString(font, font.plainSubstrByWidth(row.tip.get(0).getString(), paneW - 14),
                    paneX + 6, y + 14, BookTheme.dim(), false);
            g.fill(paneX + 4, y + TITLE_H - 3, paneX + paneW - 6, y + TITLE_H - 2, BookTheme.line());
            return null;
        }
        if (row.type == Type.HEADER) {
            g.drawString(font, row.label, paneX + 6, y + 5, BookTheme.head(), false);
            g.fill(paneX + 4, y + HEAD_H - 2, paneX + paneW - 6, y + HEAD_H - 1, BookTheme.line());
            return null;
        }

        // The inPane test stops hover on the clipped part of a row that is scrolled partly outside
        // the pane.
        boolean hover = inPane && inside(mouseX, mouseY, paneX, y, paneW, ROW_H);
        if (hover) g.fill(paneX + 2, y, paneX + paneW - 4, y + ROW_H, BookTheme.hover());

        int cx = controlX(row);
        int cw = row.controlWidth();
        String label = row.label.getString();
        // The label starts at paneX + 8, so subtracting 14 leaves a 6-pixel gap before the
        // control; a longer label is cut and ends in "..".
        int room = cx - paneX - 14;
        if (font.width(label) > room) label = font.plainSubstrByWidth(label, room - font.width("..")) + "..";
        g.drawString(font, label, paneX + 8, y + 5, BookTheme.text(), false);

        switch (row.type) {
            case BOOL -> {
                // Any value that is not exactly true, including null, shows as off.
                boolean on = Boolean.TRUE.equals(get(row));
                box(g, cx, y + 2, cw, 14, inPane && inside(mouseX, mouseY, cx, y + 2, cw, 14));
                g.drawCenteredString(font,
                        on ? Component.translatable("options.on") : Component.translatable("options.off"),
                        cx + cw / 2, y + 5, on ? BookTheme.green() : OFF);
            }
            case INT, DOUBLE -> {
                // The minus and plus buttons are 14 pixels wide at each end of the control, with
                // the value centred between them.
                box(g, cx, y + 2, 14, 14, inPane && inside(mouseX, mouseY, cx, y + 2, 14, 14));
                box(g, cx + cw - 14, y + 2, 14, 14, inPane && inside(mouseX, mouseY, cx + cw - 14, y + 2, 14, 14));
                g.drawCenteredString(font, "-", cx + 7, y + 5, BookTheme.text());
                g.drawCenteredString(font, "+", cx + cw - 7, y + 5, BookTheme.text());
                g.drawCenteredString(font, show(row), cx + cw / 2, y + 5, BookTheme.gold());
            }
            case ENUM -> {
                box(g, cx, y + 2, cw, 14, inPane && inside(mouseX, mouseY, cx, y + 2, cw, 14));
                g.drawCenteredString(font, font.plainSubstrByWidth(show(row), cw - 6), cx + cw / 2, y + 5, BookTheme.gold());
            }
            case KEY -> {
                // A listening row keeps its box highlighted even when the cursor is elsewhere.
                boolean wait = row == listening;
                box(g, cx, y + 2, cw, 14, wait || (inPane && inside(mouseX, mouseY, cx, y + 2, cw, 14)));
                Component name;
                if (wait) {
                    name = Component.literal("> ").append(row.key.getTranslatedKeyMessage()).append(" <")
                            .withStyle(ChatFormatting.YELLOW);
                    // Every 400 ms the text alternates between the current key and "> ... <", so
                    // the row blinks while it waits.
                    if (Util.getMillis() / 400 % 2 == 0) name = Component.literal("> ... <").withStyle(ChatFormatting.YELLOW);
                } else {
                    name = row.key.getTranslatedKeyMessage();
                }
                g.drawCenteredString(font, font.plainSubstrByWidth(name.getString(), cw - 6), cx + cw / 2, y + 5,
                        wait ? BookTheme.gold() : (row.key.isDefault() ? BookTheme.text() : BookTheme.gold()));
                // The reset button sits 2 pixels right of the key box, inside the 16 pixels that
                // controlX set aside.
                int rx = cx + cw + 2;
                boolean rh = inPane && inside(mouseX, mouseY, rx, y + 2, 14, 14);
                box(g, rx, y + 2, 14, 14, rh);
                g.drawCenteredString(font, "R", rx + 7, y + 5, row.key.isDefault() ? BookTheme.dim() : BookTheme.text());
                // Hovering the reset button returns its own tooltip at once, in place of the row's
                // tooltip.
                if (rh) {
                    return List.of(
                            Component.translatable("spell_atlas.settings.reset").withStyle(ChatFormatting.GOLD),
                            Component.translatable("spell_atlas.settings.reset_hint", row.key.getDefaultKey().getDisplayName())
                                    .withStyle(ChatFormatting.GRAY));
                }
            }
            default -> {}
        }
        // The row's tooltip appears only while the cursor is over the label area left of the
        // control.
        return hover && inside(mouseX, mouseY, paneX, y, cx - paneX, ROW_H) ? row.tip : null;
    }

    private static void box(GuiGraphics g, int x, int y, int w, int h, boolean hover) {
        // Hovered boxes get the selected fill and a gold outline; the others get the plain box
        // fill and a line-coloured outline.
        g.fill(x, y, x + w, y + h, hover ? BookTheme.selected() : BookTheme.box());
        g.renderOutline(x, y, w, h, hover ? BookTheme.gold() : BookTheme.line());
    }

    // ===== Input ========================================================================

    /** While a key row is listening, the clicked mouse button becomes its binding. */
    boolean click(double mouseX, double mouseY, int button) {
        // While listening, any click binds that mouse button wherever it lands, and the click is
        // consumed.
        if (listening != null) {
            Row row = listening;
            listening = null;
            // The GLFW button number becomes a mouse key, so a right click (button 1) binds the
            // right mouse button.
            bind(row.key, InputConstants.Type.MOUSE.getOrCreate(button));
            return true;
        }
        for (int i = 0; i < sections.size(); i++) {
            // Uses the same 16-pixel pitch and band height as render, so a click in the 2-pixel
            // gap selects nothing.
            if (inside(mouseX, mouseY, listX, listY + i * 16, listW, LIST_ROW)) {
                selected = i;
                scroll.snap(0);
                return true;
            }
        }
        Section section = section();
        if (section == null || !inside(mouseX, mouseY, paneX, paneY, paneW, paneH)) return false;

        // Rebuilds row positions from the same origin as render, so a click lands on the row drawn
        // under the cursor.
        int y = paneY + 2 - scroll.current();
        for (Row row : section.rows()) {
            int rh = row.height();
            // Title and header rows reach clickRow too, which returns false for them.
            if (mouseY >= y && mouseY < y + rh) return clickRow(row, y, mouseX, button);
            y += rh;
        }
        return false;
    }

    private boolean clickRow(Row row, int y, double mouseX, int button) {
        int cx = controlX(row);
        int cw = row.controlWidth();
        // Only enum rows use dir: a right click (button 1) steps back through the constants and
        // any other button steps forward.
        int dir = button == 1 ? -1 : 1;
        switch (row.type) {
            case BOOL -> {
                if (mouseX >= cx && mouseX < cx + cw) {
                    put(row, !Boolean.TRUE.equals(get(row)));
                    return true;
                }
            }
            case INT, DOUBLE -> {
                // Holding Shift multiplies the step by ten for integers and uses 1.0 instead of
                // 0.1 for doubles.
                boolean big = Screen.hasShiftDown();
                if (mouseX >= cx && mouseX < cx + 14) { step(row, -1, big); return true; }
                if (mouseX >= cx + cw - 14 && mouseX < cx + cw) { step(row, 1, big); return true; }
            }
            case ENUM -> {
                if (mouseX >= cx && mouseX < cx + cw) { cycle(row, dir); return true; }
            }
            case KEY -> {
                // The click that starts listening is not itself bound, because listening was still
                // null when click began.
                if (mouseX >= cx && mouseX < cx + cw) { listening = row; return true; }
                // This range matches the reset button drawn 2 pixels right of the key box, 14
                // pixels wide.
                if (mouseX >= cx + cw + 2 && mouseX < cx + cw + 16) {
                    bind(row.key, row.key.getDefaultKey());
                    return true;
                }
            }
            default -> {}
        }
        return false;
    }

    boolean scroll(double step) {
        Section section = section();
        // Each unit of step moves the target 20 pixels; the method returns true even with no
        // section, so scroll events are always consumed.
        if (section != null) scroll.target(scroll.target() + (int) (step * 20));
        return true;
    }

    /** While a key row is listening, the pressed key becomes its binding. */
    boolean key(int keyCode, int scanCode) {
        // Returning false when nothing is listening leaves the key for the screen to handle.
        if (listening == null) return false;
        Row row = listening;
        listening = null;
        // Escape clears the binding; any other key becomes the new one.
        bind(row.key, keyCode == InputConstants.KEY_ESCAPE
                ? InputConstants.UNKNOWN : InputConstants.getKey(keyCode, scanCode));
        return true;
    }

    boolean listening() {
        return listening != null;
    }

    /**
     * Ends listening without a key or click, so the row keeps its current binding.
     */
    void stopListening() {
        listening = null;
    }
}
