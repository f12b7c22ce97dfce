package dev.zendera.spellatlas.client;

import com.mojang.logging.LogUtils;

import dev.zendera.arcaneframework.bookintegration.BookKey;
import dev.zendera.arcaneframework.codex.client.ScreenIcons;
import dev.zendera.spellatlas.ClientConfig;
import dev.zendera.spellatlas.compat.arcane.ArcaneBooks;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

/**
 * Places the Spell Atlas's Arcane Framework screen icon on client login, once, and
 * remembers that in a config marker so a player who removes the icon doesn't get it back.
 *
 * <p>This class only decides that an icon should be placed and where to aim; the
 * placement itself is done by the framework's {@code ScreenIcons}.
 */
@EventBusSubscriber(modid = "spell_atlas", value = Dist.CLIENT)
public final class ArcaneIcon {
    private ArcaneIcon() {}

    /**
     * Config marker key; renaming it makes every client place the icon again.
     */
    private static final String ONCE = "arcane_icon_placed";

    /** Default icon position. */
    private static final double X = 0.372;
    private static final double Y = 0.347;

    @SubscribeEvent
    public static void onJoin(ClientPlayerNetworkEvent.LoggingIn event) {
        // Do nothing until the client config is loaded, or if the icon was already placed once.
        if (!ClientConfig.SPEC.isLoaded() || ClientConfig.seen(ONCE)) return;

        try {
            BookKey spellAtlas = BookKey.nativeBook(ArcaneBooks.ATLAS);
            // An icon already on screen is left where it is rather than added twice or moved.
            if (!ScreenIcons.isPlaced(spellAtlas)) {
                ScreenIcons.add(spellAtlas);
                ScreenIcons.move(spellAtlas, X, Y);
                LogUtils.getLogger().info("Spell Atlas: placed the default Arcane Framework icon at {}, {}", X, Y);
            }
            // Marked even when the icon was already there, and only if nothing above threw, so a
            // failure leaves the marker unset and the next login tries again.
            ClientConfig.markSeen(ONCE);
        } catch (RuntimeException | LinkageError e) {
            // Skip quietly, but log why the icon is missing.
            LogUtils.getLogger().warn("Spell Atlas: could not place the default Arcane Framework icon", e);
        }
    }
}
