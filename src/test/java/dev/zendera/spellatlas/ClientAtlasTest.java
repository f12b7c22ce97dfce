/*
 * Drives the atlas screen the way a player does, through the TestHost key, click and type helpers,
 * and finds where to click by reading the screen's private layout fields by reflection. It then
 * checks the outcome in the screen's fields, the server player's data, the notes file, the client
 * config file and chat. The static helpers atlas, tab, page and pill are shared with the other
 * client tests, and each of them goes through atlas, which paints a frame before any field is
 * read. Tests that change shared state (mastery, the note hook, config, the held item) restore it
 * in finally blocks, and the AfterEach closes whatever screen is left open.
 */
package dev.zendera.spellatlas;

import static dev.zendera.spellatlas.TestHost.call;
import static dev.zendera.spellatlas.TestHost.chatSince;
import static dev.zendera.spellatlas.TestHost.click;
import static dev.zendera.spellatlas.TestHost.client;
import static dev.zendera.spellatlas.TestHost.field;
import static dev.zendera.spellatlas.TestHost.grantAll;
import static dev.zendera.spellatlas.TestHost.key;
import static dev.zendera.spellatlas.TestHost.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.blaze3d.platform.InputConstants;

import dev.zendera.spellatlas.api.SpellAtlasClientApi;
import dev.zendera.spellatlas.client.AtlasScreen;
import dev.zendera.spellatlas.client.SpellCard;

import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/**
 * The atlas screen driven as a player drives it (keys, clicks, typing; where to click is read
 * from its fields), the client API and the atlas item. Its atlas helpers serve the Client*Tests.
 */
class ClientAtlasTest {
    /**
     * Casts a reflected field straight to int, so a field that is not an integer fails with a
     * ClassCastException.
     */
    static int num(Object on, String name) {
        return (int) field(on, name);
    }

    /** The open atlas, after a painted frame; fails when the screen caught an error. */
    static AtlasScreen atlas() {
        // Fails when no screen is open or when a different screen is open.
        AtlasScreen atlas = assertInstanceOf(AtlasScreen.class, client().screen);
        // A frame is painted before the failure check and before the screen is returned, so
        // callers read the fields after rendering has run.
        client().renderFrame();
        assertNull(field(atlas, "failure"), "the atlas showed an error");
        return atlas;
    }

    static String tab() {
        return String.valueOf(field(atlas(), "tab"));
    }

    static String page() {
        // When no page is open, page returns null instead of calling id on it.
        Object page = call(atlas(), "currentPage");
        return page == null ? null : (String) call(page, "id");
    }

    /** Clicks bookmark g (magic, growth, world, me), then pill i of its n. */
    static void pill(int g, int i, int n) {
        AtlasScreen a = atlas();
        // The bookmarks sit 10 left of the book's left edge, starting at top+26 and spaced 28
        // apart, so bookmark g=3 is clicked at top+110.
        click(num(a, "left") - 10, num(a, "top") + 26 + g * 28);
        // Clicks the centre of pill i by splitting listW into n equal parts: x = listX +
        // (2i+1)·listW/(2n), with integer division. For i=1 and n=4 that is listX + 3·listW/8.
        int x = num(a, "listX") + (2 * i + 1) * num(a, "listW") / (2 * n);
        click(x, num(a, "paneY") + 7);
    }

    @AfterEach
    void close() {
        // Closes the screen so the next test starts with none open.
        client().setScreen(null);
    }

    @Test
    void theKeyOpensItAndEveryTabAnswersItsPill() {
        grantAll();
        // The screen is cleared first so that the G key is handled as the open key, not as input
        // to a screen.
        client().setScreen(null);
        key(GLFW.GLFW_KEY_G);
        // One tick lets the client act on the key press before atlas() checks that the screen is
        // open.
        TestHost.tick(1);
        atlas();
        Set<String> reached = new HashSet<>();
        // The pill counts per bookmark, in the order magic, growth, world, me. That makes 3+4+1+5
        // = 13 clicks, so 13 distinct tabs means each pill reached a different tab.
        int[] pills = {3, 4, 1, 5};
        for (int g = 0; g < pills.length; g++) {
            for (int i = 0; i < pills[g]; i++) {
                pill(g, i, pills[g]);
                reached.add(tab());
            }
        }
        // the last pill is left from the settings tab, which takes its own clicks
        assertEquals("GUIDE", tab());
        assertEquals(13, reached.size(), "every tab: " + reached);
    }

    private static JsonObject notes() throws IOException {
        // The notes file is read fresh from the game directory on every call, so the assertions
        // see what the screen has saved to disk.
        return JsonParser.parseString(Files.readString(FMLPaths.GAMEDIR.get().resolve("spellatlas/notes.json")))
                .getAsJsonObject();
    }

    @Test
    void theSpellsTabSearchesOpensCardsKeepsNotesAndShares() throws IOException {
        grantAll();
        // Opens straight onto fireball's card; the card is closed just below so the list and the
        // grid are free to click.
        client().setScreen(AtlasScreen.spell(SpellRegistry.getSpell("irons_spellbooks:fireball")));
        AtlasScreen a = atlas();
        call(a, "closeCard");
        int listX = num(a, "listX"), paneX = num(a, "paneX"), paneW = num(a, "paneW"), gridY = num(a, "gridY");
        // Clicks just below listTop, in the list column.
        click(listX + 10, (int) call(a, "listTop") + 8);
        // The grid holds paneW/20 cells of 20 px each, centred in the pane, and adding 9 lands
        // near the first cell's middle. For paneW=205: 200 px of cells, (205-200)/2 = 2, so x =
        // paneX+11.
        int firstCell = paneX + (paneW - paneW / 20 * 20) / 2 + 9;
        // Clicks the search field, at listY+5, to focus it before typing.
        click(listX + 10, num(a, "listY") + 5);
        type("zzz");
        // With no match for "zzz" the first cell is empty, so clicking it must open no card.
        click(firstCell, gridY + 8);
        assertNull(field(atlas(), "card"), "no spell matches zzz");
        // the grid took the focus: back to the search field
        click(listX + 10, num(a, "listY") + 5);
        // End followed by three Backspaces deletes the three letters of "zzz".
        key(GLFW.GLFW_KEY_END);
        for (int i = 0; i < 3; i++) {
            key(GLFW.GLFW_KEY_BACKSPACE);
        }
        type("fire");
        // firstCell+20 is the next cell in the first row, which the test expects to hold the
        // clicked spell's card.
        click(firstCell + 20, gridY + 8);
        Object card = field(atlas(), "card");
        AbstractSpell spell = (AbstractSpell) call(card, "spell");
        String id = spell.getSpellId();
        String name = spell.getDisplayName(client().player).getString();
        assertTrue(name.startsWith("Fire"), name);

        atlas();
        // Clicks the star button at the left of the card's button row, which must add the spell to
        // favourites in the notes file.
        click(num(card, "starX") + 3, num(card, "buttonsY") + 3);
        var note = (net.minecraft.client.gui.components.EditBox) field(a, "noteBox");
        click(note.getX() + 5, note.getY() + 5);
        type("hot one");
        // Checks the file rather than the screen, so the favourite and the typed note must both
        // have been written to disk.
        assertTrue(notes().getAsJsonArray("favourites").contains(new JsonPrimitive(id)), notes().toString());
        assertEquals("hot one", notes().getAsJsonObject("notes").get(id).getAsString());

        // Escape closes only the card; the atlas itself stays open, which the following atlas()
        // call requires.
        key(GLFW.GLFW_KEY_ESCAPE);
        assertNull(field(atlas(), "card"));
        // The chat size is recorded beforehand so that chatSince returns only the lines added by
        // the shift-click.
        int chat = client().gui.getChat().getMessages().size();
        // Holding left shift makes the same cell click share the spell in chat. Shift is released
        // in finally so later input is not read as shifted.
        InputConstants.setDown(InputConstants.KEY_LSHIFT, true);
        try {
            click(firstCell + 20, gridY + 8);
        } finally {
            InputConstants.setDown(InputConstants.KEY_LSHIFT, false);
        }
        assertTrue(chatSince(chat).contains(TestHost.player() + " shares [" + name + "]"), chatSince(chat).toString());

        // The body scrolled until a perk row sits under the header: the close button still closes the card.
        // Another mod's long note under the perks makes the body long enough to scroll that far.
        String mastery = "/spellatlas mastery " + TestHost.player() + " \"" + id + "\" ";
        // Sets the spell's mastery to the last server threshold; the card's perkButtons list is
        // then read and its first row is expected to be there.
        TestHost.chat(mastery + Mastery.serverThresholds().getLast());
        Function<AbstractSpell, Component> longNote = s -> Component.literal("a long note ".repeat(40));
        // Adds a hook that appends a long literal note to every card; it is removed in finally so
        // other tests see the usual cards.
        SpellCard.NOTES.add(longNote);
        try {
            client().setScreen(AtlasScreen.spell(spell));
            card = field(atlas(), "card");
            atlas();
            int perkY = (int) field(((List<?>) field(card, "perkButtons")).getFirst(), "y");
            // Scrolls by the gap between the first perk row's y and buttonsY, which puts that row
            // level with the header buttons.
            call(card, "scroll", perkY - num(card, "buttonsY"));
            atlas();
            // The click lands where the close button and the scrolled perk row overlap, and the
            // card must close.
            click(num(card, "closeX") + 3, num(card, "buttonsY") + 3);
            assertNull(field(atlas(), "card"));
            // The perks for the spell stay empty, so the overlapping click did not choose a perk.
            assertEquals("", ClientAtlas.perks(id));
        } finally {
            SpellCard.NOTES.remove(longNote);
            // Mastery is set back to 0 even if the test fails.
            TestHost.chat(mastery + 0);
        }
    }

    @Test
    void theCardNamesTheMobsThatDroppedTheSpell() {
        grantAll();
        AbstractSpell heal = SpellRegistry.getSpell("irons_spellbooks:heal");
        // Records a skeleton kill that dropped a scroll holding heal in the overworld, so heal now
        // has a mob source.
        Bestiary.get(TestHost.server()).kill("minecraft:skeleton", List.of("irons_spellbooks:scroll"),
                List.of(heal.getSpellId()), "minecraft:overworld");
        client().setScreen(AtlasScreen.spell(heal));
        atlas();
        // Calls SpellSources.summary by its class name through reflection, and expects the summary
        // to name the skeleton.
        Component sources = (Component) call("dev.zendera.spellatlas.client.SpellSources", "summary", heal);
        assertTrue(sources.getString().contains("Skeleton"), sources.getString());
    }

    @Test
    void theRankingPicksATitleAndTheSettingsSaveTheClientConfig() throws IOException {
        grantAll();
        client().setScreen(null);
        key(GLFW.GLFW_KEY_G);
        TestHost.tick(1);
        // The first of the five pills on the "me" bookmark is expected to open the ranking tab.
        pill(3, 0, 5);
        assertEquals("RANKING", tab());
        Object drop = field(field(atlas(), "ranking"), "titleDrop");
        // Opens the title dropdown by clicking inside its header.
        click(num(drop, "x") + 10, num(drop, "y") + 5);
        atlas();
        // Clicks 33 px below the dropdown's y (14+1+12+6); the test expects the first earned title
        // to be there.
        click(num(drop, "x") + 10, num(drop, "y") + 14 + 1 + 12 + 6);
        String earned = ClientAtlas.titles().earned().getFirst();
        // The chosen title must reach both the server player's data and the client API.
        assertEquals(earned, TestHost.serverPlayer().getData(SpellAtlas.DISCOVERED).title());
        assertEquals(earned, SpellAtlasClientApi.shownTitle());

        pill(3, 3, 5);
        Object settings = field(atlas(), "settings");
        List<?> rows = (List<?>) call(((List<?>) field(settings, "sections")).getFirst(), "rows");
        // Walks the rows of the first settings section and adds up their heights to find where the
        // TIPS row starts. It clicks that row's control 3 px in, at the row's vertical middle.
        int y = num(settings, "paneY") + 2;
        boolean tips = ClientConfig.TIPS.get();
        for (Object row : rows) {
            if (field(row, "value") == ClientConfig.TIPS) {
                click((int) call(settings, "controlX", row) + 3, y + (int) call(row, "height") / 2);
                break;
            }
            y += (int) call(row, "height");
        }
        try {
            assertEquals(!tips, ClientConfig.TIPS.get());
            String toml = Files.readString(FMLPaths.CONFIGDIR.get().resolve("_AtlasSpells/client.toml"));
            // The toggle must also be saved to client.toml, which is checked as text.
            assertTrue(toml.contains("beginnerTips = " + !tips), toml);
        } finally {
            // Restores the tips setting and saves it back to disk.
            ClientConfig.TIPS.set(tips);
            ClientConfig.TIPS.save();
        }
    }

    /** Clicks the middle of a recorded click rect (GuideBase.Click) of the guide panel. */
    private static void clickRect(Object rect) {
        // Clicks the rect's centre using integer halves of its width and height.
        click((int) call(rect, "x") + (int) call(rect, "w") / 2, (int) call(rect, "y") + (int) call(rect, "h") / 2);
    }

    @Test
    void theShopPagesBuyTreeStarsAndCosmeticsAndShowWhatIsLeft() {
        grantAll();
        ServerPlayer p = TestHost.serverPlayer();
        // Grants 50 points and 5 tree points through commands, then clears the owned cosmetics and
        // looks. The data is set back so the shop has something left to buy.
        TestHost.chat("/spellatlas points " + TestHost.player() + " add 50");
        TestHost.chat("/spellatlas treepoints " + TestHost.player() + " add 5");
        AtlasData data = p.getData(SpellAtlas.DISCOVERED);
        data.cosmetics().clear();
        data.looks().clear();
        p.setData(SpellAtlas.DISCOVERED, data);

        client().setScreen(AtlasScreen.guide("shop_tree"));
        int tree = ClientAtlas.tree().points();
        // Clicks the tree nodes one by one until the shown tree points change, meaning a star was
        // bought. Nodes whose click changes nothing are skipped.
        for (Object node : new ArrayList<>((List<?>) field(field(atlas(), "guide"), "treeHits"))) {
            clickRect(node);
            atlas();
            if (ClientAtlas.tree().points() != tree) break;
        }
        // Exactly one point is spent, and the client's count must match the server's.
        assertEquals(tree - 1, ClientAtlas.tree().points(), "a star bought");
        assertEquals(p.getData(SpellAtlas.DISCOVERED).treePoints(), ClientAtlas.tree().points());

        client().setScreen(AtlasScreen.guide("shop_cosmetics"));
        int points = p.getData(SpellAtlas.DISCOVERED).points();
        // the first rect switches the magnet, the next buys the first look
        clickRect(((List<?>) field(field(atlas(), "guide"), "clicks")).get(1));
        assertEquals(1, p.getData(SpellAtlas.DISCOVERED).cosmetics().size());
        assertTrue(p.getData(SpellAtlas.DISCOVERED).points() < points);
        // The points shown in the shop must equal the server's points after the purchase.
        assertEquals(p.getData(SpellAtlas.DISCOVERED).points(), ClientAtlas.shop().points(), "the points shown");
    }

    @Test
    void theClientApiAnswersFromTheSyncedStateAndTheItemOpensTheAtlas() {
        grantAll();
        ServerPlayer p = TestHost.serverPlayer();
        AtlasData data = p.getData(SpellAtlas.DISCOVERED);
        // Each client API answer is compared with the server player's data, which shows the synced
        // state matches.
        assertEquals(data.spells().size(), SpellAtlasClientApi.discoveredCount());
        assertTrue(SpellAtlasClientApi.isDiscovered("irons_spellbooks:fireball"));
        assertEquals(data.points(), SpellAtlasClientApi.points());
        assertEquals(data.treePoints(), SpellAtlasClientApi.treePoints());
        assertEquals(data.casts("irons_spellbooks:fireball"), SpellAtlasClientApi.masteryCasts("irons_spellbooks:fireball"));
        // Opening a guide page through the API must open the atlas on that page.
        SpellAtlasClientApi.openGuide("spell_atlas:mana");
        assertEquals("spell_atlas:mana", page());

        client().setScreen(null);
        ItemStack held = p.getMainHandItem();
        // Puts the atlas book in the selected slot and uses it on the server side, then ticks so
        // the client can open the atlas. The held item is put back in finally.
        p.getInventory().setItem(p.getInventory().selected, new ItemStack(SpellAtlas.ATLAS_BOOK.get()));
        try {
            p.getMainHandItem().getItem().use(p.level(), p, InteractionHand.MAIN_HAND);
            TestHost.tick(1);
            // Using the book is expected to open the atlas on the page with id "next".
            assertEquals("next", page());
        } finally {
            p.getInventory().setItem(p.getInventory().selected, held);
        }
    }
}
