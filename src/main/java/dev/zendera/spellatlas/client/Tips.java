/*
 * Client-side beginner tips: about once a second the tick handler inspects the player's held item,
 * equipped spell book, mana and atlas progress, and posts a chat tip for each feature that has
 * become relevant. Each tip id is marked seen in ClientConfig the first time it is shown, so it
 * never repeats until the reset command clears those flags. Every tip carries a clickable link
 * that runs the guide command registered here, which opens the atlas guide screen on the requested
 * page.
 */
package dev.zendera.spellatlas.client;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.logging.LogUtils;

import dev.zendera.spellatlas.AtlasSpells;
import dev.zendera.spellatlas.ClientAtlas;
import dev.zendera.spellatlas.ClientConfig;
import dev.zendera.spellatlas.Mastery;

import io.redspace.ironsspellbooks.api.registry.SchoolRegistry;
import io.redspace.ironsspellbooks.item.InkItem;
import io.redspace.ironsspellbooks.item.Scroll;
import io.redspace.ironsspellbooks.item.SpellBook;
import io.redspace.ironsspellbooks.item.UpgradeOrbItem;
import io.redspace.ironsspellbooks.player.ClientMagicData;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.commands.Commands;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;

/** Contextual beginner tips: shown once per feature the first time it becomes relevant. */
@EventBusSubscriber(modid = "spell_atlas", value = Dist.CLIENT)
public final class Tips {
    private Tips() {}

    /**
     * Counts client ticks so the checks run only on every 20th tick rather than every frame.
     */
    private static int ticks;

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // A null player means no world is loaded, so there is nothing to inspect yet.
        if (++ticks % 20 != 0 || mc.player == null) return;
        try {
            if (!ClientConfig.TIPS.get()) return;
            check(mc.player);
        } catch (IllegalStateException ignored) {
            // config not built yet during early startup ticks
        } catch (RuntimeException e) {
            // Never let tip bookkeeping take the client down with it.
            LogUtils.getLogger().error("Spell Atlas: beginner tips failed", e);
        }
    }

    /**
     * Finds a key mapping by its registered name and returns its localized key label, or "?" when
     * the key is unbound or no mapping has that name, so the tip text still formats.
     */
    private static String key(String name) {
        for (KeyMapping key : Minecraft.getInstance().options.keyMappings) {
            if (key.getName().equals(name)) {
                return key.isUnbound() ? "?" : key.getTranslatedKeyMessage().getString();
            }
        }
        return "?";
    }

    private static void check(Player player) {
        ItemStack held = player.getMainHandItem();
        // Reused below to gate both the spell book tip and the low mana tip.
        boolean hasBook = !SpellCard.equippedBook(player).isEmpty();

        if (held.getItem() instanceof Scroll) {
            show("scroll", "spell_atlas:scrolls");
        }
        if (held.getItem() instanceof SpellBook || hasBook) {
            show("spellbook", "spell_atlas:keybinds",
                    key("key.irons_spellbooks.spell_wheel"), key("key.irons_spellbooks.spellbook_cast"));
        }
        if (held.getItem() instanceof InkItem) {
            show("ink", "spell_atlas:scroll_forge");
        }
        // Any non-empty held item that the school registry resolves to a school focus counts as a
        // rune.
        if (!held.isEmpty() && SchoolRegistry.getSchoolFromFocus(held) != null) {
            show("rune", "spell_atlas:scroll_forge");
        }
        if (held.getItem() instanceof UpgradeOrbItem) {
            show("upgrade_orb", "spell_atlas:upgrades");
        }
        // Below 10% of max mana.
        Holder<Attribute> maxMana = StatsPanel.attribute("max_mana");
        // The attribute may be missing from the registry or from the player, and both checks must
        // pass before its value can be read.
        if (hasBook && maxMana != null && player.getAttribute(maxMana) != null) {
            double max = player.getAttributeValue(maxMana);
            // For example, with max mana 200 the tip fires once current mana drops below 20; a max
            // of 0 never qualifies.
            if (max > 0 && ClientMagicData.getPlayerMana() < max * 0.1) {
                show("mana", "spell_atlas:mana");
            }
        }
        if (ClientAtlas.discoveredCount() > 0) {
            show("atlas", "spell_atlas:atlas");
            if (!ClientAtlas.dailySpell().isEmpty()) {
                // The daily tip is only considered after at least one spell is discovered, and the
                // multiplier is passed as a translation argument.
                show("daily", "next", ClientAtlas.dailyMultiplier());
            }
        }
        // True when any spell's cast count reaches at least rank 1 under the current thresholds;
        // this scans every spell on each check.
        boolean ranked = AtlasSpells.all().stream().anyMatch(s ->
                Mastery.rank(ClientAtlas.casts(s.getSpellId()), ClientAtlas.thresholds()) > 0);
        if (ranked) {
            show("mastery", "spell_atlas:mastery");
        }
    }

    private static void show(String id, String page, Object... args) {
        // The id is marked seen before the message is built, so a tip is recorded as shown even if
        // posting it fails.
        if (ClientConfig.seen(id)) return;
        ClientConfig.markSeen(id);
        Minecraft mc = Minecraft.getInstance();
        // The clickable suffix runs the guide command with this tip's page, which is the same path
        // as typing it in chat.
        MutableComponent link = Component.literal(" [").append(Component.translatable("spell_atlas.tip.open")).append("]")
                .withStyle(s -> s.withColor(ChatFormatting.AQUA).withUnderlined(true)
                        .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/spellatlasguide " + page))
                        .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                                Component.translatable("spell_atlas.tip.open_hover"))));
        // Gold "[title] " prefix, then the white localized tip filled with args, then the aqua
        // link.
        mc.gui.getChat().addMessage(Component.literal("[")
                .append(Component.translatable("spell_atlas.screen.title")).append("] ").withStyle(ChatFormatting.GOLD)
                .append(Component.translatable("spell_atlas.tip." + id, args).withStyle(ChatFormatting.WHITE))
                .append(link));
        mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.BOOK_PAGE_TURN, 1.0f));
    }

    @SubscribeEvent
    public static void onClientCommands(RegisterClientCommandsEvent event) {
        // With no argument the command opens the "next" page; the literal "validate" runs the
        // guide check; anything else, spaces included, is taken whole as the page name.
        event.getDispatcher().register(Commands.literal("spellatlasguide")
                .executes(c -> openGuide("next"))
                .then(Commands.literal("validate").executes(c -> GuideValidation.run()))
                .then(Commands.argument("page", StringArgumentType.greedyString()).executes(c ->
                        openGuide(StringArgumentType.getString(c, "page")))));
        event.getDispatcher().register(Commands.literal("spellatlastips")
                .then(Commands.literal("reset").executes(c -> {
                    ClientConfig.resetTips();
                    Minecraft.getInstance().gui.getChat().addMessage(Component.translatable("spell_atlas.tip.reset"));
                    return 1;
                })));
    }

    static int openGuide(String page) {
        Minecraft mc = Minecraft.getInstance();
        // Queued on the client thread instead of switching screens immediately.
        mc.tell(() -> mc.setScreen(AtlasScreen.guide(page)));
        // Returns 1 as the command's success result, used both by typed commands and by tip links.
        return 1;
    }
}
