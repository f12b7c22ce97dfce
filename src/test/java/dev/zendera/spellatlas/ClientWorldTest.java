/*
 * Checks client-side rendering and effects in a running game by painting frames and reading what
 * they recorded. Every rendering check goes through drawn, which paints one fresh frame and sums
 * the vertex counts of the render types whose name contains a given text, so a test changes the
 * world and then compares counts. The tooltip test posts colour events on the event bus and reads
 * the colours back. The Fx test compares the client level's particle count before and after each
 * kind is sent.
 */
package dev.zendera.spellatlas;

import static dev.zendera.spellatlas.TestHost.client;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.zendera.spellatlas.client.NemesisPlates;

import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import io.redspace.ironsspellbooks.registries.ItemRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.RenderTooltipEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.Test;

/**
 * World rendering: what a painted frame records per render type, the scroll tooltip's
 * colours and each Fx kind's particles.
 */
class ClientWorldTest {
    /** Vertices drawn per render type whose name holds the text, in a fresh frame. */
    private static int drawn(String type) {
        // Any screen left open is closed first, so the count comes from a frame painted with no
        // screen shown.
        client().setScreen(null);
        client().renderFrame();
        int n = 0;
        // Types are matched by a substring of their toString, so a texture path catches every
        // render type built on that texture. Counts from all matching types are added together.
        for (Map.Entry<RenderType, Integer> e : client().renderBuffers().bufferSource().drawn().entrySet()) {
            if (e.getKey().toString().contains(type)) n += e.getValue();
        }
        return n;
    }

    @Test
    void circlesPlatesTheFamiliarAndBoltsAreDrawn() {
        TestHost.grantAll();
        ServerPlayer p = TestHost.serverPlayer();
        double x = p.getX(), y = p.getY(), z = p.getZ();
        // The old position is kept in x, y and z and put back in the finally block, along with the
        // discard of every entity the test spawned.
        p.setPos(-4000, y, 4000);
        List<net.minecraft.world.entity.Entity> spawned = new ArrayList<>();
        try {
            TestHost.tick(1);
            Zombie zombie = EntityType.ZOMBIE.create(p.serverLevel());
            zombie.setPos(p.getX() + 4, y, p.getZ());
            zombie.setCustomName(Component.literal("Grak").withStyle(ChatFormatting.RED));
            p.serverLevel().addFreshEntity(zombie);
            spawned.add(zombie);
            // The same red name without the nemesis mark draws no see-through text background.
            // Only the marked name on the next line must draw a plate.
            assertEquals(0, drawn("text_background_see_through"), "a plain name gets no plate");
            zombie.setCustomName(Component.literal(NemesisPlates.MARK + " Grak").withStyle(ChatFormatting.RED));
            assertTrue(drawn("text_background_see_through") > 0, "the nemesis plate");

            assertTrue(TestHost.cast(p, "irons_spellbooks:blaze_storm", zombie));
            TestHost.tick(1);
            assertTrue(drawn("magic_circle") > 0, "the cast circle");

            SchoolFamiliar familiar = SchoolFamiliar.create(p, "irons_spellbooks:fire", 1);
            p.serverLevel().addFreshEntity(familiar);
            spawned.add(familiar);
            // out of the camera, which it fades in front of
            familiar.moveTo(p.getX() - 3, p.getEyeY(), p.getZ());
            int alone = drawn("spell_atlas:textures/entity/familiar");
            assertTrue(alone > 0, "the familiar");
            // The zombie is moved before the bolt is made, so the bolt is created aimed at a
            // target twelve blocks from the player.
            zombie.setPos(p.getX() + 12, y, p.getZ());
            FamiliarBolt bolt = FamiliarBolt.create(familiar, p, zombie);
            p.serverLevel().addFreshEntity(bolt);
            spawned.add(bolt);
            // The bolt is drawn with the familiar's texture, so it shows up as a rise above the
            // count measured with the familiar alone.
            assertTrue(drawn("spell_atlas:textures/entity/familiar") > alone, "the bolt");
        } finally {
            // Cleanup runs even when an assertion fails, so later tests find neither these
            // entities nor the moved player.
            spawned.forEach(net.minecraft.world.entity.Entity::discard);
            p.setPos(x, y, z);
            TestHost.tick(1);
        }
    }

    @Test
    void aScrollsTooltipTakesItsSchoolsColours() {
        ItemStack scroll = new ItemStack(ItemRegistry.SCROLL.get());
        AbstractSpell icicle = SpellRegistry.getSpell("irons_spellbooks:icicle");
        ISpellContainer.set(scroll, ISpellContainer.createScrollContainer(icicle, 1, scroll));
        // The school's display colour is a plain RGB value with no alpha bits.
        int ice = icicle.getSchoolType().getDisplayName().getStyle().getColor().getValue();
        var colours = NeoForge.EVENT_BUS.post(new RenderTooltipEvent.Color(scroll, 0xF0100010, 0x505000FF, 0x5028007F));
        // The expected border start ORs in 0xF0000000: the alpha byte is fixed and the rest is the
        // school's colour, whatever border the event was posted with.
        assertEquals(0xF0000000 | ice, colours.getBorderStart());
        // A scroll with no spell container set must leave the posted colours alone, so 1, 2 and 3
        // come back in background, border start, border end order.
        colours = NeoForge.EVENT_BUS.post(new RenderTooltipEvent.Color(new ItemStack(ItemRegistry.SCROLL.get()), 1, 2, 3));
        assertEquals(List.of(1, 2, 3), List.of(colours.getBackground(), colours.getBorderStart(), colours.getBorderEnd()));
    }

    @Test
    void everyFxKindPlays() {
        ServerPlayer p = TestHost.serverPlayer();
        for (String kind : List.of("burst", "ring", "pillar", "implode", "shockwave", "confetti", "wobblering",
                "vortex", "spiral", "dome", "rise")) {
            // The count is read again for each kind, so each kind must add particles of its own
            // rather than pass on those left by an earlier kind.
            long before = client().level.particleCount();
            Fx.send(p.serverLevel(), kind, p.position(), 0x40A0FF, 0.8f, 2f);
            assertTrue(client().level.particleCount() > before, kind);
        }
    }
}
