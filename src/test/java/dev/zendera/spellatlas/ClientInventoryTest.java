/*
 * Opens the inventory with E and clicks the mod's additions at offsets from the screen's GUI
 * bounds, then checks the server data, the client config and chat. Both tests run inside away,
 * which moves the player to x=4000, z=4000 and moves them back in finally. Config values, magnet
 * state, the joined rival and placed blocks are restored after each test.
 */
package dev.zendera.spellatlas;

import static dev.zendera.spellatlas.TestHost.click;
import static dev.zendera.spellatlas.TestHost.client;
import static dev.zendera.spellatlas.TestHost.key;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.zendera.spellatlas.client.InventoryPanel;

import java.util.List;

import net.minecraft.client.gui.screens.inventory.CraftingScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The inventory's additions: the magic panel and its magnet switch, the duel window, the table tabs. */
class ClientInventoryTest {
    private static InventoryScreen inventory() {
        client().setScreen(null);
        // The screen is cleared so E opens the inventory; the tick and the painted frame let the
        // panels lay themselves out before any clicks.
        key(GLFW.GLFW_KEY_E);
        TestHost.tick(1);
        client().renderFrame();
        return assertInstanceOf(InventoryScreen.class, client().screen);
    }

    /** Runs the test with the player far from spawn, where other tests leave players and blocks. */
    private static void away(Runnable test) {
        ServerPlayer p = TestHost.serverPlayer();
        double x = p.getX(), y = p.getY(), z = p.getZ();
        // Only x and z change; y is kept, so the player stays at the same height.
        p.setPos(4000, y, 4000);
        TestHost.tick(1);
        try {
            test.run();
        } finally {
            // The screen is closed and the position restored even when the test fails.
            client().setScreen(null);
            p.setPos(x, y, z);
            TestHost.tick(1);
        }
    }

    @Test
    void thePanelsMagnetAndFoldSwitchesAndTheDuelWindowAnswerClicks() {
        TestHost.grantAll();
        away(ClientInventoryTest::panelAndDuel);
    }

    private static void panelAndDuel() {
        ServerPlayer p = TestHost.serverPlayer();
        // The current settings and magnet state are saved here so they can be restored in finally.
        boolean stats = ClientConfig.INVENTORY_STATS.get(), folded = ClientConfig.INVENTORY_COLLAPSED.get();
        boolean off = p.getData(SpellAtlas.DISCOVERED).magnetOff();
        ServerPlayer rival = TestHost.join("Duelist");
        // The rival joins two blocks away, so the duel window has someone to list.
        rival.setPos(p.getX() + 2, p.getY(), p.getZ());
        ClientConfig.INVENTORY_STATS.set(true);
        try {
            InventoryScreen inv = inventory();
            Rect2i r = InventoryPanel.area(inv);
            // The magnet switch is 25 px in from the panel's right edge and 12 down; the click
            // must flip the state both on the server and in the synced client copy.
            click(r.getX() + r.getWidth() - 25, r.getY() + 12);
            assertEquals(!off, p.getData(SpellAtlas.DISCOVERED).magnetOff(), "the magnet switched");
            assertEquals(!off, ClientAtlas.cosmetics().magnetOff());
            // The fold switch is 12 px in from the right edge.
            click(r.getX() + r.getWidth() - 12, r.getY() + 11);
            assertEquals(!folded, ClientConfig.INVENTORY_COLLAPSED.get(), "the panel folded");

            // The duel button is 36 from the inventory's right edge and 5 below its top.
            int buttonX = inv.getGuiLeft() + inv.getXSize() - 36, buttonY = inv.getGuiTop() + 5;
            click(buttonX + 5, buttonY + 5);
            client().renderFrame();
            // the window lists the rival, alone here (the player is not on its own list)
            int h = 6 + 16 + 20 + Duels.OPTIONS.size() * 14 + 14 + 6;
            int top = Math.min(buttonY + 17, inv.height - h - 2);
            int row = top + 6 + 16 + 20 + Duels.OPTIONS.size() * 14;
            int before = rival.chatLog().size();
            // Clicks 16 from the inventory's right edge, 6 px into the rival's row.
            click(inv.getGuiLeft() + inv.getXSize() - 16, row + 6);
            // Only the rival's chat lines added since the click are checked for the challenge.
            List<String> told = TestHost.chat(rival).subList(before, rival.chatLog().size());
            assertTrue(told.stream().anyMatch(l -> l.startsWith(TestHost.player() + " (rating ")
                    && l.contains("challenges you to a duel!")), told.toString());
        } finally {
            ClientConfig.INVENTORY_STATS.set(stats);
            ClientConfig.INVENTORY_COLLAPSED.set(folded);
            ClientConfig.INVENTORY_COLLAPSED.save();
            // Puts the magnet back on the server side.
            LootMagnet.setOff(p, off);
            TestHost.logout(rival);
        }
    }

    @Test
    void aTableTabOpensTheTableWithItsTabsAndTheInventoryTabLeadsBack() {
        away(ClientInventoryTest::tableTabs);
    }

    private static void tableTabs() {
        ServerPlayer p = TestHost.serverPlayer();
        BlockPos pos = p.blockPosition().offset(2, 0, 0);
        // A crafting table is placed two blocks along x, so the table tab has a table to open.
        p.serverLevel().setBlockAndUpdate(pos, Blocks.CRAFTING_TABLE.defaultBlockState());
        boolean tabs = ClientConfig.TABLE_TABS.get();
        ClientConfig.TABLE_TABS.set(true);
        try {
            // 20 ticks let the new block reach the client before the tab strip is used.
            TestHost.tick(20);
            InventoryScreen inv = inventory();
            // The tab strip sits 14 px above the screen's top edge, and 40 px in is a table tab.
            int tabY = inv.getGuiTop() - 14;
            click(inv.getGuiLeft() + 40, tabY);
            // the game paints the inventory while the server's reply is on its way
            client().renderFrame();
            TestHost.tick(1);
            CraftingScreen table = assertInstanceOf(CraftingScreen.class, client().screen);
            client().renderFrame();
            // On the table screen the inventory tab is 13 px in along the same strip.
            click(table.getGuiLeft() + 13, table.getGuiTop() - 14);
            assertInstanceOf(InventoryScreen.class, client().screen, "the table has the tab strip");
            // The server must have switched back to the player's own inventory menu, not only the
            // client screen.
            assertEquals(p.inventoryMenu, p.containerMenu);
        } finally {
            ClientConfig.TABLE_TABS.set(tabs);
            // The table is removed so the spot is clear for later runs.
            p.serverLevel().setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
        }
    }
}
