/*
 * Runs the start twice, each in a child JVM of its own, and checks the "@key=value" results that
 * each child prints. One child has every optional mod in MODS reported loaded and the other has
 * EMI alone. The @BeforeAll method starts both children before it waits on either, so the two runs
 * overlap. results turns each child's stdout file into a map and adds the exit code and a log,
 * then deletes the child's folder. Every test reads its keys through get, so a crashed or
 * timed-out child fails each test with its log. Child runs its steps in a fixed order on shared
 * client, player and level fields, and later steps rely on what earlier ones left behind.
 */
package dev.zendera.spellatlas;

import static dev.zendera.spellatlas.TestHost.call;
import static dev.zendera.spellatlas.TestHost.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.zendera.arcaneframework.codex.CodexHub;
import dev.zendera.arcaneframework.codex.client.Rect;
import dev.zendera.arcaneframework.codex.client.ScreenIcons;
import dev.zendera.artificersalmanac.api.ArtificersAlmanacApi;
import dev.zendera.artificersalmanac.api.ArtificersAlmanacClientApi;
import dev.zendera.spellatlas.api.SpellAtlasClientApi;
import dev.zendera.spellatlas.client.AtlasScreen;
import dev.zendera.spellatlas.client.InventoryPanel;
import dev.zendera.spellatlas.client.SpellCard;
import dev.zendera.spellatlas.client.StatsPanel;

import io.redspace.ironsspellbooks.api.registry.AttributeRegistry;
import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.registries.ItemRegistry;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.main.Main;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.mixin.TransformingClassLoader;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import noobanidus.mods.lootr.common.block.entity.LootrChestBlockEntity;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import software.bernie.geckolib.renderer.GeoReplacedEntityRenderer;

/**
 * Each optional mod's integration, the Arcane Framework's hub and the inventory slots, with the mod
 * reported loaded and without it where the mod's code checks for it. ModList is fixed per JVM and
 * the slot mixins are applied only inside the start's transforming class loader, so both settings
 * run the start in a JVM of their own ({@link Child}): one with every optional mod (and a backpack mod), one
 * with EMI alone (no JEI, so EMI's path). Loading those mods in the shared test JVM would change
 * what the other tests see (titles, challenge kinds, curio slots, particles, renderers).
 */
class IntegrationTest {
    /**
     * Comma-separated mod ids handed to the first child through the standin.mods setting; the
     * second child gets "emi" alone.
     */
    private static final String MODS = "jade,jei,curios,sophisticatedbackpacks,geckolib,lodestone,lambdynlights,artificers_almanac,lootr";
    private static Map<String, String> with;
    private static Map<String, String> without;

    @BeforeAll
    static void runTheStartWithAndWithoutTheMods() throws Exception {
        // Each run gets its own temporary folder, which serves as its game folder and holds its
        // out.txt and err.txt.
        Path a = Files.createTempDirectory("spell_atlas-integration-with");
        Path b = Files.createTempDirectory("spell_atlas-integration-without");
        // Both children are started before either is waited on, so the two runs proceed side by
        // side; results then waits for each in turn.
        Process withRun = child(MODS, a);
        Process withoutRun = child("emi", b);
        with = results(withRun, a);
        without = results(withoutRun, b);
    }

    /**
     * Child receives the folder as its only argument (args[0]). Its output goes to files rather
     * than pipes, so an unread pipe cannot stall it, and the text is still there to parse after
     * the process exits.
     */
    private static Process child(String mods, Path dir) throws IOException {
        return TestHost.ownJvm("standin.mods=" + mods, Child.class, dir.toString())
                .redirectOutput(dir.resolve("out.txt").toFile()).redirectError(dir.resolve("err.txt").toFile()).start();
    }

    private static Map<String, String> results(Process p, Path dir) throws Exception {
        // Waits at most five minutes, and kills and reaps a child that overruns, so the exitValue
        // call below always has a finished process.
        if (!p.waitFor(5, TimeUnit.MINUTES)) p.destroyForcibly().waitFor();
        List<String> out = Files.readAllLines(dir.resolve("out.txt"), StandardCharsets.UTF_8);
        Map<String, String> map = new HashMap<>();
        for (String line : out) {
            // Only lines that start with "@" and contain "=" are kept; the key ends at the first
            // "=". For example, "@jade.lines=spell_atlas:school=School: Fire | ..." yields the key
            // "jade.lines" with everything after that first "=" as its value. Log lines and stack
            // traces are skipped, and a repeated key keeps its last value.
            int eq = line.indexOf('=');
            if (line.startsWith("@") && eq > 0) map.put(line.substring(1, eq), line.substring(eq + 1));
        }
        // These entries are put last, so a printed "@exit" or "@log" line would be overwritten.
        // The log is the whole stdout plus the tail of stderr, and it serves as the failure
        // message in the tests.
        map.put("exit", String.valueOf(p.exitValue()));
        map.put("log", String.join("\n", out) + "\n" + tail(dir.resolve("err.txt")));
        // Deletes the folder. Reverse order sorts every path after its parent's prefix into the
        // front, so files and subfolders are removed before the folder that holds them. The walk's
        // stream is closed by try-with-resources.
        try (Stream<Path> files = Files.walk(dir)) {
            for (Path file : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(file);
        }
        return map;
    }

    private static String tail(Path file) throws IOException {
        List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        // Keeps the last 40 lines; Math.max makes a shorter file come back whole, e.g. 12 lines
        // give subList(0, 12).
        return String.join("\n", lines.subList(Math.max(0, lines.size() - 40), lines.size()));
    }

    /**
     * Checks the exit code before the key, so a child that crashed or was killed reports its log
     * instead of a bare missing-key message.
     */
    private static String get(Map<String, String> run, String key) {
        assertEquals("0", run.get("exit"), run.get("log"));
        assertTrue(run.containsKey(key), key + " missing:\n" + run.get("log"));
        return run.get(key);
    }

    @Test
    void jadeShowsTheMobLinesAndTheServerData() {
        assertEquals("spell_atlas:school=School: Fire | spell_atlas:hunter=Hunter tier 0 / 3 (1 kills), next at 10"
                + " | spell_atlas:scrolls=Drops 1 unknown scrolls | spell_atlas:scaling=Scaled: tier 2 (elite)"
                + " | spell_atlas:nemesis=Nemesis (Scout)", get(with, "jade.lines"));
        // The scaling entry [2,1] matches the Difficulty.Scale(2, true) that the jade step sets on
        // the second zombie, with the boolean written as 1.
        assertEquals("{\"spell_atlas:scaling\":[I;2,1],\"spell_atlas:nemesis\":[I;1]}", get(with, "jade.data"));
    }

    @Test
    void jeiKeepsClearOfThePanelsAndAnIconClickAsksJeiOrElseEmi() {
        // The panels' areas exactly, as JEI's overlay reads them from the mod's handler.
        assertEquals(get(with, "panel.areas"), get(with, "jei.kept"));
        // Without this check, the equality above would also pass if neither the panels nor JEI
        // reported any area.
        assertTrue(!get(with, "panel.areas").isEmpty(), with.get("log"));
        // A right click on an item icon asks for its uses, a left click for its recipes.
        String item = get(with, "icon");
        // The right click comes first, so the uses request (INPUT) is listed before the recipes
        // request (OUTPUT). In this run EMI receives nothing.
        assertEquals("INPUT " + item + ", OUTPUT " + item, get(with, "jei.shown"));
        assertEquals("", get(with, "emi.shown"));
        item = get(without, "icon");
        // In the run without JEI, the same two clicks reach EMI in the same order.
        assertEquals("uses " + item + ", recipes " + item, get(without, "emi.shown"));
    }

    @Test
    void theMixinsAddTheSpellbookSlotAndWithABackpackModTheBackSlot() {
        // The slots are listed from index 46 on. The vanilla inventory menu holds 46 slots (0 to
        // 45), so these are the slots the mixins add. The second slot appears only when the
        // backpack mod is present.
        assertEquals("SpellbookSlot@77,44, CurioInventorySlot@77,8", get(with, "slots"));
        assertEquals("SpellbookSlot@77,44", get(without, "slots"));
    }

    @Test
    void curiosHoldsTheSpellbookAndItsModifierIsNamedInTheBonusSources() {
        // active, takes a spell book, takes something else
        assertEquals("true,true,false", get(with, "curios.book"));
        assertEquals("true", get(with, "curios.back"));
        // The base max mana of 100, plus 200 from the Necronomicon placed in the slot.
        assertEquals("300.0", get(with, "curios.mana"));
        assertEquals("Necronomicon +200", get(with, "curios.sources"));
        assertEquals("false,false,false", get(without, "curios.book"));
        // In this run the slot is inactive, so the book that is set into it adds nothing and max
        // mana stays at 100.
        assertEquals("100.0", get(without, "curios.mana"));
    }

    @Test
    void geckoLibDrawsTheFamiliarWithItsAnimations() {
        assertEquals("dev.zendera.spellatlas.client.geo.FamiliarGeo$Renderer", get(with, "geo.renderer"));
        assertEquals("spell_atlas:geo/familiar/flame.geo.json", get(with, "geo.model"));
        // hovering, then a foe hurt, then a cast
        assertEquals("animation.familiar.idle, animation.familiar.fight, animation.familiar.cast", get(with, "geo.animations"));
        assertEquals("dev.zendera.spellatlas.client.FamiliarRenderer", get(without, "geo.renderer"));
    }

    @Test
    void lodestoneMakesTheFxParticlesAndTheShake() {
        // Lodestone particles, vanilla particles, shakes from one implode effect.
        String[] w = get(with, "lodestone").split(",");
        // The three fields are the Lodestone particles, the vanilla particles and the active
        // shakes. With Lodestone, it is at least 70 of its own particles and one shake; the
        // vanilla count is not checked.
        assertTrue(Integer.parseInt(w[0]) >= 70, with.get("lodestone"));
        assertEquals("1", w[2], with.get("lodestone"));
        String[] wo = get(without, "lodestone").split(",");
        assertEquals("0", wo[0], without.get("lodestone"));
        // Without Lodestone, the effect produces no Lodestone particles and no shake, and at least
        // 70 vanilla particles instead.
        assertTrue(Integer.parseInt(wo[1]) >= 70, without.get("lodestone"));
        assertEquals("0", wo[2], without.get("lodestone"));
    }

    @Test
    void dynamicLightsLightTheFamiliar() {
        // tier 4: 11 + 4, capped at 15
        assertEquals("15", get(with, "light"));
        assertEquals("0", get(without, "light"));
    }

    @Test
    void artificersAlmanacFeedsTitlesPerksChallengesLootPointsStatsNotesAndTheLink() {
        assertEquals("[artificers_almanac:apprentice_smith, artificers_almanac:seal_breaker]", get(with, "almanac.titles"));
        // three seals at 3 points each, and the weekly challenge they finish (break_seal:3)
        String challenges = get(with, "almanac.challenges");
        // The three seals give 3 × 3 = 9 points, so the other 5 of the 14 come from the challenge
        // they complete.
        assertEquals("14", get(with, "almanac.points"), challenges);
        assertEquals("Almanac perk artifice_tinkerer", get(with, "almanac.perk"));
        // At least one challenge of an almanac kind has progress starting with 1 to 9, and none of
        // them is at 0.
        assertTrue(challenges.matches(".*(forge_part|salvage|identify_scroll|break_seal):[1-9].*"), challenges);
        assertTrue(!challenges.matches(".*(forge_part|salvage|identify_scroll|break_seal):0.*"), challenges);
        assertEquals("1", get(with, "almanac.bonus"));
        // These counts match the progress calls in the almanac step: forged 1, salvaged 1, seals
        // 3; assembled is never called, so it stays 0.
        assertTrue(get(with, "almanac.rows").contains("Parts forged=1, Items assembled=0, Items salvaged=1, Seals broken=3"),
                with.get("almanac.rows"));
        assertEquals("Imbued at level 3", get(with, "almanac.note"));
        assertEquals("1", get(with, "almanac.opened"));
        assertEquals("1 sections, 1 notes, 1 links", get(with, "almanac.parts"));
        assertEquals("[]", get(without, "almanac.titles"));
        assertEquals("0", get(without, "almanac.points"));
        assertTrue(!get(without, "almanac.challenges").matches(".*(forge_part|salvage|identify_scroll|break_seal).*"));
        assertEquals("0", get(without, "almanac.bonus"));
        assertEquals("0 sections, 0 notes, 0 links", get(without, "almanac.parts"));
    }

    @Test
    void lootrChestCountsOncePerPlayerForPackGoalsAndRumours() {
        // goals and rumours of the player after two opens, then of another player after one
        assertEquals("1,1,1,1", get(with, "lootr"));
        // Without Lootr, each of the player's two right clicks counts, giving 2 goals and 2
        // rumours, while the other player has 1 and 1. With Lootr, the player's second open adds
        // nothing.
        assertEquals("2,2,1,1", get(without, "lootr"));
    }

    @Test
    void arcaneFrameworkListsTheAtlasPlacesItsIconOnceAndTheHubTabsLeadThere() {
        assertEquals("spell_atlas:atlas=Spell Atlas", get(with, "arcane.books"));
        // The icon's placement is checked only in the run with the mods.
        assertEquals("spell_atlas:atlas@0.372,0.347", get(with, "arcane.icon"));
        // removed by the player, then a second login: not placed again
        assertEquals("", get(with, "arcane.icon.rejoin"));
        assertEquals("CodexHubScreen", get(with, "arcane.hub"));
        assertEquals("AtlasScreen GUIDE", get(with, "arcane.open"));
    }

    /**
     * The start in a JVM of its own, inside its transforming class loader: boots the host in the
     * folder given, joins the world, plays each integration's part and prints "@key=value" lines.
     */
    public static final class Child {
        /**
         * State shared by every step. main sets all of it before the first step runs.
         */
        private static Minecraft mc;
        private static ServerPlayer sp;
        private static ServerLevel level;

        public static void main(String[] args) throws Throwable {
            // When relaunch returns true, the class has already been run again inside
            // TransformingClassLoader, so this outer call stops. Only that inner run has the slot
            // mixins.
            if (TransformingClassLoader.relaunch(Child.class, args)) return;
            mc = TestHost.boot(Path.of(args[0]));
            sp = TestHost.serverPlayer();
            level = sp.serverLevel();
            // The order matters. jade creates the nemesis that almanac later slays. arcane
            // disconnects and rejoins the world, so it must run last. The recipes step reports
            // errors under "jei".
            step("lootr", Child::lootr);
            step("jade", Child::jade);
            step("slots", Child::slots);
            step("lodestone", Child::lodestone);
            step("familiar", Child::familiar);
            step("almanac", Child::almanac);
            step("jei", Child::recipes);
            step("arcane", Child::arcane);
            // Exits with 0 whatever the steps did. A failed step reaches the tests as an ".error"
            // line in the log and as missing keys, not through the exit code.
            mc.destroy();
            System.exit(0);
        }

        private interface Step {
            void run() throws Exception;
        }

        /**
         * Catches any Throwable, so one failing step cannot keep the later steps from running. The
         * error goes to stdout, so it lands in out.txt and therefore in the log.
         */
        private static void step(String name, Step step) {
            try {
                step.run();
            } catch (Throwable e) {
                System.out.println("@" + name + ".error=" + e);
                e.printStackTrace(System.out);
            }
        }

        private static void result(String key, Object value) {
            // The value is turned into text by string concatenation, so a null prints as "null".
            System.out.println("@" + key + "=" + value);
        }

        /**
         * Spawns a zombie at the player's height, offset dx and dz blocks from the player.
         */
        private static Zombie zombie(double dx, double dz) {
            Zombie z = EntityType.ZOMBIE.create(level);
            z.moveTo(sp.getX() + dx, sp.getY(), sp.getZ() + dz);
            level.addFreshEntity(z);
            return z;
        }

        /** Clicks at a GUI position, and the game runs a tick. */
        private static void click(double x, double y, int button) {
            TestHost.click(x, y, button);
            Main.tick(1);
        }

        private static void rightClickBlock(ServerPlayer player, BlockPos pos) {
            // Posts the interaction event straight to the event bus with no hit result, without
            // going through a real click on the block.
            NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, pos, null));
        }

        private static String goalsAndRumours(ServerPlayer player) {
            AtlasData data = player.getData(SpellAtlas.DISCOVERED);
            // A goal that was never recorded counts as 0.
            return data.goals().getOrDefault("spell_atlas:irons_spellbooks_chests_0", 0) + "," + data.rumours().size();
        }

        /** A Lootr chest right-clicked twice by the player, then once by another. */
        private static void lootr() {
            // Set before any opening, so that the rumour count is read under this setting.
            AtlasConfig.RUMOUR_CHESTS.set(1);
            BlockPos pos = sp.blockPosition().offset(3, 0, 0);
            level.setBlockEntity(new LootrChestBlockEntity(pos, level.getBlockState(pos), ResourceKey.create(Registries.LOOT_TABLE,
                    ResourceLocation.parse("irons_spellbooks:chests/citadel/treasure"))));
            // The second player joins before any opening, so both players see the same chest
            // entity.
            ServerPlayer other = TestHost.join("Other");
            rightClickBlock(sp, pos);
            rightClickBlock(sp, pos);
            rightClickBlock(other, pos);
            result("lootr", goalsAndRumours(sp) + "," + goalsAndRumours(other));
            // Logs the second player out, so later steps deal with the test player only.
            TestHost.logout(other);
        }

        /** Jade: a zombie that casts fire, drops a scroll and is hunted; the one in view is scaled and made a nemesis. */
        private static void jade() throws Exception {
            Zombie caster = zombie(6, 0);
            // The cast makes the zombie a fire caster. The Bestiary kill records a zombie kill
            // that drops a scroll. Then the caster itself is killed.
            SpellRegistry.getSpell("irons_spellbooks:firebolt").cast(caster, 1, CastSource.MOB, null);
            Bestiary.get(mc.getSingleplayerServer()).kill("minecraft:zombie", List.of("irons_spellbooks:scroll"),
                    List.of("irons_spellbooks:firebolt"), "minecraft:overworld");
            caster.hurt(sp.damageSources().playerAttack(sp), 1000);
            // The second zombie stands 2 blocks along +Z. A yaw of 0 and a pitch of 0 face the
            // player straight along +Z, so this zombie is the one in view.
            Zombie z = zombie(0, 2);
            z.setData(SpellAtlas.SCALE, new Difficulty.Scale(2, true));
            sp.setYRot(0);
            sp.setXRot(0);
            Main.command("/spellatlas nemesis create " + sp.getName().getString());
            if (ModList.get().isLoaded("jade")) {
                // Each line that Jade shows is printed as tag=text, joined by " | ", in the order
                // Jade shows them.
                result("jade.lines", snownee.jade.JadeClient.shown().lines().stream()
                        .map(l -> l.tag() + "=" + l.text().getString()).collect(Collectors.joining(" | ")));
                result("jade.data", snownee.jade.Jade.serverData(mc.player, z));
            }
        }

        /** Curios: the slots the mixins add; the spell book put in its slot; the bonus sources of max mana. */
        private static void slots() throws Exception {
            List<Slot> slots = sp.inventoryMenu.slots;
            // Slots from index 46 on are the ones the mixins add after the 46 vanilla slots,
            // printed as class@x,y.
            result("slots", slots.subList(46, slots.size()).stream()
                    .map(s -> s.getClass().getSimpleName() + "@" + s.x + "," + s.y).collect(Collectors.joining(", ")));
            Slot book = slots.get(46);
            ItemStack necronomicon = new ItemStack(ItemRegistry.NECRONOMICON_SPELL_BOOK.get());
            result("curios.book", book.isActive() + "," + book.mayPlace(necronomicon) + "," + book.mayPlace(new ItemStack(ItemRegistry.ARCANE_ESSENCE.get())));
            // The second added slot is present only when the backpack mod adds it.
            if (slots.size() > 47) result("curios.back", slots.get(47).isActive());
            // The book is set only after both mayPlace checks, so those checks see an empty slot.
            book.set(necronomicon);
            result("curios.mana", mc.player.getAttributeValue(AttributeRegistry.MAX_MANA));
            StringBuilder sources = new StringBuilder();
            // Looked up by reflection. Each source prints as its name, " +" and its amount
            // rounded; several sources would run together with no separator.
            for (Object source : (List<?>) call("dev.zendera.spellatlas.client.BonusSources", "of", mc.player, AttributeRegistry.MAX_MANA)) {
                sources.append(((Component) call(source, "name")).getString()).append(" +")
                        .append(Math.round(((net.minecraft.world.entity.ai.attributes.AttributeModifier) call(source, "modifier")).amount()));
            }
            result("curios.sources", sources);
        }

        /** Lodestone: an implode effect from the server: its particles and its shake. */
        private static void lodestone() {
            // These counts are taken before the effect, so the result is only what this one effect
            // added.
            int lodestone = team.lodestar.lodestone.systems.particle.builder.WorldParticleBuilder.SPAWNED.size();
            long vanilla = mc.level.particleCount();
            Fx.send(level, "implode", sp.position(), 0xFF5500, 3f, 0.5f);
            // One tick lets the effect reach the client before the counts are read again.
            Main.tick(1);
            result("lodestone", (team.lodestar.lodestone.systems.particle.builder.WorldParticleBuilder.SPAWNED.size() - lodestone)
                    + "," + (mc.level.particleCount() - vanilla)
                    + "," + team.lodestar.lodestone.handlers.ScreenshakeHandler.ACTIVE_SCREENSHAKES.size());
        }

        /** GeckoLib and dynamic lights: the familiar of a full fire affinity, hovering, fighting and casting. */
        private static void familiar() {
            PacketDistributor.sendToServer(new AtlasPayloads.ChooseAffinity(0, "irons_spellbooks:fire"));
            // The large reward is meant to give the full fire affinity that the familiar's tier is
            // derived from; the ticks that follow let the client catch up.
            Main.command("/spellatlas reward " + sp.getName().getString() + " affinity 100000");
            Main.tick(Main.TICKS);
            SchoolFamiliar f = Familiars.of(sp);
            var renderer = mc.getEntityRenderDispatcher().getRenderer(f);
            result("geo.renderer", renderer.getClass().getName());
            result("light", dev.lambdaurora.lambdynlights.api.DynamicLightHandlers.getLuminanceFrom(f));
            // Without a GeckoLib renderer, the step ends after the renderer class and the light
            // level.
            if (!(renderer instanceof GeoReplacedEntityRenderer<?, ?> geo)) return;
            result("geo.model", geo.lastFrame().model());
            // The "main" animation is read three times: while the familiar hovers, two ticks after
            // a nearby foe is hurt, and one tick after the player casts.
            String idle = geo.lastFrame().playing().get("main");
            Zombie foe = zombie(3, -3);
            foe.hurt(sp.damageSources().playerAttack(sp), 1);
            Main.tick(2);
            String fight = geo.lastFrame().playing().get("main");
            foe.discard();
            SpellRegistry.getSpell("irons_spellbooks:firebolt").cast(sp, 1, CastSource.SPELLBOOK, null);
            Main.tick(1);
            result("geo.animations", idle + ", " + fight + ", " + geo.lastFrame().playing().get("main"));
        }

        /** Artificer's Almanac: progress, an imbued spell in hand, the nemesis slain, the link clicked in the atlas. */
        private static void almanac() throws Exception {
            // The points are measured around the seals progress alone, before the other progress
            // calls.
            int before = sp.getData(SpellAtlas.DISCOVERED).points();
            ArtificersAlmanacApi.progress(sp, "seals", 3);
            result("almanac.points", sp.getData(SpellAtlas.DISCOVERED).points() - before);
            ArtificersAlmanacApi.progress(sp, "forged", 1);
            ArtificersAlmanacApi.progress(sp, "salvaged", 1);
            ArtificersAlmanacApi.progress(sp, "identified", 1);
            // These ticks let the client-side atlas pick up the titles and challenges.
            Main.tick(Main.TICKS);
            result("almanac.titles", ClientAtlas.titles().earned());
            result("almanac.perk", ShopPerks.describe("artifice_tinkerer").getString());
            result("almanac.challenges", Stream.of(ClientAtlas.challenges(), ClientAtlas.dailyChallenges())
                    .flatMap(c -> c.challenges().stream()).map(c -> c.kind() + ":" + c.progress()).toList());
            // Any zombie within 32 blocks that carries the nemesis tag (the one made in the jade
            // step) takes a lethal hit.
            for (Zombie nemesis : level.getEntitiesOfClass(Zombie.class, sp.getBoundingBox().inflate(32))) {
                if (nemesis.getPersistentData().contains(Nemeses.TAG)) nemesis.hurt(sp.damageSources().playerAttack(sp), 100000);
            }
            Main.tick(1);
            result("almanac.bonus", ArtificersAlmanacClientApi.count("bonus_loot"));
            result("almanac.parts", StatsPanel.SECTIONS.size() + " sections, " + SpellCard.NOTES.size() + " notes, " + AtlasScreen.LINKS.size() + " links");
            // The steps below use almanac classes and run only when that mod is loaded.
            if (!ModList.get().isLoaded("artificers_almanac")) return;
            @SuppressWarnings("unchecked")
            var rows = (List<Map.Entry<Component, String>>) call("dev.zendera.spellatlas.compat.almanac.AlmanacClientCompat", "rows");
            result("almanac.rows", rows.stream().map(e -> e.getKey().getString() + "=" + e.getValue()).toList());
            ItemStack held = new ItemStack(ItemRegistry.WIMPY_SPELL_BOOK.get());
            ArtificersAlmanacApi.imbue(held, "irons_spellbooks:firebolt", 3);
            sp.setItemSlot(EquipmentSlot.MAINHAND, held);
            result("almanac.note", SpellCard.NOTES.getFirst().apply(SpellRegistry.getSpell("irons_spellbooks:firebolt")).getString());
            SpellAtlasClientApi.openAtlas();
            Main.tick(1);
            // The position of the first link in the open atlas; the click lands 9 pixels in from
            // its corner.
            int[] link = (int[]) call(mc.screen, "linkPos", 0);
            click(link[0] + 9, link[1] + 9, 0);
            result("almanac.opened", ArtificersAlmanacClientApi.opened);
            mc.setScreen(null);
        }

        /**
         * Prints each rectangle as "x,y WxH", joined by "; ", so the panel areas and JEI's areas
         * compare as plain strings.
         */
        private static String areas(List<Rect2i> rects) {
            return rects.stream().map(r -> r.getX() + "," + r.getY() + " " + r.getWidth() + "x" + r.getHeight())
                    .collect(Collectors.joining("; "));
        }

        /** JEI and EMI: the inventory with both panels on; an item icon in the guide right- then left-clicked. */
        private static void recipes() throws Exception {
            // Both panels are switched on, so both areas can exist; null areas are filtered out
            // below.
            ClientConfig.INVENTORY_STATS.set(true);
            ClientConfig.INVENTORY_SCHOOLS.set(true);
            InventoryScreen inventory = new InventoryScreen(mc.player);
            mc.setScreen(inventory);
            Main.tick(1);
            result("panel.areas", areas(Stream.of(InventoryPanel.area(inventory), InventoryPanel.bottomArea(inventory))
                    .filter(java.util.Objects::nonNull).toList()));
            boolean jei = ModList.get().isLoaded("jei");
            // JEI's kept-clear areas, formatted the same way as the panel areas.
            if (jei) result("jei.kept", areas(mezz.jei.library.JeiRuntime.start().keptClear()));
            SpellAtlasClientApi.openGuide("spellbooks");
            Main.tick(1);
            // The first icon drawn in the spellbooks guide. The clicks land 8 pixels in from its
            // corner, first with button 1 (right) and then with button 0 (left).
            Object icon = ((List<?>) field(field(mc.screen, "icons"), "drawn")).getFirst();
            result("icon", ((ItemStack) call(icon, "stack")).getItem());
            int x = (int) call(icon, "x") + 8, y = (int) call(icon, "y") + 8;
            click(x, y, 1);
            click(x, y, 0);
            if (jei) result("jei.shown", mezz.jei.library.JeiRuntime.start().shown().stream()
                    .map(f -> f.getRole() + " " + ((ItemStack) f.getIngredient()).getItem()).collect(Collectors.joining(", ")));
            // This is read in both runs; in the run with JEI, the test expects it to be empty.
            result("emi.shown", dev.emi.emi.api.EmiApi.SHOWN.stream()
                    .map(s -> s.mode() + " " + ((dev.emi.emi.api.stack.EmiStack) s.ingredient()).getItemStack().getItem())
                    .collect(Collectors.joining(", ")));
        }

        /** Arcane Framework: the hub's books, the icon at the first login and not after, the hub tab and the book row. */
        private static void arcane() throws Exception {
            result("arcane.books", CodexHub.books().stream().map(b -> b.id() + "=" + b.title().getString()).collect(Collectors.joining(", ")));
            result("arcane.icon", ScreenIcons.placed().entrySet().stream()
                    .map(e -> e.getKey().id() + "@" + e.getValue()[0] + "," + e.getValue()[1]).collect(Collectors.joining(", ")));
            // Clearing the placed icons stands for the player removing them. After the disconnect
            // and rejoin, the icon must not be placed again.
            ScreenIcons.placed().clear();
            mc.disconnect();
            Main.join("world");
            result("arcane.icon.rejoin", ScreenIcons.placed().keySet().stream().map(k -> k.id().toString()).collect(Collectors.joining(", ")));
            SpellAtlasClientApi.openAtlas();
            Main.tick(1);
            // The bounds of the atlas's second hub tab; the click lands 5 pixels inside it.
            Rect tab = (Rect) ((Object[]) field(field(mc.screen, "hubTabs"), "bounds"))[1];
            click(tab.x() + 5, tab.y() + 5, 0);
            result("arcane.hub", mc.screen.getClass().getSimpleName());
            // The first book row in the hub. After clicking it and one tick, the open screen and
            // its tab are reported.
            Rect row = (Rect) call(mc.screen, "row", 0);
            click(row.x() + 5, row.y() + 5, 0);
            Main.tick(1);
            result("arcane.open", mc.screen.getClass().getSimpleName() + " " + field(mc.screen, "tab"));
        }
    }
}
