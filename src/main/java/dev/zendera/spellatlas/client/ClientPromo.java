package dev.zendera.spellatlas.client;

import com.mojang.logging.LogUtils;

import io.redspace.ironsspellbooks.api.registry.SpellRegistry;

import java.lang.reflect.Method;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.tutorial.TutorialSteps;
import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;

/**
 * The promo run ({@code -Dspell_atlas.promo=true}, driven by {@link ClientAutotest}): everything
 * granted, then the fireball card and every tab of the book, each shot as
 * promo_&lt;nn&gt;_&lt;name&gt;.png, and the client stops. The book keeps the style and effects
 * the client is set to.
 */
final class ClientPromo {
    private static final Logger LOG = LogUtils.getLogger();

    /** The tabs shot, in the order of the bookmarks. */
    private static final String[] TABS = {
        "SPELLS", "BOOK", "BUILDS", "PERKS", "CHALLENGES", "PACK", "TROPHIES", "SHOP", "RANKING", "SHEET", "STATS", "SETTINGS", "GUIDE"
    };
    private static final String SPELL = "irons_spellbooks:fireball";

    private ClientPromo() {}

    /**
     * The atlas opened on the tab of that name (an AtlasScreen.Tab constant, e.g. "STATS"),
     * switched to as a click on its bookmark does, so the tab's fresh numbers are asked for too.
     * An unknown name, or a switch that fails, leaves the tab the atlas opens on by itself.
     */
    static Screen tabScreen(String name) {
        AtlasScreen screen = new AtlasScreen(null);
        try {
            // The tabs are private to the screen; its own setTab does the switch.
            Method setTab = null;
            for (Method m : AtlasScreen.class.getDeclaredMethods()) {
                if (m.getName().equals("setTab") && m.getParameterCount() == 1) setTab = m;
            }
            if (setTab == null) throw new NoSuchMethodException("AtlasScreen.setTab");
            Object tab = null;
            for (Object t : setTab.getParameterTypes()[0].getEnumConstants()) {
                if (((Enum<?>) t).name().equals(name)) tab = t;
            }
            if (tab == null) throw new IllegalArgumentException("no atlas tab " + name);
            setTab.setAccessible(true);
            setTab.invoke(screen, tab);
        } catch (ReflectiveOperationException | IllegalArgumentException e) {
            LOG.error("Promo: cannot open the atlas on the {} tab", name, e);
        }
        return screen;
    }

    private static void run(Minecraft mc, String command) {
        var server = mc.getSingleplayerServer();
        // Queued onto the server with permission level 4, as the autotest's commands are.
        server.execute(() -> server.getCommands()
                .performPrefixedCommand(server.createCommandSourceStack().withPermission(4), command));
    }

    private static void shot(Minecraft mc, String name) {
        Screenshot.grab(mc.gameDirectory, "promo_" + name + ".png", mc.getMainRenderTarget(),
                c -> LOG.info("Promo screenshot {}", name));
    }

    /** One client tick of the run; {@code tick} counts from joining the world. */
    static void step(Minecraft mc, int tick) {
        if (tick == 40) {
            mc.options.tutorialStep = TutorialSteps.NONE;
            mc.options.guiScale().set(Integer.getInteger("spell_atlas.guiScale", 2));
            mc.resizeDisplay();
            run(mc, "time set 6000");
            run(mc, "spellatlas grant @p all");
            // A few ranks of mastery, so the card and the tabs show progress.
            run(mc, "spellatlas mastery @p \"" + SPELL + "\" 500");
        }
        // Toasts raised by the grant stay out of the shots.
        if (tick >= 430) mc.getToasts().clear();
        // Every 40 ticks from 440 the next scene opens, and 30 ticks later it is shot: scene 0
        // is the fireball card, scenes 1 to 13 the tabs. Tick 440 + 40 * 14 = 1000 stops.
        if (tick >= 440 && (tick - 440) % 40 == 0) {
            int i = (tick - 440) / 40;
            if (i == 0) {
                mc.setScreen(AtlasScreen.spell(SpellRegistry.getSpell(ResourceLocation.parse(SPELL))));
            } else if (i <= TABS.length) {
                mc.setScreen(tabScreen(TABS[i - 1]));
            } else {
                mc.stop();
            }
        } else if (tick >= 470 && (tick - 470) % 40 == 0) {
            int i = (tick - 470) / 40;
            if (i == 0) shot(mc, "00_card");
            else if (i <= TABS.length) shot(mc, String.format("%02d_", i) + TABS[i - 1].toLowerCase(Locale.ROOT));
        }
    }
}
