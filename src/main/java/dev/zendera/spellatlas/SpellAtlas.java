/*
 * Sets up the spell atlas mod: the constructor attaches the deferred registers to the mod bus,
 * registers three config files and hooks listeners for config reloads, codex books, spell casts
 * and optional Almanac setup. It also puts many static handler classes on the game event bus.
 * registerPayloads declares the network protocol. Client-bound handlers hand each payload to
 * ClientAtlas, or to Balance for balance values. Server-bound handlers act only when the sender is
 * a ServerPlayer. Every handler defers its work to the main thread through enqueueWork, and
 * openTable is reached only through the OpenTable payload.
 */
package dev.zendera.spellatlas;

import dev.zendera.arcaneframework.codex.RegisterNativeBooksEvent;
import dev.zendera.spellatlas.compat.almanac.AlmanacCompat;
import dev.zendera.spellatlas.compat.arcane.ArcaneBooks;

import io.redspace.ironsspellbooks.api.events.SpellOnCastEvent;
import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastType;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.advancements.CriterionTrigger;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/** Mod entry point: registries, configs, event listeners and network payloads. */
@Mod("spell_atlas")
public final class SpellAtlas {
    public static final String MODID = "spell_atlas";
    /**
     * Shared by DISCOVERED and SCALE; its entries exist only because the constructor registers
     * this register on the mod bus.
     */
    private static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, MODID);
    private static final DeferredRegister<CriterionTrigger<?>> TRIGGERS =
            DeferredRegister.create(Registries.TRIGGER_TYPE, MODID);
    /**
     * Per-holder atlas progress, starting from AtlasData.empty, saved through AtlasData.CODEC;
     * copyOnDeath carries it over to the respawned player entity.
     */
    public static final Supplier<AttachmentType<AtlasData>> DISCOVERED = ATTACHMENTS.register("discovered",
            () -> AttachmentType.builder(AtlasData::empty).serialize(AtlasData.CODEC).copyOnDeath().build());


    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(MODID);
    public static final DeferredItem<PerkSigilItem> PERK_SIGIL = ITEMS.register("perk_sigil", PerkSigilItem::new);
    public static final DeferredItem<AtlasBookItem> ATLAS_BOOK = ITEMS.register("atlas", AtlasBookItem::new);
    /**
     * Defaults to Difficulty.Scale.NONE and is saved with its codec, but unlike DISCOVERED it is
     * not marked copyOnDeath.
     */
    public static final Supplier<AttachmentType<Difficulty.Scale>> SCALE = ATTACHMENTS.register("scale",
            () -> AttachmentType.builder(() -> Difficulty.Scale.NONE).serialize(Difficulty.Scale.CODEC).build());
    private static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(Registries.ENTITY_TYPE, MODID);
    /**
     * A 0.4-block entity tracked within 8 chunks with a position update every 2 ticks; noSave
     * keeps it out of chunk saves and noSummon blocks the summon command.
     */
    public static final Supplier<EntityType<SchoolFamiliar>> FAMILIAR = ENTITIES.register("familiar",
            () -> EntityType.Builder.of(SchoolFamiliar::new, MobCategory.MISC).sized(0.4f, 0.4f)
                    .clientTrackingRange(8).updateInterval(2).noSave().noSummon().build("familiar"));
    /**
     * Smaller than the familiar and updated every tick rather than every second tick, with the
     * same noSave and noSummon limits.
     */
    public static final Supplier<EntityType<FamiliarBolt>> FAMILIAR_BOLT = ENTITIES.register("familiar_bolt",
            () -> EntityType.Builder.of(FamiliarBolt::new, MobCategory.MISC).sized(0.25f, 0.25f)
                    .clientTrackingRange(8).updateInterval(1).noSave().noSummon().build("familiar_bolt"));
    /**
     * Advancement criterion triggers; each one is available only after TRIGGERS has been
     * registered on the mod bus in the constructor.
     */
    public static final Supplier<DiscoverTrigger> DISCOVER = TRIGGERS.register("discover", DiscoverTrigger::new);
    public static final Supplier<MasteryTrigger> MASTERY = TRIGGERS.register("mastery", MasteryTrigger::new);
    public static final Supplier<KillTrigger> KILL = TRIGGERS.register("kill", KillTrigger::new);
    public static final Supplier<NemesisTrigger> NEMESIS_DEFEATED = TRIGGERS.register("nemesis_defeated", NemesisTrigger::new);

    /**
     * NeoForge passes in the mod bus and container. The five deferred registers are attached first
     * so their entries are in place when the registry events fire. ConfigFiles.migrate runs before
     * any registerConfig call.
     */
    public SpellAtlas(IEventBus modBus, ModContainer container) {
        ATTACHMENTS.register(modBus);
        ITEMS.register(modBus);
        ENTITIES.register(modBus);
        Sounds.REG.register(modBus);
        TRIGGERS.register(modBus);
        ConfigFiles.migrate();
        // All three files sit in the _AtlasSpells subfolder: general and balance are COMMON
        // configs, and client.toml is CLIENT-only.
        container.registerConfig(ModConfig.Type.COMMON, AtlasConfig.SPEC, "_AtlasSpells/general.toml");
        container.registerConfig(ModConfig.Type.COMMON, Balance.SPEC, "_AtlasSpells/balance.toml");
        container.registerConfig(ModConfig.Type.CLIENT, ClientConfig.SPEC, "_AtlasSpells/client.toml");
        // Payload types can only be declared from this mod-bus event, so the whole protocol below
        // is set up through this one listener.
        modBus.addListener(SpellAtlas::registerPayloads);

        // Registers the atlas books with the arcane framework's codex.
        modBus.addListener(RegisterNativeBooksEvent.class, ArcaneBooks::register);
        // Config reloads clear derived caches; general and balance edits also notify the events.
        modBus.addListener(ModConfigEvent.Reloading.class, e -> {
            // invalidate runs on a reload of any of the three specs, client included;
            // configChanged runs only for the two COMMON specs.
            AtlasSpells.invalidate();
            if (e.getConfig().getSpec() == AtlasConfig.SPEC || e.getConfig().getSpec() == Balance.SPEC) AtlasEvents.configChanged();
        });
        // Registering a Class rather than an instance subscribes its static @SubscribeEvent
        // methods only, so every handler class listed here relies on static state.
        NeoForge.EVENT_BUS.register(AtlasEvents.class);
        NeoForge.EVENT_BUS.register(ProgressEvents.class);
        NeoForge.EVENT_BUS.register(ReactionEvents.class);
        NeoForge.EVENT_BUS.register(Perks.class);
        NeoForge.EVENT_BUS.register(HunterEvents.class);
        NeoForge.EVENT_BUS.register(LootMagnet.class);
        NeoForge.EVENT_BUS.register(PerkCards.class);
        NeoForge.EVENT_BUS.register(SetBonuses.class);
        NeoForge.EVENT_BUS.register(PackGoals.class);
        NeoForge.EVENT_BUS.register(SchoolRelations.class);
        NeoForge.EVENT_BUS.register(ShopEffects.class);
        NeoForge.EVENT_BUS.register(Cosmetics.class);
        NeoForge.EVENT_BUS.register(Familiars.class);
        NeoForge.EVENT_BUS.register(Difficulty.class);
        NeoForge.EVENT_BUS.register(Affinity.class);
        NeoForge.EVENT_BUS.register(Anomalies.class);
        NeoForge.EVENT_BUS.register(Celebrations.class);
        // Magic circle on every server-side cast; the circle sound only for non-instant spells.
        NeoForge.EVENT_BUS.addListener(SpellOnCastEvent.class, e -> {
            // Only server-side players pass this check, so the packet and the sound below are
            // produced once, on the server.
            if (e.getEntity() instanceof ServerPlayer p) {
                // The cast event supplies only the id, so the spell is resolved here to read its
                // cast type.
                AbstractSpell spell = SpellRegistry.getSpell(e.getSpellId());
                // An unknown spell id gives the none spell (or null), which counts as instant: the
                // circle packet is still sent with channel false, and no sound plays.
                boolean channel = spell != null && spell != SpellRegistry.none()
                        && spell.getCastType() != CastType.INSTANT;
                // Goes to every player tracking the caster plus the caster, so the caster sees
                // their own circle too. The entity id lets clients tie the circle to the casting
                // player.
                PacketDistributor.sendToPlayersTrackingEntityAndSelf(p,
                        new AtlasPayloads.CastCircle(p.getId(), e.getSpellId(), channel));
                // A null player argument makes the sound audible to everyone nearby, the caster
                // included, at volume 0.5 and normal pitch.
                if (channel) p.level().playSound(null, p.blockPosition(),
                        Sounds.MAGIC_CIRCLE.get(), SoundSource.PLAYERS, 0.5f, 1.0f);
            }
        });
        NeoForge.EVENT_BUS.register(Duels.class);
        NeoForge.EVENT_BUS.register(Waypoints.class);
        NeoForge.EVENT_BUS.register(Nemeses.class);

        // Optional Artificer's Almanac integration, hooked only when that mod is loaded.
        if (ModList.get().isLoaded("artificers_almanac"))
            modBus.addListener(FMLCommonSetupEvent.class, e -> e.enqueueWork(AlmanacCompat::init));
    }

    /** Uses a table block remotely: remote tables must be enabled, the position loaded and
     *  within range, and the block listed in the config; the block's own use behaviour runs. */
    private static void openTable(ServerPlayer player, BlockPos pos) {
        // Three cheap rejections come first. For the distance check, with TABLE_RANGE at 5, a
        // block centre 5.8 blocks from the eyes passes (5.8 ≤ 6) and one at 6.2 is refused. The
        // loaded check keeps the block lookup below to chunks that are already loaded.
        if (!AtlasConfig.REMOTE_TABLES.get() || !player.level().isLoaded(pos)
                || pos.getCenter().distanceTo(player.getEyePosition())
                        > AtlasConfig.TABLE_RANGE.get() + 1) return;
        BlockState state = player.level().getBlockState(pos);
        // The registry key as a "namespace:path" string; it must match a TABLE_BLOCKS entry
        // exactly.
        String id = BuiltInRegistries.BLOCK.getKey(
                state.getBlock()).toString();
        if (!AtlasConfig.TABLE_BLOCKS.get().contains(id)) return;
        // Simulates an empty-hand click on the top face at the block centre, with inside set to
        // false, and ignores the interaction result.
        state.useWithoutItem(player.level(), player,
                new BlockHitResult(pos.getCenter(),
                        Direction.UP, pos, false));
    }

    private static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // Both sides declare payloads under version "37", and client and server must use the same
        // string to exchange these payloads.
        var registrar = event.registrar("37");
        // Client-bound pattern: the handler runs off the main thread, so each one queues its
        // ClientAtlas call with enqueueWork before touching game or screen state.
        registrar.playToClient(Fx.Payload.TYPE, Fx.Payload.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> ClientAtlas.onFx.accept(p)));
        registrar.playToClient(AtlasPayloads.CastCircle.TYPE, AtlasPayloads.CastCircle.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> ClientAtlas.onCircle.accept(p)));
        registrar.playToClient(SyncPayload.TYPE, SyncPayload.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> ClientAtlas.set(p)));
        registrar.playToClient(AtlasPayloads.Notify.TYPE, AtlasPayloads.Notify.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> ClientAtlas.onNotify.accept(p.spell(), p.rank())));
        registrar.playToClient(AtlasPayloads.OpenGuide.TYPE, AtlasPayloads.OpenGuide.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> ClientAtlas.onOpenGuide.accept(p.page())));
        // The count is stored before onCast fires, so a listener that reads ClientAtlas already
        // sees the new value.
        registrar.playToClient(AtlasPayloads.CastCount.TYPE, AtlasPayloads.CastCount.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> {
                    ClientAtlas.setCasts(p.spell(), p.count());
                    ClientAtlas.onCast.accept(p.spell(), p.count());
                }));
        registrar.playToClient(AtlasPayloads.Rumours.TYPE, AtlasPayloads.Rumours.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> ClientAtlas.setRumours(p.rumours())));
        registrar.playToClient(AtlasPayloads.Daily.TYPE, AtlasPayloads.Daily.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> ClientAtlas.setDaily(p)));
        // Server-bound pattern: the sending player is taken from the context, never from the
        // payload. If it is not a ServerPlayer, the request does nothing.
        registrar.playToServer(AtlasPayloads.Share.TYPE, AtlasPayloads.Share.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> {
                    if (ctx.player() instanceof ServerPlayer s) AtlasEvents.share(s, p.spell());
                }));
        registrar.playToServer(AtlasPayloads.StatsRequest.TYPE, AtlasPayloads.StatsRequest.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> {
                    // A request and reply pair: the stats built by ProgressEvents.combat go back
                    // only to the requester and arrive as the CombatStats payload handled below.
                    if (ctx.player() instanceof ServerPlayer s) PacketDistributor.sendToPlayer(s, ProgressEvents.combat(s));
                }));
        registrar.playToClient(AtlasPayloads.CombatStats.TYPE, AtlasPayloads.CombatStats.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> ClientAtlas.setCombat(p)));
        // Config-gated on the server too: with the bestiary off, an empty view is sent.
        registrar.playToServer(AtlasPayloads.DroppersRequest.TYPE, AtlasPayloads.DroppersRequest.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> {
                    if (ctx.player() instanceof ServerPlayer s) PacketDistributor.sendToPlayer(s,
                            AtlasConfig.BESTIARY.get()
                            ? Bestiary.get(s.server).droppersView()
                            : new AtlasPayloads.Droppers(Map.of()));
                }));
        // The reply to DroppersRequest, the empty Map.of() included, replaces the client's
        // droppers data.
        registrar.playToClient(AtlasPayloads.Droppers.TYPE, AtlasPayloads.Droppers.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> ClientAtlas.setDroppers(p.bySpell())));
        // Gated like the droppers: with the bestiary off, an empty one is sent.
        registrar.playToServer(AtlasPayloads.BestiaryRequest.TYPE, AtlasPayloads.BestiaryRequest.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> {
                    if (ctx.player() instanceof ServerPlayer s) PacketDistributor.sendToPlayer(s,
                            AtlasConfig.BESTIARY.get()
                            ? Bestiary.get(s.server).view()
                            : new AtlasPayloads.Bestiary(List.of()));
                }));
        // The reply to BestiaryRequest, the empty List.of() view included.
        registrar.playToClient(AtlasPayloads.Bestiary.TYPE, AtlasPayloads.Bestiary.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> ClientAtlas.setBestiary(p)));
        registrar.playToClient(AtlasPayloads.PackGoals.TYPE, AtlasPayloads.PackGoals.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> ClientAtlas.setPackGoals(p)));
        registrar.playToClient(AtlasPayloads.Challenges.TYPE, AtlasPayloads.Challenges.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> ClientAtlas.setChallenges(p)));
        registrar.playToClient(AtlasPayloads.Titles.TYPE, AtlasPayloads.Titles.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> ClientAtlas.setTitles(p)));
        registrar.playToServer(AtlasPayloads.SetTitle.TYPE, AtlasPayloads.SetTitle.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> {
                    // The title string comes straight from the client; ProgressEvents.setTitle
                    // takes it with the sending player.
                    if (ctx.player() instanceof ServerPlayer s) ProgressEvents.setTitle(s, p.title());
                }));
        registrar.playToClient(AtlasPayloads.Rules.TYPE, AtlasPayloads.Rules.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> ClientAtlas.setRules(p)));
        registrar.playToClient(AtlasPayloads.ReactionList.TYPE, AtlasPayloads.ReactionList.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> ClientAtlas.setReactions(p)));
        registrar.playToClient(AtlasPayloads.ReactionFound.TYPE, AtlasPayloads.ReactionFound.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> ClientAtlas.onReaction.accept(p.id())));
        registrar.playToClient(AtlasPayloads.PerkList.TYPE, AtlasPayloads.PerkList.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> ClientAtlas.setPerks(p.perks())));
        registrar.playToServer(AtlasPayloads.ChoosePerk.TYPE, AtlasPayloads.ChoosePerk.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> {
                    if (ctx.player() instanceof ServerPlayer s) Perks.choose(s, p.spell(), p.rank(), p.perk());
                }));
        registrar.playToClient(AtlasPayloads.Hunts.TYPE, AtlasPayloads.Hunts.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> ClientAtlas.setHunts(p.hunts())));
        registrar.playToClient(AtlasPayloads.BeastLog.TYPE, AtlasPayloads.BeastLog.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> ClientAtlas.setBeastLog(p)));
        registrar.playToClient(AtlasPayloads.TreeState.TYPE, AtlasPayloads.TreeState.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> ClientAtlas.setTree(p)));
        registrar.playToClient(AtlasPayloads.StudyState.TYPE, AtlasPayloads.StudyState.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> ClientAtlas.setStudy(p)));
        registrar.playToServer(AtlasPayloads.Study.TYPE, AtlasPayloads.Study.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> {
                    if (ctx.player() instanceof ServerPlayer s) Study.study(s, p.spell());
                }));
        registrar.playToServer(AtlasPayloads.OpenTable.TYPE, AtlasPayloads.OpenTable.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> {
                    if (ctx.player() instanceof ServerPlayer s) openTable(s, p.pos());
                }));
        // Balance values go to Balance.setSynced rather than ClientAtlas.
        registrar.playToClient(AtlasPayloads.BalanceValues.TYPE, AtlasPayloads.BalanceValues.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> Balance.setSynced(p.values())));
        registrar.playToClient(AtlasPayloads.PowerState.TYPE, AtlasPayloads.PowerState.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> ClientAtlas.setPower(p)));
        registrar.playToClient(AtlasPayloads.ShopState.TYPE, AtlasPayloads.ShopState.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> ClientAtlas.setShop(p)));
        registrar.playToClient(AtlasPayloads.CosmeticState.TYPE, AtlasPayloads.CosmeticState.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> ClientAtlas.setCosmetics(p)));
        registrar.playToServer(AtlasPayloads.ShopAction.TYPE, AtlasPayloads.ShopAction.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> {
                    if (ctx.player() instanceof ServerPlayer s) {
                        // Routes one payload to four handlers, with perk doubling as a parameter.
                        // Any action starting with "cosmetic_" goes to Cosmetics. For "familiar"
                        // and "magnet", perk "off" turns the feature off and any other value turns
                        // it on: action "magnet" with perk "on" calls LootMagnet.setOff(s, false).
                        // Every other action falls through to ShopEffects.
                        if (p.action().startsWith("cosmetic_"))
                            Cosmetics.act(s, p.action(), p.perk());
                        else if (p.action().equals("familiar"))
                            Familiars.setOff(s, p.perk().equals("off"));
                        else if (p.action().equals("magnet"))
                            LootMagnet.setOff(s, p.perk().equals("off"));
                        else ShopEffects.act(s, p.action(), p.perk());
                    }
                }));
        registrar.playToClient(AtlasPayloads.Relations.TYPE, AtlasPayloads.Relations.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> ClientAtlas.setRelations(p)));
        registrar.playToClient(AtlasPayloads.Sets.TYPE, AtlasPayloads.Sets.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> ClientAtlas.setSets(p.sets(), p.disabled(), p.hidden())));
        registrar.playToServer(AtlasPayloads.SaveBuild.TYPE, AtlasPayloads.SaveBuild.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> {
                    // edit is passed along with the build, so one payload type serves
                    // BuildAdmin.save in both cases.
                    if (ctx.player() instanceof ServerPlayer s) BuildAdmin.save(s, p.edit(), p.build());
                }));
        registrar.playToServer(AtlasPayloads.DeleteBuild.TYPE, AtlasPayloads.DeleteBuild.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> {
                    if (ctx.player() instanceof ServerPlayer s) BuildAdmin.delete(s, p.id());
                }));
        registrar.playToServer(AtlasPayloads.HideBuild.TYPE, AtlasPayloads.HideBuild.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> {
                    if (ctx.player() instanceof ServerPlayer s)
                        BuildAdmin.hide(s, p.pageId(), p.setIds(), p.hidden());
                }));

        registrar.playToClient(AtlasPayloads.Cards.TYPE, AtlasPayloads.Cards.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> ClientAtlas.setCards(p)));
        registrar.playToServer(AtlasPayloads.BuyCard.TYPE, AtlasPayloads.BuyCard.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> {
                    if (ctx.player() instanceof ServerPlayer s) {
                        // An empty card id is the reset signal; any non-empty id is a purchase.
                        if (p.card().isEmpty()) PerkCards.reset(s);
                        else PerkCards.buy(s, p.card());
                    }
                }));
        registrar.playToClient(AtlasPayloads.NemesisList.TYPE, AtlasPayloads.NemesisList.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> ClientAtlas.setNemeses(p)));
        registrar.playToServer(AtlasPayloads.NemesisWaypoint.TYPE, AtlasPayloads.NemesisWaypoint.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> {
                    // The nemesis id comes from the client; sendLair on the server's Nemeses
                    // instance handles it.
                    if (ctx.player() instanceof ServerPlayer s) Nemeses.get(s.server).sendLair(s, p.id());
                }));
        registrar.playToServer(AtlasPayloads.MapMods.TYPE, AtlasPayloads.MapMods.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> {
                    // Records which map mods the client reports, as two flags, for later waypoint
                    // sends.
                    if (ctx.player() instanceof ServerPlayer s) Waypoints.setMaps(s, p.xaero(), p.journeymap());
                }));
        registrar.playToServer(AtlasPayloads.RiftWaypoint.TYPE, AtlasPayloads.RiftWaypoint.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> {
                    // index is passed through unchecked to Anomalies.sendWaypoint.
                    if (ctx.player() instanceof ServerPlayer s)
                        Anomalies.get(s.server).sendWaypoint(s, p.index());
                }));
        registrar.playToClient(AtlasPayloads.DuelInfo.TYPE, AtlasPayloads.DuelInfo.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> ClientAtlas.setDuels(p)));
        registrar.playToServer(AtlasPayloads.DuelInvite.TYPE, AtlasPayloads.DuelInvite.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> {
                    if (ctx.player() instanceof ServerPlayer s) {
                        // The target is looked up among online players; a target that has left
                        // gives null and no invite is sent.
                        ServerPlayer target = s.server.getPlayerList().getPlayer(p.target());
                        // Set.copyOf collapses repeated options, so sending ["a","a"] invites with
                        // the single option "a".
                        if (target != null) Duels.invite(s, target, Set.copyOf(p.options()));
                    }
                }));
        registrar.playToClient(AtlasPayloads.Rifts.TYPE, AtlasPayloads.Rifts.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> ClientAtlas.setRifts(p)));
        registrar.playToClient(AtlasPayloads.AffinityState.TYPE, AtlasPayloads.AffinityState.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> ClientAtlas.setAffinity(p)));
        registrar.playToServer(AtlasPayloads.ChooseAffinity.TYPE, AtlasPayloads.ChooseAffinity.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> {
                    if (ctx.player() instanceof ServerPlayer s) Affinity.choose(s, p.slot(), p.school());
                }));
        registrar.playToClient(AtlasPayloads.Ranking.TYPE, AtlasPayloads.Ranking.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> ClientAtlas.setRanking(p)));
        registrar.playToServer(AtlasPayloads.RankingRequest.TYPE, AtlasPayloads.RankingRequest.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> {
                    // With RANKING on, the server's ranking builds a snapshot for the requester.
                    // With it off, a placeholder is sent: flag false, no rows, the requester's own
                    // name with zeros and an empty server view.
                    if (ctx.player() instanceof ServerPlayer s) PacketDistributor.sendToPlayer(s,
                            AtlasConfig.RANKING.get() ? AtlasRanking.get(s.server).snapshot(s)
                            : new AtlasPayloads.Ranking(false, List.of(), 0,
                                    new AtlasPayloads.Row(s.getGameProfile().getName(), 0, 0, ""),
                                    0, AtlasPayloads.ServerView.EMPTY));
                }));
    }
}
