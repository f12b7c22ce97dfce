/*
 * Links almanac progress on the server to the Atlas systems. init registers a title source, shop
 * perks built from the almanac's perk stages, four challenge kinds, and a hook for bonus loot. It
 * then registers the class itself on the event bus, so that its static handlers receive events.
 * onProgress turns each counter increase into challenge progress or points. It also keeps a
 * per-player count of earned titles so that titles are resent only when that count changes, and
 * the logout handler drops that entry.
 */
package dev.zendera.spellatlas.compat.almanac;

import dev.zendera.artificersalmanac.api.ArtificerProgressEvent;
import dev.zendera.artificersalmanac.api.ArtificersAlmanacApi;
import dev.zendera.spellatlas.Balance;
import dev.zendera.spellatlas.Challenges;
import dev.zendera.spellatlas.ProgressEvents;
import dev.zendera.spellatlas.Rewards;
import dev.zendera.spellatlas.ShopEffects;
import dev.zendera.spellatlas.ShopPerks;
import dev.zendera.spellatlas.Titles;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Server half of the Artificer's Almanac bridge: titles, shop perks,
 * challenges, bonus loot, and Atlas points for almanac progress.
 */
public final class AlmanacCompat {
    /**
     * Also serves as the prefix that marks title ids as owned by the almanac source.
     */
    public static final String MODID = "artificers_almanac";
    public static final String GROUP = "artifice";

    private AlmanacCompat() {}

    public static void init() {
        Titles.SOURCES.add(new AlmanacTitles());

        // Each almanac perk stage becomes a Perk in the artifice group that keeps its id, rarity,
        // requirement and stage.
        ShopPerks.register(GROUP, "artificers_almanac:manasteel_ingot",
                ArtificersAlmanacApi.perkStages().stream()
                        .map(s -> new ShopPerks.Perk(s.id(), GROUP, s.rarity(), s.requires(), s.stage()))
                        .toList(),
                ArtificersAlmanacApi::perkDescription);

        // nextInt(3) yields 0 to 2, so forge_part draws 3 to 5 from its first function and 15, 20
        // or 25 from its second; the other kinds give 2–3 and 8–12, 1–2 and 4–6, and a fixed 1 and
        // 2–3.
        Challenges.registerKind(new Challenges.Kind("forge_part",
                true, r -> 3 + r.nextInt(3), r -> 15 + r.nextInt(3) * 5));
        Challenges.registerKind(new Challenges.Kind("salvage",
                true, r -> 2 + r.nextInt(2), r -> 8 + r.nextInt(5)));
        Challenges.registerKind(new Challenges.Kind("identify_scroll",
                true, r -> 1 + r.nextInt(2), r -> 4 + r.nextInt(3)));
        Challenges.registerKind(new Challenges.Kind("break_seal",
                false, r -> 1, r -> 2 + r.nextInt(2)));

        // chance of almanac loot on nemesis and anomaly rewards, by tier
        Rewards.BONUSES.add(AlmanacCompat::bonusLoot);

        // The class is registered rather than an instance, which is why the handlers below are
        // static.
        NeoForge.EVENT_BUS.register(AlmanacCompat.class);
    }

    private static void bonusLoot(ServerPlayer player, String source, int tier) {
        // Any source other than "nemesis" uses the anomaly chance. Because nextDouble is in [0,
        // 1), a chance of 0 never drops loot, 1 always does, and 0.25 drops it on about a quarter
        // of calls.
        double chance = Balance.d(source.equals("nemesis") ? "artifice.nemesisLoot" : "artifice.anomalyLoot");
        if (player.getRandom().nextDouble() < chance)
            ArtificersAlmanacApi.bonusLoot(player, tier);
    }

    // ---- live tallies -> Atlas ----

    /** Last seen earned-title count per player, to resend titles when it changes. */
    private static final Map<UUID, Integer> TITLES_SEEN = new ConcurrentHashMap<>();

    @SubscribeEvent
    public static void onProgress(ArtificerProgressEvent e) {
        ServerPlayer p = e.getPlayer();
        int n = e.getAmount();
        // Points scale with the amount, so 2 seals at a sealPoints of 5 award 10. Counters not
        // listed, such as "assembled" or "imbued", do nothing here but still reach the title check
        // below.
        switch (e.getCounter()) {
            case "forged" -> Challenges.progress(p, "forge_part", "", n);
            case "salvaged" -> Challenges.progress(p, "salvage", "", n);
            case "identified" -> Challenges.progress(p, "identify_scroll", "", n);
            case "seals" -> {
                Challenges.progress(p, "break_seal", "", n);
                ShopEffects.award(p, n * Balance.i("artifice.sealPoints"), GROUP);
            }
            case "vaults" -> ShopEffects.award(p, n * Balance.i("artifice.vaultPoints"), GROUP);
            case "material" -> ShopEffects.award(p, n * Balance.i("artifice.materialPoints"), GROUP);
            case "legendary" -> ShopEffects.award(p, n * Balance.i("artifice.legendaryPoints"), GROUP);
        }
        // resend titles when the earned count changes
        int titles = ArtificersAlmanacApi.earnedTitles(p).size();
        // put returns the previous count, so the first event for a player always resends titles.
        Integer before = TITLES_SEEN.put(p.getUUID(), titles);
        if (before == null || before != titles) ProgressEvents.sendTitles(p);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        // Once the entry is dropped, the first progress event after the player logs back in
        // resends titles.
        TITLES_SEEN.remove(e.getEntity().getUUID());
    }

    /**
     * Passes every query straight to the almanac API and claims only ids that begin with
     * "artificers_almanac:".
     */
    static final class AlmanacTitles implements Titles.Source {
        @Override public List<String> all() {
            return ArtificersAlmanacApi.titles();
        }
        @Override public boolean owns(String id) {
            return id.startsWith(MODID + ":");
        }
        @Override public List<String> earned(ServerPlayer player) {
            return ArtificersAlmanacApi.earnedTitles(player);
        }
        @Override public MutableComponent name(String id) {
            return ArtificersAlmanacApi.titleName(id);
        }
        @Override public Component requirement(String id) {
            return ArtificersAlmanacApi.titleRequirement(id);
        }
        @Override public Component bonus(String id) {
            return ArtificersAlmanacApi.titleBonus(id);
        }
    }
}
