/*
 * Checks the mod's data-driven content end to end: JSON files are written to the config folder,
 * /reload is run, then the server's loaded lists and the copies sent to ClientAtlas are read.
 * configFiles is the shared helper. It writes the files, reloads, and returns an AutoCloseable
 * whose close deletes them and reloads again, so tests that edit config use it in
 * try-with-resources. Other tests drive gear sets through equipment slots and ticks, pack goals
 * through a kill, a chest and casts, and table opening and map waypoints through payloads sent
 * from the client.
 */
package dev.zendera.spellatlas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.redspace.ironsspellbooks.api.registry.AttributeRegistry;
import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.CastSource;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

/** The data jobs: the loaders and their config overlay, gear sets, pack goals, remote tables, waypoints. */
class DataTest {

    /** Writes the files (config-relative path to content), runs /reload, and returns a cleanup that undoes both. */
    private static AutoCloseable configFiles(Map<String, String> files) throws IOException {
        // The client is brought up first so the reload below also reaches ClientAtlas.
        TestHost.client();
        List<Path> written = new ArrayList<>();
        for (var e : files.entrySet()) {
            // Keys are paths relative to the config folder, such as "sets/wayfarer.json".
            Path file = ConfigFiles.dir().resolve(e.getKey());
            Files.writeString(file, e.getValue());
            written.add(file);
        }
        // One reload after all files are written, so a single load sees every edit together.
        TestHost.chat("/reload");
        return () -> {
            // A deleted copy of a shipped file comes back as the shipped one on the next load.
            for (Path file : written) Files.deleteIfExists(file);
            TestHost.chat("/reload");
        };
    }

    /**
     * Ids of the sets the server currently has loaded, in load order.
     */
    private static List<String> setIds() {
        return SetBonuses.sets().stream().map(SetBonuses.GearSet::id).toList();
    }

    /** Shipped files and the edited copies are read, "enabled": false drops an entry, and the client gets it all again. */
    @Test
    void loadersReadShippedFilesAndEditedCopiesAndResendThem() throws Exception {
        // Each file tests one loader rule: a shipped set switched off, an edit with one unknown
        // item, a cut-off JSON file, a bonus with no pieces count, a shipped reaction switched
        // off, a new school relation and a new pack goal.
        Map<String, String> files = new LinkedHashMap<>();
        files.put("sets/wayfarer.json", "{\"enabled\": false}");
        files.put("sets/data_robes.json", "{\"title\": \"Robes\", \"items\": [\"minecraft:bow\", \"nomod:hat\"],"
                + " \"bonuses\": [{\"pieces\": 1, \"mana\": 5}]}");
        // The broken file must not stop the others from loading; the assertions below still find
        // every other edit.
        files.put("sets/data_broken.json", "{\"items\": [");
        files.put("sets/data_no_pieces.json", "{\"items\": [\"minecraft:bow\"], \"bonuses\": [{\"mana\": 5}]}");
        files.put("reactions/holy_blood.json", "{\"enabled\": false}");
        files.put("relations/data_ice_ender.json",
                "{\"first\": [\"irons_spellbooks:ice\"], \"second\": [\"irons_spellbooks:ender\"]}");
        files.put("goals/data_casts.json", "{\"kind\": \"cast_mod\", \"target\": \"irons_spellbooks\", \"count\": 3}");
        try (AutoCloseable undo = configFiles(files)) {
            // The server's view: the edit and the shipped set, without the switched-off one.
            assertTrue(setIds().containsAll(List.of("spell_atlas:pyromancer", "spell_atlas:data_robes")), setIds().toString());
            assertFalse(setIds().contains("spell_atlas:wayfarer"));
            assertEquals(List.of("minecraft:bow"), ClientAtlas.gearSet("spell_atlas:data_robes").items(),
                    "the unknown item is dropped");
            // The bonus without "pieces" is dropped, and its set stays with an empty bonus list
            // rather than being refused as a whole.
            assertEquals(List.of(), ClientAtlas.gearSet("spell_atlas:data_no_pieces").bonuses(), "the broken bonus is left out");
            assertTrue(Reactions.active().stream().noneMatch(r -> r.id().toString().equals("spell_atlas:holy_blood")));
            assertTrue(SchoolRelations.relations().stream().anyMatch(r -> r.first().equals(List.of("irons_spellbooks:ice"))));
            assertTrue(PackGoals.active().stream().anyMatch(g -> g.id().equals("spell_atlas:data_casts")));

            // The client's view, sent again after the reload.
            assertTrue(ClientAtlas.setDisabled("spell_atlas:wayfarer"));
            assertNull(ClientAtlas.reaction("spell_atlas:holy_blood"));
            assertNotNull(ClientAtlas.reaction("spell_atlas:fire_ice"));
            assertTrue(ClientAtlas.relations().relations().stream()
                    .anyMatch(r -> r.second().equals(List.of("irons_spellbooks:ender"))));
            assertTrue(ClientAtlas.packGoals().goals().stream().anyMatch(g -> g.id().equals("spell_atlas:data_casts")));

            // Operators learn of the entries that cannot work.
            List<String> check = TestHost.chat("/spellatlas validate all");
            // A set without usable bonuses is an error. An item from an absent mod is only a note,
            // which is why "validate all" is used.
            assertTrue(check.stream().anyMatch(l -> l.startsWith("E sets/spell_atlas:data_no_pieces")), check.toString());
            assertTrue(check.contains("I sets/spell_atlas:data_robes: item \"nomod:hat\" is not here (mod not installed)"),
                    check.toString());
        }
        // Closing the undo deleted the copies and reloaded, so the shipped entries return and the
        // test-only set is gone from the client.
        assertTrue(setIds().contains("spell_atlas:wayfarer"), "the shipped set is back once its copy is gone");
        assertNotNull(ClientAtlas.reaction("spell_atlas:holy_blood"));
        assertNull(ClientAtlas.gearSet("spell_atlas:data_robes"));
    }

    /** Two sets worn at once give their bonuses and the complete one its aura; switching one off or taking them off removes it. */
    @Test
    void wornSetsGiveBonusesAndAuraUntilTakenOff() throws Exception {
        ServerPlayer p = TestHost.join("SetWearer");
        ServerPlayer dev = TestHost.serverPlayer();
        // The new player stands at the host player's position, so the host's client sees the aura
        // effects and they reach the onFx hook.
        p.moveTo(dev.getX(), dev.getY(), dev.getZ());
        List<String> fx = new ArrayList<>();
        Consumer<Fx.Payload> before = ClientAtlas.onFx;
        // The hook is replaced with one that records only each effect's kind, and it is restored
        // in finally.
        ClientAtlas.onFx = payload -> fx.add(payload.kind());
        try {
            double mana = p.getAttributeValue(AttributeRegistry.MAX_MANA);
            double fire = p.getAttributeValue(AttributeRegistry.FIRE_SPELL_POWER);
            double cooldown = p.getAttributeValue(AttributeRegistry.COOLDOWN_REDUCTION);
            // Iron helmet and chestplate make two wayfarer pieces. The pyromancer items held in
            // the main and off hand count as two pyromancer pieces, as the fire bonus shows.
            p.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.IRON_HELMET));
            p.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.IRON_CHESTPLATE));
            p.setItemSlot(EquipmentSlot.MAINHAND, stack("irons_spellbooks:pyromancer_helmet"));
            p.setItemSlot(EquipmentSlot.OFFHAND, stack("irons_spellbooks:pyromancer_boots"));
            // Each change waits 21 ticks before reading attributes, giving the set check time to
            // run.
            TestHost.tick(21);
            assertEquals(mana + 25, p.getAttributeValue(AttributeRegistry.MAX_MANA), 1e-9, "wayfarer, 2 pieces");
            assertEquals(fire + 0.10, p.getAttributeValue(AttributeRegistry.FIRE_SPELL_POWER), 1e-9, "pyromancer, 2 pieces");
            // Cooldown is unchanged at two pieces; the wayfarer cooldown bonus needs four.
            assertEquals(cooldown, p.getAttributeValue(AttributeRegistry.COOLDOWN_REDUCTION), 1e-9);
            assertFalse(fx.contains("spiral"), "no set is complete yet");

            // Legs and feet bring wayfarer to four pieces, which adds the cooldown bonus and makes
            // the set complete, so the spiral aura appears.
            p.setItemSlot(EquipmentSlot.LEGS, new ItemStack(Items.IRON_LEGGINGS));
            p.setItemSlot(EquipmentSlot.FEET, new ItemStack(Items.IRON_BOOTS));
            TestHost.tick(21);
            assertEquals(cooldown + 0.05, p.getAttributeValue(AttributeRegistry.COOLDOWN_REDUCTION), 1e-9, "wayfarer, 4 pieces");
            assertTrue(fx.contains("spiral"), "the other player sees the aura of the complete set");

            // With pyromancer switched off, the fire bonus goes away while the items are still
            // worn.
            try (AutoCloseable undo = configFiles(Map.of("sets/pyromancer.json", "{\"enabled\": false}"))) {
                TestHost.tick(21);
                assertEquals(fire, p.getAttributeValue(AttributeRegistry.FIRE_SPELL_POWER), 1e-9, "pyromancer switched off");
            }
            // The replacement pyromancer set keeps the helmet but gives ice power, so fire power
            // is back at its base value.
            try (AutoCloseable undo = configFiles(Map.of("sets/pyromancer.json", "{\"items\": [\"irons_spellbooks:pyromancer_helmet\"],"
                    + " \"bonuses\": [{\"pieces\": 1, \"school\": \"irons_spellbooks:ice\", \"power\": 0.1}]}"))) {
                TestHost.tick(21);
                assertEquals(fire, p.getAttributeValue(AttributeRegistry.FIRE_SPELL_POWER), 1e-9, "the bonus moved to ice");
            }

            // Every slot is emptied, the first 21 ticks let bonuses be removed, and the effect
            // list is cleared.
            for (EquipmentSlot slot : EquipmentSlot.values()) p.setItemSlot(slot, ItemStack.EMPTY);
            TestHost.tick(21);
            fx.clear();
            // The last 8 ticks are then watched, so an aura still running would show up as a new
            // entry.
            TestHost.tick(8);
            assertEquals(mana, p.getAttributeValue(AttributeRegistry.MAX_MANA), 1e-9);
            assertEquals(fire, p.getAttributeValue(AttributeRegistry.FIRE_SPELL_POWER), 1e-9);
            assertEquals(cooldown, p.getAttributeValue(AttributeRegistry.COOLDOWN_REDUCTION), 1e-9);
            assertEquals(List.of(), fx, "the aura stops");
        } finally {
            ClientAtlas.onFx = before;
            TestHost.logout(p);
        }
    }

    private static ItemStack stack(String id) {
        return new ItemStack(TestHost.item(id));
    }

    /** Kill, chest, discover and cast goals progress through the game's events and pay once finished. */
    @Test
    void packGoalsProgressFromTheGameAndPay() throws Exception {
        Map<String, String> files = new LinkedHashMap<>();
        files.put("goals/data_discover.json", "{\"kind\": \"discover_mod\", \"target\": \"irons_spellbooks\", \"points\": 1}");
        // The discover goal and a cast goal needing 2 casts of Iron's spells are each worth 1
        // point. The file with kind "fly" must be rejected without stopping the others.
        files.put("goals/data_cast.json", "{\"kind\": \"cast_mod\", \"target\": \"irons_spellbooks\", \"count\": 2, \"points\": 1}");
        files.put("goals/data_bad.json", "{\"kind\": \"fly\", \"target\": \"x\"}");
        ServerPlayer p = TestHost.join("GoalHunter");
        try (AutoCloseable undo = configFiles(files)) {
            // The dead king is killed by a player attack for the shipped kill goal.
            Entity king = EntityType.byString("irons_spellbooks:dead_king").orElseThrow().create(p.level());
            king.moveTo(p.getX() + 2, p.getY(), p.getZ(), 0, 0);
            p.level().addFreshEntity(king);
            ((LivingEntity) king).hurt(p.damageSources().playerAttack(p), 1000);

            chest(p, 2, "irons_spellbooks:chests/citadel/treasure");
            // Opening an unlooted Iron's chest counts 1 toward the shipped chest goal.
            assertEquals(1, p.getData(SpellAtlas.DISCOVERED).goals().get("spell_atlas:irons_spellbooks_chests_0"),
                    "the Iron's chest counts");

            // Two scroll casts of Iron's spells meet the cast goal's count of 2 and give the
            // discovery the discover goal needs.
            assertTrue(SpellRegistry.getSpell("irons_spellbooks:firebolt").cast(p, 1, CastSource.SCROLL, null));
            assertTrue(SpellRegistry.getSpell("irons_spellbooks:icicle").cast(p, 1, CastSource.SCROLL, null));

            AtlasData data = p.getData(SpellAtlas.DISCOVERED);
            // Finished goals are recorded as "goal:" plus the goal id in the claimed set.
            for (String goal : List.of("irons_spellbooks_kill_dead_king", "data_discover", "data_cast")) {
                assertTrue(data.claimed().contains("goal:spell_atlas:" + goal), goal + " " + data.claimed());
            }
            assertEquals(3 * 3, p.getInventory().countItem(TestHost.item("irons_spellbooks:arcane_essence")),
                    "each finished goal rolls its reward");
            List<String> chat = TestHost.chat(p);
            assertTrue(chat.contains("Pack goal done: Defeat 1 Dead King"), chat.toString());
            assertTrue(chat.contains("Pack goal done: Cast 2 spells of Iron's Spells 'n Spellbooks"), chat.toString());
            // The kill goal pays 10 points and each data goal 1, in the order they finished.
            assertEquals(List.of("+10 Arcane Points (pack goal)", "+1 Arcane Points (pack goal)", "+1 Arcane Points (pack goal)"),
                    chat.stream().filter(l -> l.endsWith("(pack goal)")).toList());
        } finally {
            TestHost.logout(p);
        }
    }

    /** A right click on a chest still holding its loot table, as the game posts it. */
    private static void chest(ServerPlayer p, int dx, String table) {
        // The chest is placed dx blocks along x from the player.
        BlockPos pos = p.blockPosition().offset(dx, 0, 0);
        // A fresh block entity is given the loot table, so it still counts as unopened loot.
        ChestBlockEntity chest = new ChestBlockEntity(pos, Blocks.CHEST.defaultBlockState());
        chest.setLootTable(ResourceKey.create(Registries.LOOT_TABLE, ResourceLocation.parse(table)));
        // The block is placed first, then the block entity holding the loot table is put on it.
        p.level().setBlockAndUpdate(pos, Blocks.CHEST.defaultBlockState());
        p.level().setBlockEntity(chest);
        // The event is posted straight to the bus with no hit result, instead of going through a
        // real click.
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(p, InteractionHand.MAIN_HAND, pos, null));
    }

    /** The client's OpenTable opens a listed table in range, and nothing out of range or unlisted. */
    @Test
    void openTableUsesOnlyListedTablesInRange() {
        ServerPlayer p = TestHost.serverPlayer();
        BlockPos near = p.blockPosition().offset(2, 1, 0);
        BlockPos far = p.blockPosition().offset(12, 1, 0);
        // The configured list is kept so it can be restored; the test sets it to a furnace-only
        // list in between.
        List<? extends String> tables = AtlasConfig.TABLE_BLOCKS.get();
        // Closing leaves the player's own InventoryMenu open, which is what a refused request
        // leaves in place.
        p.closeContainer();
        try {
            for (BlockPos pos : List.of(near, far)) p.level().setBlockAndUpdate(pos, Blocks.CRAFTING_TABLE.defaultBlockState());
            // Twelve blocks away is out of range, so the listed crafting table is not opened.
            PacketDistributor.sendToServer(new AtlasPayloads.OpenTable(far));
            assertInstanceOf(InventoryMenu.class, p.containerMenu, "out of range");
            // With only the furnace listed, the crafting table two blocks away is refused even
            // though it is in range.
            AtlasConfig.TABLE_BLOCKS.set(List.of("minecraft:furnace"));
            PacketDistributor.sendToServer(new AtlasPayloads.OpenTable(near));
            assertInstanceOf(InventoryMenu.class, p.containerMenu, "not listed");
            AtlasConfig.TABLE_BLOCKS.set(tables);
            // With the list restored, the nearby crafting table opens its crafting menu.
            PacketDistributor.sendToServer(new AtlasPayloads.OpenTable(near));
            assertInstanceOf(CraftingMenu.class, p.containerMenu, "a listed table in range");
        } finally {
            // Config, menus, screen and blocks are all restored here, so a failed check leaves
            // nothing behind for later tests.
            AtlasConfig.TABLE_BLOCKS.set(tables);
            p.closeContainer();
            TestHost.client().setScreen(null);
            for (BlockPos pos : List.of(near, far)) p.level().setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
        }
    }

    /** The client's map mods are remembered, and lairs and rifts reach those maps as chat lines. */
    @Test
    void waypointsReachTheReportedMaps() {
        ServerPlayer p = TestHost.serverPlayer();
        Entity zombie = TestHost.spawn(EntityType.ZOMBIE, p);
        Nemeses nemeses = Nemeses.get(TestHost.server());
        try {
            // The client reports both map mods, so new lairs are sent in both waypoint formats.
            PacketDistributor.sendToServer(new AtlasPayloads.MapMods(true, true));
            assertTrue(Waypoints.hasMap(p));
            List<String> born = TestHost.chat("/spellatlas nemesis create " + TestHost.player());
            Nemeses.Nemesis made = nemeses.all().getLast();
            // The Xaero line carries the lair name, the letter L and the lair's x, y and z. The
            // JourneyMap line carries the same name and position with the overworld dimension.
            String lair = "Lair " + made.first;
            String xaero = "xaero-waypoint:" + lair + ":L:" + made.lair.getX() + ":" + made.lair.getY() + ":"
                    + made.lair.getZ() + ":4:false:0:Internal-overworld-waypoints";
            String journeymap = "[name:\"" + lair + "\", x:" + made.lair.getX() + ", y:" + made.lair.getY() + ", z:"
                    + made.lair.getZ() + ", dim:minecraft:overworld]";
            assertTrue(born.containsAll(List.of(xaero, journeymap)), born.toString());

            // Now only JourneyMap is reported, so the rift waypoint comes in that format alone.
            PacketDistributor.sendToServer(new AtlasPayloads.MapMods(false, true));
            List<String> opened = TestHost.chat("/spellatlas anomaly start");
            assertTrue(opened.stream().anyMatch(l -> l.startsWith("[name:\"Anomaly ")), opened.toString());
            assertTrue(opened.stream().noneMatch(l -> l.startsWith("xaero-waypoint:")), "no Xaero's map any more");

            // With neither map reported the server forgets the map, and a requested rift waypoint
            // adds no chat line.
            PacketDistributor.sendToServer(new AtlasPayloads.MapMods(false, false));
            assertFalse(Waypoints.hasMap(p));
            int size = TestHost.client().gui.getChat().getMessages().size();
            PacketDistributor.sendToServer(new AtlasPayloads.RiftWaypoint(0));
            assertEquals(size, TestHost.client().gui.getChat().getMessages().size(), "no map, no waypoint");
        } finally {
            // Every rift opened here and every nemesis aimed at this player are removed, along
            // with the zombie.
            TestHost.chat("/spellatlas anomaly stop all");
            nemeses.all().stream().filter(n -> p.getUUID().equals(n.target))
                    .forEach(n -> TestHost.chat("/spellatlas nemesis remove " + n.id));
            zombie.discard();
        }
    }
}
