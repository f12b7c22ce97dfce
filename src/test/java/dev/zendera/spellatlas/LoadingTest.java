/*
 * Starts the mod in the test host, then checks what it registers and what a login sends to the
 * client. The first test makes sure the host is up, then compares each registered object's key
 * with an id in the mod's namespace and checks that the config files exist on disk. The second
 * joins a fresh player and reads back, one payload type at a time, the packets that player's
 * connection recorded, asserting that each kind of sync arrived with content.
 */
package dev.zendera.spellatlas;

import static dev.zendera.spellatlas.TestHost.sent;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import java.nio.file.Files;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** The mod as the host loads it, and what a player's login sends to the client. */
class LoadingTest {
    /**
     * Builds an id under SpellAtlas.MODID, so each registry check below compares namespace and
     * path at once.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(SpellAtlas.MODID, path);
    }

    @Test
    void theModLoadsItsRegistriesAndConfigs() {
        // Called first so the host is running and the registries are filled before any key is
        // looked up; its return value is not needed here.
        TestHost.client();
        assertEquals(id("perk_sigil"), BuiltInRegistries.ITEM.getKey(SpellAtlas.PERK_SIGIL.get()));
        assertEquals(id("atlas"), BuiltInRegistries.ITEM.getKey(SpellAtlas.ATLAS_BOOK.get()));
        assertEquals(id("familiar"), BuiltInRegistries.ENTITY_TYPE.getKey(SpellAtlas.FAMILIAR.get()));
        assertEquals(id("familiar_bolt"), BuiltInRegistries.ENTITY_TYPE.getKey(SpellAtlas.FAMILIAR_BOLT.get()));
        assertEquals(id("magic_circle"), BuiltInRegistries.SOUND_EVENT.getKey(Sounds.MAGIC_CIRCLE.get()));
        assertEquals(id("discover"), BuiltInRegistries.TRIGGER_TYPES.getKey(SpellAtlas.DISCOVER.get()));
        // The three configs sit in the mod's folder, beside the README that ConfigFiles.migrate writes.
        for (String file : new String[] {"general.toml", "balance.toml", "client.toml", "README.txt"})
            assertTrue(Files.isRegularFile(ConfigFiles.dir().resolve(file)), file);
    }

    @Test
    void loginSendsTheFullSyncToTheClient() {
        // A player of its own, whose connection keeps what its login sent: the client's state would
        // also hold what later syncs of other tests brought.
        ServerPlayer p = TestHost.join(new GameProfile(UUID.randomUUID(), "LoginReader"), true);
        try {
            // sent decodes what went to this player for one payload type, and getLast takes the
            // newest; if nothing was sent, getLast throws, so a missing packet fails with an
            // exception rather than with the assertion's label.
            assertFalse(sent(p, SyncPayload.TYPE, SyncPayload.CODEC).getLast().thresholds().isEmpty(), "Sync");
            assertNotEquals(AtlasPayloads.Rules.OFF, sent(p, AtlasPayloads.Rules.TYPE, AtlasPayloads.Rules.CODEC).getLast(), "Rules");
            assertFalse(sent(p, AtlasPayloads.ReactionList.TYPE, AtlasPayloads.ReactionList.CODEC).getLast().reactions().isEmpty(),
                    "ReactionList");
            // TreeState and ShopState are only checked as sent, not for their contents.
            assertFalse(sent(p, AtlasPayloads.TreeState.TYPE, AtlasPayloads.TreeState.CODEC).isEmpty(), "TreeState");
            assertFalse(sent(p, AtlasPayloads.ShopState.TYPE, AtlasPayloads.ShopState.CODEC).isEmpty(), "ShopState");
            assertFalse(sent(p, AtlasPayloads.Sets.TYPE, AtlasPayloads.Sets.CODEC).getLast().sets().isEmpty(), "Sets");
            assertFalse(sent(p, AtlasPayloads.Daily.TYPE, AtlasPayloads.Daily.CODEC).getLast().spell().isEmpty(), "Daily");
        } finally {
            // Logging out in finally means a failed assertion does not leave this player joined
            // for later tests.
            TestHost.logout(p);
        }
    }
}
