/*
 * Client-side event handling for the atlas. Each client tick applies any pending book theme change
 * and turns presses of the open and search keys into screens. After the inventory screen renders,
 * it draws the inventory panel. It also reports loaded minimap mods to the server on login and
 * records build errors seen in chat. The nested mod-bus class registers the two key mappings and
 * the familiar and bolt renderers, starts optional compat modules, and wires the ClientAtlas
 * callbacks to the HUD, toast, circle, effect and guide handlers. The key mappings are shared
 * between registration and tick polling, and the panelFailed flag shuts the panel off for good
 * once set.
 */
package dev.zendera.spellatlas.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.logging.LogUtils;

import dev.zendera.spellatlas.AtlasPayloads;
import dev.zendera.spellatlas.ClientAtlas;
import dev.zendera.spellatlas.Mastery;
import dev.zendera.spellatlas.SpellAtlas;
import dev.zendera.spellatlas.client.fx.FxPlayer;
import dev.zendera.spellatlas.client.geo.FamiliarGeo;
import dev.zendera.spellatlas.compat.almanac.AlmanacClientCompat;
import dev.zendera.spellatlas.compat.dynlights.FamiliarLight;

import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;

/**
 * The value of Dist.CLIENT means these static handlers are registered on the game event bus only
 * on the physical client.
 */
@EventBusSubscriber(modid = "spell_atlas", value = Dist.CLIENT)
public final class AtlasClientEvents {
    /**
     * Opens the atlas and defaults to G; these same instances are registered in ModBus.onKeys and
     * polled in onClientTick.
     */
    public static final KeyMapping OPEN_KEY = new KeyMapping(
            "key.spell_atlas.open", GLFW.GLFW_KEY_G, "key.categories.spell_atlas");

    /** Opens the quick search screen. Unbound by default. */
    public static final KeyMapping SEARCH_KEY = new KeyMapping(
            "key.spell_atlas.search", InputConstants.UNKNOWN.getValue(),
            "key.categories.spell_atlas");

    private AtlasClientEvents() {}

    @SubscribeEvent
    public static void onScreenRenderPost(ScreenEvent.Render.Post event) {
        // Any screen other than the inventory is skipped, and so is every frame after the panel
        // has failed once.
        if (panelFailed || !(event.getScreen() instanceof InventoryScreen inv)) return;
        // Both panel halves draw inside one try, so a throw from either disables both.
        try {
            InventoryPanel.render(inv, event.getGuiGraphics(), event.getMouseX(), event.getMouseY());
            InventoryPanel.renderBottom(inv, event.getGuiGraphics(), event.getMouseX(), event.getMouseY());
        } catch (RuntimeException e) {
            // Setting the flag here means a broken panel logs its error once, not every frame.
            panelFailed = true;
            LogUtils.getLogger().error("Spell Atlas: inventory panel disabled after an error", e);
        }
    }

    /** Set once the inventory panel has thrown; the panel stays off from then on. */
    private static boolean panelFailed;

    /** Tells the server on join which minimap mods this client has loaded. */
    @SubscribeEvent
    public static void onLogin(ClientPlayerNetworkEvent.LoggingIn event) {
        var mods = ModList.get();
        // The packet goes only when at least one of the two minimaps is present, and its two
        // booleans say which; a client with only JourneyMap sends (false, true).
        if (mods.isLoaded("xaerominimap") || mods.isLoaded("journeymap")) {
            PacketDistributor.sendToServer(new AtlasPayloads.MapMods(
                    mods.isLoaded("xaerominimap"), mods.isLoaded("journeymap")));
        }
    }

    /** A translatable build error arriving in chat is recorded for the client's build view. */
    @SubscribeEvent
    public static void onChat(ClientChatReceivedEvent event) {
        // Only translatable messages whose key starts with the build-error prefix count, and the
        // key itself is stored rather than the rendered text.
        if (event.getMessage().getContents()
                instanceof TranslatableContents t
                && t.getKey().startsWith("spell_atlas.build.error.")) {
            ClientAtlas.setBuildError(t.getKey());
        }
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // Apply any pending book theme change.
        BookTheme.refresh();
        Minecraft mc = Minecraft.getInstance();
        // Each loop drains every press queued since the last tick, and a press made with another
        // screen open or before a player exists is consumed and dropped, not deferred.
        while (OPEN_KEY.consumeClick()) {
            if (mc.player != null && mc.screen == null) {
                mc.setScreen(new AtlasScreen(null));
            }
        }
        while (SEARCH_KEY.consumeClick()) {
            if (mc.player != null && mc.screen == null) {
                mc.setScreen(new QuickSearchScreen());
            }
        }
    }

    /**
     * A second subscriber, this one on the mod event bus, which carries the renderer, key-mapping
     * and setup events.
     */
    @EventBusSubscriber(modid = "spell_atlas", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class ModBus {
        private ModBus() {}

        @SubscribeEvent
        public static void onRenderers(EntityRenderersEvent.RegisterRenderers event) {
            // The familiar's renderer: GeckoLib-based when GeckoLib is installed, the plain
            // model otherwise. FamiliarGeo is only touched on the GeckoLib branch.
            if (ModList.get().isLoaded("geckolib")) {
                event.registerEntityRenderer(SpellAtlas.FAMILIAR.get(),
                        ctx -> FamiliarGeo.renderer(ctx));
            } else {
                event.registerEntityRenderer(SpellAtlas.FAMILIAR.get(), FamiliarRenderer::new);
            }
            // The bolt renderer does not depend on GeckoLib and is registered in both cases.
            event.registerEntityRenderer(SpellAtlas.FAMILIAR_BOLT.get(), BoltRenderer::new);
        }

        @SubscribeEvent
        public static void onKeys(RegisterKeyMappingsEvent event) {
            event.register(OPEN_KEY);
            event.register(SEARCH_KEY);
        }

        /** Hooks the optional compat modules and the client callbacks. */
        @SubscribeEvent
        public static void onSetup(FMLClientSetupEvent event) {
            if (ModList.get().isLoaded("artificers_almanac")) {
                // enqueueWork runs the compat init on the main thread once the parallel setup
                // phase is done.
                event.enqueueWork(() -> AlmanacClientCompat.init());
            }
            // The familiar's dynamic light; only touched when a dynamic lights mod is loaded.
            if (ModList.get().isLoaded("sodiumdynamiclights") || ModList.get().isLoaded("lambdynlights")) {
                event.enqueueWork(() -> {
                    try {
                        // A LinkageError from a lights mod whose API differs is caught and logged
                        // as a warning, so setup goes on without the glow.
                        FamiliarLight.register();
                    } catch (LinkageError e) {
                        LogUtils.getLogger().warn("Spell Atlas: this dynamic lights mod has another API; the familiar will not glow", e);
                    }
                });
            }
            // These callbacks are static fields on ClientAtlas, so each assignment replaces
            // whatever handler was there before.
            ClientAtlas.onCast = MasteryHud::onCast;
            ClientAtlas.onCircle = CastCircles::onCast;
            ClientAtlas.onFx = FxPlayer::play;
            ClientAtlas.onReaction = id -> {
                // A reaction id with no known view shows no toast.
                AtlasPayloads.ReactionView rx = ClientAtlas.reaction(id);
                if (rx != null) {
                    Minecraft.getInstance().getToasts().addToast(new ReactionToast(rx));
                }
            };
            ClientAtlas.onOpenGuide = Tips::openGuide;
            ClientAtlas.onNotify = (spellId, rank) -> {
                AbstractSpell spell = SpellRegistry.getSpell(spellId);
                // An unknown id, resolving to null or to the NONE spell, shows neither a toast nor
                // a hint.
                if (spell == null || spell == SpellRegistry.none()) return;
                Minecraft mc = Minecraft.getInstance();
                mc.getToasts().addToast(new SpellToast(spell, rank));
                // From the first rank on, a chat hint names the rank and the spell when perks are on.
                if (rank > 0 && ClientAtlas.rules().perks()) {
                    mc.gui.getChat().addMessage(Component.translatable(
                            "spell_atlas.perk.hint", Mastery.roman(rank),
                            spell.getDisplayName(mc.player))
                            .withStyle(ChatFormatting.GOLD));
                }
            };
        }
    }
}
