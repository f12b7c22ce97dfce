/*
 * Binds K to the quick search key, opens the search and checks three queries. A query with no
 * match leaves the search open on Enter. "fire" with Down then Enter opens the second result's
 * card, which must be Fireball. "magnet" with Enter opens a guide page. The key is unbound again
 * and the screen closed in finally.
 */
package dev.zendera.spellatlas;

import static dev.zendera.spellatlas.ClientAtlasTest.atlas;
import static dev.zendera.spellatlas.ClientAtlasTest.page;
import static dev.zendera.spellatlas.TestHost.call;
import static dev.zendera.spellatlas.TestHost.client;
import static dev.zendera.spellatlas.TestHost.field;
import static dev.zendera.spellatlas.TestHost.key;
import static dev.zendera.spellatlas.TestHost.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.mojang.blaze3d.platform.InputConstants;

import dev.zendera.spellatlas.client.AtlasClientEvents;
import dev.zendera.spellatlas.client.QuickSearchScreen;

import io.redspace.ironsspellbooks.api.spells.AbstractSpell;

import net.minecraft.client.KeyMapping;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The quick search: its key (bound here, as the settings page binds it), typing, Enter. */
class ClientSearchTest {
    /**
     * Opens the search from no screen with K, ticks once and checks the search screen is open.
     */
    private static void open() {
        client().setScreen(null);
        key(GLFW.GLFW_KEY_K);
        TestHost.tick(1);
        assertInstanceOf(QuickSearchScreen.class, client().screen);
    }

    @Test
    void findsKnownSpellsAndGuidePagesAndOpensThem() {
        TestHost.grantAll();
        AtlasClientEvents.SEARCH_KEY.setKey(InputConstants.getKey(GLFW.GLFW_KEY_K, 0));
        // resetMapping rebuilds the key lookup so that pressing K reaches the newly bound mapping.
        KeyMapping.resetMapping();
        try {
            open();
            type("qqqq");
            key(GLFW.GLFW_KEY_ENTER);
            assertInstanceOf(QuickSearchScreen.class, client().screen, "nothing to open");

            open();
            type("fire");
            // Down moves the selection from the first result to the second.
            key(GLFW.GLFW_KEY_DOWN);
            key(GLFW.GLFW_KEY_ENTER);
            // One tick lets the client open the atlas before its card is read.
            TestHost.tick(1);
            AbstractSpell second = (AbstractSpell) call(field(atlas(), "card"), "spell");
            assertEquals("Fireball", second.getDisplayName(client().player).getString());

            open();
            type("magnet");
            key(GLFW.GLFW_KEY_ENTER);
            assertEquals("spell_atlas:arcane_magnet", page());
        } finally {
            // Unbinds the key again and rebuilds the lookup so other tests do not see K bound.
            AtlasClientEvents.SEARCH_KEY.setKey(InputConstants.UNKNOWN);
            KeyMapping.resetMapping();
            client().setScreen(null);
        }
    }
}
