package dev.zendera.spellatlas;

import dev.zendera.spellatlas.api.MasteryRankEvent;
import dev.zendera.spellatlas.api.SpellDiscoveredEvent;

import io.redspace.ironsspellbooks.api.events.ModifySpellLevelEvent;
import io.redspace.ironsspellbooks.api.events.SpellOnCastEvent;
import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.api.spells.CastType;
import io.redspace.ironsspellbooks.api.spells.SchoolType;
import io.redspace.ironsspellbooks.api.spells.SpellRarity;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Game-event handlers: discovery and mastery on cast, login sync, commands. */
public final class AtlasEvents {
    private AtlasEvents() {}

    @SubscribeEvent
    public static void onSpellCast(SpellOnCastEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Commands, mobs and sourceless casts aren't the player casting the spell.
        CastSource source = event.getCastSource();
        if (source == CastSource.COMMAND || source == CastSource.MOB || source == CastSource.NONE) return;
        // Discovery runs before the hold check, so every re-fire tries it too; once the spell is
        // known, discover returns false and does nothing.
        discover(player, event.getSpellId(), true);
        // A held (continuous) spell re-fires on every cast tick; only its first activation counts
        // as a cast.
        if (repeatOfHold(player, event.getSpellId())) return;
        countCast(player, event.getSpellId());
        PackGoals.onCast(player, event.getSpellId());
        // Only a spell that's really in the pools counts for challenges.
        if (AtlasSpells.counts(event.getSpellId())) {
            Challenges.progress(player, "cast_school", event.getSchoolType().getId().toString(), 1);
            // The spell of the day, cast.
            if (event.getSpellId().equals(DailySpell.get())) Challenges.progress(player, "cast_daily", "", 1);
            // The cast level is floored at 1 for the rarity lookup below, so a level of 0 or less
            // is treated as level 1.
            AbstractSpell spell = SpellRegistry.getSpell(event.getSpellId());
            // "Cast a rare-or-better spell" -- rarities are ordered by value.
            if (AtlasSpells.rarity(spell, Math.max(1, event.getSpellLevel())).getValue() >= SpellRarity.RARE.getValue()) {
                Challenges.progress(player, "cast_rare", "", 1);
            }
        }
    }

    /** The spell each player's current hold began on, and when. */
    private static final java.util.Map<java.util.UUID, String> HOLDS = new java.util.HashMap<>();

    /**
     * True if this cast is one more activation of a spell that's already being held -- not a cast.
     *
     * <p>A hold is identified by the tick it began on: that's unchanged for every re-fire of the
     * same hold and different for the next one.
     */
    private static boolean repeatOfHold(ServerPlayer player, String spellId) {
        // Only continuous spells can re-fire, so every other cast type always counts.
        if (SpellRegistry.getSpell(spellId).getCastType() != CastType.CONTINUOUS) return false;
        MagicData magic = MagicData.getPlayerMagicData(player);
        // Not casting, or casting some other spell, always counts as a new cast, and the recorded
        // hold is left untouched.
        if (!magic.isCasting() || !spellId.equals(magic.getCastingSpellId())) return false;
        // The tick the hold began on, recovered from how much of the cast is left.
        long start = player.server.getTickCount()
                - (magic.getCastDuration() - magic.getCastDurationRemaining());
        // The key stays fixed for a whole hold: with a 100-tick cast, 70 remaining at server tick
        // 1030 gives 1030 - 30 = 1000, and at tick 1040 with 60 remaining it is again 1000.
        String hold = spellId + "@" + start;
        // Map.put returns the previous entry, so this is true only when the same spell and start
        // tick were already recorded; the first activation of a hold stores its key and still
        // counts as a cast.
        return hold.equals(HOLDS.put(player.getUUID(), hold));
    }

    @SubscribeEvent
    public static void onLogout(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent event) {
        // Dropping the entry keeps the map to online players and means a hold never carries over a
        // relog.
        HOLDS.remove(event.getEntity().getUUID());
    }

    /**
     * One activation of {@code spellId}: the daily spell counts several times over, and titles and
     * the shop can double the mastery gained.
     */
    private static void countCast(ServerPlayer player, String spellId) {
        // The caller reaches this for every non-repeat cast, so spells outside the pools are
        // filtered here and add neither stats nor mastery.
        if (!AtlasSpells.counts(spellId)) return;
        ServerStats.get(player.server).cast(player, spellId,
                SpellRegistry.getSpell(spellId).getSchoolType().getId().toString());
        // The multipliers stack: a daily multiplier of 3 yields 3, 6 or 12 casts, depending on
        // whether neither, one or both of the random doublings succeed.
        int n = spellId.equals(DailySpell.get())
                ? AtlasConfig.SPELL_OF_DAY_MULTIPLIER.get() : 1;
        if (TitleBonuses.wears(player, "grandmaster")
              && player.getRandom().nextDouble() < Balance.d("titles.grandmasterChance")) n *= 2;
        if (ShopEffects.wears(player, "fast_mastery")
              && player.getRandom().nextDouble() < Balance.d("shop.fastMastery")) n *= 2;
        addMastery(player, spellId, n);
        Affinity.onCast(player, SpellRegistry.getSpell(spellId).getSchoolType());
    }

    /** Adds casts to a spell's mastery and handles the rank-up side-effects. */
    public static void addMastery(ServerPlayer player, String spellId, int n) {
        AtlasData data = player.getData(SpellAtlas.DISCOVERED);
        List<Integer> thresholds = Mastery.serverThresholds();
        // The rank is read before the casts are added, so a crossed threshold can be detected
        // after.
        int rankBefore = Mastery.rank(data.casts(spellId), thresholds);
        int now = data.addCast(spellId, n);
        player.setData(SpellAtlas.DISCOVERED, data);
        // The client's count is updated on every cast, even when no rank is gained.
        PacketDistributor.sendToPlayer(player, new AtlasPayloads.CastCount(spellId, now));
        int rankAfter = Mastery.rank(now, thresholds);
        if (rankAfter <= rankBefore) return;
        // Posted after setData, so listeners read the new cast count.
        NeoForge.EVENT_BUS.post(
                new MasteryRankEvent(player, spellId, rankBefore, rankAfter, now));
        SpellAtlas.MASTERY.get().trigger(player);
        masteryRing(player, spellId, rankAfter);
        // One challenge step and the mastery points for every rank gained.
        Challenges.progress(player, "mastery", "", rankAfter - rankBefore);
        // Several ranks can be crossed in one call when n is above 1, so points scale with the
        // ranks gained: 5 points per rank and a jump from rank 1 to 3 award 10.
        ShopEffects.award(player, AtlasConfig.POINTS_MASTERY.get() * (rankAfter - rankBefore), "mastery");
        Rewards.check(player);
        ProgressEvents.sendTitles(player);
        if (AtlasConfig.ANNOUNCE.get()) {
            PacketDistributor.sendToPlayer(player, new AtlasPayloads.Notify(spellId, rankAfter));
        }
    }

    /** Adds the mastery and perk bonus levels to a player's spell. */
    @SubscribeEvent
    public static void onSpellLevel(ModifySpellLevelEvent event) {
        if (!(event.getEntity() instanceof net.minecraft.world.entity.player.Player player)) return;
        String id = event.getSpell().getSpellId();
        // The client reads its synced copy; the server reads the player's data.
        int levels;
        // This handler runs on both sides; the client side reads only what the server last synced,
        // so both compute the same bonus while the synced copies are current.
        if (player.level().isClientSide()) {
            int rank = Mastery.rank(ClientAtlas.casts(id), ClientAtlas.thresholds());
            levels = ClientAtlas.masteryBonus()
                    ? Perks.levels(ClientAtlas.perks(id), rank, ClientAtlas.rules().perks()) : 0;
        } else {
            AtlasData data = player.getData(SpellAtlas.DISCOVERED);
            int rank = Mastery.rank(data.casts(id), Mastery.serverThresholds());
            levels = AtlasConfig.MASTERY_BONUS.get()
                    ? Perks.levels(data.perks(id), rank, AtlasConfig.PERKS.get()) : 0;
        }
        // With the mastery bonus off, or no bonus earned, no levels are added.
        if (levels > 0) event.addLevels(levels);
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // The balance figures the client needs for its tooltips.
        PacketDistributor.sendToPlayer(player, new AtlasPayloads.BalanceValues(new HashMap<>(Balance.snapshot())));
        // Players migrate from the old field before anything reads their shop effects.
        ShopEffects.migrate(player);

        sync(player);
        PacketDistributor.sendToPlayer(player, AtlasPayloads.Rules.current());
        ReactionEvents.sync(player);
        Perks.sync(player);
        HunterEvents.sync(player);
        BeastKnowledge.sync(player);
        BeastKnowledge.check(player);
        TreePoints.catchUp(player);
        Study.sync(player);
        PerkCards.sync(player);
        SchoolRelations.sync(player);
        ShopEffects.sync(player);
        Affinity.onLogin(player);
        PacketDistributor.sendToPlayer(player, SetBonuses.syncPayload());
        PacketDistributor.sendToPlayer(player, daily());
        // Re-run the advancement triggers against what the player already has.
        SpellAtlas.DISCOVER.get().trigger(player);
        SpellAtlas.MASTERY.get().trigger(player);
        AtlasRanking.get(player.server).update(player);
        ProgressEvents.sendChallenges(player);
        PackGoals.send(player);
        PacketDistributor.sendToPlayer(player,
                new AtlasPayloads.Rumours(List.copyOf(
                        player.getData(SpellAtlas.DISCOVERED).rumours())));
        ProgressEvents.sendTitles(player);
        Rewards.check(player);
    }
    private static AtlasPayloads.Daily daily() {
        return new AtlasPayloads.Daily(DailySpell.get(), AtlasConfig.SPELL_OF_DAY_MULTIPLIER.get());
    }

    /** Rotate the spell of the day on its own cycle -- checked once a minute of game time. */
    @SubscribeEvent
    public static void onServerTick(net.neoforged.neoforge.event.tick.ServerTickEvent.Post event) {
        // At 20 ticks a second, 1200 ticks is one minute of server time.
        if (event.getServer().getTickCount() % 1200 != 0) return;
        // Players are told only when refresh reports that the spell changed.
        if (DailySpell.refresh()) {
            PacketDistributor.sendToAllPlayers(daily());
        }
    }

    /** When each player last shared -- so it can't be spammed. */
    private static final java.util.Map<java.util.UUID, Long> LAST_SHARE = new java.util.HashMap<>();

    /**
     * Shares a discovered spell with everyone as a chat link -- hover it to see the rarity and
     * mastery. Honours the sharing setting and a short cooldown against spam.
     */
    public static void share(ServerPlayer player, String spellId) {
        AbstractSpell spell = SpellRegistry.getSpell(spellId);
        AtlasData data = player.getData(SpellAtlas.DISCOVERED);
        if (!AtlasConfig.SHARING.get() || !AtlasSpells.counts(spell)
                || !data.spells().contains(spell.getSpellId())) return;
        long now = player.server.getTickCount();
        Long last = LAST_SHARE.get(player.getUUID());
        if (last != null && now - last < 100) return; // ~5 seconds between shares
        // The time is stored only after a share goes through, so rejected attempts don't extend
        // the cooldown.
        LAST_SHARE.put(player.getUUID(), now);

        // The spell's rarity at its minimum level, clamped to a valid tier.
        SpellRarity rarity = SpellRarity.values()[Math.max(0, Math.min(
                AtlasSpells.rarity(spell, spell.getMinLevel()).getValue(), SpellRarity.values().length - 1))];
        int casts = data.casts(spell.getSpellId());
        int rank = Mastery.rank(casts, Mastery.serverThresholds());
        // The display name of the mod that adds the spell, or its namespace.
        String ns = spell.getSpellResource().getNamespace();
        String mod = ModList.get().getModContainerById(ns)
                .map(m -> m.getModInfo().getDisplayName()).orElse(ns);
        // The item card: name in its rarity colour, school, rarity, mastery, then the source.
        Component hover = Component.empty()
                .append(spell.getDisplayName(player).withStyle(rarity.getChatFormatting())).append("\n")
                .append(spell.getSchoolType().getDisplayName()).append("\n")
                .append(rarity.getDisplayName().copy().withStyle(rarity.getChatFormatting())).append("\n")
                .append(Component.translatable("spell_atlas.share.mastery", rank, casts)
                        .withStyle(net.minecraft.ChatFormatting.GOLD))
                .append("\n")
                .append(Component.literal(mod).withStyle(
                        net.minecraft.ChatFormatting.BLUE, net.minecraft.ChatFormatting.ITALIC));
        // The name itself, coloured by rarity, with the card on hover -- like an item link in chat.
        Component link = Component.literal("[")
                .append(spell.getDisplayName(player)).append("]")
                .withStyle(s -> s.withColor(rarity.getChatFormatting())
                        .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, hover)));
        // false posts the link to chat rather than the action bar.
        player.server.getPlayerList().broadcastSystemMessage(
                Component.translatable("spell_atlas.share", player.getDisplayName(), link), false);
    }

    /** A config file was saved on the server: rebuild the server-side caches and push to everyone. */
    static void configChanged() {
        net.minecraft.server.MinecraftServer server =
                net.neoforged.neoforge.server.ServerLifecycleHooks.getCurrentServer();
        // No running server means no caches or players to update.
        if (server == null) return;
        // The config watcher fires on its own thread -- marshal onto the server thread.
        server.execute(() -> {
            // All caches are invalidated before the per-player loop, so every packet below is
            // built from the saved config.
            Challenges.invalidate();
            PackGoals.invalidate();
            AtlasSpells.invalidate();
            Reactions.invalidate();
            SchoolRelations.invalidate();
            SetBonuses.invalidate();
            Anomalies.sync(server);
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                PacketDistributor.sendToPlayer(p, new AtlasPayloads.BalanceValues(new HashMap<>(Balance.snapshot())));
                ProgressEvents.sendChallenges(p);
                sync(p);
                PacketDistributor.sendToPlayer(p, AtlasPayloads.Rules.current());
                ReactionEvents.sync(p);
                SchoolRelations.sync(p);
                Affinity.apply(p);
                Affinity.sync(p);
                PacketDistributor.sendToPlayer(p, SetBonuses.syncPayload());
            }
        });
    }

    /** A data pack sync: the cached spell pool is stale, and knowledge effects are re-applied. */
    @SubscribeEvent
    public static void onDatapackSync(OnDatapackSyncEvent event) {
        // The pool cache is dropped before the effects are re-applied, so anything rebuilt
        // afterwards reads the reloaded data.
        AtlasSpells.invalidate();
        event.getRelevantPlayers().forEach(Knowledge::apply);
        // Validate only on a full reload, not when a single player joins.
        if (event.getPlayer() == null) Validation.afterLoad(event.getPlayerList().getServer());
    }

    /** The mod's content is fully registered once the server is up -- check it all. */
    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        Validation.afterLoad(event.getServer());
    }

    /** The knowledge-based effects are re-applied after death. */
    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            Knowledge.apply(player);
            PerkCards.apply(player);
            TitleBonuses.apply(player);
            ShopEffects.apply(player);
            Affinity.apply(player);
        }
    }

    /** A school-coloured fountain of light under the player's feet at the moment of mastery. */
    private static void masteryRing(ServerPlayer player, String spellId, int rank) {
        AbstractSpell spell = SpellRegistry.getSpell(spellId);
        // A missing or placeholder spell gets no effects or message.
        if (spell == null || spell == SpellRegistry.none()) return;
        org.joml.Vector3f c = SchoolColours.of(spell.getSchoolType());
        net.minecraft.server.level.ServerLevel level = player.serverLevel();
        // A pillar of light rising from the ground...
        Fx.send(level, "rise", player.position().add(0, 0.1, 0), Fx.rgb(c), 1.2f, 2.2f);
        // ...capped by a slow expanding ring at head height.
        Fx.send(level, "burst", player.position().add(0, 1.2, 0), Fx.rgb(c), 1.2f, 0.3f);
        // And a screen-wide tint, so the moment isn't missed even looking down.
        Fx.sendTo(player, "vignette", Fx.rgb(c), 0.55f);
        // School names without a colour fall back to the fixed gold below.
        Integer colour = spell.getSchoolType().getDisplayName().getStyle().getColor() == null
                ? null : spell.getSchoolType().getDisplayName().getStyle().getColor().getValue();
        // true shows the text on the action bar rather than in chat.
        player.displayClientMessage(Component.translatable("spell_atlas.mastery.rank_up",
                spell.getDisplayName(player), Mastery.roman(rank))
                .withColor(colour == null ? 0xE3B341 : colour), true);
        // A null player plays the sound to everyone in range, the ranked-up player included.
        level.playSound(null, player.blockPosition(),
                dev.zendera.spellatlas.Sounds.MASTERY_RANK_UP.get(),
                net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 1.0f);
    }

    @SubscribeEvent
    public static void onCommands(RegisterCommandsEvent event) {
        AtlasCommands.register(event.getDispatcher());
        AdminCommands.register(event.getDispatcher());
        DuelCommands.register(event.getDispatcher());
        // /familiar on|off
        event.getDispatcher().register(net.minecraft.commands.Commands.literal("familiar")
                .requires(s -> s.isPlayer() && AtlasConfig.FAMILIAR.get())
                .then(net.minecraft.commands.Commands.literal("on").executes(c -> {
                    Familiars.setOff(c.getSource().getPlayerOrException(), false); return 1; }))
                .then(net.minecraft.commands.Commands.literal("off").executes(c -> {
                    Familiars.setOff(c.getSource().getPlayerOrException(), true); return 1; })));
        // /arcanemagnet [on|off] -- shows or toggles the loot magnet (LootMagnet).
        event.getDispatcher().register(net.minecraft.commands.Commands.literal("arcanemagnet")
                .requires(s -> s.isPlayer() && AtlasConfig.LOOT_MAGNET.get())
                .executes(c -> { LootMagnet.status(c.getSource().getPlayerOrException()); return 1; })
                .then(net.minecraft.commands.Commands.literal("on").executes(c -> {
                    LootMagnet.setOff(c.getSource().getPlayerOrException(), false); return 1; }))
                .then(net.minecraft.commands.Commands.literal("off").executes(c -> {
                    LootMagnet.setOff(c.getSource().getPlayerOrException(), true); return 1; })));
    }

    // --- Discovery ------------------------------------------------------------------------

    /** Adds a spell to the player's collection; returns whether it wasn't known before. */
    public static boolean discover(ServerPlayer player, String spellId, boolean announce) {
        AbstractSpell spell = SpellRegistry.getSpell(spellId);
        if (!AtlasSpells.counts(spell)) return false;
        AtlasData data = player.getData(SpellAtlas.DISCOVERED);
        // add reports false for a spell already known, so re-discovering does nothing and returns
        // false before any sync, trigger or reward.
        if (!data.add(spell.getSpellId())) return false;
        player.setData(SpellAtlas.DISCOVERED, data);
        sync(player);
        Anomalies.tellReadiness(player, false);
        SpellAtlas.DISCOVER.get().trigger(player);
        AtlasRanking.get(player.server).update(player);
        Rewards.check(player);
        ProgressEvents.sendTitles(player);
        // A silent discovery (announce false) still syncs, fires triggers and posts the event, but
        // never advances challenges, pays points, sends the toast or broadcasts.
        if (announce) {
            Challenges.progress(player, "discover", "", 1);
            PackGoals.onDiscover(player, spell.getSpellId());
            // Every Nth discovery pays points.
            long known = data.spells().stream().filter(AtlasSpells::counts).count();
            // Only counted spells make up the total, so with a setting of 5 the 5th, 10th and 15th
            // counted discovery each pay.
            if (known % AtlasConfig.POINTS_DISCOVERY_EVERY.get() == 0)
                ShopEffects.award(player, AtlasConfig.POINTS_DISCOVERY.get(), "discovery");
            // Server setting decides whether the client pops its toast.
            if (AtlasConfig.ANNOUNCE.get()) {
                PacketDistributor.sendToPlayer(player,
                        new AtlasPayloads.Notify(spell.getSpellId(), 0));
            }
            broadcast(player, spell, data.spells());
        }
        // Posted after the data is saved, so listeners see the new spell.
        NeoForge.EVENT_BUS.post(new SpellDiscoveredEvent(player, spell, announce,
                (int) data.spells().stream().filter(AtlasSpells::counts).count()));
        return true;
    }

    /** A chat broadcast when something interesting happens -- all gated by config. */
    private static void broadcast(ServerPlayer player, AbstractSpell spell, Set<String> known) {
        Component name = player.getDisplayName();

        // The player discovered a legendary spell.
        if (AtlasConfig.BROADCAST_LEGENDARY.get()
                && AtlasSpells.rarity(spell, spell.getMinLevel()).getValue() >= SpellRarity.LEGENDARY.getValue()) {
            send(player, Component.translatable("spell_atlas.broadcast.legendary", name,
                    spell.getDisplayName(player).withStyle(SpellRarity.LEGENDARY.getChatFormatting())));
        }

        // The player just completed a school.
        SchoolType school = spell.getSchoolType();
        // This runs only right after a spell of this school was added, so the whole school can
        // only have become complete with this discovery.
        if (AtlasConfig.BROADCAST_SCHOOL.get()
                && AtlasSpells.forSchool(school).stream().allMatch(s -> known.contains(s.getSpellId()))) {
            send(player, Component.translatable("spell_atlas.broadcast.school", name,
                    school.getDisplayName()));
        }

        // The player just crossed a milestone.
        int total = (int) known.stream().filter(AtlasSpells::counts).count();
        // Each discovery raises the total by exactly one, so an exact match fires each milestone
        // once as the count passes it.
        if (AtlasConfig.BROADCAST_MILESTONES.get().contains(total)) {
            send(player, Component.translatable("spell_atlas.broadcast.milestone", name, total));
        }
    }

    private static void send(ServerPlayer player, Component message) {
        // copy() keeps the gold styling from being applied to the caller's component.
        player.server.getPlayerList().broadcastSystemMessage(
                message.copy().withStyle(net.minecraft.ChatFormatting.GOLD), false);
    }

    /** Pushes the player's full collection and counts to their client. */
    public static void sync(ServerPlayer player) {
        // Re-apply the knowledge, perk card, title and shop effects first.
        Knowledge.apply(player);
        PerkCards.apply(player);
        TitleBonuses.apply(player);
        ShopEffects.apply(player);
        AtlasData data = player.getData(SpellAtlas.DISCOVERED);
        // The cast counts go out as a fresh copy of the map.
        PacketDistributor.sendToPlayer(player,
                new SyncPayload(data.asList(), new HashMap<>(data.casts()), Mastery.serverThresholds(),
                        AtlasConfig.MASTERY_BONUS.get()));
    }
}
