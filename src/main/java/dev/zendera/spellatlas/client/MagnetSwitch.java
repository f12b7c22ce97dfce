package dev.zendera.spellatlas.client;

import dev.zendera.spellatlas.AtlasPayloads;
import dev.zendera.spellatlas.AtlasSpells;
import dev.zendera.spellatlas.ClientAtlas;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.neoforged.neoforge.network.PacketDistributor;

/** The loot magnet toggle, small enough to live on the stat bar. It shows only when the server's
 * rules enable the magnet, unlocks once enough spells are discovered, and is switched on or off
 * through a "magnet" shop action sent to the server.
 */
final class MagnetSwitch {

    static final ResourceLocation ICON_ON = ResourceLocation.fromNamespaceAndPath(
            "spell_atlas", "magnet_on");
    static final ResourceLocation ICON_OFF = ResourceLocation.fromNamespaceAndPath(
            "spell_atlas", "magnet_off");

    private MagnetSwitch() {}

    static boolean shown() {
        // Follows the server's rules, not the unlock state.
        return ClientAtlas.rules().lootMagnet();
    }

    static int discovered() {
        // Recounted over every atlas spell on each call.
        return (int) AtlasSpells.all().stream().filter(s -> ClientAtlas.knows(s.getSpellId())).count();
    }

    static boolean unlocked() {
        // A threshold of zero or less unlocks it from the start.
        return discovered() >= ClientAtlas.rules().lootMagnetUnlock();
    }

    static boolean switchedOn() {
        // Stored as an "off" flag, so the magnet counts as on unless turned off.
        return !ClientAtlas.cosmetics().magnetOff();
    }

    static boolean working() {
        // Needs both the unlock and the switch. This drives the icon and the green outline.
        return unlocked() && switchedOn();
    }

    /** The icon itself: the "on" sprite while working, the "off" sprite otherwise. */
    static void drawIcon(GuiGraphics g, int x, int y) {
        g.blitSprite(working() ? ICON_ON : ICON_OFF, x, y, 9, 9);
    }

    static Component state() {
        // Locked overrides the on/off state in the label.
        if (!unlocked()) {
            return Component.translatable("spell_atlas.magnet.locked").withStyle(ChatFormatting.DARK_GRAY);
        }
        return switchedOn()
                ? Component.translatable("spell_atlas.magnet.on").withStyle(ChatFormatting.GREEN)
                : Component.translatable("spell_atlas.magnet.off").withStyle(ChatFormatting.RED);
    }

    /** The next action, phrased as what the click will do. */
    static Component action() {
        return Component.translatable(switchedOn() ? "spell_atlas.magnet.turn_off" : "spell_atlas.magnet.turn_on");
    }

    static List<Component> tooltip() {
        List<Component> tip = new ArrayList<>();

        tip.add(Component.translatable("spell_atlas.magnet.title").withStyle(ChatFormatting.GOLD)
                .append(Component.literal(": ").withStyle(ChatFormatting.GOLD)).append(state()));
        tip.add(Component.translatable("spell_atlas.magnet.tip_what").withStyle(ChatFormatting.GRAY));

        if (!unlocked()) {
            // Arguments are the threshold, then the current count.
            tip.add(Component.translatable("spell_atlas.magnet.tip_locked",
                    ClientAtlas.rules().lootMagnetUnlock(), discovered()).withStyle(ChatFormatting.GRAY));
        }

        // Shown even while locked. The switch can still be flipped, it just has no effect until
        // unlocked.
        tip.add(Component.translatable(switchedOn()
                        ? "spell_atlas.magnet.click_off" : "spell_atlas.magnet.click_on")
                .withStyle(ChatFormatting.YELLOW));

        tip.add(Component.translatable("spell_atlas.magnet.tip_where").withStyle(ChatFormatting.DARK_GRAY));
        return tip;
    }

    /** Asks the server to flip the magnet and plays a click. */
    static void toggle() {
        // Names the target state instead of "toggle". Nothing here changes the local state, so a
        // second click before the server answers repeats the same request.
        PacketDistributor.sendToServer(new AtlasPayloads.ShopAction("magnet", switchedOn() ? "off" : "on"));
        Minecraft.getInstance().getSoundManager()
                .play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
    }
}
