package dev.zendera.spellatlas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

/** S1 and S2: the mod as the host loads it, and what a player's login sends to the client. */
class LoadingTest {
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(SpellAtlas.MODID, path);
    }

    @Test
    void theModLoadsItsRegistriesAndConfigs() {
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
        assertTrue(AtlasConfig.SPEC.isLoaded() && Balance.SPEC.isLoaded() && ClientConfig.SPEC.isLoaded());
    }

    @Test
    void loginSendsTheFullSyncToTheClient() {
        TestHost.client();
        // Each of these differs from the client's default only once its login payload arrived.
        assertFalse(ClientAtlas.thresholds().isEmpty(), "Sync");
        assertNotSame(AtlasPayloads.Rules.OFF, ClientAtlas.rules(), "Rules");
        assertFalse(ClientAtlas.reactions().isEmpty(), "ReactionList");
        assertNotSame(AtlasPayloads.TreeState.EMPTY, ClientAtlas.tree(), "TreeState");
        assertNotSame(AtlasPayloads.ShopState.EMPTY, ClientAtlas.shop(), "ShopState");
        assertTrue(ClientAtlas.setsVersion() > 0, "Sets");
        assertFalse(ClientAtlas.dailySpell().isEmpty(), "Daily");
    }
}
