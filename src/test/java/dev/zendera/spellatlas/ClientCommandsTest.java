/*
 * Runs the client chat commands through TestHost.chat and checks the atlas tab and page they open
 * and the chat lines they return. It also checks that a beginner tip shows only once until the
 * tips are reset, and that the mod's config screen factory builds NeoForge's ConfigurationScreen.
 * The AfterEach closes any open screen.
 */
package dev.zendera.spellatlas;

import static dev.zendera.spellatlas.ClientAtlasTest.page;
import static dev.zendera.spellatlas.ClientAtlasTest.tab;
import static dev.zendera.spellatlas.TestHost.client;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The client commands and tips, and the config screen from the mod's extension point. */
class ClientCommandsTest {
    @AfterEach
    void close() {
        client().setScreen(null);
    }

    @Test
    void theGuideCommandOpensPagesAndChecksThem() {
        TestHost.chat("/spellatlasguide spell_atlas:mana");
        assertEquals("spell_atlas:mana", page());
        TestHost.chat("/spellatlasguide shop_slots");
        assertEquals("SHOP", tab());
        assertEquals("shop_slots", page());
        // an unknown page still opens the book, on the guide
        TestHost.chat("/spellatlasguide no_such_page");
        assertEquals("GUIDE", tab());
        client().setScreen(null);
        // The guide check runs with no screen open. The pattern accepts any page count but
        // requires zero hidden pages, zero errors and zero warnings.
        List<String> chat = TestHost.chat("/spellatlasguide validate");
        assertTrue(chat.stream().anyMatch(l -> l.matches("Guide check: \\d+ pages \\(0 hidden\\), 0 errors, 0 warnings")), chat.toString());
    }

    @Test
    void tipsShowOnceUntilTheyAreReset() {
        TestHost.grantAll();
        boolean tips = ClientConfig.TIPS.get();
        // Tips are forced on for the test, and the user's setting is restored in finally.
        ClientConfig.TIPS.set(true);
        try {
            // The first 40 ticks give the atlas tip time to show; the tip must not appear again
            // during the next 40 ticks.
            TestHost.tick(40);
            String atlasTip = "[Spell Atlas] Your first spell is in the atlas. Press G to open it. [Open]";
            int before = client().gui.getChat().getMessages().size();
            TestHost.tick(40);
            assertTrue(!TestHost.chatSince(before).contains(atlasTip), "shown once only");
            List<String> chat = TestHost.chat("/spellatlastips reset");
            chat = new java.util.ArrayList<>(chat);
            // After the reset, the show command must bring the atlas tip back exactly once, and
            // the reset's own reply must come first.
            chat.addAll(TestHost.chat("/spellatlas show " + TestHost.player()));
            assertEquals("Every beginner tip will show again.", chat.getFirst());
            assertEquals(1, chat.stream().filter(atlasTip::equals).count(), chat.toString());
        } finally {
            ClientConfig.TIPS.set(tips);
        }
    }

    @Test
    void theConfigScreenOpensFromTheExtensionPoint() {
        ModContainer mod = ModList.get().getModContainerById("spell_atlas").orElseThrow();
        // Builds the screen through the extension point with a null parent screen.
        Screen screen = mod.getCustomExtension(IConfigScreenFactory.class).orElseThrow().createScreen(mod, null);
        client().setScreen(screen);
        // A frame is painted before the check, so the configuration screen must still be open
        // after rendering.
        client().renderFrame();
        assertInstanceOf(ConfigurationScreen.class, client().screen);
    }
}
