package dev.zendera.spellatlas;

import static dev.zendera.spellatlas.ClientAtlasTest.atlas;
import static dev.zendera.spellatlas.ClientAtlasTest.call;
import static dev.zendera.spellatlas.ClientAtlasTest.field;
import static dev.zendera.spellatlas.ClientAtlasTest.key;
import static dev.zendera.spellatlas.ClientAtlasTest.mc;
import static dev.zendera.spellatlas.ClientAtlasTest.page;
import static dev.zendera.spellatlas.ClientAtlasTest.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.mojang.blaze3d.platform.InputConstants;

import dev.zendera.spellatlas.client.AtlasClientEvents;
import dev.zendera.spellatlas.client.QuickSearchScreen;

import io.redspace.ironsspellbooks.api.spells.AbstractSpell;

import net.minecraft.client.KeyMapping;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The quick search (C2): its key (bound here, as the settings page binds it), typing, Enter. */
class ClientSearchTest {
    private static void open() {
        mc().setScreen(null);
        key(GLFW.GLFW_KEY_K);
        TestHost.tick(1);
        assertInstanceOf(QuickSearchScreen.class, mc().screen);
    }

    @Test
    void findsKnownSpellsAndGuidePagesAndOpensThem() {
        ClientAtlasTest.grantAll();
        AtlasClientEvents.SEARCH_KEY.setKey(InputConstants.getKey(GLFW.GLFW_KEY_K, 0));
        KeyMapping.resetMapping();
        try {
            open();
            type("qqqq");
            key(GLFW.GLFW_KEY_ENTER);
            assertInstanceOf(QuickSearchScreen.class, mc().screen, "nothing to open");

            open();
            type("fire");
            key(GLFW.GLFW_KEY_DOWN);
            key(GLFW.GLFW_KEY_ENTER);
            TestHost.tick(1);
            AbstractSpell second = (AbstractSpell) call(field(atlas(), "card"), "spell");
            assertEquals("Fireball", second.getDisplayName(mc().player).getString());

            open();
            type("magnet");
            key(GLFW.GLFW_KEY_ENTER);
            assertEquals("spell_atlas:arcane_magnet", page());
        } finally {
            AtlasClientEvents.SEARCH_KEY.setKey(InputConstants.UNKNOWN);
            KeyMapping.resetMapping();
            mc().setScreen(null);
        }
    }
}
