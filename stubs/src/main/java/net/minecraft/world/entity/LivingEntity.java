// Stand-in for Minecraft 1.21.1 (net.minecraft), not served by any registry: a plain in-memory host for the mod.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * An entity with health, attributes, effects and equipment.
 *
 * <p>hurt() posts LivingIncomingDamageEvent (cancellable, the amount settable), takes the
 * resulting amount off the health, posts LivingDamageEvent.Post, and calls die() when the health
 * reaches 0. die() posts LivingDeathEvent through CommonHooks.onLivingDeath; unless a listener
 * cancels it, the entity is dead, its drops (a roll of its type's loot table and what it carries)
 * go through LivingDropsEvent into the level and, when
 * a player hit it lately, its experience through LivingExperienceDropEvent to that player. A dead
 * entity other than a player leaves the level 20 ticks later.
 */
public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes;
    private final Map<MobEffect, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    protected boolean dead;
    public int deathTime;
    @Nullable
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    @Nullable
    protected Player lastHurtByPlayer;
    protected int lastHurtByPlayerTime;
    @Nullable
    private LivingEntity lastHurtMob;
    private int lastHurtMobTimestamp;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        AttributeSupplier supplier = DefaultAttributes.hasSupplier(type)
                ? DefaultAttributes.getSupplier(type) : createLivingAttributes().build();
        this.attributes = new AttributeMap(supplier);
        this.health = getMaxHealth();
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder()
                .add(Attributes.MAX_HEALTH)
                .add(Attributes.KNOCKBACK_RESISTANCE)
                .add(Attributes.MOVEMENT_SPEED)
                .add(Attributes.ARMOR)
                .add(Attributes.ARMOR_TOUGHNESS);
    }

    /**
     * Nothing is synched in this stub: health is a plain field, while Minecraft keeps it in
     * synched entity data.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    /**
     * Only Health is saved and loaded in this stub; Minecraft also saves active effects,
     * attributes and the hurt and death times.
     */
    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("Health")) health = tag.getFloat("Health");
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("Health", health);
    }

    // ------------------------------------------------------------------ attributes

    public AttributeMap getAttributes() {
        return attributes;
    }

    @Nullable
    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.getInstance(attribute);
    }

    public double getAttributeValue(Holder<Attribute> attribute) {
        return attributes.getValue(attribute);
    }

    public double getAttributeBaseValue(Holder<Attribute> attribute) {
        return attributes.getBaseValue(attribute);
    }

    // ------------------------------------------------------------------ health

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0.0F, Math.min(health, getMaxHealth()));
    }

    public float getMaxHealth() {
        return (float) getAttributeValue(Attributes.MAX_HEALTH);
    }

    public void heal(float amount) {
        // No LivingHealEvent is posted in this stub, unlike NeoForge, where listeners can change
        // or cancel the healing.
        if (health > 0.0F) setHealth(health + amount);
    }

    public boolean isDeadOrDying() {
        return health <= 0.0F;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && health > 0.0F;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source) || level().isClientSide || isDeadOrDying()) return false;
        LivingIncomingDamageEvent incoming = NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, source, amount));
        if (incoming.isCanceled()) return false;
        amount = incoming.getAmount();
        if (!(amount > 0.0F)) return false;

        Entity attacker = source.getEntity();
        if (attacker instanceof LivingEntity living) {
            setLastHurtByMob(living);
            living.setLastHurtMob(this);
        }
        if (attacker instanceof Player player) {
            lastHurtByPlayer = player;
            lastHurtByPlayerTime = 100;
        }
        // Minecraft limits repeat hits while invulnerableTime is above 10 and cuts damage for
        // armour, enchantments, resistance and absorption; this stub sets the timer but applies
        // none of these.
        invulnerableTime = 20;
        actuallyHurt(source, amount);
        if (isDeadOrDying()) die(source);
        return true;
    }

    /** Takes the damage off the health and posts LivingDamageEvent.Post. */
    protected void actuallyHurt(DamageSource source, float amount) {
        setHealth(health - amount);
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(this, source));
    }

    @Override
    public void kill() {
        hurt(damageSources().genericKill(), Float.MAX_VALUE);
    }

    public void die(DamageSource source) {
        if (CommonHooks.onLivingDeath(this, source)) return;
        if (isRemoved() || dead) return;
        // Unlike Minecraft, this stub awards no kill score, broadcasts no death to clients and
        // sets no dying pose.
        dead = true;
        if (level() instanceof ServerLevel serverLevel) dropAllDeathLoot(serverLevel, source);
    }

    protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {
        List<ItemEntity> drops = new ArrayList<>();
        dropFromLootTable(level, drops);
        dropEquipment(drops);
        if (!CommonHooks.onLivingDrops(this, source, drops, lastHurtByPlayerTime > 0)) {
            drops.forEach(level::addFreshEntity);
        }
        dropExperience();
    }

    /** Adds a roll of the type's loot table (data/&lt;namespace&gt;/loot_table/entities/&lt;path&gt;.json) to its drops. */
    protected void dropFromLootTable(ServerLevel level, Collection<ItemEntity> drops) {
        ResourceLocation type = EntityType.getKey(getType());
        ResourceKey<LootTable> table = ResourceKey.create(Registries.LOOT_TABLE,
                ResourceLocation.fromNamespaceAndPath(type.getNamespace(), "entities/" + type.getPath()));
        // Minecraft also passes the damage source and, when known, the attacker and the last
        // player to hurt the entity, and checks the doMobLoot rule; this stub does neither.
        LootParams params = new LootParams.Builder(level).withParameter(LootContextParams.THIS_ENTITY, this)
                .withParameter(LootContextParams.ORIGIN, position()).create(LootContextParamSets.ENTITY);
        for (ItemStack stack : level.getServer().reloadableRegistries().getLootTable(table).getRandomItems(params)) {
            drops.add(createDrop(stack));
        }
    }

    /** Adds what the entity carries to its drops. */
    protected void dropEquipment(Collection<ItemEntity> drops) {
    }

    protected ItemEntity createDrop(ItemStack stack) {
        return new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
    }

    /** Experience goes straight to the player who hit the entity lately, as if they picked it up. */
    protected void dropExperience() {
        if (lastHurtByPlayerTime <= 0 || lastHurtByPlayer == null) return;
        LivingExperienceDropEvent event = NeoForge.EVENT_BUS.post(
                new LivingExperienceDropEvent(this, lastHurtByPlayer, getExperienceReward()));
        if (!event.isCanceled() && event.getDroppedExperience() > 0) {
            // The stub hands experience to the player directly, where Minecraft drops experience
            // orbs at the entity.
            lastHurtByPlayer.giveExperiencePoints(event.getDroppedExperience());
        }
    }

    protected int getExperienceReward() {
        return 0;
    }

    // ------------------------------------------------------------------ combat memory

    @Nullable
    public LivingEntity getKillCredit() {
        return lastHurtByPlayer != null ? lastHurtByPlayer : lastHurtByMob;
    }

    @Nullable
    public LivingEntity getLastHurtByMob() {
        return lastHurtByMob;
    }

    public int getLastHurtByMobTimestamp() {
        return lastHurtByMobTimestamp;
    }

    public void setLastHurtByMob(@Nullable LivingEntity mob) {
        this.lastHurtByMob = mob;
        this.lastHurtByMobTimestamp = tickCount;
    }

    @Nullable
    public LivingEntity getLastHurtMob() {
        return lastHurtMob;
    }

    public int getLastHurtMobTimestamp() {
        return lastHurtMobTimestamp;
    }

    public void setLastHurtMob(Entity entity) {
        this.lastHurtMob = entity instanceof LivingEntity living ? living : null;
        this.lastHurtMobTimestamp = tickCount;
    }

    /** Moves the entity to the spot; there are no collisions to look for a free one. */
    public boolean randomTeleport(double x, double y, double z, boolean broadcastTeleport) {
        // Minecraft looks downward for ground with room for the entity and may return false; this
        // stub always moves it and returns true.
        moveTo(x, y, z, getYRot(), getXRot());
        return true;
    }

    /** Pushes the entity away from the given direction, less for knockback resistance. */
    public void knockback(double strength, double x, double z) {
        strength *= 1.0 - getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
        if (strength <= 0.0 || x * x + z * z < 1.0E-5) return;
        Vec3 old = getDeltaMovement();
        Vec3 push = new Vec3(x, 0.0, z).normalize().scale(strength);
        // In this stub the upward push applies even off the ground, a direction near zero gives no
        // push instead of a small random one, and no LivingKnockBackEvent is posted, unlike
        // Minecraft with NeoForge.
        setDeltaMovement(old.x / 2.0 - push.x, Math.min(0.4, old.y / 2.0 + strength), old.z / 2.0 - push.z);
    }

    // ------------------------------------------------------------------ effects

    public Collection<MobEffectInstance> getActiveEffects() {
        return List.copyOf(activeEffects.values());
    }

    public boolean hasEffect(Holder<MobEffect> effect) {
        return activeEffects.containsKey(effect.value());
    }

    @Nullable
    public MobEffectInstance getEffect(Holder<MobEffect> effect) {
        return activeEffects.get(effect.value());
    }

    public boolean addEffect(MobEffectInstance instance) {
        return addEffect(instance, null);
    }

    /** Starts the effect, or replaces a weaker or shorter one; its modifiers apply while it lasts. */
    public boolean addEffect(MobEffectInstance instance, @Nullable Entity source) {
        // This stub posts no MobEffectEvent.Applicable and does not ask canBeAffected before
        // adding, unlike NeoForge.
        MobEffect effect = instance.getEffect().value();
        MobEffectInstance old = activeEffects.get(effect);
        if (old != null && (old.getAmplifier() > instance.getAmplifier()
                || old.getAmplifier() == instance.getAmplifier() && old.getDuration() >= instance.getDuration())) {
            return false;
        }
        if (old != null) removeModifiers(old);
        activeEffects.put(effect, instance);
        effect.createModifiers(instance.getAmplifier(), (attribute, modifier) -> {
            AttributeInstance a = getAttribute(attribute);
            if (a != null) a.addOrUpdateTransientModifier(modifier);
        });
        return true;
    }

    public boolean removeAllEffects() {
        if (activeEffects.isEmpty()) return false;
        activeEffects.values().forEach(this::removeModifiers);
        activeEffects.clear();
        return true;
    }

    private void removeModifiers(MobEffectInstance instance) {
        instance.getEffect().value().createModifiers(instance.getAmplifier(), (attribute, modifier) -> {
            AttributeInstance a = getAttribute(attribute);
            if (a != null) a.removeModifier(modifier.id());
        });
    }

    // ------------------------------------------------------------------ equipment

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    public ItemStack getMainHandItem() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public ItemStack getOffhandItem() {
        return getItemBySlot(EquipmentSlot.OFFHAND);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? getMainHandItem() : getOffhandItem();
    }

    // ------------------------------------------------------------------ ticking

    @Override
    public void baseTick() {
        super.baseTick();
        if (lastHurtByPlayerTime > 0 && --lastHurtByPlayerTime == 0) lastHurtByPlayer = null;
        for (var it = activeEffects.values().iterator(); it.hasNext(); ) {
            MobEffectInstance instance = it.next();
            if (!instance.tick()) {
                removeModifiers(instance);
                it.remove();
            }
        }
        if (!attributes.takeDirty().isEmpty() && health > getMaxHealth()) setHealth(getMaxHealth());
        if (isDeadOrDying()) tickDeath();
    }

    protected void tickDeath() {
        if (++deathTime >= 20 && !level().isClientSide && !isRemoved()) remove(RemovalReason.KILLED);
    }
}
