package dev.zendera.spellatlas;

import static dev.zendera.spellatlas.ClientAtlasTest.key;
import static dev.zendera.spellatlas.ClientAtlasTest.mc;
import static dev.zendera.spellatlas.ClientAtlasTest.move;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.zendera.spellatlas.client.NemesisPlates;

import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import io.redspace.ironsspellbooks.registries.ItemRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.client.event.RenderTooltipEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/**
 * World rendering (C8): what a painted frame records per render type (cast circles, nemesis
 * plates, the familiar and its bolt), the scroll tooltip's colours, and the particles of each Fx
 * kind. Played far from spawn, where other tests leave mobs.
 */
class ClientWorldTest {
    /** Vertices drawn per render type whose name holds the text, in a fresh frame. */
    private static int drawn(String type) {
        mc().setScreen(null);
        mc().renderFrame();
        int n = 0;
        for (Map.Entry<RenderType, Integer> e : mc().renderBuffers().bufferSource().drawn().entrySet()) {
            if (e.getKey().toString().contains(type)) n += e.getValue();
        }
        return n;
    }

    @Test
    void circlesPlatesTheFamiliarAndBoltsAreDrawn() {
        ClientAtlasTest.grantAll();
        ServerPlayer p = TestHost.serverPlayer();
        double x = p.getX(), y = p.getY(), z = p.getZ();
        p.setPos(-4000, y, 4000);
        List<net.minecraft.world.entity.Entity> spawned = new ArrayList<>();
        try {
            TestHost.tick(1);
            Zombie zombie = EntityType.ZOMBIE.create(p.serverLevel());
            zombie.setPos(p.getX() + 4, y, p.getZ());
            zombie.setCustomName(Component.literal("Grak").withStyle(ChatFormatting.RED));
            p.serverLevel().addFreshEntity(zombie);
            spawned.add(zombie);
            assertEquals(0, drawn("text_background_see_through"), "a plain name gets no plate");
            zombie.setCustomName(Component.literal(NemesisPlates.MARK + " Grak").withStyle(ChatFormatting.RED));
            assertTrue(drawn("text_background_see_through") > 0, "the nemesis plate");

            assertTrue(ClientHudTest.cast(p, "irons_spellbooks:blaze_storm", zombie));
            assertTrue(drawn("magic_circle") > 0, "the cast circle");

            SchoolFamiliar familiar = SchoolFamiliar.create(p, "irons_spellbooks:fire", 1);
            p.serverLevel().addFreshEntity(familiar);
            spawned.add(familiar);
            int alone = drawn("spell_atlas:textures/entity/familiar");
            assertTrue(alone > 0, "the familiar");
            zombie.setPos(p.getX() + 12, y, p.getZ());
            FamiliarBolt bolt = FamiliarBolt.create(familiar, p, zombie);
            p.serverLevel().addFreshEntity(bolt);
            spawned.add(bolt);
            assertTrue(drawn("spell_atlas:textures/entity/familiar") > alone, "the bolt");
        } finally {
            spawned.forEach(net.minecraft.world.entity.Entity::discard);
            p.setPos(x, y, z);
            TestHost.tick(1);
        }
    }

    @Test
    void aScrollsTooltipTakesItsSchoolsColours() {
        ServerPlayer p = TestHost.serverPlayer();
        ItemStack scroll = new ItemStack(ItemRegistry.SCROLL.get());
        ISpellContainer.set(scroll, ISpellContainer.createScrollContainer(SpellRegistry.getSpell("irons_spellbooks:icicle"), 1, scroll));
        ItemStack old = p.getInventory().getItem(9);
        p.getInventory().setItem(9, scroll);
        List<Integer> borders = new ArrayList<>();
        Consumer<RenderTooltipEvent.Color> seen = e -> {
            if (e.getItemStack() == scroll) borders.add(e.getBorderStart());
        };
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, RenderTooltipEvent.Color.class, seen);
        try {
            mc().setScreen(null);
            key(GLFW.GLFW_KEY_E);
            TestHost.tick(1);
            InventoryScreen inv = (InventoryScreen) mc().screen;
            Slot slot = inv.getMenu().slots.stream().filter(s -> s.getItem() == scroll).findFirst().orElseThrow();
            move(inv.getGuiLeft() + slot.x + 8, inv.getGuiTop() + slot.y + 8);
            mc().renderFrame();
            int ice = SpellRegistry.getSpell("irons_spellbooks:icicle").getSchoolType().getDisplayName().getStyle().getColor().getValue();
            assertEquals(List.of(0xF0000000 | ice), borders);
        } finally {
            NeoForge.EVENT_BUS.unregister(seen);
            p.getInventory().setItem(9, old);
            move(0, 0);
            mc().setScreen(null);
        }
    }

    @Test
    void everyFxKindPlays() {
        ServerPlayer p = TestHost.serverPlayer();
        for (String kind : List.of("burst", "ring", "pillar", "implode", "shockwave", "confetti", "wobblering",
                "vortex", "spiral", "dome", "rise")) {
            long before = mc().level.particleCount();
            Fx.send(p.serverLevel(), kind, p.position(), 0x40A0FF, 0.8f, 2f);
            assertTrue(mc().level.particleCount() > before, kind);
        }
    }
}
