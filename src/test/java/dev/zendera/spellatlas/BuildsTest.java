/*
 * Drives the build editor from the client the way an operator does. texts() paints the open screen
 * into an off-screen GuiGraphics whose drawString overrides note where each text lands. click()
 * clicks a text at that spot, and type() finds an EditBox by its hint and types into it. The test
 * creates, edits and deletes a build, then removes a shipped page and restores it. It also checks
 * that a de-opped player and ids that reach outside their folders are refused, and that an edited
 * shipped set survives its page being hidden. Its finally blocks re-op the player, close the
 * screen, and restore the edited file.
 */
package dev.zendera.spellatlas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.server.players.PlayerList;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/**
 * The build editor driven as an operator drives it, through the atlas's builds tab and
 * the editor's and removed-builds screens, with clicks and typing on the client.
 */
class BuildsTest {
    /**
     * A shipped build page, opened with /spellatlasguide.
     */
    private static final String WAYFARER_PAGE = "spell_atlas:build_wayfarer";

    /** Paints the open screen and returns where each text was drawn (its middle), by its English text. */
    private static Map<String, int[]> texts() {
        Minecraft mc = TestHost.client();
        Map<String, int[]> at = new HashMap<>();
        // The drawing goes to an image the size of the window, so no frame is shown.
        GuiGraphics g = new GuiGraphics(mc, new BufferedImage(mc.getWindow().getScreenWidth(), mc.getWindow().getScreenHeight(),
                BufferedImage.TYPE_INT_ARGB)) {
            @Override
            public int drawString(Font font, String text, float x, float y, int color, boolean shadow) {
                // putIfAbsent keeps the first place a text is drawn, so a repeated label clicks
                // its first copy; y + 4 aims at the middle of an 8 px text line.
                at.putIfAbsent(text, new int[]{(int) x + font.width(text) / 2, (int) y + 4});
                return super.drawString(font, text, x, y, color, shadow);
            }

            @Override
            public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
                // Component text is keyed by getString, so lookups use the English text the test
                // names.
                at.putIfAbsent(text.getString(), new int[]{x + font.width(text) / 2, y + 4});
                return super.drawString(font, text, x, y, color, shadow);
            }
        };
        // The mouse at (-1, -1) is off the screen, so nothing is drawn hovered.
        mc.screen.render(g, -1, -1, 0);
        return at;
    }

    /** Clicks the text shown on the open screen, as the player does, and lets the game run a few ticks. */
    private static void click(String text) {
        Minecraft mc = TestHost.client();
        int[] at = texts().get(text);
        // On failure the message lists every text the screen drew.
        assertNotNull(at, "\"" + text + "\" is not on " + mc.screen.getClass().getSimpleName() + ": " + texts().keySet());
        TestHost.click(at[0], at[1]);
        // The checks after a click rely on these three ticks having run.
        TestHost.tick(3);
    }

    /** Clicks into the editor's box that shows this hint, moves to its end and types. */
    private static void type(String hint, String text) {
        Minecraft mc = TestHost.client();
        // An EditBox's message is its hint text, which is how each box is found.
        EditBox box = mc.screen.children().stream().filter(w -> w instanceof EditBox b
                && b.getMessage().getString().equals(hint)).map(w -> (EditBox) w).findFirst().orElseThrow();
        TestHost.click(box.getX() + 4, box.getY() + 4);
        // END puts the caret after any existing text, so typing appends; the rename to "Test Build
        // II" below depends on this.
        TestHost.key(GLFW.GLFW_KEY_END);
        TestHost.type(text);
    }

    private static String screen() {
        return TestHost.client().screen.getClass().getSimpleName();
    }

    @Test
    void operatorEditsBuildsInTheEditorAndOthersAreRefused() throws Exception {
        Minecraft mc = TestHost.client();
        PlayerList players = TestHost.server().getPlayerList();
        // Where the saved build is written; checked after save, delete and the refused save.
        Path file = BuildAdmin.setsDir().resolve("test_build.json");
        try {
            TestHost.chat("/spellatlasguide " + WAYFARER_PAGE);
            click("New build");
            assertEquals("BuildEditorScreen", screen());
            click("Save");
            // Saving without an id keeps the editor open with an error that starts with this text.
            assertTrue(texts().keySet().stream().anyMatch(t -> t.startsWith("The id must be 1 to 40 characters")),
                    "a build without id: " + texts().keySet());

            type("id: a-z 0-9 _", "test_build");
            type("Name of the build", "Test Build");
            // A bare item id is stored with the minecraft namespace, as the saved items below
            // show.
            type("Add an item by id", "iron_helmet");
            click("+");
            type("Add an item by id", "irons_spellbooks:pyromancer_boots");
            click("+");
            click("Save");
            assertEquals("AtlasScreen", screen(), "the saved build's page opens");
            assertTrue(Files.isRegularFile(file));
            SetBonuses.GearSet saved = ClientAtlas.gearSet("spell_atlas:test_build");
            assertEquals(List.of("minecraft:iron_helmet", "irons_spellbooks:pyromancer_boots"), saved.items());

            click("Edit");
            type("Name of the build", " II");
            click("Save");
            assertEquals("Test Build II", ClientAtlas.gearSet("spell_atlas:test_build").title());

            click("Delete");
            // Delete takes a second click, on "Sure?".
            click("Sure?");
            assertNull(ClientAtlas.gearSet("spell_atlas:test_build"));
            assertFalse(Files.exists(file));

            // A shipped page, removed for every player, then restored from the removed builds.
            TestHost.chat("/spellatlasguide " + WAYFARER_PAGE);
            // Removing the page also disables its shipped set, spell_atlas:wayfarer.
            click("Remove");
            assertEquals(List.of(WAYFARER_PAGE), ClientAtlas.hiddenPages());
            assertTrue(ClientAtlas.setDisabled("spell_atlas:wayfarer"), "its shipped set goes with it");
            // The button's count is the number of removed pages: one here.
            click("Removed (1)");
            assertEquals("RemovedBuildsScreen", screen());
            assertTrue(texts().containsKey("Wayfarer"), "the removed page is listed by its title: " + texts().keySet());
            click("Restore");
            assertEquals(List.of(), ClientAtlas.hiddenPages());
            assertNotNull(ClientAtlas.gearSet("spell_atlas:wayfarer"));

            // No longer an operator: the server refuses, and the editor says so.
            players.deop(TestHost.serverPlayer().getGameProfile());
            click("Back");
            click("New build");
            type("id: a-z 0-9 _", "test_build");
            type("Add an item by id", "iron_helmet");
            click("+");
            click("Save");
            assertEquals("BuildEditorScreen", screen());
            assertTrue(texts().containsKey("Only operators can change builds."), texts().keySet().toString());
            assertFalse(Files.exists(file));
        } finally {
            // Re-opped even when an assertion fails, so later tests keep operator rights.
            players.op(TestHost.serverPlayer().getGameProfile());
            mc.setScreen(null);
        }
        // Ids that would reach outside their folders are refused, and the refusal reaches the client.
        PacketDistributor.sendToServer(new AtlasPayloads.DeleteBuild("../general"));
        assertEquals("spell_atlas.build.error.id", ClientAtlas.buildError());
        // A page id holding ../ is refused and hides nothing.
        PacketDistributor.sendToServer(new AtlasPayloads.HideBuild("spell_atlas:../x", List.of(), true));
        assertEquals("spell_atlas.build.error.page", ClientAtlas.buildError());
        assertEquals(List.of(), ClientAtlas.hiddenPages());

        // A shipped set an operator edited keeps the edit when its page is removed.
        Path wayfarer = BuildAdmin.setsDir().resolve("wayfarer.json");
        // The shipped set's file on disk gets a new title, making it an edited copy.
        String edited = Files.readString(wayfarer).replace("\"Wayfarer\"", "\"Wayfarer II\"");
        Files.writeString(wayfarer, edited);
        try {
            PacketDistributor.sendToServer(new AtlasPayloads.HideBuild(WAYFARER_PAGE, List.of("spell_atlas:wayfarer"), true));
            // Hiding the page with its set listed leaves the edited file byte for byte as it was.
            assertEquals(edited, Files.readString(wayfarer));
        } finally {
            // Un-hides the page, deletes the edited file and reloads, so the server reads the sets
            // folder again without it.
            PacketDistributor.sendToServer(new AtlasPayloads.HideBuild(WAYFARER_PAGE, List.of(), false));
            Files.delete(wayfarer);
            TestHost.chat("/reload");
        }
    }
}
