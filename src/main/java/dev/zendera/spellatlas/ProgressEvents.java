/*
 * Turns server-side spell combat, kills, chest opening, inscribing and mob spell casts into
 * per-player tallies, challenge progress, bestiary records and a kill trigger, and also formats
 * and syncs player titles. Most handlers return early unless a ServerPlayer caused the event, then
 * write into the player's DISCOVERED attachment or call Challenges, Rumours, Affinity or the
 * Bestiary. Four separate handlers listen to LivingDeathEvent, and onMobCast and onDrops fill the
 * Bestiary that onAnyKill reads. The tick handler batches challenge sync once a second using the
 * Challenges.DIRTY set and the static lastDay field, which all players share. setTitle checks the
 * title first, then updates names, bonuses, ranking and the client in turn.
 */
package dev.zendera.spellatlas;

import io.redspace.ironsspellbooks.api.entity.IMagicEntity;
import io.redspace.ironsspellbooks.api.events.InscribeSpellEvent;
import io.redspace.ironsspellbooks.api.events.SpellDamageEvent;
import io.redspace.ironsspellbooks.api.events.SpellHealEvent;
import io.redspace.ironsspellbooks.api.events.SpellOnCastEvent;
import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import io.redspace.ironsspellbooks.api.spells.SpellSlot;
import io.redspace.ironsspellbooks.damage.SpellDamageSource;
import io.redspace.ironsspellbooks.item.Scroll;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.RandomizableContainer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class ProgressEvents {

    /**
     * Never instantiated; every handler and helper here is static.
     */
    private ProgressEvents() {
    }

    /**
     * LOWEST priority runs this after listeners at higher priorities, so the amount it reads
     * already includes their changes.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onSpellDamage(SpellDamageEvent event) {
        SpellDamageSource source = event.getSpellDamageSource();
        // Damage dealt by anything other than a server player is ignored, and so is a zero or
        // negative amount.
        if (!(source.getEntity() instanceof ServerPlayer player) || event.getAmount() <= 0) {
            return;
        }
        AbstractSpell spell = source.spell();
        if (!AtlasSpells.counts(spell)) {
            return;
        }
        // Totals are summed per spell id, so hits of 3.5 and 2.0 with the same spell store 5.5.
        player.getData(SpellAtlas.DISCOVERED).damage()
                .merge(spell.getSpellId(), (double) event.getAmount(), Double::sum);
        // Damage challenge progress is the dealt amount, rounded up.
        if (Challenges.has("damage")) {
            // For example, 4.2 damage adds 5 progress and 4.0 adds 4.
            Challenges.progress(player, "damage", "", (int) Math.ceil(event.getAmount()));
        }
    }

    @SubscribeEvent
    public static void onMonsterKilled(LivingDeathEvent event) {
        // Only deaths of hostile Enemy mobs count, and only when the damage source's entity is the
        // player itself.
        if (!(event.getEntity() instanceof Enemy)) {
            return;
        }
        if (event.getSource().getEntity() instanceof ServerPlayer player) {
            // The second argument is false for a kill here and true for a chest in onOpenChest.
            Rumours.explored(player, false);
        }
    }

    @SubscribeEvent
    public static void onOpenChest(PlayerInteractEvent.RightClickBlock event) {
        // The right-click event can fire once for each hand, so only the main hand is accepted and
        // a single click counts once.
        if (!(event.getEntity() instanceof ServerPlayer player) || event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }
        // Only containers that still carry a loot table count. Vanilla clears it once the loot is
        // generated, so a looted chest stops counting; a Lootr chest keeps it, so one this player
        // already opened is skipped.
        if (!(event.getLevel().getBlockEntity(event.getPos()) instanceof RandomizableContainer container)
                || container.getLootTable() == null || LootrCompat.alreadyOpened(container, player)) {
            return;
        }
        // A qualifying click gives one rumour exploration and one loot_chest step.
        Rumours.explored(player, true);
        Challenges.progress(player, "loot_chest", "", 1);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onInscribe(InscribeSpellEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Each inscription counts as one step, with no sub-key.
            Challenges.progress(player, "inscribe", "", 1);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onMobKilled(LivingDeathEvent event) {
        // playerBehind maps the source entity to a responsible player and gives null when there is
        // none, which skips the handler.
        ServerPlayer player = ReactionEvents.playerBehind(event.getSource().getEntity());
        // Player victims never count, and the kill is skipped when Challenges.has reports no
        // kill_mob challenge.
        if (player != null && !(event.getEntity() instanceof net.minecraft.world.entity.player.Player)
                && Challenges.has("kill_mob")) {
            // Progress is keyed by the victim's type id, so kills of different mob types stay
            // separate.
            Challenges.progress(player, "kill_mob", typeId(event.getEntity()), 1);
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // Only kills made by a player's spell count, and only for spells that AtlasSpells.counts
        // accepts.
        if (!(event.getSource() instanceof SpellDamageSource source)
                || !(source.getEntity() instanceof ServerPlayer player) || !AtlasSpells.counts(source.spell())) {
            return;
        }
        AbstractSpell spell = source.spell();
        // The kill count per spell id starts at 1 and goes up by one for each kill.
        player.getData(SpellAtlas.DISCOVERED).kills().merge(spell.getSpellId(), 1, Integer::sum);
        // Kill progress is keyed by the spell school's id string.
        Challenges.progress(player, "kill_school", spell.getSchoolType().getId().toString(), 1);
        // The victim's type decides whether Affinity treats this as a boss kill.
        Affinity.onKill(player, spell.getSchoolType(), HunterEvents.isBoss(event.getEntity().getType()));
    }

    /**
     * Any kill of another entity by a player fires the kill trigger, with the killing spell's school
     * ("" if none), whether the Bestiary knows spells of the victim, and their main school.
     */
    @SubscribeEvent
    public static void onAnyKill(LivingDeathEvent event) {
        // A player killing itself does not fire the trigger.
        if (!(event.getSource().getEntity() instanceof ServerPlayer player) || event.getEntity() == player) {
            return;
        }
        // school stays empty unless the source is a spell source whose spell and school are both
        // set and whose spell is not the registry's none spell.
        String school = event.getSource() instanceof SpellDamageSource source
                && source.spell() != null && source.spell() != SpellRegistry.none()
                && source.spell().getSchoolType() != null
                ? source.spell().getSchoolType().getId().toString() : "";
        // An empty list means the bestiary holds no spells for this type, which the trigger
        // receives as false.
        List<String> spells = Bestiary.get(player.server).spellsOf(HunterEvents.typeId(event.getEntity()));
        SpellAtlas.KILL.get().trigger(player, school, !spells.isEmpty(), SchoolRelations.mainSchool(spells));
    }

    @SubscribeEvent
    public static void onHeal(SpellHealEvent event) {
        // Healing is tallied per school, not per spell as damage is, so a heal with no school
        // cannot be stored and is skipped.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || event.getHealAmount() <= 0 || event.getSchoolType() == null) {
            return;
        }
        player.getData(SpellAtlas.DISCOVERED).healing()
                .merge(event.getSchoolType().getId().toString(), (double) event.getHealAmount(), Double::sum);
    }

    private static String typeId(net.minecraft.world.entity.LivingEntity entity) {
        // Gives the registry id of the entity's type, such as minecraft:zombie, which is used as
        // the bestiary key.
        return BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString();
    }

    /** Records spells cast by non-player entities into the bestiary. */
    @SubscribeEvent
    public static void onMobCast(SpellOnCastEvent event) {
        net.minecraft.world.entity.LivingEntity caster = event.getEntity();
        // Casts by players, client-side casts, a missing server, a disabled bestiary config or
        // spells that AtlasSpells.counts rejects are ignored.
        if (caster instanceof net.minecraft.world.entity.player.Player || caster.level().isClientSide()
                || caster.getServer() == null || !AtlasConfig.BESTIARY.get()
                || !AtlasSpells.counts(event.getSpellId())) {
            return;
        }
        // The cast is stored with the caster type, the spell id and the dimension id, such as
        // minecraft:overworld.
        Bestiary.get(caster.getServer()).cast(typeId(caster), event.getSpellId(),
                caster.level().dimension().location().toString());
        BeastKnowledge.castNear(caster, typeId(caster));
    }

    /** A player kill of a magic or already known mob: record its drops and dropped scroll spells in the bestiary. */
    @SubscribeEvent
    public static void onDrops(LivingDropsEvent event) {
        net.minecraft.world.entity.LivingEntity entity = event.getEntity();
        // Only deaths caused by a player are recorded, and only when the bestiary is enabled in
        // the config.
        if (!AtlasConfig.BESTIARY.get() || entity.getServer() == null
                || !(event.getSource().getEntity() instanceof net.minecraft.world.entity.player.Player)) {
            return;
        }
        Bestiary bestiary = Bestiary.get(entity.getServer());
        String type = typeId(entity);

        // Mobs that are neither magic entities nor already in the bestiary are not recorded.
        if (entity instanceof IMagicEntity || bestiary.has(type)) {
            List<String> items = new ArrayList<>();
            List<String> scrolls = new ArrayList<>();
            for (ItemEntity drop : event.getDrops()) {
                ItemStack stack = drop.getItem();
                // Every drop adds its item id and duplicates are kept, so two stacks of bones give
                // two entries.
                items.add(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
                // Only scroll items that are spell containers add spells, one entry for each
                // active slot.
                if (stack.getItem() instanceof Scroll && ISpellContainer.isSpellContainer(stack)) {
                    for (SpellSlot slot : ISpellContainer.get(stack).getActiveSpells()) {
                        scrolls.add(slot.getSpell().getSpellId());
                    }
                }
            }
            // known is read before kill() so it tells whether this call is the first record of the
            // type.
            boolean known = bestiary.has(type);
            bestiary.kill(type, items, scrolls, entity.level().dimension().location().toString());
            // A type recorded only now joins its pages after the death handler checked them.
            if (!known && event.getSource().getEntity() instanceof ServerPlayer player) BeastKnowledge.check(player);
            return;
        }
    }

    /** Prefixes the shown title to the player's display name. */
    @SubscribeEvent
    public static void onNameFormat(net.neoforged.neoforge.event.entity.player.PlayerEvent.NameFormat event) {
        var data = event.getEntity().getData(SpellAtlas.DISCOVERED);
        String title = Titles.shown(data);
        // An empty shown title leaves the name unchanged; otherwise the coloured prefix goes
        // before the current display name.
        if (!title.isEmpty()) {
            event.setDisplayname(Component.empty()
                    .append(Titles.prefix(title, Cosmetics.prefixColour(data)))
                    .append(event.getDisplayname()));
        }
    }

    /** Prefixes the shown title to the tab-list name, falling back to the plain name. */
    @SubscribeEvent
    public static void onTabListName(net.neoforged.neoforge.event.entity.player.PlayerEvent.TabListNameFormat event) {
        var data = event.getEntity().getData(SpellAtlas.DISCOVERED);
        String title = Titles.shown(data);
        if (!title.isEmpty()) {
            // The tab-list display name can be null, so the entity's plain name is used in its
            // place.
            Component base = event.getDisplayName() != null ? event.getDisplayName() : event.getEntity().getName();
            event.setDisplayName(Component.empty()
                    .append(Titles.prefix(title, Cosmetics.prefixColour(data)))
                    .append(base));
        }
    }

    /**
     * Once a second: push challenge state to everyone when the day changed, otherwise only to players
     * marked dirty.
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Runs every 20th server tick, which is once a second at the normal tick rate.
        if (event.getServer().getTickCount() % 20 != 0) {
            return;
        }
        // dayChanged is called once per pass, before the loop, so lastDay is updated only once per
        // pass.
        boolean newDay = dayChanged();
        for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
            if (!newDay && !Challenges.DIRTY.contains(player.getUUID())) {
                continue;
            }
            // Players who are not in DIRTY are synced only when the day has changed.
            sendChallenges(player);
        }
        // Cleared after the loop, so marks for players who are not online are dropped as well.
        Challenges.DIRTY.clear();
    }

    /** True when the challenge day differs from the last check; the first check only records the day. */
    private static int lastDay = -1;
    private static boolean dayChanged() {
        int day = Challenges.day();
        boolean changed = lastDay >= 0 && day != lastDay;
        lastDay = day;
        return changed;
    }

    /** Sync both challenge sets. */
    public static void sendChallenges(ServerPlayer player) {
        // Sends two views, the false set and then the true set.
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player, Challenges.view(player, false));
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player, Challenges.view(player, true));
    }

    /** Sync the title wardrobe and the active title (also called after a title is set). */
    public static void sendTitles(ServerPlayer player) {
        var data = player.getData(SpellAtlas.DISCOVERED);
        // With titles turned off in the config, an empty wardrobe is sent, but the shown title and
        // the flag are still sent.
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player,
                new AtlasPayloads.Titles(AtlasConfig.TITLES.get() ? Titles.earned(player) : java.util.List.of(),
                        Titles.shown(data), AtlasConfig.TITLES.get()));
    }

    /** Set the shown title from the wardrobe (empty clears it), then refresh names and the awards screen. */
    public static void setTitle(ServerPlayer player, String title) {
        var data = player.getData(SpellAtlas.DISCOVERED);
        // An empty title is always accepted because it clears the title; a title the player has
        // not earned returns without any change.
        if (!title.isEmpty() && !Titles.earned(player).contains(title)) {
            return;
        }
        // The old title is kept before it is overwritten so the event can report both values.
        String old = data.title();
        data.title(title);
        // Stores the changed data back on the player.
        player.setData(SpellAtlas.DISCOVERED, data);
        // These refreshes fire the NameFormat and TabListNameFormat handlers above, so the new
        // prefix appears at once.
        player.refreshDisplayName();
        player.refreshTabListName();
        // Apply the bonuses of the shown title.
        TitleBonuses.apply(player);
        // Re-score the player's ranking.
        AtlasRanking.get(player.server).update(player);
        sendTitles(player);
        // The event is posted last, once the data, names, bonuses, ranking and sync are all up to
        // date.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS
                .post(new dev.zendera.spellatlas.api.TitleChangedEvent(player, old, title));
    }

    /** Copies of the player's damage, kill and healing tallies. */
    public static AtlasPayloads.CombatStats combat(ServerPlayer player) {
        var data = player.getData(SpellAtlas.DISCOVERED);
        // Each map is copied into a new HashMap, so the payload does not share the player's live
        // tallies.
        return new AtlasPayloads.CombatStats(new java.util.HashMap<>(data.damage()),
                new java.util.HashMap<>(data.kills()), new java.util.HashMap<>(data.healing()));
    }
}
