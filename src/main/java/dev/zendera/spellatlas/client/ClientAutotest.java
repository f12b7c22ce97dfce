/*
 * Runs scripted screenshot sessions on the client when the spell_atlas.autotest property is true.
 * Each post-tick call first opens or creates a flat test world. Once a player and the integrated
 * server exist, it counts ticks and passes the count to one scenario chosen by system properties:
 * promo, mana, tree, sheet, builds, pack, book, or the magnet run when none of these is set. Each
 * scenario is a timeline keyed on exact tick numbers that queues server-side setup, opens screens,
 * aims the mouse, calls shot and finally mc.stop. The mouse target and the tick counter are static
 * state shared by all scenarios, and the gaps between tick numbers give queued server work and
 * screen changes time to settle.
 */
package dev.zendera.spellatlas.client;

import com.mojang.logging.LogUtils;

import dev.zendera.spellatlas.Affinity;
import dev.zendera.spellatlas.Balance;
import dev.zendera.spellatlas.BuildAdmin;
import dev.zendera.spellatlas.BuildFiles;
import dev.zendera.spellatlas.ClientAtlas;
import dev.zendera.spellatlas.PackGoals;
import dev.zendera.spellatlas.Perks;
import dev.zendera.spellatlas.ShopEffects;
import dev.zendera.spellatlas.SpellAtlas;

import java.util.HashMap;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.AccessibilityOnboardingScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.tutorial.TutorialSteps;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.slf4j.Logger;

/** Drives a single run: opens a test world, grants everything, walks the
 *  Atlas's screens and screenshots each. Activated only when the
 *  {@code spell_atlas.autotest} system property is set. */
@EventBusSubscriber(modid = "spell_atlas", value = Dist.CLIENT)
public final class ClientAutotest {

    /**
     * Read once when the class loads, so the property has to be set on the JVM command line;
     * setting it later in the session changes nothing.
     */
    private static final boolean ON = Boolean.getBoolean("spell_atlas.autotest");
    /**
     * Save-folder name of the test world. openWorld reopens an existing save of this name instead
     * of generating a new one, so server state left by earlier runs carries over.
     */
    private static final String WORLD = "atlas_autotest";
    private static final Logger LOG = LogUtils.getLogger();

    /**
     * Set before the first open or create request and never cleared, so onTick starts the world at
     * most once per session, even while the level is still loading behind the title screen.
     */
    private static boolean opening;
    /**
     * Starts at -1 and is incremented before dispatch, so the first tick that has a player and a
     * server is tick 0. Every scenario's tick numbers count from that point.
     */
    private static int ticks = -1;

    private ClientAutotest() {}

    /**
     * Queues the command on the integrated server's thread with permission level 4, so it does not
     * depend on the player's own rights. The command completes on a later server tick, which is
     * why scenarios wait many ticks before relying on its result.
     */
    private static void run(String command) {
        var server = Minecraft.getInstance().getSingleplayerServer();
        server.execute(() -> server.getCommands()
                .performPrefixedCommand(server.createCommandSourceStack().withPermission(4), command));
    }

    /**
     * Captures the main render target as autotest_<name>.png under the game directory's
     * screenshots folder; the callback only logs the name once grab reports back.
     */
    private static void shot(String name) {
        var mc = Minecraft.getInstance();
        Screenshot.grab(mc.gameDirectory, "autotest_" + name + ".png", mc.getMainRenderTarget(),
                c -> LOG.info("Autotest screenshot {}", name));
    }

    /** When set (>= 0), the real mouse hovers this GUI-scaled position every
     *  tick, so hover glows and tooltips show up in the screenshots. */
    private static int mouseX = -1;
    private static int mouseY = -1;

    /**
     * Writes the mouse handler's private xpos and ypos fields by reflection on every tick. It
     * converts the GUI-scaled target to window pixels and adds half a scale step, so the pointer
     * sits in the middle of that GUI pixel: mouseX 10 at scale 2 becomes x 21. A negative mouseX
     * turns this off, and mouseY is not checked on its own.
     */
    private static void mouse(Minecraft mc) {
        if (mouseX < 0) {
            return;
        }
        double scale = mc.getWindow().getGuiScale();
        try {
            var fx = net.minecraft.client.MouseHandler.class.getDeclaredField("xpos");
            var fy = net.minecraft.client.MouseHandler.class.getDeclaredField("ypos");
            fx.setAccessible(true);
            fy.setAccessible(true);
            fx.setDouble(mc.mouseHandler, mouseX * scale + scale / 2);
            fy.setDouble(mc.mouseHandler, mouseY * scale + scale / 2);
        } catch (ReflectiveOperationException e) {
            // A failed lookup is only logged; the scenario keeps running without hover.
            LOG.error("Autotest: cannot move the mouse", e);
        }
    }

    /**
     * Acts only when the inventory screen is open and InventoryPanel.area returns a rectangle;
     * otherwise the previous target stays. The point lies 25 pixels in from the panel's right edge
     * and 12 down from its top, so a panel at x 200 with width 100 gives mouseX 275.
     */
    private static void aimAtInventoryMagnet(Minecraft mc) {
        if (mc.screen instanceof net.minecraft.client.gui.screens.inventory.InventoryScreen inv) {
            var r = InventoryPanel.area(inv);
            if (r != null) {
                mouseX = r.getX() + r.getWidth() - 8 - 7 - 14 + 4;
                mouseY = r.getY() + 8 + 4;
            }
        }
    }

    /**
     * Targets an offset from the centre of the current screen in GUI units. On a 480 by 270
     * screen, the magnet run's (100, -60) lands at (340, 75). Does nothing when no screen is open.
     */
    private static void aimAtCard(Minecraft mc, int dx, int dy) {
        if (mc.screen != null) {
            mouseX = mc.screen.width / 2 + dx;
            mouseY = mc.screen.height / 2 + dy;
        }
    }

    private static void openWorld(Minecraft mc) {
        // Set before either branch runs, so later ticks cannot start a second load while this one
        // is in progress.
        opening = true;
        if (mc.getLevelSource().levelExists(WORLD)) {
            mc.createWorldOpenFlows().openWorld(WORLD, () -> {});
            return;
        }
        // A flat, peaceful world with the daylight, mob spawning and
        // weather cycles switched off.
        GameRules rules = new GameRules();
        rules.getRule(GameRules.RULE_DAYLIGHT).set(false, null);
        rules.getRule(GameRules.RULE_DOMOBSPAWNING).set(false, null);
        rules.getRule(GameRules.RULE_WEATHER_CYCLE).set(false, null);
        // Survival, not hardcore, on peaceful, with commands allowed, so commands sent through the
        // player's connection, such as spellatlas validate, can run.
        LevelSettings settings = new LevelSettings(WORLD, GameType.SURVIVAL, false,
                Difficulty.PEACEFUL, true, rules, WorldDataConfiguration.DEFAULT);
        // Uses a fixed seed with structures and the bonus chest turned off, takes the flat
        // preset's dimensions from the registry, and passes the current screen as the parent.
        mc.createWorldOpenFlows().createFreshLevel(WORLD, settings,
                new WorldOptions(20260929L, false, false),
                access -> access.registryOrThrow(Registries.WORLD_PRESET)
                        .getHolderOrThrow(WorldPresets.FLAT)
                        .value()
                        .createWorldDimensions(),
                mc.screen);
    }

    /**
     * Runs on the server thread against the first listed player, which in this single-player world
     * is the local one. It reports two entity kills and a chest-loot count of 4 to PackGoals, so
     * the pack tab has progress to show.
     */
    private static void goalsProgress() {
        var server = Minecraft.getInstance().getSingleplayerServer();
        server.execute(() -> {
            var p = server.getPlayerList().getPlayers().get(0);
            PackGoals.progress(p, "kill_entity", "irons_spellbooks:dead_king", 1);
            PackGoals.progress(p, "kill_entity", "irons_spellbooks:citadel_keeper", 1);
            PackGoals.progress(p, "loot_chest", "irons_spellbooks:chests/citadel/treasure", 4);
        });
    }

    /** The character-sheet scenario: a player with maxed fire affinity,
     *  shot plain and then hovered. */
    private static void sheetStep(Minecraft mc, int tick) {
        if (tick == 40) {
            // Switching the tutorial off at the first setup tick keeps its hints out of later
            // shots.
            mc.options.tutorialStep = TutorialSteps.NONE;
        }
        if (tick >= 430) {
            mc.getToasts().clear(); // keep toasts out of the shots
        }
        switch (tick) {
            case 40 -> {
                run("time set 6000");
                run("spellatlas grant @p all");
            }
            case 380 -> {
                String fire = "irons_spellbooks:fire";
                var server = mc.getSingleplayerServer();
                server.execute(() -> {
                    var p = server.getPlayerList().getPlayers().get(0);
                    var chosen = p.getData(SpellAtlas.DISCOVERED).affinityChosen();
                    // Fire goes into slot 0 only when it is not already the first chosen affinity,
                    // so a rerun in the reused world does not choose it again. The configured
                    // affinity.maxPoints amount is then added, and the result is applied before it
                    // is synced.
                    if (chosen.isEmpty() || !fire.equals(chosen.getFirst())) {
                        Affinity.choose(p, 0, fire);
                    }
                    Affinity.add(p, fire, Balance.d("affinity.maxPoints"), false);
                    Affinity.apply(p);
                    Affinity.sync(p);
                });
            }
            // Opens 60 ticks after the server-side setup so the synced data has arrived; the plain
            // shot follows 30 ticks later.
            case 440 -> mc.setScreen(ClientPromo.tabScreen("SHEET"));
            case 470 -> shot("sheet");
            // Scripted hover position (pass -Dspell_atlas.hoverX/Y).
            case 475 -> {
                // Both values default to -1, so without the properties mouse() stays off and no
                // hover is applied before the sheet_hover shot.
                mouseX = Integer.getInteger("spell_atlas.hoverX", -1);
                mouseY = Integer.getInteger("spell_atlas.hoverY", -1);
            }
            case 500 -> shot("sheet_hover");
            case 520 -> mc.stop();
            default -> {}
        }
    }

    /** The shop-tree scenario: a reset player with 60 tree points buys a
     *  fixed path, then the tree and slot pages are shot. */
    private static void treeStep(Minecraft mc, int tick) {
        if (tick == 40) {
            mc.options.tutorialStep = TutorialSteps.NONE;
            // The GUI scale comes from spell_atlas.guiScale, defaulting to 2. resizeDisplay
            // applies it at once, so layouts are recomputed before any screen opens.
            mc.options.guiScale().set(Integer.getInteger("spell_atlas.guiScale", 2));
            mc.resizeDisplay();
        }
        if (tick >= 430) {
            mc.getToasts().clear();
        }
        switch (tick) {
            case 40 -> {
                run("time set 6000");
                run("spellatlas grant @p all");
            }
            case 380 -> { // reset the shop and top up to 60 tree points
                var server = mc.getSingleplayerServer();
                server.execute(() -> {
                    var p = server.getPlayerList().getPlayers().get(0);
                    var data = p.getData(SpellAtlas.DISCOVERED);
                    data.shopOwned().clear();
                    data.shopEquipped().clear();
                    data.treePaid().clear();
                    data.spendTreePoints(-data.treeSpent());        // refund everything
                    // Only the shortfall to 60 is added: 45 earned adds 15, and 70 earned adds 0
                    // because of the max with zero.
                    data.addTreePoints(Math.max(0, 60 - data.treeEarned()));
                    // The cleared and refunded data is written back before the purchases below
                    // run.
                    p.setData(SpellAtlas.DISCOVERED, data);
                    for (String perk : new String[] {
                            "power_1", "power_2", "crit_1", "power_3", "tough_1", "vital_1", "bond_1", "bond_2", "well_1",
                            "flow_1", "swift", "student", "luck", "archpower"
                    }) {
                        // Each perk goes through the same buy action in list order, and one sync
                        // after the loop sends the final state to the client.
                        ShopEffects.act(p, "buy", perk);
                    }
                    ShopEffects.sync(p);
                });
            }
            case 440 -> mc.setScreen(AtlasScreen.guide("shop_tree"));
            case 470 -> shot("tree");
            case 475 -> {
                mouseX = Integer.getInteger("spell_atlas.hoverX", -1);
                mouseY = Integer.getInteger("spell_atlas.hoverY", -1);
            }
            case 500 -> shot("tree_hover");
            case 505 -> { // then the slots page, without hover
                // Clearing mouseX alone is enough, because mouse() checks only mouseX.
                mouseX = -1;
                mc.setScreen(AtlasScreen.guide("shop_slots"));
            }
            case 530 -> shot("tree_slots");
            case 550 -> mc.stop();
            default -> {}
        }
    }

    /** The builds scenario: saves a sample build and hides a curated one,
     *  shoots the build pages, editor, spell picker and removed list, then
     *  cleans up again. */
    private static void buildsStep(Minecraft mc, int tick) {
        if (tick == 40) {
            mc.options.tutorialStep = TutorialSteps.NONE;
            mc.options.guiScale().set(Integer.getInteger("spell_atlas.guiScale", 2));
            mc.resizeDisplay();
        }
        if (tick >= 430) {
            mc.getToasts().clear();
        }
        // The saved build's page id. It serves as the parent page for the tab screen, both editors
        // and the removed list, so each of them opens over the same page.
        final String page = "set/spell_atlas:ranger_kit";
        switch (tick) {
            case 40 -> {
                run("time set 6000");
                run("spellatlas grant @p all");
            }
            case 380 -> {
                var server = mc.getSingleplayerServer();
                server.execute(() -> {
                    var p = server.getPlayerList().getPlayers().get(0);
                    // Saves the sample under the id ranger_kit, which the cleanup at tick 690
                    // deletes again.
                    BuildAdmin.save(p, false, new BuildFiles.BuildEdit("ranger_kit", "Ranger Kit",
                            "A light kit for long hunts.\nBring a bow and keep moving.",
                            "minecraft:diamond_chestplate", 20, List.of("irons_spellbooks:fireball",
                                    "irons_spellbooks:icicle", "irons_spellbooks:heal"),
                            List.of("minecraft:iron_helmet", "minecraft:iron_chestplate", "minecraft:iron_leggings",
                                    "minecraft:iron_boots", "minecraft:bow", "minecraft:shield"),
                            List.of(new dev.zendera.spellatlas.SetBonuses.Bonus(2,
                                            "irons_spellbooks:fire|irons_spellbooks:ice", 0.05, 0, 0),
                                    new dev.zendera.spellatlas.SetBonuses.Bonus(4, "", 0.08, 20, 0.03))));
                    // Hidden until the cleanup at tick 690.
                    BuildAdmin.hide(p, "spell_atlas:build_wayfarer", List.of(), true);
                });
            }
            case 440 -> mc.setScreen(AtlasScreen.guide(page));
            case 470 -> shot("builds_tab");
            case 475 -> {
                // Arms delete only when the Atlas screen is the one showing; the armed state is
                // shot 15 ticks later.
                if (mc.screen instanceof AtlasScreen atlas) {
                    atlas.armDelete();
                }
            }
            case 490 -> shot("builds_tab_delete_armed");
            case 495 -> mc.setScreen(AtlasScreen.guide("spell_atlas:build_arcane_archer"));
            case 520 -> shot("builds_tab_curated");
            // The editor opens on the saved gear set, with a fresh guide screen for the build's
            // page as its parent.
            case 525 -> mc.setScreen(new BuildEditorScreen(AtlasScreen.guide(page), ClientAtlas.gearSet("spell_atlas:ranger_kit")));
            case 550 -> shot("builds_editor_top");
            case 555 -> editorScroll(mc, 110);
            case 575 -> shot("builds_editor_middle");
            // Uses a much larger offset than the middle shot, for the bottom of the form.
            case 580 -> editorScroll(mc, 10000);
            case 600 -> shot("builds_editor_bottom");
            case 605 -> {
                if (mc.screen instanceof BuildEditorScreen editor) {
                    // Scrolls back to the top before opening the picker, so the picker shot starts
                    // from the top of the form.
                    editor.scrollTo(0);
                    editor.openPicker();
                }
            }
            case 625 -> shot("builds_spell_picker");
            // A null gear set opens the editor as for a new build.
            case 630 -> mc.setScreen(new BuildEditorScreen(AtlasScreen.guide(page), null));
            case 655 -> shot("builds_editor_new");
            case 660 -> mc.setScreen(new RemovedBuildsScreen(AtlasScreen.guide(page)));
            case 685 -> shot("builds_removed");
            case 690 -> {
                // Cleanup runs 30 ticks before the stop: the sample build is deleted and the
                // curated one is unhidden, so the reused world does not keep them.
                var server = mc.getSingleplayerServer();
                server.execute(() -> {
                    var p = server.getPlayerList().getPlayers().get(0);
                    BuildAdmin.delete(p, "ranger_kit");
                    BuildAdmin.hide(p, "spell_atlas:build_wayfarer", List.of(), false);
                });
            }
            case 720 -> mc.stop();
            default -> {}
        }
    }

    /**
     * Scrolls the build editor when it is the current screen and does nothing otherwise.
     */
    private static void editorScroll(Minecraft mc, int offset) {
        if (mc.screen instanceof BuildEditorScreen editor) {
            editor.scrollTo(offset);
        }
    }

    /** The pack scenario: some goal progress, the pack tab, its guide page,
     *  the settings screen and the validate command's chat output. */
    private static void packStep(Minecraft mc, int tick) {
        switch (tick) {
            case 40 -> {
                run("time set 6000");
                run("spellatlas grant @p all");
            }
            // Goal progress is reported 60 ticks before the pack tab opens.
            case 380 -> goalsProgress();
            case 440 -> mc.setScreen(AtlasScreen.guide("pack_goals"));
            case 470 -> shot("pack_tab");
            case 480 -> mc.setScreen(AtlasScreen.guide("spell_atlas:pack_goals_info"));
            case 510 -> shot("pack_guide");
            case 520 -> mc.setScreen(AtlasScreen.settings());
            case 550 -> shot("pack_settings");
            case 560 -> { // validate the pack into a cleared chat
                // The command goes through the player's connection, so its output lands in the
                // chat for the shot 40 ticks later.
                mc.setScreen(null);
                mc.gui.getChat().clearMessages(false);
                mc.player.connection.sendCommand("spellatlas validate");
            }
            case 600 -> shot("pack_validate");
            case 620 -> mc.stop();
            default -> {}
        }
    }

    /** The mana scenario: the fireball card and the stats tab, with a raised
     *  mana cut, maxed fire affinity and fireball mastery. */
    private static void manaStep(Minecraft mc, int tick) {
        if (tick == 40) {
            mc.options.tutorialStep = TutorialSteps.NONE;
        }
        if (tick >= 430) {
            mc.getToasts().clear();
        }
        switch (tick) {
            case 40 -> {
                run("time set 6000");
                run("spellatlas grant @p all");
            }
            case 380 -> {
                // Override the mana cut in the client's synced balance values,
                // then set up affinity, mastery and perk on the server.
                String fire = "irons_spellbooks:fire";
                String spell = "irons_spellbooks:fireball";
                // Copies the current balance snapshot so only the mana cut changes; setSynced then
                // replaces the client's synced values with the copy.
                var values = new HashMap<>(Balance.snapshot());
                values.put("affinity.manaCut", 0.40);
                Balance.setSynced(values);
                var server = mc.getSingleplayerServer();
                server.execute(() -> {
                    var p = server.getPlayerList().getPlayers().get(0);
                    var data = p.getData(SpellAtlas.DISCOVERED);
                    var chosen = data.affinityChosen();
                    // Uses the same guard as the sheet scenario, so fire is only chosen when it is
                    // not already first.
                    if (chosen.isEmpty() || !fire.equals(chosen.getFirst())) {
                        Affinity.choose(p, 0, fire);
                    }
                    Affinity.add(p, fire, Balance.d("affinity.maxPoints"), false);
                    // Adds 100000 mastery points to the fireball in a single call.
                    dev.zendera.spellatlas.AtlasEvents.addMastery(p, spell, 100_000);
                    // Perk choice "TT" for the fireball.
                    var d = p.getData(SpellAtlas.DISCOVERED);
                    d.perks().put(spell, "TT");
                    p.setData(SpellAtlas.DISCOVERED, d);
                    Perks.sync(p);
                    Affinity.apply(p);
                    Affinity.sync(p);
                });
            }
            // The card's spell is looked up in the registry by its id.
            case 440 -> mc.setScreen(AtlasScreen.spell(io.redspace.ironsspellbooks.api.registry.SpellRegistry
                    .getSpell(net.minecraft.resources.ResourceLocation.parse("irons_spellbooks:fireball"))));
            case 470 -> shot("mana_card");
            case 480 -> mc.setScreen(ClientPromo.tabScreen("STATS"));
            case 500 -> {
                // Hover is set 20 ticks after the stats tab opens and 20 ticks before its shot.
                mouseX = Integer.getInteger("spell_atlas.hoverX", -1);
                mouseY = Integer.getInteger("spell_atlas.hoverY", -1);
            }
            case 520 -> shot("mana_stats");
            case 540 -> mc.stop();
            default -> {}
        }
    }

    /** The tabs the book scenario opens and shoots, in order. */
    private static final String[] BOOK_TABS = {
        "SPELLS", "BOOK", "PERKS", "CHALLENGES", "PACK", "BUILDS", "TROPHIES", "SHOP", "RANKING", "SHEET", "STATS", "SETTINGS", "GUIDE"
    };

    /** Times AtlasScreen.render over 220-tick phases, one per book style and
     *  effects setting: logs the average frame time at the end of each phase,
     *  switches to the next setting, and stops after the last. */
    private static void timingStep(Minecraft mc, int tick) {
        // The four labels fix the number of phases. Tick 1100 starts phase 0, and at tick 1980 the
        // phase index reaches 4 and the client is stopped.
        String[] label = {"NIGHT FULL", "NIGHT REDUCED", "NIGHT OFF", "CLASSIC"};
        int phase = (tick - 1100) / 220;
        int at = (tick - 1100) % 220;
        // Counters are zeroed 20 ticks into each phase, so the first frames after a setting change
        // are not counted. The average is logged at offset 219, the last tick of a phase, which is
        // tick 1319 for phase 0.
        if (at == 20) {
            AtlasScreen.timingNanos = 0;
            AtlasScreen.timingFrames = 0;
        } else if (at == 219 && phase < label.length) {
            // The average is total nanoseconds divided by 1e6 and by the frame count: 44,000,000
            // ns over 20 frames logs 2.200 ms. Zero frames log 0 instead of dividing by zero.
            LOG.info("BookTiming {}: {} frames, {} ms per frame inside AtlasScreen.render",
                    label[phase], AtlasScreen.timingFrames,
                    String.format("%.3f", AtlasScreen.timingFrames == 0 ? 0
                            : AtlasScreen.timingNanos / 1e6 / AtlasScreen.timingFrames));
            // Each switch prepares the next phase's label: after phase 0 the effects go REDUCED,
            // after phase 1 OFF, and after phase 2 the style goes CLASSIC. The NIGHT and FULL
            // values that phase 0 measures are set at book tick 1085.
            switch (phase) {
                case 0 -> System.setProperty("spell_atlas.bookFx", "REDUCED");
                case 1 -> System.setProperty("spell_atlas.bookFx", "OFF");
                case 2 -> System.setProperty("spell_atlas.bookStyle", "CLASSIC");
                default -> {}
            }
        }
        // Checked on every tick, so mc.stop is called from tick 1980 onward.
        if (phase >= label.length) {
            mc.stop();
        }
    }

    /** The book scenario: every tab and the fireball card, the Codex hub,
     *  the inventory, then the render timing phases. */
    private static void bookStep(Minecraft mc, int tick) {
        // From tick 1100 on, all work goes to the timing phases and none of the branches below run
        // again.
        if (tick >= 1100) {
            timingStep(mc, tick);
            return;
        }
        // Unlike the other scenarios, the setup commands share this block with the GUI scale
        // change.
        if (tick == 40) {
            mc.options.tutorialStep = TutorialSteps.NONE;
            mc.options.guiScale().set(Integer.getInteger("spell_atlas.guiScale", 2));
            mc.resizeDisplay();
            run("time set 6000");
            run("spellatlas grant @p all");
        }
        if (tick >= 430) {
            mc.getToasts().clear();
        }
        // Every 40 ticks from 440: the next tab, then the fireball card.
        if (tick >= 440 && (tick - 440) % 40 == 0) {
            // Tab i opens at tick 440 + 40·i. With 13 tabs, i = 13 is the fireball card at tick
            // 960.
            int i = (tick - 440) / 40;
            if (i < BOOK_TABS.length) {
                mc.setScreen(ClientPromo.tabScreen(BOOK_TABS[i]));
            } else if (i == BOOK_TABS.length) {
                mc.setScreen(AtlasScreen.spell(
                        io.redspace.ironsspellbooks.api.registry.SpellRegistry.getSpell(
                                net.minecraft.resources.ResourceLocation.parse("irons_spellbooks:fireball"))));
            }
        } else if (tick == 1010) {
            // The hub opens at GUI scale 3, which is set and applied before the hub is built.
            mc.options.guiScale().set(3);
            mc.resizeDisplay();
            dev.zendera.arcaneframework.codex.CodexHub.openHub();
        } else if (tick == 1025) {
            // Type into the hub's private search box.
            try {
                // The field is looked up on the open screen's own class, so this needs the screen
                // that openHub set to declare searchBox. A failed lookup is logged and the run
                // continues.
                var f = mc.screen.getClass().getDeclaredField("searchBox");
                f.setAccessible(true);
                ((net.minecraft.client.gui.components.EditBox) f.get(mc.screen)).setValue("atlas");
            } catch (ReflectiveOperationException e) {
                LOG.error("Cannot search the Hub", e);
            }
        } else if (tick == 1045) {
            // Shoots the hub 20 ticks after the search text is set, then queues the gamemode
            // command and opens the player's inventory, which is shot at tick 1085.
            shot("book_hub");
            run("gamemode survival @p");
            mc.setScreen(new net.minecraft.client.gui.screens.inventory.InventoryScreen(mc.player));
        } else if (tick == 1085) {
            shot("book_inventory");
            // The card again, at the scenario's scale, with the NIGHT style and FULL effects for
            // the timing phases.
            mc.options.guiScale().set(Integer.getInteger("spell_atlas.guiScale", 2));
            mc.resizeDisplay();
            mc.setScreen(AtlasScreen.spell(
                    io.redspace.ironsspellbooks.api.registry.SpellRegistry.getSpell(
                            net.minecraft.resources.ResourceLocation.parse("irons_spellbooks:fireball"))));
            // Set 15 ticks before the first timing phase starts at tick 1100.
            System.setProperty("spell_atlas.bookStyle", "NIGHT");
            System.setProperty("spell_atlas.bookFx", "FULL");
        } else if (tick >= 470 && (tick - 470) % 40 == 0 && (tick - 470) / 40 <= BOOK_TABS.length) {
            // Shot 30 ticks after each scene change.
            int i = (tick - 470) / 40;
            if (i < BOOK_TABS.length) {
                // File names carry a two-digit index, e.g. book_00_spells. The card at index 13
                // becomes book_13_card.
                shot("book_" + String.format("%02d_", i) + BOOK_TABS[i].toLowerCase());
            } else if (i == BOOK_TABS.length) {
                shot("book_" + String.format("%02d_card", i));
            }
        }
    }

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        // Without the autotest property, the handler does nothing at all.
        if (!ON) {
            return;
        }
        var mc = Minecraft.getInstance();

        // Starts the world only from the title or accessibility onboarding screen, and only once,
        // as the opening flag ensures.
        if (mc.level == null && !opening
                && (mc.screen instanceof TitleScreen
                        || mc.screen instanceof AccessibilityOnboardingScreen)) {
            openWorld(mc);
            return;
        }
        // Ticks are not counted until both the player and the integrated server exist, so world
        // loading time never shifts the scenario timings.
        if (mc.player == null || mc.getSingleplayerServer() == null) {
            return;
        }

        mc.options.pauseOnLostFocus = false; // keep ticking when the window loses focus
        // The mouse is moved before the scenario step, so a target set on an earlier tick is
        // applied again on every tick and hover stays visible when the shot is taken.
        mouse(mc);
        ticks++;

        // The promo flag wins over any scenario. The properties are read on every tick, checked in
        // a fixed order, and a missing or unknown scenario name falls through to the magnet run
        // below.
        if (Boolean.getBoolean("spell_atlas.promo")) {
            ClientPromo.step(mc, ticks);
            return;
        }
        if ("mana".equals(System.getProperty("spell_atlas.scenario"))) {
            manaStep(mc, ticks);
            return;
        }
        if ("tree".equals(System.getProperty("spell_atlas.scenario"))) {
            treeStep(mc, ticks);
            return;
        }
        if ("sheet".equals(System.getProperty("spell_atlas.scenario"))) {
            sheetStep(mc, ticks);
            return;
        }
        if ("builds".equals(System.getProperty("spell_atlas.scenario"))) {
            buildsStep(mc, ticks);
            return;
        }
        if ("pack".equals(System.getProperty("spell_atlas.scenario"))) {
            packStep(mc, ticks);
            return;
        }
        if ("book".equals(System.getProperty("spell_atlas.scenario"))) {
            bookStep(mc, ticks);
            return;
        }
        // The default magnet run turns the magnet on, shoots the inventory, action bar, shop slots
        // and guide with it off and on again, and ends with the bare command's chat output.
        switch (ticks) {
            case 40 -> {
                run("time set 6000");
                run("spellatlas grant @p all");
                mc.player.connection.sendCommand("arcanemagnet on");
            }
            case 400 -> mc.setScreen(new InventoryScreen(mc.player));
            // Hover the magnet switch on the inventory panel.
            case 405 -> aimAtInventoryMagnet(mc);
            case 420 -> shot("magnet_inventory_on");
            case 425 -> MagnetSwitch.toggle(); // off
            case 445 -> shot("magnet_inventory_off");
            case 450 -> {
                // Hover is cleared and the chat emptied before the action-bar shot, so earlier
                // chat lines stay out of it.
                mouseX = -1;
                mc.setScreen(null);
                mc.gui.getChat().clearMessages(false);
            }
            case 460 -> shot("magnet_actionbar_off");
            case 470 -> mc.setScreen(AtlasScreen.guide("shop_slots"));
            case 490 -> shot("magnet_shop_off");
            case 495 -> MagnetSwitch.toggle(); // on again
            case 515 -> shot("magnet_shop_on");
            case 520 -> mc.setScreen(AtlasScreen.guide("spell_atlas:arcane_magnet"));
            case 540 -> shot("magnet_guide_on");
            // Hovers a point 100 right of and 60 above the screen centre on the guide page.
            case 545 -> aimAtCard(mc, 100, -60);
            case 560 -> shot("magnet_guide_hover");
            case 570 -> {
                mouseX = -1;
                mc.setScreen(null);
                mc.gui.getChat().clearMessages(false);
                // Sends the command without an argument; its chat output is shot 10 ticks later.
                mc.player.connection.sendCommand("arcanemagnet");
            }
            case 580 -> shot("magnet_command");
            case 600 -> mc.stop();
            default -> {}
        }
    }
}
