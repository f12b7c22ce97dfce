package dev.zendera.spellatlas;

import io.redspace.ironsspellbooks.api.entity.IMagicEntity;
import io.redspace.ironsspellbooks.api.events.SpellDamageEvent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Tracks kills of magic mobs and scales spell damage both ways with the hunter tier:
 *  damage dealt to that mob type and damage taken from it. Bosses use their own kill
 *  thresholds. Kills are recorded per mob type. */
public final class HunterEvents {

    private HunterEvents() {}

    /** Memoized boss check per entity type: boss tag, or a default max health of at least 150. */
    private static final Map<EntityType<?>, Boolean> BOSSES = new HashMap<>();

    /** Whether this creature is treated as a boss for hunter tiers. */
    public static boolean isBoss(EntityType<?> type) {
        // The lock is needed because a plain HashMap is not thread-safe. Each type's answer is
        // cached on first lookup and never recomputed, so later tag changes are not seen.
        synchronized (BOSSES) {
            return BOSSES.computeIfAbsent(type, t -> {
                if (t.is(Tags.EntityTypes.BOSSES)) return true;
                // Types without living-entity attributes count as non-bosses
                try {
                    // This cast is unchecked and never fails by itself. Any RuntimeException from
                    // the attribute lookup makes the type a non-boss, and that false is cached
                    // too.
                    @SuppressWarnings("unchecked")
                    EntityType<? extends LivingEntity> living = (EntityType<? extends LivingEntity>) t;
                    return DefaultAttributes.hasSupplier(living)
                            && DefaultAttributes.getSupplier(living)
                            .getBaseValue(Attributes.MAX_HEALTH) >= 150;
                } catch (RuntimeException e) {
                    return false;
                }
            });
        }
    }

    /** Boss check by entity type id; unknown ids are not bosses. */
    public static boolean isBoss(String typeId) {
        ResourceLocation rl = ResourceLocation.tryParse(typeId);
        // Unknown ids are checked first because ENTITY_TYPE.get falls back to a default type
        // instead of returning null.
        if (rl == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(rl)) return false;
        return isBoss(BuiltInRegistries.ENTITY_TYPE.get(rl));
    }

    /** Sorted kill thresholds for regular mobs or bosses. */
    public static List<Integer> thresholds(boolean boss) {
        return Hunter.sorted(boss ? AtlasConfig.HUNTER_BOSS_KILLS.get() : AtlasConfig.HUNTER_KILLS.get());
    }

    static String typeId(LivingEntity entity) {
        return BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString();
    }

    private static int tier(ServerPlayer player, LivingEntity mob) {
        if (!AtlasConfig.HUNTER.get()) return 0;
        int kills = player.getData(SpellAtlas.DISCOVERED).hunts().getOrDefault(typeId(mob), 0);
        // With no kills recorded, the threshold and boss lookups are skipped.
        if (kills == 0) return 0;
        int tier = Hunter.tier(kills, thresholds(isBoss(mob.getType())));
        // Wearing the Hunter title adds extra tiers
        return tier > 0 && TitleBonuses.wears(player, "hunter") ? tier + Balance.i("titles.hunterTiers") : tier;
    }

    private static boolean magic(LivingEntity entity) {
        return entity instanceof IMagicEntity
                || (entity.getServer() != null && Bestiary.get(entity.getServer()).has(typeId(entity)));
    }

    /**
     * At LOWEST priority this runs after other death handlers. A cancelled death is not delivered
     * here, so it is never counted.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onKill(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        ServerPlayer player = ReactionEvents.playerBehind(event.getSource().getEntity());
        // Player deaths and non-magic mobs never add hunt kills.
        if (player == null || dead instanceof Player || !AtlasConfig.HUNTER.get() || !magic(dead)) return;
        AtlasData data = player.getData(SpellAtlas.DISCOVERED);
        List<Integer> thresholds = thresholds(isBoss(dead.getType()));
        int killsBefore = data.hunts().getOrDefault(typeId(dead), 0);
        // The tier before the kill comes from the count before any increment, so a tier-up is
        // still detected when Hunter's eye adds two kills.
        int before = Hunter.tier(killsBefore, thresholds);
        int kills = data.addHunt(typeId(dead));
        // Hunter's eye: a chance to count the kill twice
        if (ShopEffects.wears(player, "hunter_eye")
                && player.getRandom().nextDouble() < Balance.d("shop.hunterEye")) {
            kills = data.addHunt(typeId(dead));
        }
        player.setData(SpellAtlas.DISCOVERED, data);
        int tier = Hunter.tier(kills, thresholds);
        if (tier > before) {
            // The shown bonus is tier times HUNTER_BONUS, e.g. tier 2 with 0.05 formats 0.1,
            // passed for both directions.
            String bonus = Perks.pct(tier * AtlasConfig.HUNTER_BONUS.get());
            player.sendSystemMessage(Component.translatable("spell_atlas.hunter.up",
                    dead.getType().getDescription(), Mastery.roman(tier), bonus, bonus)
                    .withStyle(ChatFormatting.GOLD));
            ProgressEvents.sendTitles(player);
        }
        // The client gets the hunt counts after every counted kill, not only on a tier-up.
        sync(player);
        // Bestiary progress from the same kill
        BeastKnowledge.killed(player, typeId(dead), killsBefore, kills);
    }

    /** Both directions of the hunt: deal more to that mob, take less from it. */
    @SubscribeEvent
    public static void onSpellDamage(SpellDamageEvent event) {
        // Zero and negative amounts are never scaled.
        if (!AtlasConfig.HUNTER.get() || event.getAmount() <= 0) return;
        double bonus = AtlasConfig.HUNTER_BONUS.get();
        LivingEntity target = event.getEntity();
        ServerPlayer hunter = ReactionEvents.playerBehind(event.getSpellDamageSource().getEntity());
        // Damage between players is never scaled in this branch.
        if (hunter != null && !(target instanceof Player)) {
            int tier = tier(hunter, target);
            // Factors multiply, e.g. dealt 1.2 with masterDamage 0.1 gives 1.32.
            double mult = tier > 0 ? Hunter.dealt(tier, bonus) : 1.0;
            // Bestiary masters of this mob type deal extra damage
            if (BeastKnowledge.master(hunter.getData(SpellAtlas.DISCOVERED), typeId(target))) {
                mult *= 1.0 + Balance.d("bestiary.masterDamage");
            }
            // The amount is only written when some factor applied.
            if (mult != 1.0) {
                event.setAmount((float) (event.getAmount() * mult));
            }
        } else if (target instanceof ServerPlayer player
                && event.getSpellDamageSource().getEntity() instanceof LivingEntity mob && !(mob instanceof Player)) {
            int tier = tier(player, mob);
            if (tier > 0) event.setAmount((float) (event.getAmount() * Hunter.taken(tier, bonus)));
        }
    }

    public static void sync(ServerPlayer player) {
        // The payload gets a copy of the hunts map, not the live one.
        PacketDistributor.sendToPlayer(player,
                new AtlasPayloads.Hunts(new HashMap<>(player.getData(SpellAtlas.DISCOVERED).hunts())));
    }
}
