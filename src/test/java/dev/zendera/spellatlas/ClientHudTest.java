/*
 * Checks HUD drawing by capturing the pixels of a screen region before and after something that
 * should change it: a cast, a vignette effect, a discovery or a reaction. region closes any screen
 * and clears chat before painting, so only the HUD is captured. cast waits out the spell's
 * cooldown and fills the mana, so a cast is not refused for either reason.
 */
package dev.zendera.spellatlas;

import static dev.zendera.spellatlas.TestHost.client;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.zendera.spellatlas.api.SpellAtlasClientApi;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastSource;

import java.awt.image.BufferedImage;
import java.util.Arrays;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;

import org.junit.jupiter.api.Test;

/**
 * The HUD layers and the toasts, seen in the painted frame: a region of the screen
 * before and after what should change it.
 */
class ClientHudTest {
    /** The pixels of a GUI-coordinate region of a freshly painted frame, with no screen and no chat. */
    static int[] region(int x, int y, int w, int h) {
        client().setScreen(null);
        client().gui.getChat().clearMessages(false);
        client().renderFrame();
        // GUI coordinates are scaled to pixels by the integer GUI scale. At scale 2, a 90×24
        // region at (x,4) reads 180×48 pixels starting at (2x,8), with the row stride set to the
        // scaled width.
        int s = (int) client().getWindow().getGuiScale();
        BufferedImage image = client().getMainRenderTarget().image();
        return image.getRGB(x * s, y * s, w * s, h * s, null, 0, w * s);
    }

    /** Casts the spell at level 1 with full mana (a mana bar's worth) once its cooldown is over. */
    private static boolean cast(ServerPlayer p, String spellId, LivingEntity target) {
        AbstractSpell spell = SpellRegistry.getSpell(spellId);
        // Ticks until the cooldown ends; a cooldown that never ends keeps this loop running.
        while (MagicData.getPlayerMagicData(p).isOnCooldown(spell, p.level().getGameTime())) {
            TestHost.tick(1);
        }
        MagicData.getPlayerMagicData(p).setMana(100);
        // Casts at level 1 as from a spellbook, then ticks once so the result reaches the client
        // before any capture.
        boolean cast = spell.cast(p, 1, CastSource.SPELLBOOK, target);
        TestHost.tick(1);
        return cast;
    }

    private static int[] toastCorner() {
        int w = client().getWindow().getGuiScaledWidth();
        // The toast area is a 90×24 region 100 from the right edge and 4 from the top.
        return region(w - 100, 4, 90, 24);
    }

    @Test
    void theLayersDrawTheManaTheMasteryCardAndTheFlash() throws InterruptedException {
        TestHost.grantAll();
        ServerPlayer p = TestHost.serverPlayer();
        int w = client().getWindow().getGuiScaledWidth(), h = client().getWindow().getGuiScaledHeight();
        // The API gives the y of the mana orb row for the scaled screen height, and it must be
        // positive.
        int orbs = SpellAtlasClientApi.manaOrbsY(h);
        assertTrue(orbs > 0, "the mana orbs have a row");
        cast(p, "irons_spellbooks:heal", null);
        int[] manaBefore = region(w / 2, orbs - 2, w / 2, 12);
        int[] cardBefore = region(w / 2 - 60, h - 96, 120, 30);
        // Firebolt must actually cast, or the changed regions would prove nothing.
        assertTrue(cast(p, "irons_spellbooks:firebolt", null));
        assertFalse(Arrays.equals(manaBefore, region(w / 2, orbs - 2, w / 2, 12)), "the orbs follow the mana");
        assertFalse(Arrays.equals(cardBefore, region(w / 2 - 60, h - 96, 120, 30)), "the mastery card shows the cast");

        int[] top = region(w / 2 - 40, 0, 80, 8);
        // Sends a vignette effect at the player, and the tick delivers it to the client.
        Fx.send(p.serverLevel(), "vignette", p.position(), 0xFF2020, 1f, 0f);
        TestHost.tick(1);
        // the flash fades in over 150 ms of the clock
        Thread.sleep(200);
        assertFalse(Arrays.equals(top, region(w / 2 - 40, 0, 80, 8)), "the vignette tints the edges");
    }

    @Test
    void discoveriesAndReactionsShowTheirToasts() {
        TestHost.grantAll();
        ServerPlayer p = TestHost.serverPlayer();
        AtlasData data = p.getData(SpellAtlas.DISCOVERED);
        // Removes fang_strike from the discovered spells and syncs, so casting it counts as a new
        // discovery.
        data.spells().remove("irons_spellbooks:fang_strike");
        p.setData(SpellAtlas.DISCOVERED, data);
        AtlasEvents.sync(p);
        // Toasts are cleared so the baseline capture has none in it.
        client().getToasts().clear();
        int[] before = toastCorner();
        assertTrue(cast(p, "irons_spellbooks:fang_strike", null));
        assertFalse(Arrays.equals(before, toastCorner()), "the spell toast shows");

        data = p.getData(SpellAtlas.DISCOVERED);
        // Reactions are cleared so that firebolt followed by icicle on the zombie counts as a new
        // reaction.
        data.reactions().clear();
        p.setData(SpellAtlas.DISCOVERED, data);
        Zombie zombie = TestHost.spawn(EntityType.ZOMBIE, p);
        client().getToasts().clear();
        before = toastCorner();
        cast(p, "irons_spellbooks:firebolt", zombie);
        cast(p, "irons_spellbooks:icicle", zombie);
        assertFalse(Arrays.equals(before, toastCorner()), "the reaction toast shows");
        // The zombie is discarded so later tests do not meet it.
        zombie.discard();
    }
}
