/*
 * Draws the book's spending and progression pages from state snapshots that are re-read from
 * ClientAtlas on every draw: a perk tree, a perk shop filtered by rarity, cosmetics, perk slots,
 * titles, collection rewards, school affinity with its familiar, and school cards. Page methods
 * take a position and width and draw downward. They register Click rectangles, in the inherited
 * clicks list or, for the tree view, in treeHits, may set pageTip for whatever is hovered, and
 * return the y where the following content starts. Every shop, title, affinity or card change
 * leaves as a packet to the server, and nothing here writes ClientAtlas. The tree view keeps pan,
 * zoom and press state between frames, and its press, drag, release and wheel handlers only act
 * once tree() has drawn and set treeShown. A static map of purchase times, filled by noticeBought,
 * drives a short flash on both tree nodes and shop cards.
 */
package dev.zendera.spellatlas.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.systems.RenderSystem;

import dev.zendera.spellatlas.Affinity;
import dev.zendera.spellatlas.AtlasConfig;
import dev.zendera.spellatlas.AtlasPayloads;
import dev.zendera.spellatlas.AtlasSpells;
import dev.zendera.spellatlas.Balance;
import dev.zendera.spellatlas.ClientAtlas;
import dev.zendera.spellatlas.Cosmetics;
import dev.zendera.spellatlas.Mastery;
import dev.zendera.spellatlas.PerkCards;
import dev.zendera.spellatlas.Perks;
import dev.zendera.spellatlas.SchoolFamiliar;
import dev.zendera.spellatlas.ShopPerks;
import dev.zendera.spellatlas.ShopTree;
import dev.zendera.spellatlas.TitleBonuses;
import dev.zendera.spellatlas.Titles;

import io.redspace.ironsspellbooks.api.registry.SchoolRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.SchoolType;
import io.redspace.ironsspellbooks.api.spells.SpellRarity;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The Shop, Cosmetics, Slots, Titles, Rewards, Affinity, Cards and Tree pages.
 *
 * The tree view lays its nodes out on a ring, draws their connections as lines, and has
 * pan, zoom and a click-drag that is kept apart from a plain click.
 */
abstract class GuideShop extends GuideDiscovery {

    /**
     * nav and icons go straight to GuideDiscovery; icons is the inherited drawer that the pages
     * below use for every item icon they draw.
     */
    GuideShop(GuidePanel.Nav nav, ItemIcons icons) { super(nav, icons); }

    /**
     * Every shop-side request goes through here as one ShopAction: an action word (buy, equip,
     * unequip, respec, cosmetic_buy, cosmetic_wear, buy_slot, reset, familiar) plus a perk,
     * cosmetic or switch id, which is left empty for buy_slot and reset. The pages never change
     * local state themselves; they redraw from whatever ClientAtlas holds next frame.
     */
    private static void sendShop(String action, String perk) {
        PacketDistributor.sendToServer(new AtlasPayloads.ShopAction(action, perk));
    }

    /**
     * rarity is used as an ordinal into SpellRarity.values(), so it must lie within that array's
     * range. A formatting colour is plain RGB, so full alpha is ORed in, and a formatting with no
     * colour falls back to white; for example an RGB of 0x55FF55 becomes 0xFF55FF55.
     */
    private static int rarityColour(int rarity) {
        ChatFormatting f = SpellRarity.values()[rarity].getChatFormatting();
        Integer c = f.getColor();
        return 0xFF000000 | (c == null ? 0xFFFFFF : c);
    }

    /** The translated name of a perk, so it never appears as a raw id. */
    static Component shopName(ShopPerks.Perk perk) {
        // The key is "spell_atlas.shop.perk." plus the raw perk id, so a missing translation shows
        // that full key instead of the bare id.
        return Component.translatable("spell_atlas.shop.perk." + perk.id());
    }

    private static String perkLabel(ShopPerks.Perk perk) {
        // A stage of 0 gives the bare name; any positive stage appends a space and the
        // Mastery.roman form of the stage, so two stages of one perk read apart in tooltips.
        return shopName(perk).getString() + (perk.stage() > 0 ? " " + Mastery.roman(perk.stage()) : "");
    }

    // ---- tree state ---------------------------------------------------------------------

    private int treeLayoutKey = -1;
    /**
     * Static, so resetTree marks the cached layout stale for every instance at once; it starts
     * true so that the first layout() call always reads the tree files.
     */
    private static boolean treeLayoutDirty = true;

    /** Marks the layout stale, so the next draw re-reads node positions. */
    static void resetTree() { treeLayoutDirty = true; }

    /**
     * Perk id to node-space {x, y}; tree() multiplies both by the current half-radius in pixels
     * and adds the view centre, so these values do not change with zoom or pan.
     */
    private Map<String, double[]> treeLayout;
    /**
     * Pixel offsets of the tree centre from the view centre. Drag and wheel change them,
     * clampTreePan bounds them, and the reset button zeroes them.
     */
    private double treePanX, treePanY;

    /**
     * Returns the cached node positions, rebuilding them only when needed, so the resource scan
     * does not run on every frame.
     */
    private Map<String, double[]> layout() {
        // The cache key only folds in the two list sizes: for example 40 perks and 5 groups give
        // 40 * 31 + 5 = 1245. A change that keeps both counts the same only rebuilds through
        // resetTree setting the dirty flag.
        int key = ShopPerks.ALL.size() * 31 + ShopPerks.GROUPS.size();
        if (treeLayout == null || treeLayoutKey != key || treeLayoutDirty) {
            // Start from the generated ring so every perk is always placeable...
            treeLayout = new LinkedHashMap<>(ShopTree.layout(ShopPerks.ALL, ShopPerks.GROUPS));
            // ...then let any tree files in the resources override node positions by name.
            Map<ResourceLocation, Resource> files = Minecraft.getInstance().getResourceManager()
                    .listResources("spell_atlas_tree", rl -> rl.getPath().endsWith(".json"));
            // Every matching file is applied on top of the ring and of the files before it, so
            // when two files name the same node, whichever is visited later wins.
            files.forEach((rl, resource) -> {
                // try-with-resources closes the reader whether parsing succeeds or throws.
                try (Reader reader = resource.openAsReader()) {
                    // A file with no "nodes" object yields null here, and the entrySet call that
                    // follows throws, so the catch below skips that file.
                    JsonObject nodes = JsonParser.parseReader(reader).getAsJsonObject()
                            .getAsJsonObject("nodes");
                    // Entries are applied one by one, so if a later entry in the same file throws,
                    // the entries already put into treeLayout stay applied. A key naming no perk
                    // is stored but never looked up by the drawing loops.
                    nodes.entrySet().forEach(e -> {
                        // Each value must be an array whose first two elements are numbers, read
                        // as x then y; any further elements are ignored.
                        JsonArray xy = e.getValue().getAsJsonArray();
                        treeLayout.put(e.getKey(),
                                new double[]{xy.get(0).getAsDouble(), xy.get(1).getAsDouble()});
                    });
                } catch (Exception ignored) {
                    // An unreadable tree file must not take the whole Shop page down with it.
                }
            });
            // The key and the cleared flag are stored after all files are tried, so a broken file
            // is not retried each frame; only a count change or resetTree forces another read.
            treeLayoutKey = key;
            treeLayoutDirty = false;
        }
        // The same map instance is returned until the next rebuild, and tree() reads it directly
        // while drawing.
        return treeLayout;
    }

    /** A connecting line, drawn as small squares because GuiGraphics has no line primitive. */
    private static void line(GuiGraphics g, int x0, int y0, int x1, int y1, int colour, int thick) {
        // The number of squares follows the longer axis, and is at least 1, so a zero-length line
        // still draws one square and the divisions below never divide by zero.
        int dx = x1 - x0, dy = y1 - y0;
        int steps = Math.max(1, Math.max(Math.abs(dx), Math.abs(dy)));
        for (int i = 0; i <= steps; i++) {
            // Integer division walks evenly along the line, for example (0,0) to (10,4) gives
            // steps 10, and i = 5 lands on (5, 2). i runs to steps inclusive, so both endpoints
            // are drawn.
            int px = x0 + dx * i / steps;
            int py = y0 + dy * i / steps;
            // Each square grows right and down from the sampled point, so a thick line sits
            // slightly below and right of its true path.
            g.fill(px, py, px + thick, py + thick, colour);
        }
    }

    /**
     * Multiplies the tree's half-radius; treeWheel keeps it within 0.5 to 3.5 and the reset button
     * restores 1.0.
     */
    private double treeZoom = 1.0;
    /**
     * treeShown is set by every tree() draw and cleared by treeHidden. treePressing spans an
     * accepted left press until its release. treeDragged turns true once the pointer moves 3
     * pixels from the press, and stays true until release.
     */
    private boolean treeShown, treePressing, treeDragged;
    /**
     * Where the current press began, used only for the 3-pixel click-or-pan threshold.
     */
    private double treePressX, treePressY;
    /**
     * The view rectangle {x, y, w, h} from the last tree() draw; the input handlers use it after
     * the frame. Before the first draw treeShown is false, so these zeros are never used for hit
     * testing.
     */
    private int[] treeView = {0, 0, 0, 0};
    /**
     * Click targets inside the tree view, kept apart from the inherited clicks so they fire on
     * release, and only when the press did not turn into a drag. tree() rebuilds the list on every
     * draw.
     */
    private final List<Click> treeHits = new ArrayList<>();

    /**
     * Clearing treeShown makes inTree false everywhere, so press, wheel and release stop matching
     * against the view bounds left from the last tree draw.
     */
    void treeHidden() { treeShown = false; }

    /**
     * The point must lie in both the tree view and the page pane, because the view can be scrolled
     * partly out of the pane and the scissor hides that part.
     */
    private boolean inTree(double mx, double my) {
        return treeShown
                && inside(mx, my, treeView[0], treeView[1], treeView[2], treeView[3])
                && inside(mx, my, paneX, paneY, paneW, paneH);
    }

    /**
     * Only the left button starts a press, and only inside the visible view; returning false lets
     * the event fall through to other handlers. dragged is reset so each press starts out counting
     * as a click.
     */
    boolean treePress(double mx, double my, int button) {
        if (!inTree(mx, my) || button != 0) return false;
        treePressing = true;
        treeDragged = false;
        treePressX = mx;
        treePressY = my;
        return true;
    }

    /**
     * Returns true for every drag while a tree press is held, even inside the threshold, so the
     * event is consumed rather than scrolling the page.
     */
    boolean treeDrag(double mx, double my, double dx, double dy) {
        if (!treePressing) return false;
        // A few pixels of movement is a click, not a pan, so small hand wobble cannot
        // swallow the click that was about to happen.
        if (!treeDragged && Math.hypot(mx - treePressX, my - treePressY) < 3) return true;
        // Once past the threshold only this event's delta is added, and the earlier small moves
        // are dropped. For example, a press at (100,100) that moves to (102,101) is 2.24 pixels
        // away and does not pan, while a move to (103,100) is exactly 3 and starts panning.
        treeDragged = true;
        treePanX += dx;
        treePanY += dy;
        clampTreePan();
        return true;
    }

    /**
     * Any button ends a tree press, since button is not checked. A press that never became a drag
     * runs the first hit containing the release point, if that point is still inside the visible
     * view.
     */
    boolean treeRelease(double mx, double my, int button) {
        if (!treePressing) return false;
        treePressing = false;
        if (!treeDragged && treeShown) {
            // Hits are tried in the order tree() added them: nodes first, then the reset-view
            // button, so a node drawn under that button takes the click. The lambdas are the ones
            // from the last draw, so they act on the state that was shown.
            for (Click c : treeHits) {
                if (inside(mx, my, c.x(), c.y(), c.w(), c.h()) && inTree(mx, my)) {
                    c.action().run();
                    break;
                }
            }
        }
        // Clearing the flag here as well as in treePress leaves no drag state behind after a
        // release.
        treeDragged = false;
        return true;
    }

    /**
     * Each wheel notch multiplies the zoom by 1.15 or divides by it, by the sign of delta, so 1.0
     * becomes 1.15 and then about 1.32. A zero delta gives a factor of 1 and leaves the view
     * unchanged apart from the clamp.
     */
    boolean treeWheel(double mx, double my, double delta) {
        if (!inTree(mx, my)) return false;
        // The old zoom is kept because the pan is rescaled by the ratio of new to old zoom; at
        // either limit the ratio is 1 and the pan stays put.
        double old = treeZoom;
        double zoom = Mth.clamp(old * Math.pow(1.15, Math.signum(delta)), 0.5, 3.5);
        // Zoom about the pointer, so the thing you are looking at stays where your eye is.
        double ox = mx - (treeView[0] + treeView[2] / 2.0);
        double oy = my - (treeView[1] + treeView[3] / 2.0);
        // A tree point sits at pan + p * zoom on screen, so solving for the new pan keeps the
        // point under the pointer fixed. For example, pan 0, pointer 100 pixels right, zoom 1 to
        // 1.15 gives a new pan of 100 - 100 * 1.15 = -15, and -15 + 115 = 100.
        treePanX = ox - (ox - treePanX) * zoom / old;
        treePanY = oy - (oy - treePanY) * zoom / old;
        treeZoom = zoom;
        clampTreePan();
        return true;
    }

    /** The tree is round, so panning past its rim only ever loses sight of it. */
    private void clampTreePan() {
        // The reach is 1.2 times the current half-radius, so the rim can come slightly past the
        // centre and no further. For example, a 400 x 300 view at zoom 1 gives 300 / 2 / 1.55,
        // about 96.8, so a reach of about 116 pixels. It is clamped per axis, so the allowed
        // region is a square. It runs only after drag and wheel, so a view resized by the page
        // keeps its pan until the next such event.
        double reach = Math.min(treeView[2], treeView[3]) / 2.0 / 1.55 * treeZoom * 1.2;
        treePanX = Mth.clamp(treePanX, -reach, reach);
        treePanY = Mth.clamp(treePanY, -reach, reach);
    }

    /** Wrap a ready-made tooltip to a fixed width so long drawbacks do not run off it. */
    private static List<Component> wrapTip(Font font, List<Component> tip) {
        List<Component> out = new ArrayList<>();
        for (Component line : tip) {
            // Each line is split at 230 pixels using its own style. Only the line's outer style is
            // reapplied to each piece, which becomes a flat literal.
            for (FormattedText part : font.getSplitter().splitLines(line, 230, line.getStyle())) {
                out.add(Component.literal(part.getString()).withStyle(line.getStyle()));
            }
        }
        return out;
    }

    /**
     * Brightness out of 255 per node state, indexed 0 owned, 1 buyable and affordable, 2
     * buyable-but-poor or reachable-but-locked, 3 out of reach. The drawing code turns it into a
     * shader tint by dividing by 255.
     */
    private static final int[] DIM_LEVELS = {255, 230, 140, 70};

    // -- Tree ---------------------------------------------------------------------------

    private static Set<String> seenOwned;

    /**
     * Draws the tree page from top to bottom: a points bar, the pannable view with its
     * connections, hub, arm labels, nodes and reset button, then the legend, intro, magnet card,
     * keystone list and respec buttons, and returns the y below them. It rebuilds treeView and
     * treeHits on every call, so the input handlers always work on the frame that was last drawn.
     * When the shop rule is off it returns before setting treeShown.
     */
    int tree(GuiGraphics g, Font font, int x, int y, int w, int mouseX, int mouseY) {
        AtlasPayloads.Rules rules = ClientAtlas.rules();
        if (!rules.shop()) return paragraph(g, font, Component.translatable("spell_atlas.shop.off"),
                x, y, w, BookTheme.dim());
        AtlasPayloads.ShopState shop = ClientAtlas.shop();
        // Two separate currencies appear: tree points from TreeState pay for nodes, while shop
        // points, the arcane essence shown on the right, pay for respecs.
        AtlasPayloads.TreeState points = ClientAtlas.tree();

        g.fill(x, y, x + w, y + 14, 0xFF2A1D3B);
        g.drawString(font, Component.translatable("spell_atlas.tree.points", points.points()),
                x + 4, y + 3, BookTheme.tone(0xFF7FE0E0), false);
        // Right-aligned text starts 4 pixels in from the right edge, less its own width; the same
        // pattern recurs for the right-hand labels below.
        String right = Component.translatable("spell_atlas.tree.arcane", shop.points()).getString();
        g.drawString(font, right, x + w - 4 - font.width(right), y + 3, BookTheme.tone(0xFFD58BFF), false);
        y += 18;

        // A HashSet copy gives constant-time contains checks across the many loops below.
        Set<String> owned = new HashSet<>(shop.owned());
        // This runs before any node is drawn, so a perk that became owned since the last frame
        // gets its flash time this frame.
        noticeBought(owned);   // so a fresh purchase can flash
        // With the "tree.connected" balance value at 0 or below, adjacency stops mattering: canBuy
        // receives false and every node counts as reachable.
        boolean connected = Balance.i("tree.connected") > 0;
        List<ShopPerks.Perk> all = ShopPerks.ALL;
        Map<String, double[]> places = layout();

        // --- the view -----------------------------------------------------------------
        int vw = w, vh = Mth.clamp(paneH - 48, 220, 460);
        // vh is the pane height less 48, held between 220 and 460 pixels, so the view stays usable
        // in a tiny pane and stops growing in a tall one.
        int vx = x, vy = y;
        // The shorter side bounds the ring, so the whole tree fits both ways. For example, a 380 x
        // 252 view gives a unit of 252 and, at zoom 1, a half-radius of 252 / 2 / 1.55, about 81.3
        // pixels.
        int unit = Math.min(vw, vh);
        // 1.55 units of a node-space radius, so nothing lands on the very rim.
        double half = unit / 2.0 / 1.55 * treeZoom;
        // Node-space (0,0) lands at the view centre plus the rounded pan, so every position below
        // is cx + at[0] * half and cy + at[1] * half.
        int cx = vx + vw / 2 + (int) Math.round(treePanX);
        int cy = vy + vh / 2 + (int) Math.round(treePanY);
        // Node size is about 11.5% of the half-radius, kept within 9 to 34 pixels. For example,
        // half 81.3 gives 9.35, which rounds to 9, while zoom 3.5 gives half of about 284.5 and a
        // size of 33.
        int ns = Mth.clamp((int) Math.round(half * 0.115), 9, 34);
        // Owned connections thicken from 2 to 3 pixels once the zoom passes 1.5.
        int thick = treeZoom > 1.5 ? 3 : 2;

        // These three fields are what the input handlers read after the frame; clearing treeHits
        // drops the lambdas from the last frame, so a click can only act on what is on screen now.
        treeShown = true;
        treeView = new int[]{vx, vy, vw, vh};
        treeHits.clear();
        // Hover is only shown when the pointer is inside both the pane and the view and no tree
        // press is active, so a drag does not flicker highlights or tooltips across the nodes it
        // passes.
        boolean inPane = inside(mouseX, mouseY, paneX, paneY, paneW, paneH)
                && inside(mouseX, mouseY, vx, vy, vw, vh) && !treePressing;

        g.fill(vx, vy, vx + vw, vy + vh, 0xFF120C1C);

        // The clip is the view narrowed vertically to the pane, so when the page is scrolled,
        // stars, lines, nodes and the reset button never draw outside the pane. It stays on until
        // the disableScissor call after the zoom label.
        g.enableScissor(vx, Math.max(vy, paneY), vx + vw, Math.min(vy + vh, paneY + paneH));
        // A fixed scattering of faint stars that drifts slightly with the pan.
        long seed = 91;
        for (int i = 0; i < 70; i++) {
            // Each star advances the 64-bit linear congruential seed twice, once for x and once
            // for y, and takes the top 31 bits with >>> 33, so the base value is never negative.
            seed = seed * 6364136223846793005L + 1442695040888963407L;
            // Adding a fifth of the pan makes the stars move more slowly than the nodes. The added
            // vw * 8 is larger than any fifth of a pan the clamp allows, which keeps the dividend
            // positive, and the modulo wraps stars round within a 3-pixel inset.
            int sx = vx + 3 + (int) (((seed >>> 33) + (long) (treePanX * 0.2) + vw * 8) % Math.max(1, vw - 6));
            seed = seed * 6364136223846793005L + 1442695040888963407L;
            int sy = vy + 3 + (int) (((seed >>> 33) + (long) (treePanY * 0.2) + vh * 8) % Math.max(1, vh - 6));
            // Every fifth star uses a higher alpha, so the field has a few brighter points among
            // the faint ones.
            g.fill(sx, sy, sx + 1, sy + 1, i % 5 == 0 ? 0x70B8A8E0 : 0x30B8A8E0);
        }

        // Connections first, so the nodes sit on top of their own lines.
        for (ShopPerks.Perk perk : all) {
            double[] at = places.get(perk.id());
            // A perk with no position in the layout is skipped here, and again in the node loop,
            // so it draws no lines and no node.
            if (at == null) continue;
            int px = cx + (int) Math.round(at[0] * half), py = cy + (int) Math.round(at[1] * half);
            List<ShopPerks.Perk> parents = ShopTree.parents(perk, all);
            boolean have = owned.contains(perk.id());
            // These values are computed once per perk and decide the colour of every line ending
            // at it.
            boolean canBuy = ShopTree.canBuy(perk, all, owned, connected);
            int colour = rarityColour(perk.rarity());
            // A root still hangs from the hub, so it is visibly a door in instead of a node
            // floating free of the centre.
            if (parents.isEmpty()) {
                // A root's line to the hub follows the node's state: strong rarity colour and full
                // thickness when owned, faint rarity colour when buyable now, and grey otherwise,
                // with the two latter only 1 pixel thick.
                line(g, cx, cy, px, py, have ? (0xC0 << 24) | (colour & 0xFFFFFF)
                        : canBuy ? (0x70 << 24) | (colour & 0xFFFFFF) : 0x40808090, have ? thick : 1);
            }
            // Each edge from a placed parent is bright and thick only when both ends are owned,
            // faint rarity colour when the parent is owned and the child can be bought, and thin
            // grey otherwise. Parents with no position are skipped.
            for (ShopPerks.Perk parent : parents) {
                double[] from = places.get(parent.id());
                if (from == null) continue;
                boolean parentOwned = owned.contains(parent.id());
                line(g, cx + (int) Math.round(from[0] * half), cy + (int) Math.round(from[1] * half),
                        px, py,
                        have && parentOwned ? (0xC0 << 24) | (colour & 0xFFFFFF)
                                : parentOwned && canBuy ? (0x70 << 24) | (colour & 0xFFFFFF) : 0x40808090,
                        have && parentOwned ? thick : 1);
            }
        }

        // The hub: your Arcane Essence, the thing everything is held together by.
        int hub = Math.max(7, ns * 2 / 3);
        // The hub's half-size is two thirds of the node size but at least 7, so for the smallest
        // nodes (9 pixels, giving 6) it is still 14 pixels wide, enough to frame the icon.
        g.fill(cx - hub, cy - hub, cx + hub, cy + hub, 0xFF2A1D3B);
        g.renderOutline(cx - hub, cy - hub, hub * 2, hub * 2, BookTheme.gold());
        // Item icons are 16 pixels, so offsetting by 8 centres the icon on the hub.
        icons.draw(g, font, ItemIcons.stack("irons_spellbooks:arcane_essence"), cx - 8, cy - 8);

        // The arms, named out along their own spoke so which is which never has to be
        // worked out from a colour alone. Each label sits beside the highest-rarity node of
        // its group.
        int groups = ShopPerks.GROUPS.size();
        // Each group gets at most one label, placed beside its highest-rarity positioned node.
        for (int gi = 0; gi < groups; gi++) {
            String group = ShopPerks.GROUPS.get(gi);
            Component name = Component.translatable("spell_atlas.shop.group." + group);
            int pillW = 20 + font.width(name), pillH = 16;
            // The strict greater-than keeps the first perk in ALL order when several share the top
            // rarity.
            ShopPerks.Perk outer = null;
            for (ShopPerks.Perk p : all) {
                if (p.group().equals(group) && places.containsKey(p.id())
                        && (outer == null || p.rarity() > outer.rarity())) outer = p;
            }
            // A group with no positioned perk gets no label.
            if (outer == null) continue;
            double[] at = places.get(outer.id());
            int ox = cx + (int) Math.round(at[0] * half), oy = cy + (int) Math.round(at[1] * half);
            // The pill is centred horizontally on the node and sits outside its frame vertically.
            // For example, ns 9 gives (9 + 8) / 2 + 6 = 14 pixels from the node centre.
            int pl = ox - pillW / 2;
            // Below the node on the lower half of the tree, above it on the upper half.
            int pt = at[1] >= 0 ? oy + (ns + 8) / 2 + 6 : oy - (ns + 8) / 2 - 6 - pillH;
            g.fill(pl, pt, pl + pillW, pt + pillH, 0xB0120C1C);
            // A group with no entry in GROUP_ICONS falls back to the chronicle item icon.
            icons.draw(g, font, ItemIcons.stack(ShopPerks.GROUP_ICONS.getOrDefault(group, "irons_spellbooks:chronicle")), pl, pt);
            g.drawString(font, name, pl + 18, pt + 4, BookTheme.head(), false);
        }

        // The nodes themselves.
        for (ShopPerks.Perk perk : all) {
            // Nodes are drawn after the lines and the hub, so each node covers the ends of its own
            // lines.
            double[] at = places.get(perk.id());
            if (at == null) continue;
            boolean key = ShopTree.isKeystone(perk);
            // Keystones are drawn 4 pixels larger than small nodes, and the position below is
            // shifted by half the size so both kinds stay centred on their point.
            int size = key ? ns + 4 : ns;
            int nx = cx + (int) Math.round(at[0] * half) - size / 2;
            int ny = cy + (int) Math.round(at[1] * half) - size / 2;
            // Nodes lying more than 8 pixels fully outside the view are skipped entirely, so they
            // add no tooltip and no click for this frame.
            if (nx + size < vx - 8 || nx > vx + vw + 8 || ny + size < vy - 8 || ny > vy + vh + 8) continue;

            boolean have = owned.contains(perk.id());
            // Only an owned perk can show as worn, and whether it is worn comes from
            // ClientAtlas.shopWears rather than the equipped list.
            boolean worn = have && ClientAtlas.shopWears(perk.id());
            // With connections off, every node is treated as reachable, so the "needs one of"
            // tooltip line never appears.
            boolean reach = ShopTree.reachable(perk, all, owned) || !connected;
            boolean can = ShopTree.canBuy(perk, all, owned, connected);
            int cost = ShopTree.cost(perk.rarity());
            // Affording a node compares tree points, not the arcane shop points shown in the
            // header.
            boolean afford = points.points() >= cost;
            int colour = rarityColour(perk.rarity());
            // The hover box includes the 2-pixel frame, matching the click rectangle registered
            // below.
            boolean hover = inPane && inside(mouseX, mouseY, nx - 2, ny - 2, size + 4, size + 4);

            // Sprite brightness by state: owned, buyable now, locked, out of reach.
            int level = have ? 0 : can && afford ? 1 : can ? 2 : reach ? 2 : 3;
            // The backing square is drawn before the sprite, so a hover shows as a tinted border
            // around the dimmed sprite.
            g.fill(nx - 2, ny - 2, nx + size + 2, ny + size + 2, hover ? BookTheme.hover() : 0xFF1A1226);
            RenderSystem.enableBlend();
            // A reachable node that cannot yet be bought gets level 2, so RGB is multiplied by 140
            // / 255, about 0.55, while alpha stays 1.
            float a = DIM_LEVELS[level] / 255.0f;
            RenderSystem.setShaderColor(a, a, a, 1f);
            // Sprites exist per rarity up to 4; higher rarities reuse shop_4. A null result from
            // PageIcons.texture skips the blit, leaving only the frame.
            ResourceLocation sprite = PageIcons.texture("spell_atlas:textures/gui/page/shop_"
                    + Math.min(4, perk.rarity()) + ".png");
            // The 12 x 12 texture is stretched to the node's size, so the sprites scale with the
            // zoom.
            if (sprite != null) g.blit(sprite, nx, ny, size, size, 0f, 0f, 12,12,12,12);
            // The shader colour is global render state, so it is reset to white straight after the
            // blit; without this every later draw on the page would keep the dimming.
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);

            // The frame keeps the rarity colour through the dimming, so a locked node still
            // shows its rarity.
            int frame = worn ? BookTheme.gold()
                    : have ? colour
                    : can && afford ? 0xFF000000 | (colour & 0xFFFFFF)
                    : can ? 0x80000000 | (colour & 0xFFFFFF) : 0xFF3A2C4C;
            // Something you can afford right now should catch the eye across the whole tree.
            if (can && afford) {
                // The glow alpha swings with the clock about a centre of 0x30, with one full cycle
                // every 2 * pi * 260 ms, about 1.63 seconds.
                int pulse = (int) (0x30 + 0x40 * Math.sin(Util.getMillis() / 260.0));
                g.renderOutline(nx - 3, ny - 3, size + 6, size + 6, (pulse << 24) | (colour & 0xFFFFFF));
            }
            // The frame is drawn over the pulse ring, 1 pixel inside it, and from the state
            // colours chosen above.
            g.renderOutline(nx - 2, ny - 2, size + 4, size + 4, frame);
            if (key) {
                // Keystones carry a gem at each corner, so they read as keystones before you
                // hover them.
                for (int[] c : new int[][]{{nx - 2, ny - 2}, {nx + size, ny - 2},
                        {nx - 2, ny + size}, {nx + size, ny + size}}) {
                    // The gems are 2-pixel squares that sit on the frame's corners: pale gold when
                    // worn, rarity colour when owned, dark otherwise.
                    g.fill(c[0], c[1], c[0] + 2, c[1] + 2, worn ? 0xFFFFF0B0 : have ? colour : 0xFF3A2C4C);
                }
            }
            // A freshly bought node pulses once, so the purchase reads as a moment rather
            // than a number quietly going up somewhere in the corner.
            Long boughtAt = BOUGHT_AT.get(perk.id());
            if (boughtAt != null) {
                // f runs from 1 at the moment of purchase down to 0 after FLASH_MS. For example,
                // 350 ms in gives f = 0.5, so the ring has grown by 3 pixels and has an alpha of
                // 0x7F.
                float f = 1f - (Util.getMillis() - boughtAt) / (float) FLASH_MS;
                // An expired entry is removed as soon as it is seen, here or in card(), whichever
                // page draws it first.
                if (f <= 0) BOUGHT_AT.remove(perk.id());
                else {
                    int grow = (int) ((1f - f) * 6);
                    g.renderOutline(nx - 2 - grow, ny - 2 - grow, size + 4 + grow * 2, size + 4 + grow * 2,
                            ((int) (0xFF * f) << 24) | (colour & 0xFFFFFF));
                }
            }

            // If hover boxes overlap, the node drawn last sets the tooltip.
            if (hover) pageTip = wrapTip(font, nodeTip(perk, have, worn, can, afford, reach, cost, owned, all));

            // An owned keystone toggles between equip and unequip, an unowned node that is buyable
            // and affordable buys, and an owned small node gets no click. worn is captured at draw
            // time, so the request matches what was shown.
            if (have && key) treeHits.add(new Click(nx - 2, ny - 2, size + 4, size + 4,
                    () -> sendShop(worn ? "unequip" : "equip", perk.id())));
            else if (can && afford) treeHits.add(new Click(nx - 2, ny - 2, size + 4, size + 4,
                    () -> sendShop("buy", perk.id())));
        }

        // --- view controls ------------------------------------------------------------
        Component reset = Component.translatable("spell_atlas.tree.reset_view");
        // The reset-view button sits 4 pixels in from the view's top-right corner and is 10 pixels
        // wider than its text.
        int rw = font.width(reset) + 10, rx = vx + vw - rw - 4, ry = vy + 4;
        boolean rHover = inPane && inside(mouseX, mouseY, rx, ry, rw, 14);
        g.fill(rx, ry, rx + rw, ry + 14, rHover ? BookTheme.hover() : 0xB0120C1C);
        g.renderOutline(rx, ry, rw, 14, rHover ? BookTheme.gold() : BookTheme.line());
        g.drawString(font, reset, rx + 5, ry + 3, rHover ? BookTheme.gold() : BookTheme.text(), false);
        // Added after the nodes, so on release a node under the button is tried first; the reset
        // is local and sends nothing to the server.
        treeHits.add(new Click(rx, ry, rw, 14, () -> { treePanX = 0; treePanY = 0; treeZoom = 1.0; }));
        // The zoom is shown as a rounded percentage, for example 1.15 as "115%".
        String zoomText = Math.round(treeZoom * 100) + "%";
        g.drawString(font, zoomText, vx + 5, vy + vh - 11, BookTheme.dim(), false);

        // The scissor ends here so the view's outline is drawn whole, even where the rest of the
        // view was clipped.
        g.disableScissor();
        g.renderOutline(vx, vy, vw, vh, BookTheme.line());
        // 5 pixels of space below the view before the text sections.
        y += vh + 5;

        y = paragraph(g, font, Component.translatable("spell_atlas.tree.legend"), x, y, w, BookTheme.dim());
        y = paragraph(g, font, Component.translatable("spell_atlas.tree.intro"), x, y, w, BookTheme.dim());
        y = magnetCard(g, font, x, y, w);

        // Owned keystones, each clickable to wear or take off.
        y = heading(g, font, Component.translatable("spell_atlas.tree.keystones"), x, y, w);
        // Only equipped ids that resolve to a keystone count toward the used total; unknown ids
        // and small nodes are left out.
        int used = (int) shop.equipped().stream()
                .filter(id -> { ShopPerks.Perk p = ShopPerks.get(id); return p != null && ShopTree.isKeystone(p); }).count();
        y = paragraph(g, font, Component.translatable("spell_atlas.tree.slots_line", used, shop.slots()), x, y, w, BookTheme.dim());
        List<ShopPerks.Perk> stones = new ArrayList<>();
        // The list is built from owned perks rather than equipped ones, so owned keystones that
        // are not worn are listed too.
        for (String id : shop.owned()) {
            ShopPerks.Perk p = ShopPerks.get(id);
            if (p != null && ShopTree.isKeystone(p)) stones.add(p);
        }
        // Sorted by rarity, then id, so the row order stays the same from frame to frame whatever
        // order the server sends.
        stones.sort(Comparator.comparingInt(ShopPerks.Perk::rarity).thenComparing(ShopPerks.Perk::id));
        if (stones.isEmpty()) y = paragraph(g, font, Component.translatable("spell_atlas.tree.keystones_none"), x, y, w, BookTheme.dim());
        for (ShopPerks.Perk perk : stones) {
            boolean worn = ClientAtlas.shopWears(perk.id());
            // A row spans from 1 pixel above the text to 11 below; hover is suppressed during a
            // tree press, like the nodes.
            boolean hover = inside(mouseX, mouseY, x, y - 1, w, 12)
                    && inside(mouseX, mouseY, paneX, paneY, paneW, paneH) && !treePressing;
            if (hover) g.fill(x, y - 1, x + w, y + 11, BookTheme.hover());
            String bullet = worn ? "◆ " : "◇ ";
            g.drawString(font, bullet + shopName(perk).getString(), x + 2, y, rarityColour(perk.rarity()), false);
            String state = Component.translatable(worn ? "spell_atlas.tree.worn_click" : "spell_atlas.tree.not_worn_click").getString();
            g.drawString(font, state, x + w - 4 - font.width(state), y, worn ? BookTheme.gold() : BookTheme.dim(), false);
            // These rows sit below the view and use the inherited clicks, not treeHits, so they
            // act on a normal click and ignore the drag threshold. worn is captured at draw time.
            clicks.add(new Click(x, y - 1, w, 12, () -> sendShop(worn ? "unequip" : "equip", perk.id())));
            y += 12;
        }

        // Respec: one button per arm with owned perks, plus one for everything; shift-click.
        y = heading(g, font, Component.translatable("spell_atlas.tree.respec"), x, y + 2, w);
        y = paragraph(g, font, Component.translatable("spell_atlas.tree.respec_intro"), x, y, w, BookTheme.dim());
        int bx = x;
        // Groups appear in GROUPS order, and only when at least one owned perk belongs to them. An
        // empty string is appended as the "everything" button, so owning perks in two arms gives
        // three buttons.
        List<String> arms = new ArrayList<>();
        for (String group : ShopPerks.GROUPS) {
            if (shop.owned().stream().anyMatch(id -> { ShopPerks.Perk p = ShopPerks.get(id); return p != null && p.group().equals(group); })) arms.add(group);
        }
        arms.add("");
        for (String group : arms) {
            // The empty group string chooses the respec-all label and its cost; any other string
            // names one arm with the per-arm cost.
            Component label = group.isEmpty()
                    ? Component.translatable("spell_atlas.tree.respec_all", Balance.i("tree.respecAll"))
                    : Component.translatable("spell_atlas.tree.respec_arm",
                            Component.translatable("spell_atlas.shop.group." + group), Balance.i("tree.respecArm"));
            int bw = font.width(label) + 10;
            // A button that would pass the right edge starts a new row 18 pixels down, unless it
            // is already first in its row, so a too-wide label still draws rather than wrapping
            // forever.
            if (bx > x && bx + bw > x + w) { bx = x; y += 18; }
            boolean hover = inside(mouseX, mouseY, bx, y, bw, 14)
                    && inside(mouseX, mouseY, paneX, paneY, paneW, paneH) && !treePressing;
            int cost = group.isEmpty() ? Balance.i("tree.respecAll") : Balance.i("tree.respecArm");
            // Respecs are paid with arcane shop points; affordability only changes the colours,
            // since the click is added either way.
            boolean afford = shop.points() >= cost;
            g.fill(bx, y, bx + bw, y + 14, hover ? BookTheme.hover() : BOX);
            g.renderOutline(bx, y, bw, 14, afford ? BookTheme.tone(0xFFE06B5A) : BookTheme.line());
            g.drawString(font, label, bx + 5, y + 3, afford ? BookTheme.tone(0xFFE06B5A) : BookTheme.dim(), false);
            if (hover) pageTip = List.of(label.copy().withStyle(ChatFormatting.RED),
                    Component.translatable("spell_atlas.tree.respec_tip").withStyle(ChatFormatting.GRAY),
                    Component.translatable("spell_atlas.cards.reset_shift").withStyle(ChatFormatting.YELLOW));
            final String target = group;
            // Shift is checked when the click runs, not when it is drawn, so a plain click does
            // nothing and only a shift-click sends the respec for that arm, or for all when target
            // is empty.
            clicks.add(new Click(bx, y, bw, 14, () -> { if (Screen.hasShiftDown()) sendShop("respec", target); }));
            bx += bw + 4;
        }
        // The last row of buttons is 14 pixels tall, and the extra pixels leave a gap below it.
        return y + 22;
    }

    /** Appends the perk's drawback line, if it has one. */
    private static void addDrawback(List<Component> tip, String perkId) {
        Component drawback = ShopPerks.describeDrawback(perkId);
        // A null drawback adds no line, so perks without one show no empty row.
        if (drawback != null) tip.add(drawback);
    }

    /**
     * Builds a tree node's tooltip in a fixed order: name, rarity and kind, description, drawback,
     * cost while unowned, the requirement or the parents needed, then one action line. tree()
     * wraps the result before showing it.
     */
    private List<Component> nodeTip(ShopPerks.Perk perk, boolean have, boolean worn,
                                    boolean can, boolean afford, boolean reach, int cost,
                                    Set<String> owned, List<ShopPerks.Perk> all) {
        int colour = rarityColour(perk.rarity());
        boolean key = ShopTree.isKeystone(perk);
        List<Component> tip = new ArrayList<>();
        tip.add(Component.literal(perkLabel(perk)).withColor(colour & 0xFFFFFF));
        // The rarity is capped at 4 before it is used as a SpellRarity ordinal, matching the
        // capped sprite index.
        tip.add(SpellRarity.values()[Math.min(4, perk.rarity())].getDisplayName().copy()
                .append(Component.literal(" · "))
                .append(Component.translatable(key ? "spell_atlas.tree.keystone" : "spell_atlas.tree.small"))
                .withStyle(ChatFormatting.DARK_GRAY));
        tip.add(ShopPerks.describe(perk.id()).withStyle(ChatFormatting.GRAY));
        addDrawback(tip, perk.id());
        if (!have) tip.add(Component.translatable("spell_atlas.tree.cost", cost)
                .withStyle(afford ? ChatFormatting.AQUA : ChatFormatting.RED));
        // An explicit requires id shows green when owned and red otherwise; an id that resolves to
        // no perk adds nothing.
        if (!perk.requires().isEmpty()) {
            ShopPerks.Perk req = ShopPerks.get(perk.requires());
            // The requirement goes through perkLabel, so a staged prerequisite names its stage as
            // well.
            if (req != null) tip.add(Component.translatable("spell_atlas.shop.requires", perkLabel(req))
                    .withStyle(owned.contains(perk.requires()) ? ChatFormatting.DARK_GREEN : ChatFormatting.RED));
        } else if (!have && !reach) {
            // Say WHICH one: several parents and "you can't reach it yet" sends you hunting.
            List<String> names = new ArrayList<>();
            // Lists every parent in ShopTree.parents order, joined with commas, since owning any
            // one of them is what is described as needed.
            ShopTree.parents(perk, all).forEach(p -> names.add(perkLabel(p)));
            tip.add(Component.translatable("spell_atlas.tree.needs_one", String.join(", ", names))
                    .withStyle(ChatFormatting.RED));
        }
        // The last line mirrors the click rule in tree(): owned keystones toggle, owned small
        // nodes are simply active, and unowned nodes read locked, click to buy, or too poor. The
        // cost argument is passed even to keys that may not use it.
        if (have && key) tip.add(Component.translatable(worn ? "spell_atlas.shop.click_unequip" : "spell_atlas.shop.click_equip")
                .withStyle(ChatFormatting.YELLOW));
        else if (have) tip.add(Component.translatable("spell_atlas.tree.small_active").withStyle(ChatFormatting.GREEN));
        else tip.add(Component.translatable(!can ? "spell_atlas.tree.locked"
                        : afford ? "spell_atlas.tree.click_buy" : "spell_atlas.tree.too_poor", cost)
                .withStyle(can && afford ? ChatFormatting.YELLOW : ChatFormatting.RED));
        return tip;
    }

    /** When each perk was first seen as owned, for the purchase flash. */
    private static final Map<String, Long> BOUGHT_AT = new HashMap<>();
    /**
     * The length of the purchase flash in milliseconds; both flash animations divide the elapsed
     * time by it.
     */
    private static final int FLASH_MS = 700;

    /** Records a flash time for every perk owned now but not on the previous call; the
     *  first call only takes a snapshot. */
    private static void noticeBought(Set<String> owned) {
        // The very first call finds seenOwned null and flags nothing, so opening the book does not
        // flash every perk already owned. Later, a snapshot of {a} followed by {a, b} flags b
        // only.
        if (seenOwned != null) {
            for (String id : owned) if (!seenOwned.contains(id)) BOUGHT_AT.put(id, Util.getMillis());
        }
        // The snapshot is static and shared by the tree and shop pages, so a purchase is flagged
        // once, by whichever page draws first afterwards. A perk removed and then owned again
        // flashes again.
        seenOwned = new HashSet<>(owned);
    }

    /** A shop perk card with life breathed into each of its conditions. */
    private static void card(GuiGraphics g, int x, int y, int w, int h, int colour,
            boolean worn, boolean has, boolean can, boolean hover, String id) {
        // One clock reading serves all the animations on the card, so they stay in step within a
        // frame.
        long now = Util.getMillis();
        int rgb = colour & 0xFFFFFF;
        // Locked perks still carry their colour, just muted.
        int top = !has && !can ? (0x20 << 24) | rgb : ((worn ? 0x70 : 0x48) << 24) | rgb;
        // The top of the gradient carries the rarity tint, strongest when worn and faintest when
        // locked; the bottom is the plain or hover box colour.
        g.fillGradient(x, y, x + w, y + h, top, hover ? BookTheme.hover() : BOX);

        int frame = worn ? BookTheme.gold()
                : has ? colour
                : can ? 0x99000000 | rgb : 0xFF3A2C4C;
        // A second ring 1 pixel outside the frame breathes in alpha from 0x00 to 0x60, with a
        // cycle of about 1.9 seconds.
        if (worn) {
            int a = (int) (0x30 + 0x30 * Math.sin(now / 300.0));
            g.renderOutline(x - 1, y - 1, w + 2, h + 2, (a << 24) | (BookTheme.gold() & 0xFFFFFF));
        }
        g.renderOutline(x, y, w, h, frame);
        // Rarity lives in the card itself, not only its name, so a row of cards shows what it
        // holds before anything is read.
        g.fill(x + 1, y + 1, x + w - 1, y + 2, (!has && !can ? 0x40000000 : 0xC0000000) | rgb);
        // Pale gold corners on a worn card, the same colour as a worn keystone's gems in the tree.
        int gem = worn ? 0xFFFFF0B0 : !has && !can ? 0xFF3A2C4C : colour;
        // The four 2-pixel corner squares sit inside the card's own bounds.
        for (int[] c : new int[][]{{x, y}, {x + w - 2, y}, {x, y + h - 2}, {x + w - 2, y + h - 2}}) {
            g.fill(c[0], c[1], c[0] + 2, c[1] + 2, gem);
        }
        // A slow shimmer across a hovered perk you own or can buy. Decoration only - it never
        // touches a Click, so it cannot change what any click targets.
        if (hover && (has || can)) {
            // The sweep moves 1 pixel every 4 ms and wraps over w + h + 40, starting h + 20 pixels
            // left of the card. For example, a 148 x 30 card repeats every 218 pixels, about 0.87
            // seconds.
            int sweep = (int) (now / 4 % (w + h + 40)) - h - 20;
            for (int r = 1; r < h - 1; r++) {
                // Each row's 7-pixel stripe shifts by (h - r) / 2, so the band leans, and it is
                // clipped to the card's inside; rows with nothing left are skipped.
                int sx = Math.max(x + 1, x + sweep + (h - r) / 2);
                int ex = Math.min(x + w - 1, x + sweep + (h - r) / 2 + 7);
                if (ex > sx) g.fill(sx, y + r, ex, y + r + 1, 0x28FFFFFF);
            }
        }
        // Buying a perk should read as a moment, not a number quietly going up somewhere else.
        Long at = BOUGHT_AT.get(id);
        if (at != null) {
            // Same timing as the tree flash: f falls from 1 to 0 over FLASH_MS, and the entry is
            // removed once it expires.
            float f = 1f - (now - at) / (float) FLASH_MS;
            if (f <= 0) BOUGHT_AT.remove(id);
            else {
                // A white wash fades from alpha 0xB0 while the rarity outline grows up to 5
                // pixels, so the card lights up and then settles.
                g.fill(x, y, x + w, y + h, ((int) (0xB0 * f) << 24) | 0xFFFFFF);
                int grow = (int) ((1f - f) * 5);
                g.renderOutline(x - grow, y - grow, w + grow * 2, h + grow * 2,
                        ((int) (0xFF * f) << 24) | rgb);
            }
        }
    }

    /** Points and the slot count, shown above the Shop, Cosmetics and Slots pages, followed
     * by the magnet card. Returns where the body starts. */
    private int shopHeader(GuiGraphics g, Font font, int x, int y, int w) {
        // The slot count shown is the number of equipped ids against the total slots, both taken
        // from ShopState.
        AtlasPayloads.ShopState shop = ClientAtlas.shop();
        g.fill(x, y, x + w, y + 14, 0xFF2A1D3B);
        g.drawString(font, Component.translatable("spell_atlas.shop.points", shop.points()),
                x + 4, y + 3, BookTheme.tone(0xFFD58BFF), false);
        String slots = Component.translatable("spell_atlas.shop.slots",
                shop.equipped().size(), shop.slots()).getString();
        g.drawString(font, slots, x + w - 4 - font.width(slots), y + 3, BookTheme.gold(), false);
        // The magnet card starts 19 pixels below the bar, and its return value is where the page
        // body begins.
        return magnetCard(g, font, x, y + 19, w);
    }

    // -- Shop ---------------------------------------------------------------------------

    int shop(GuiGraphics g, Font font, int rarity, int x, int y, int w, int mouseX, int mouseY) {
        // Draws the perks of one rarity, grouped by arm, as a two-column grid of cards, with buy,
        // equip or unequip on click. The rarity passed in chooses both the perks listed and the
        // single price.
        AtlasPayloads.Rules rules = ClientAtlas.rules();
        if (!rules.shop()) return paragraph(g, font, Component.translatable("spell_atlas.shop.off"),
                x, y, w, BookTheme.dim());

        y = shopHeader(g, font, x, y, w);

        AtlasPayloads.ShopState shop = ClientAtlas.shop();
        Set<String> owned = new HashSet<>(shop.owned());
        // Every perk on a rarity page shares this one cost, taken from ShopPerks with the costs in
        // the server's rules.
        int cost = ShopPerks.cost(rarity, rules.shopCosts());
        int colour = rarityColour(rarity);
        // Two columns with a 4-pixel gap; for example a width of 300 gives cards 148 pixels wide.
        int tw = (w - 4) / 2;
        // Called here as well as in tree() so the purchase flash starts on whichever page is open.
        noticeBought(owned);
        for (int gi = 0; gi < ShopPerks.GROUPS.size(); gi++) {
            String group = ShopPerks.GROUPS.get(gi);
            List<ShopPerks.Perk> perks = ShopPerks.of(rarity, group);
            // Groups with no perks at this rarity are skipped, heading included.
            if (perks.isEmpty()) continue;
            icons.draw(g, font, ItemIcons.stack(ShopPerks.GROUP_ICONS.getOrDefault(group, "irons_spellbooks:chronicle")), x, y);
            g.drawString(font, Component.translatable("spell_atlas.shop.group." + group),
                    x + 20, y + 4, BookTheme.head(), false);
            g.fill(x + 20, y + 14, x + w, y + 15, BookTheme.line());
            y += 19;
            for (int i = 0; i < perks.size(); i++) {
                ShopPerks.Perk perk = perks.get(i);
                // Cards fill left to right, then down, in 34-pixel rows: index 3 goes to the right
                // column of the second row.
                int tx = x + (i % 2) * (tw + 4), ty = y + (i / 2) * 34;
                boolean has = owned.contains(perk.id());
                boolean worn = shop.equipped().contains(perk.id());
                // This page asks ShopPerks.canBuy, not the tree's rule, so adjacency in the tree
                // plays no part here.
                boolean can = ShopPerks.canBuy(perk, owned);
                // Shop perks are paid with arcane shop points, which is the same test for every
                // card on the page because the cost is shared.
                boolean afford = shop.points() >= cost;
                boolean hover = inside(mouseX, mouseY, tx, ty, tw, 30)
                        && inside(mouseX, mouseY, paneX, paneY, paneW, paneH);
                card(g, tx, ty, tw, 30, colour, worn, has, can, hover, perk.id());
                String name = shopName(perk).getString() + (perk.stage() > 0 ? " " + Mastery.roman(perk.stage()) : "");
                // Names and descriptions are cut to the card width less 6 pixels; locked cards
                // draw both in a muted colour.
                g.drawString(font, font.plainSubstrByWidth(name, tw - 6), tx + 3, ty + 3,
                        !has && !can ? 0xFF5A5068 : colour, false);
                Component desc = ShopPerks.describe(perk.id());
                g.drawString(font, font.plainSubstrByWidth(desc.getString(), tw - 6), tx + 3, ty + 12,
                        !has && !can ? 0xFF5A5068 : BookTheme.text(), false);
                String state = worn ? Component.translatable("spell_atlas.shop.worn").getString()
                        : has ? Component.translatable("spell_atlas.shop.owned").getString()
                        : can ? Component.translatable("spell_atlas.shop.cost", cost).getString()
                        : Component.translatable("spell_atlas.shop.needs_short").getString();
                g.drawString(font, state, tx + 3, ty + 21, worn ? BookTheme.gold() : has ? BookTheme.green()
                        : can ? afford ? BookTheme.tone(0xFFD58BFF) : BookTheme.tone(0xFFE06B5A) : 0xFF5A5068, false);
                if (hover) {
                    List<Component> tip = new ArrayList<>();
                    tip.add(Component.literal(name).withColor(colour & 0xFFFFFF));
                    tip.add(desc.copy().withStyle(ChatFormatting.GRAY));
                    addDrawback(tip, perk.id());
                    // The requires line follows the same green-owned or red-missing rule as the
                    // tree tooltip.
                    if (!perk.requires().isEmpty()) {
                        ShopPerks.Perk req = ShopPerks.get(perk.requires());
                        tip.add(Component.translatable("spell_atlas.shop.requires", shopName(req))
                                .withStyle(owned.contains(perk.requires()) ? ChatFormatting.DARK_GREEN : ChatFormatting.RED));
                    }
                    tip.add(Component.translatable(worn ? "spell_atlas.shop.click_unequip"
                            : has ? "spell_atlas.shop.click_equip"
                            : !can ? "spell_atlas.shop.locked" : afford ? "spell_atlas.shop.click_buy"
                            : "spell_atlas.shop.too_poor", cost)
                            .withStyle(worn || has || can && afford ? ChatFormatting.YELLOW : ChatFormatting.RED));
                    pageTip = tip;
                }
                // Worn cards unequip, owned ones equip, and unowned cards get a click only when
                // both buyable and affordable.
                if (worn) clicks.add(new Click(tx, ty, tw, 30, () -> sendShop("unequip", perk.id())));
                else if (has) clicks.add(new Click(tx, ty, tw, 30, () -> sendShop("equip", perk.id())));
                else if (can && afford) clicks.add(new Click(tx, ty, tw, 30, () -> sendShop("buy", perk.id())));
            }
            // Rows are the perk count divided by two, rounded up: 5 perks give 3 rows, so 102
            // pixels plus a 4-pixel gap.
            y += ((perks.size() + 1) / 2) * 34 + 4;
        }
        return y;
    }

    // -- Cosmetics ----------------------------------------------------------------------

    int cosmetics(GuiGraphics g, Font font, int x, int y, int w, int mouseX, int mouseY) {
        // Draws every cosmetic kind as a two-column grid, each with one price per kind, and lets
        // the player buy or wear them.
        AtlasPayloads.Rules rules = ClientAtlas.rules();
        if (!rules.shop()) return paragraph(g, font, Component.translatable("spell_atlas.shop.off"),
                x, y, w, BookTheme.dim());
        y = shopHeader(g, font, x, y, w);
        y = paragraph(g, font, Component.translatable("spell_atlas.cosmetics.intro"), x, y, w, BookTheme.dim());

        AtlasPayloads.CosmeticState state = ClientAtlas.cosmetics();
        int points = ClientAtlas.shop().points();
        int tw = (w - 4) / 2;
        for (String kind : Cosmetics.KINDS) {
            List<Cosmetics.Cosmetic> list = Cosmetics.of(kind);
            // The first cosmetic's icon stands for its whole kind in the section heading.
            icons.draw(g, font, ItemIcons.stack(list.get(0).icon()), x, y);
            int cost = Cosmetics.cost(kind);
            g.drawString(font, Component.translatable("spell_atlas.cosmetics.kind." + kind),
                    x + 20, y + 4, BookTheme.head(), false);
            String price = Component.translatable("spell_atlas.shop.cost", cost).getString();
            g.drawString(font, price, x + w - font.width(price), y + 4, BookTheme.dim(), false);
            g.fill(x + 20, y + 14, x + w, y + 15, BookTheme.line());
            y += 19;
            for (int i = 0; i < list.size(); i++) {
                Cosmetics.Cosmetic c = list.get(i);
                // Cosmetic rows are 24 pixels apart in the same two-column layout as the shop,
                // with cards 20 pixels tall.
                int tx = x + (i % 2) * (tw + 4), ty = y + (i / 2) * 24;
                boolean has = state.owned().contains(c.id());
                // A cosmetic is worn when the looks map has its id under this kind, so at most one
                // per kind shows as worn.
                boolean worn = c.id().equals(state.looks().get(kind));
                boolean hover = inside(mouseX, mouseY, tx, ty, tw, 20)
                        && inside(mouseX, mouseY, paneX, paneY, paneW, paneH);
                g.fill(tx, ty, tx + tw, ty + 20, hover ? BookTheme.hover() : BOX);
                g.renderOutline(tx, ty, tw, 20, worn ? BookTheme.gold() : has ? BookTheme.green() : BookTheme.line());
                icons.draw(g, font, ItemIcons.stack(c.icon()), tx + 2, ty + 2);
                int nameColour = BookTheme.text();
                // A prefix's value is read as a ChatFormatting name and tints the name; an unknown
                // name or one without a colour keeps the default text colour.
                if (kind.equals("prefix")) {
                    ChatFormatting f = ChatFormatting.getByName(c.value());
                    nameColour = f != null && f.getColor() != null ? 0xFF000000 | f.getColor() : BookTheme.text();
                } else if (kind.equals("frame")) {
                    // A frame's value is parsed as hexadecimal into a long and then cast, so an
                    // eight-digit ARGB value with its top bit set still keeps all 32 bits as an
                    // int colour.
                    int tint = (int) Long.parseLong(c.value(), 16);
                    g.fill(tx + tw - 12, ty + 5, tx + tw - 3, ty + 14, tint);
                }
                g.drawString(font, font.plainSubstrByWidth(Cosmetics.name(c.id()).getString(), tw - 36),
                        tx + 21, ty + 2, nameColour, false);
                String st = worn ? Component.translatable("spell_atlas.shop.worn").getString()
                        : has ? Component.translatable("spell_atlas.shop.owned").getString()
                        : Component.translatable("spell_atlas.shop.cost", cost).getString();
                g.drawString(font, st, tx + 21, ty + 11, worn ? BookTheme.gold()
                        : has ? BookTheme.green() : points >= cost ? BookTheme.tone(0xFFD58BFF) : BookTheme.tone(0xFFE06B5A), false);
                if (hover) pageTip = List.of(Cosmetics.name(c.id()).copy().withStyle(ChatFormatting.GOLD),
                        Component.translatable("spell_atlas.cosmetics.kind_tip." + kind).withStyle(ChatFormatting.GRAY),
                        Component.translatable(worn ? "spell_atlas.cosmetics.click_off"
                                : has ? "spell_atlas.cosmetics.click_wear"
                                : points >= cost ? "spell_atlas.shop.click_buy" : "spell_atlas.shop.too_poor", cost)
                                .withStyle(worn || has || points >= cost ? ChatFormatting.YELLOW : ChatFormatting.RED));
                // Any owned cosmetic sends cosmetic_wear, worn or not, while the tooltip for a
                // worn one reads as taking it off. Unowned ones click only when affordable.
                if (has) clicks.add(new Click(tx, ty, tw, 20,
                        () -> sendShop("cosmetic_wear", c.id())));
                else if (points >= cost) clicks.add(new Click(tx, ty, tw, 20,
                        () -> sendShop("cosmetic_buy", c.id())));
            }
            // Row count again rounds up: 3 cosmetics take 2 rows, so 48 pixels plus a 4-pixel gap.
            y += ((list.size() + 1) / 2) * 24 + 4;
        }
        return y;
    }

    // -- Slots --------------------------------------------------------------------------

    int slots(GuiGraphics g, Font font, int x, int y, int w, int mouseX, int mouseY) {
        // Draws the perk slots as a three-column grid, then the next discovery slot, the buy-slot
        // button, the owned collection and, when the tree is off, the full reset.
        AtlasPayloads.Rules rules = ClientAtlas.rules();
        if (!rules.shop()) return paragraph(g, font, Component.translatable("spell_atlas.shop.off"),
                x, y, w, BookTheme.dim());
        y = shopHeader(g, font, x, y, w);
        y = paragraph(g, font, Component.translatable(ClientAtlas.tree().enabled()
                ? "spell_atlas.tree.slots_intro" : "spell_atlas.shop.slots_intro"), x, y, w, BookTheme.dim());

        AtlasPayloads.ShopState shop = ClientAtlas.shop();
        // Three slots per row with 4-pixel gaps; for example a width of 300 gives slots 97 pixels
        // wide.
        int sw = (w - 8) / 3;
        int discovered = ClientAtlas.discoveredCount();
        // The highest slot is only drawn once a sigil slot exists. For example, maxSlots 6 shows 5
        // slots without a sigil and 6 with one.
        int shown = shop.sigilSlots() > 0 ? rules.maxSlots() : rules.maxSlots() - 1;
        for (int i = 0; i < shown; i++) {
            int sx = x + (i % 3) * (sw + 4), sy = y + (i / 3) * 26;
            // Slots up to the player's slot count are open, and the rest draw as locked.
            boolean open = i < shop.slots();
            // Equipped ids fill slots in list order, so the third equipped perk is shown in the
            // third slot.
            String perkId = i < shop.equipped().size() ? shop.equipped().get(i) : null;
            ShopPerks.Perk perk = perkId == null ? null : ShopPerks.get(perkId);
            boolean hover = inside(mouseX, mouseY, sx, sy, sw, 22) && inside(mouseX, mouseY, paneX, paneY, paneW, paneH);
            g.fill(sx, sy, sx + sw, sy + 22, !open ? BOX : hover ? BookTheme.hover() : BOX);
            g.renderOutline(sx, sy, sw, 22, perk != null ? rarityColour(perk.rarity()) : open ? BookTheme.line() : 0xFF2A1D3B);
            String label = perk != null ? shopName(perk).getString() + (perk.stage() > 0 ? " " + Mastery.roman(perk.stage()) : "")
                    : open ? Component.translatable("spell_atlas.shop.empty").getString()
                    : Component.translatable("spell_atlas.shop.locked_slot").getString();
            g.drawString(font, font.plainSubstrByWidth(label, sw - 6), sx + 3, sy + 7,
                    perk != null ? rarityColour(perk.rarity()) : open ? BookTheme.dim() : 0xFF4A4058, false);
            // The unequip click is only registered on the frame the slot is hovered, so an
            // occupied slot is clickable only under the pointer, which is the only time a click
            // can land anyway.
            if (hover && perk != null) {
                List<Component> slotTip = new ArrayList<>(List.of(
                        shopName(perk).copy().withColor(rarityColour(perk.rarity()) & 0xFFFFFF),
                        ShopPerks.describe(perk.id()).withStyle(ChatFormatting.GRAY)));
                addDrawback(slotTip, perk.id());
                slotTip.add(Component.translatable("spell_atlas.shop.click_unequip").withStyle(ChatFormatting.YELLOW));
                pageTip = slotTip;
                clicks.add(new Click(sx, sy, sw, 22, () -> sendShop("unequip", perk.id())));
            } else if (hover && !open) pageTip = List.of(Component.translatable("spell_atlas.shop.locked_slot")
                    .withStyle(ChatFormatting.GRAY), Component.translatable("spell_atlas.shop.slot_how")
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
        // Rows are the shown count divided by three, rounded up: 5 slots give 2 rows, so 52 pixels
        // plus a 4-pixel gap.
        y += ((shown + 2) / 3) * 26 + 4;

        // How many discoveries until the next free slot.
        int next = ShopPerks.nextDiscoverySlot(discovered, rules.discoverySlots());
        // A positive count from nextDiscoverySlot is shown with the current discovery total; zero
        // or below shows the all-earned line.
        y = paragraph(g, font, next > 0
                ? Component.translatable("spell_atlas.shop.next_discovery", next, discovered)
                : Component.translatable("spell_atlas.shop.all_discovery"), x, y, w, BookTheme.dim());

        // Bought slots index into the rules' slot costs, so the nth purchase costs slotCosts[n].
        // For example, one slot already bought means the next costs slotCosts.get(1). The button
        // disappears once the list runs out or the slot maximum is reached.
        if (shop.boughtSlots() < rules.slotCosts().size() && shop.slots() < rules.maxSlots()) {
            int cost = rules.slotCosts().get(shop.boughtSlots());
            Component buy = Component.translatable("spell_atlas.shop.buy_slot", cost);
            int bw = font.width(buy) + 10;
            boolean hover = inside(mouseX, mouseY, x, y, bw, 14) && inside(mouseX, mouseY, paneX, paneY, paneW, paneH);
            boolean afford = shop.points() >= cost;
            g.fill(x, y, x + bw, y + 14, hover ? BookTheme.hover() : BOX);
            g.renderOutline(x, y, bw, 14, afford ? BookTheme.tone(0xFFD58BFF) : BookTheme.line());
            g.drawString(font, buy, x + 5, y + 3, afford ? BookTheme.tone(0xFFD58BFF) : BookTheme.dim(), false);
            // The button always draws, but only registers a click when affordable.
            if (afford) clicks.add(new Click(x, y, bw, 14, () -> sendShop("buy_slot", "")));
            y += 18;
        }
        if (shop.sigilSlots() > 0) {
            y = paragraph(g, font, Component.translatable("spell_atlas.shop.sigil_used"),
                    x, y, w, BookTheme.tone(0xFFD58BFF));
        }

        // -- The whole collection, each row clickable to wear or take off.
        y = heading(g, font, Component.translatable("spell_atlas.shop.collection"), x, y, w);
        // A mutable copy, so the filter and sort below leave the server's list untouched.
        List<String> owned = new ArrayList<>(shop.owned());
        if (ClientAtlas.tree().enabled()) {
            // With the tree on, only keystones belong here - everything else is shown in the
            // tree.
            owned.removeIf(id -> { ShopPerks.Perk p = ShopPerks.get(id); return p != null && !ShopTree.isKeystone(p); });
        }
        // Sorted by rarity alone; List.sort is stable, so perks of one rarity keep the server's
        // order. Unknown ids sort as rarity 9, after every real one, and are skipped when drawn.
        owned.sort(Comparator.comparingInt(id -> { ShopPerks.Perk p = ShopPerks.get(id); return p == null ? 9 : p.rarity(); }));
        if (owned.isEmpty()) y = paragraph(g, font, Component.translatable("spell_atlas.shop.collection_empty"),
                x, y, w, BookTheme.dim());
        for (String id : owned) {
            ShopPerks.Perk perk = ShopPerks.get(id);
            if (perk == null) continue;
            boolean worn = shop.equipped().contains(id);
            boolean hover = inside(mouseX, mouseY, x, y, w, 12) && inside(mouseX, mouseY, paneX, paneY, paneW, paneH);
            if (hover) g.fill(x, y - 1, x + w, y + 11, BookTheme.hover());
            g.drawString(font, (worn ? "◆ " : "◇ ") + shopName(perk).getString()
                    + (perk.stage() > 0 ? " " + Mastery.roman(perk.stage()) : ""),
                    x + 2, y, rarityColour(perk.rarity()), false);
            String d = ShopPerks.describe(id).getString();
            // The description starts 40 pixels past the plain name's width. The bullet and any
            // stage numeral sit in that 40-pixel margin, and the description width never drops
            // below 10 pixels.
            int nameW = font.width(shopName(perk).getString()) + 40;
            g.drawString(font, font.plainSubstrByWidth(d, Math.max(10, w - nameW - 4)),
                    x + nameW, y, BookTheme.dim(), false);
            // Each collection row toggles: worn rows send unequip, and the rest send equip.
            clicks.add(new Click(x, y - 1, w, 12, () -> sendShop(worn ? "unequip" : "equip", id)));
            y += 12;
        }

        // With the tree on, respec lives on the tree page, so only a note is shown here.
        if (ClientAtlas.tree().enabled()) {
            // With the tree on, the page ends on this note, and the reset button below is not
            // drawn.
            return paragraph(g, font, Component.translatable("spell_atlas.tree.respec_elsewhere"),
                    x, y + 4, w, BookTheme.dim());
        }

        // Full reset; shift-click to confirm.
        y += 4;
        Component reset = Component.translatable("spell_atlas.shop.reset");
        int rw = font.width(reset) + 10;
        boolean rHover = inside(mouseX, mouseY, x, y, rw, 14) && inside(mouseX, mouseY, paneX, paneY, paneW, paneH);
        g.fill(x, y, x + rw, y + 14, rHover ? BookTheme.hover() : BOX);
        g.renderOutline(x, y, rw, 14, BookTheme.tone(0xFFE06B5A));
        g.drawString(font, reset, x + 5, y + 3, BookTheme.tone(0xFFE06B5A), false);
        if (rHover) pageTip = List.of(reset.copy().withStyle(ChatFormatting.RED),
                Component.translatable("spell_atlas.shop.reset_tip", rules.shopResetCost()).withStyle(ChatFormatting.GRAY),
                Component.translatable("spell_atlas.cards.reset_shift").withStyle(ChatFormatting.YELLOW));
        // As with respec, shift is read when the click runs, so a plain click on the reset button
        // does nothing.
        clicks.add(new Click(x, y, rw, 14, () -> { if (Screen.hasShiftDown()) sendShop("reset", ""); }));
        return y + 20;
    }

    // -- Titles -------------------------------------------------------------------------

    int titles(GuiGraphics g, Font font, int x, int y, int w, int mouseX, int mouseY) {
        // Lists every title as a box that grows with its wrapped bonus and requirement text; only
        // earned titles respond to hover or click.
        AtlasPayloads.Titles titles = ClientAtlas.titles();
        if (!titles.enabled()) return paragraph(g, font, Component.translatable("spell_atlas.titles.off"),
                x, y, w, BookTheme.dim());
        y = paragraph(g, font, Component.translatable("spell_atlas.titles.intro"), x, y, w, BookTheme.dim());
        // Every title is listed, locked ones too; beast titles are added only once earned.
        List<String> ids = new ArrayList<>(TitleBonuses.all());
        // Earned ids beginning with "beast:" are appended after the fixed titles, in the order
        // they are earned.
        titles.earned().stream().filter(t -> t.startsWith("beast:")).forEach(ids::add);
        for (String id : ids) {
            boolean earned = titles.earned().contains(id);
            boolean worn = id.equals(titles.chosen());
            // Word-wrapped, and the box grows to hold it.
            List<FormattedCharSequence> bonus = font.split(TitleBonuses.bonus(id), w - 10);
            List<FormattedCharSequence> req = font.split(TitleBonuses.requirement(id), w - 10);
            // The box is a 14-pixel header plus 10 pixels per wrapped line; for example 1 bonus
            // line and 2 requirement lines give 44 pixels.
            int boxH = 14 + (bonus.size() + req.size()) * 10;
            g.fill(x, y, x + w, y + boxH, worn ? 0x40E3B341 : BOX);
            // Locked titles never highlight, show a tooltip or take a click.
            boolean hover = earned && inside(mouseX, mouseY, x, y, w, boxH)
                    && inside(mouseX, mouseY, paneX, paneY, paneW, paneH);
            if (hover) {
                g.fill(x, y, x + w, y + boxH, BookTheme.hover());
                pageTip = List.of(Component.translatable(worn ? "spell_atlas.titles.click_off"
                        : "spell_atlas.titles.click_wear").withStyle(ChatFormatting.YELLOW));
            }
            // A click on the worn title sends an empty id, which takes it off; any other earned
            // title sends its own id. worn is captured at draw time.
            if (earned) clicks.add(new Click(x, y, w, boxH,
                    () -> PacketDistributor.sendToServer(new AtlasPayloads.SetTitle(worn ? "" : id))));
            g.renderOutline(x, y, w, boxH, worn ? BookTheme.gold() : earned ? 0xFF8A7A9E : BookTheme.line());
            g.drawString(font, Titles.name(id), x + 5, y + 3, earned ? BookTheme.gold() : BookTheme.dim(), false);
            String state = Component.translatable(worn ? "spell_atlas.titles.worn"
                    : earned ? "spell_atlas.titles.earned" : "spell_atlas.titles.locked").getString();
            g.drawString(font, state, x + w - 5 - font.width(state), y + 3,
                    worn ? BookTheme.gold() : earned ? BookTheme.green() : BookTheme.dim(), false);
            int ly = y + 14;
            for (FormattedCharSequence line : bonus) {
                // Bonus lines are bright green once the title is earned and a dull green before,
                // so the reward is visible either way.
                g.drawString(font, line, x + 5, ly, earned ? BookTheme.green() : 0xFF6F8A6F, false);
                ly += 10;
            }
            for (FormattedCharSequence line : req) {
                g.drawString(font, line, x + 5, ly, BookTheme.dim(), false);
                ly += 10;
            }
            // Boxes are separated by 3 pixels.
            y += boxH + 3;
        }
        return y;
    }

    // -- Collection rewards -------------------------------------------------------------

    private int rewardRow(GuiGraphics g, Font font, Component name, int nameColour,
                          int have, int need, int x, int y, int w) {
        // A row is done as soon as have reaches need, so a need of 0 shows a tick straight away.
        boolean done = have >= need;
        String right = done ? "✔" : (have + "/" + need);
        // The name is cut to leave room for the right-hand tick or count, plus 12 pixels of
        // padding.
        g.drawString(font, font.plainSubstrByWidth(name.getString(), w - font.width(right) - 12),
                x + 4, y, done ? BookTheme.green() : nameColour, false);
        g.drawString(font, right, x + w - 4 - font.width(right), y,
                done ? BookTheme.green() : BookTheme.dim(), false);
        // A progress bar under the label.
        g.fill(x + 4, y + 10, x + w - 4, y + 11, 0x40FFFFFF);
        // The fill is have over need, capped at 1, with need floored at 1 to avoid dividing by
        // zero. For example, 3 of 8 in a 200-pixel row fills 192 * 0.375 = 72 pixels.
        g.fill(x + 4, y + 10, x + 4 + (int) ((w - 8) * Math.min(1d, have / (double) Math.max(1, need))),
                y + 11, done ? BookTheme.green() : BookTheme.gold());
        // Each row takes 15 pixels: the text, then the bar 10 pixels below it.
        return y + 15;
    }

    int rewards(GuiGraphics g, Font font, int x, int y, int w, int mouseX, int mouseY) {
        // Gated by the COLLECTION_REWARDS config value rather than the server rules used by the
        // other pages.
        if (!AtlasConfig.COLLECTION_REWARDS.get()) return paragraph(g, font,
                Component.translatable("spell_atlas.rewards.off"), x, y, w, BookTheme.dim());
        y = paragraph(g, font, Component.translatable("spell_atlas.rewards.intro"), x, y, w, BookTheme.dim());

        y = heading(g, font, Component.translatable("spell_atlas.rewards.schools"), x, y, w);
        // One row per registered school that has spells, comparing spells known against that
        // school's spell count.
        for (SchoolType school : SchoolRegistry.REGISTRY) {
            List<AbstractSpell> spells = AtlasSpells.forSchool(school);
            if (spells.isEmpty()) continue;
            int known = (int) spells.stream().filter(s -> ClientAtlas.knows(s.getSpellId())).count();
            y = rewardRow(g, font, Names.school(school), schoolColour(school), known, spells.size(), x, y, w);
        }

        y = heading(g, font, Component.translatable("spell_atlas.rewards.milestones"), x, y + 2, w);
        int discovered = ClientAtlas.discoveredCount();
        // Each milestone in the config list compares the same discovered total against its own
        // target.
        for (int m : AtlasConfig.BROADCAST_MILESTONES.get()) {
            y = rewardRow(g, font, Component.translatable("spell_atlas.rewards.milestone", m),
                    BookTheme.text(), discovered, m, x, y, w);
        }

        // How many spells have reached at least each mastery rank.
        y = heading(g, font, Component.translatable("spell_atlas.rewards.mastery"), x, y + 2, w);
        List<Integer> thresholds = ClientAtlas.thresholds();
        // Rank r counts spells whose mastery rank, derived from their casts and the thresholds, is
        // at least r, so the counts are cumulative: a rank III spell appears under I, II and III.
        for (int r = 1; r <= thresholds.size(); r++) {
            int rank = r;
            long spellsAtRank = AtlasSpells.all().stream()
                    .filter(s -> Mastery.rank(ClientAtlas.casts(s.getSpellId()), thresholds) >= rank).count();
            g.drawString(font, Component.translatable("spell_atlas.rewards.mastery_rank", Mastery.roman(r)),
                    x + 4, y, BookTheme.text(), false);
            String n = Component.translatable("spell_atlas.rewards.mastery_count", spellsAtRank).getString();
            g.drawString(font, n, x + w - 4 - font.width(n),
                    y, spellsAtRank > 0 ? BookTheme.gold() : BookTheme.dim(), false);
            y += 12;
        }
        // The hint paragraph's return value is also this page's return value.
        return paragraph(g, font, Component.translatable("spell_atlas.rewards.mastery_hint"),
                x, y + 2, w, BookTheme.dim());
    }

    // -- Schools / Affinity -------------------------------------------------------------

    private static final String[] SLOT_KEYS = {
            "spell_atlas.affinity.main", "spell_atlas.affinity.second", "spell_atlas.affinity.third"};

    /**
     * The familiar at a glance: its progress or tier, measured against the main school,
     * and a summon or dismiss button once it is unlocked.
     */
    private int familiar(GuiGraphics g, Font font, AtlasPayloads.AffinityState state,
                         int x, int y, int w, int mouseX, int mouseY) {
        // The familiar is measured only against the first chosen school; with none chosen the
        // fraction stays 0.
        String main = state.chosen().isEmpty() ? "" : state.chosen().get(0);
        double frac = main.isEmpty() ? 0 : Affinity.fraction(state.points().getOrDefault(main, 0D));
        double unlock = Balance.d("familiar.unlockShare");
        // Tier 0 lies below the unlock share. Above it, the remaining span is cut into quarters
        // and capped, giving tiers 1 to 4. For example, unlock 0.4 and a fraction of 0.7 give (0.3
        // / 0.6) * 4 = 2, so tier 3, while a fraction of 1.0 gives 4, capped to 3, so tier 4. The
        // 1e-6 floor keeps the division finite when unlock is 1.
        int tier = frac < unlock ? 0 : 1 + Math.min(3, (int) ((frac - unlock) / Math.max(1e-6, 1 - unlock) * 4));
        Minecraft mc = Minecraft.getInstance();
        boolean present = false;
        // Presence is decided by scanning the client's rendered entities for a SchoolFamiliar
        // owned by this player, so only a familiar the client currently has loaded counts.
        if (mc.level != null && mc.player != null) {
            for (Entity e : mc.level.entitiesForRendering()) {
                if (e instanceof SchoolFamiliar f && mc.player.getUUID().equals(f.ownerId())) {
                    present = true;
                    break;
                }
            }
        }
        g.fill(x, y, x + w, y + 24, BOX);
        g.renderOutline(x, y, w, 24, present ? BookTheme.gold() : BookTheme.line());
        g.drawString(font, Component.translatable("spell_atlas.familiar.title"),
                x + 4, y + 3, BookTheme.head(), false);
        // The status line chooses between no school, progress toward the unlock in whole percents,
        // or the current tier.
        Component status = main.isEmpty()
                ? Component.translatable("spell_atlas.familiar.no_school")
                : tier == 0
                ? Component.translatable("spell_atlas.familiar.progress",
                Math.round(frac * 100), Math.round(unlock * 100))
                : Component.translatable("spell_atlas.familiar.tier", Mastery.roman(tier));
        // The status is cut 80 pixels short of the card width, to leave room for the summon or
        // dismiss button.
        g.drawString(font, font.plainSubstrByWidth(status.getString(), w - 80), x + 4, y + 13,
                tier > 0 ? BookTheme.green() : BookTheme.dim(), false);
        if (tier > 0) {
            boolean dismiss = present;
            Component label = Component.translatable(dismiss ? "spell_atlas.familiar.dismiss"
                    : "spell_atlas.familiar.summon");
            int bw = font.width(label) + 10;
            int bx = x + w - bw - 4, by = y + 5;
            boolean hover = inside(mouseX, mouseY, bx, by, bw, 14)
                    && inside(mouseX, mouseY, paneX, paneY, paneW, paneH);
            g.fill(bx, by, bx + bw, by + 14, hover ? BookTheme.hover() : BOX);
            g.renderOutline(bx, by, bw, 14, BookTheme.tone(0xFFD58BFF));
            g.drawString(font, label, bx + 5, by + 3, BookTheme.tone(0xFFD58BFF), false);
            // Dismiss is captured at draw time, so the click asks for whatever the button showed.
            clicks.add(new Click(bx, by, bw, 14, () -> sendShop("familiar", dismiss ? "off" : "on")));
        }
        // The tooltip covers the whole card, button included; the button has no tooltip of its
        // own.
        if (inside(mouseX, mouseY, x, y, w, 24)
                && inside(mouseX, mouseY, paneX, paneY, paneW, paneH)) {
            pageTip = List.of(
                    Component.translatable("spell_atlas.familiar.title").withStyle(ChatFormatting.GOLD),
                    Component.translatable("spell_atlas.familiar.tip", Math.round(unlock * 100))
                            .withStyle(ChatFormatting.GRAY));
        }
        // The card is 24 pixels tall, followed by a 6-pixel gap.
        return y + 30;
    }

    /**
     * Draws the three chosen school slots with their current bonus, then every school with spells,
     * each with its affinity bar and three buttons to set or clear a slot.
     */
    int affinity(GuiGraphics g, Font font, int x, int y, int w, int mouseX, int mouseY) {
        AtlasPayloads.AffinityState state = ClientAtlas.affinity();
        if (!state.enabled()) return paragraph(g, font, Component.translatable("spell_atlas.affinity.off"),
                x, y, w, BookTheme.dim());
        double max = Balance.d("affinity.maxPoints");
        // The intro is filled with the balance values as percentages, with the secondary share
        // rounded to a whole percent.
        y = paragraph(g, font, Component.translatable("spell_atlas.affinity.intro",
                pct("affinity.power"), pct("affinity.manaCut"), pct("affinity.cooldownCut"),
                Math.round(Balance.d("affinity.secondaryShare") * 100), pct("affinity.decayPerDay")), x, y, w, BookTheme.dim());
        if (ClientAtlas.rules().familiar()) y = familiar(g, font, state, x, y, w, mouseX, mouseY);

        int gap = 4;
        // Three slot boxes with 4-pixel gaps; for example a width of 300 gives boxes 97 pixels
        // wide.
        int sw = (w - gap * 2) / 3;
        for (int i = 0; i < 3; i++) {
            int sx = x + i * (sw + gap);
            // Missing slots become an empty id, which gives a null school and the empty label.
            String id = i < state.chosen().size() ? state.chosen().get(i) : "";
            SchoolType school = id.isEmpty() ? null : SchoolRegistry.REGISTRY.get(ResourceLocation.tryParse(id));
            boolean main = i == 0;
            g.fill(sx, y, sx + sw, y + 34, main ? 0x40E3B341 : BOX);
            g.renderOutline(sx, y, sw, 34, school == null ? BookTheme.line() : main ? BookTheme.gold() : 0xFF8A7A9E);
            g.drawString(font, font.plainSubstrByWidth(Component.translatable(SLOT_KEYS[i]).getString(), sw - 8),
                    sx + 4, y + 3, main ? BookTheme.gold() : BookTheme.dim(), false);
            if (school == null) {
                g.drawString(font, font.plainSubstrByWidth(
                        Component.translatable("spell_atlas.affinity.empty").getString(), sw - 8),
                        sx + 4, y + 14, 0xFF6E6480, false);
            } else {
                double points = state.points().getOrDefault(id, 0D);
                // The main slot gets the full bonus, and the second and third get secondaryShare
                // of it.
                double share = main ? 1 : Balance.d("affinity.secondaryShare");
                double frac = Affinity.fraction(points);
                g.drawString(font, font.plainSubstrByWidth(Names.school(school).getString(), sw - 8),
                        sx + 4, y + 13, schoolColour(school), false);
                // The bonus is fraction times share times power, formatted by Perks.pct. For
                // example, a fraction of 0.5, a share of 0.5 and a power of 0.2 give 0.05.
                String bonus = "+" + Perks.pct(frac * share * Balance.d("affinity.power"));
                g.drawString(font, bonus, sx + 4, y + 23, BookTheme.green(), false);
                if (inside(mouseX, mouseY, sx, y, sw, 34) && inside(mouseX, mouseY, paneX, paneY, paneW, paneH)) {
                    pageTip = List.of(Names.school(school).copy().withStyle(ChatFormatting.GOLD),
                            Component.translatable("spell_atlas.affinity.bonus",
                                    Perks.pct(frac * share * Balance.d("affinity.power")),
                                    Perks.pct(frac * share * Balance.d("affinity.manaCut")),
                                    Perks.pct(frac * share * Balance.d("affinity.cooldownCut"))).withStyle(ChatFormatting.GREEN),
                            Component.translatable("spell_atlas.affinity.points",
                                    Math.round(points), Math.round(max)).withStyle(ChatFormatting.GRAY));
                }
            }
        }
        // The slot boxes are 34 pixels tall, followed by a 6-pixel gap.
        y += 40;

        y = heading(g, font, Component.translatable("spell_atlas.affinity.schools"), x, y, w);
        List<SchoolType> schools = new ArrayList<>();
        // Only schools that have spells are listed, matching the rewards page.
        SchoolRegistry.REGISTRY.forEach(s -> { if (!AtlasSpells.forSchool(s).isEmpty()) schools.add(s); });
        // Most-invested first, then by name.
        schools.sort(Comparator.<SchoolType>comparingDouble(s -> -state.points().getOrDefault(s.getId().toString(), 0D))
                .thenComparing(s -> Names.school(s).getString()));
        // Three 14-pixel buttons with 2-pixel gaps fill 46 pixels at the row's right end, and the
        // name, percentage and bar are sized to stay left of them.
        int bw = 14, buttons = bw * 3 + 4;
        for (SchoolType school : schools) {
            String id = school.getId().toString();
            double points = state.points().getOrDefault(id, 0D);
            double frac = Affinity.fraction(points);
            // indexOf gives the slot this school occupies, or -1, which tints the row and marks
            // the matching button.
            int slot = state.chosen().indexOf(id);
            g.fill(x, y, x + w, y + 22, slot >= 0 ? 0x30E3B341 : BOX);
            g.drawString(font, font.plainSubstrByWidth(Names.school(school).getString(), w - buttons - 50),
                    x + 4, y + 3, schoolColour(school), false);
            String value = Math.round(frac * 100) + "%";
            // A full affinity, a fraction of 1 or more, turns the percentage gold.
            g.drawString(font, value, x + w - buttons - 6 - font.width(value), y + 3,
                    frac >= 1 ? BookTheme.gold() : BookTheme.text(), false);
            int barW = w - buttons - 12;
            g.fill(x + 4, y + 15, x + 4 + barW, y + 18, BookTheme.slot());
            Bars.fill(g, "affinity:" + id, x + 4, y + 15, barW, 3, (float) frac, schoolColour(school));
            for (int i = 0; i < 3; i++) {
                int bx = x + w - buttons + i * (bw + 2), by = y + 4;
                // in marks the button for the slot this school already fills; its tooltip then
                // reads as removing it.
                boolean in = slot == i;
                boolean hover = inside(mouseX, mouseY, bx, by, bw, bw)
                        && inside(mouseX, mouseY, paneX, paneY, paneW, paneH);
                g.fill(bx, by, bx + bw, by + bw, in ? 0xFF5A4520 : hover ? BookTheme.hover() : 0xFF1E1528);
                g.renderOutline(bx, by, bw, bw, in ? BookTheme.gold() : hover ? 0xFFB9A6D6 : BookTheme.line());
                String label = Mastery.roman(i + 1);
                g.drawString(font, label, bx + (bw - font.width(label)) / 2 + 1, by + 3,
                        in ? BookTheme.gold() : BookTheme.text(), false);
                if (hover) pageTip = List.of(Component.translatable(in ? "spell_atlas.affinity.remove" : "spell_atlas.affinity.set",
                        Names.school(school), Component.translatable(SLOT_KEYS[i])));
                final int target = i;
                // The same request is sent whether the slot already holds this school or not; the
                // tooltip wording is the only local difference.
                clicks.add(new Click(bx, by, bw, bw, () -> PacketDistributor.sendToServer(
                        new AtlasPayloads.ChooseAffinity(target, id))));
            }
            // The row tooltip only applies when no button tooltip was set, so hovering a button
            // keeps the button's text.
            if (pageTip == null && inside(mouseX, mouseY, x, y, w - buttons, 22)
                    && inside(mouseX, mouseY, paneX, paneY, paneW, paneH)) {
                pageTip = List.of(
                        Names.school(school).copy().withStyle(ChatFormatting.GOLD),
                        Component.translatable("spell_atlas.affinity.points",
                                Math.round(points), Math.round(max)).withStyle(ChatFormatting.GRAY),
                        Component.translatable("spell_atlas.affinity.how").withStyle(ChatFormatting.DARK_GRAY));
            }
            // Rows are 22 pixels tall and 24 apart.
            y += 24;
        }
        return y;
    }

    // -- Cards --------------------------------------------------------------------------

    /** The bonus a tier grants, named so the tooltip reads as a reward. */
    static Component cardBonus(SchoolType school, int tier) {
        // Tiers 0 to 3 each name their own bonus; any other tier takes the archmage wording.
        Component name = Names.school(school);
        return switch (tier) {
            case 0 -> Component.translatable("spell_atlas.cards.bonus.0", pct("cards.initiatePower"), name);
            case 1 -> Component.translatable("spell_atlas.cards.bonus.1", pct("cards.adeptResistance"), name);
            case 2 -> Component.translatable("spell_atlas.cards.bonus.2", pct("cards.expertPower"), name, Balance.i("cards.expertMana"));
            case 3 -> Component.translatable("spell_atlas.cards.bonus.3", pct("cards.masterCooldown"), name);
            default -> Component.translatable("spell_atlas.cards.bonus.4", Balance.i("cards.archmageLevels"), name);
        };
    }

    /**
     * Draws the card reset button and, for each card school, five tier cards that unlock by spells
     * found and are paid for in experience levels.
     */
    int cards(GuiGraphics g, Font font, Player player, int x, int y, int w, int mouseX, int mouseY) {
        AtlasPayloads.Rules rules = ClientAtlas.rules();
        if (!rules.cards()) return paragraph(g, font, Component.translatable("spell_atlas.cards.off"),
                x, y, w, BookTheme.dim());
        y = paragraph(g, font, Component.translatable("spell_atlas.cards.intro"), x, y, w, BookTheme.dim());

        // Shows the player's current experience level next to the level total from
        // ClientAtlas.cardLevels.
        Component levels = Component.translatable("spell_atlas.cards.levels",
                player.experienceLevel, ClientAtlas.cardLevels());
        g.drawString(font, levels, x, y + 3, BookTheme.gold(), false);
        Component reset = Component.translatable("spell_atlas.cards.reset");
        int rw = font.width(reset) + 10;
        boolean rHover = inside(mouseX, mouseY, x + w - rw, y, rw, 14) && inside(mouseX, mouseY, paneX, paneY, paneW, paneH);
        g.fill(x + w - rw, y, x + w, y + 14, rHover ? BookTheme.hover() : BOX);
        g.renderOutline(x + w - rw, y, rw, 14, rHover ? BookTheme.tone(0xFFE06B5A) : BookTheme.line());
        g.drawString(font, reset, x + w - rw + 5, y + 3, BookTheme.tone(0xFFE06B5A), false);
        if (rHover) pageTip = List.of(Component.translatable("spell_atlas.cards.reset").withStyle(ChatFormatting.RED),
                Component.translatable("spell_atlas.cards.reset_tip", ClientAtlas.cardLevels(), rules.cardResetCost())
                        .withStyle(ChatFormatting.GRAY),
                Component.translatable("spell_atlas.cards.reset_shift").withStyle(ChatFormatting.YELLOW));
        // Shift-click sends a BuyCard with an empty id, the form the reset uses; a plain click
        // does nothing.
        clicks.add(new Click(x + w - rw, y, rw, 14, () -> {
            if (Screen.hasShiftDown()) PacketDistributor.sendToServer(new AtlasPayloads.BuyCard(""));
        }));
        y += 20;

        int gap = 3;
        // Five tier cards with 3-pixel gaps; for example a width of 300 gives cards 57 pixels
        // wide.
        int tw = (w - gap * 4) / 5;
        for (SchoolType school : PerkCards.schools()) {
            int size = AtlasSpells.forSchool(school).size();
            int found = (int) AtlasSpells.forSchool(school).stream().filter(s -> ClientAtlas.knows(s.getSpellId())).count();
            // The school's name colour comes from its display name style, falling back to the
            // default text colour when that has none.
            TextColor colour = school.getDisplayName().getStyle().getColor();
            g.drawString(font, Names.school(school), x, y,
                    colour == null ? BookTheme.text() : 0xFF000000 | colour.getValue(), false);
            String count = Component.translatable("spell_atlas.cards.found", found, size).getString();
            g.drawString(font, count, x + w - font.width(count), y, BookTheme.dim(), false);
            y += 11;
            for (int tier = 0; tier < 5; tier++) {
                String id = PerkCards.id(school, tier);
                int tx = x + tier * (tw + gap);
                // Cost comes from the tier and the server's card costs, and need from the tier and
                // the school's spell count.
                int cost = PerkCards.cost(tier, rules.cardCosts());
                int need = PerkCards.required(tier, size);
                boolean owned = ClientAtlas.ownsCard(id);
                boolean open = found >= need;
                // Creative instant-build always affords a card; otherwise the experience level
                // must reach the cost.
                boolean afford = player.getAbilities().instabuild || player.experienceLevel >= cost;
                // Tier doubles as the SpellRarity ordinal, so the five tiers take the five rarity
                // colours in order.
                SpellRarity rarity = SpellRarity.values()[tier];
                Integer rc = rarity.getChatFormatting().getColor();
                int rarityColour = 0xFF000000 | (rc == null ? 0xFFFFFF : rc);
                boolean hover = inside(mouseX, mouseY, tx, y, tw, 24)
                        && inside(mouseX, mouseY, paneX, paneY, paneW, paneH);
                g.fill(tx, y, tx + tw, y + 24, owned ? (rarityColour & 0xFFFFFF) | 0x55000000
                        : hover ? BookTheme.hover() : BOX);
                g.renderOutline(tx, y, tw, 24, owned ? BookTheme.gold() : open ? rarityColour : 0xFF3A2C4C);
                String name = Component.translatable("spell_atlas.cards.tier." + tier).getString();
                g.drawString(font, font.plainSubstrByWidth(name, tw - 6), tx + 3, y + 3,
                        !open && !owned ? 0xFF5A5068 : rarityColour, false);
                String sub = owned ? Component.translatable("spell_atlas.cards.owned").getString()
                        : open ? Component.translatable("spell_atlas.cards.cost", cost).getString()
                        : Component.translatable("spell_atlas.cards.locked_short", need).getString();
                g.drawString(font, font.plainSubstrByWidth(sub, tw - 6), tx + 3, y + 13,
                        owned ? BookTheme.gold() : open ? afford ? BookTheme.green() : BookTheme.tone(0xFFE06B5A) : 0xFF5A5068, false);
                if (hover) {
                    List<Component> tip = new ArrayList<>();
                    tip.add(Component.translatable("spell_atlas.cards.name", Names.school(school), name)
                            .withStyle(rarity.getChatFormatting()));
                    tip.add(rarity.getDisplayName().copy().withStyle(rarity.getChatFormatting()));
                    tip.add(cardBonus(school, tier));
                    if (owned) tip.add(Component.translatable("spell_atlas.cards.owned_tip").withStyle(ChatFormatting.GOLD));
                    else if (!open) tip.add(Component.translatable("spell_atlas.cards.locked", need, Names.school(school), found)
                            .withStyle(ChatFormatting.GRAY));
                    else tip.add(Component.translatable(afford ? "spell_atlas.cards.buy" : "spell_atlas.cards.too_poor", cost)
                            .withStyle(afford ? ChatFormatting.GREEN : ChatFormatting.RED));
                    pageTip = tip;
                }
                // A card only takes a click when unowned, unlocked and affordable; owned or locked
                // cards just show their tooltip.
                if (!owned && open && afford) clicks.add(new Click(tx, y, tw, 24,
                        () -> PacketDistributor.sendToServer(new AtlasPayloads.BuyCard(id))));
            }
            // The cards are 24 pixels tall, so each school block ends with a 6-pixel gap.
            y += 30;
        }
        return y;
    }
}
