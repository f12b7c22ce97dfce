package dev.zendera.spellatlas;

import io.redspace.ironsspellbooks.api.registry.AttributeRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Runtime side of the Arcane Shop: points payout, perk effect hooks, and the
 * attribute assembler that turns the equipped perk set into transient modifiers on the
 * player's attributes. The perks with unique behaviour (crit, echo, summon
 * scaling, bastion...) are read directly at the relevant event; the flat stat perks are
 * folded into one set of modifiers.
 */
public final class ShopEffects {

    private ShopEffects() {}

    // per-player server-tick stamps: last combat, and the last trigger of the timed perks
    private static final java.util.Map<java.util.UUID, Long> LAST_COMBAT = new java.util.HashMap<>();
    /**
     * Cooldowns below compare server ticks against a config value in seconds times 20.
     */
    private static final java.util.Map<java.util.UUID, Long> BASTION = new java.util.HashMap<>();
    private static final java.util.Map<java.util.UUID, Long> UNDYING = new java.util.HashMap<>();

    /** Pay a player arcane points (shop off -> no-op). */
    public static void award(ServerPlayer player, int points, String reason) {
        // With the shop off or a non-positive amount, no event is posted at all.
        if (!AtlasConfig.SHOP.get() || points <= 0) return;
        var evt = NeoForge.EVENT_BUS.post(new dev.zendera.spellatlas.api.PointsEarnedEvent(player, points, reason));
        // Listeners may cancel the payout or lower it to zero or below; either way nothing is
        // paid. Otherwise the possibly changed amount is used.
        if (evt.isCanceled() || evt.getPoints() <= 0) return;
        points = evt.getPoints();
        AtlasData data = player.getData(SpellAtlas.DISCOVERED);
        data.addPoints(points);
        player.setData(SpellAtlas.DISCOVERED, data);
        // The reason string is used as a translation-key suffix.
        player.displayClientMessage(Component.translatable("spell_atlas.points.gained", points, Component.translatable("spell_atlas.points.reason." + reason)).withStyle(ChatFormatting.LIGHT_PURPLE), true);
        sync(player);
    }

    /** Equip slots right now (base + discovery thresholds + purchased + sigils, capped). */
    public static int slots(AtlasData data) {
        // Only spells accepted by AtlasSpells::counts move the discovery thresholds.
        int discovered = (int) data.spells().stream().filter(AtlasSpells::counts).count();
        return ShopPerks.slots(AtlasConfig.SHOP_BASE_SLOTS.get(), discovered,
                ints(AtlasConfig.SHOP_DISCOVERY_SLOTS.get()), data.boughtSlots(), data.sigilSlots(),
                AtlasConfig.SHOP_MAX_SLOTS.get());
    }

    static List<Integer> ints(List<? extends Integer> list) {
        // This turns the config's List<? extends Integer> into a List<Integer>. The result is
        // unmodifiable.
        return list.stream().map(Integer::intValue).toList();
    }

    /** True while the player took or dealt damage recently (gates equip and respec). */
    public static boolean inCombat(ServerPlayer player) {
        Long last = LAST_COMBAT.get(player.getUUID());
        // 200 ticks is 10 seconds at 20 ticks per second. A player with no stamp is never in
        // combat.
        return last != null && player.server.getTickCount() - last < 200L;
    }

    /** Handle a shop action; every action is validated server-side. */
    public static void act(ServerPlayer player, String op, String id) {
        if (!AtlasConfig.SHOP.get()) return;
        AtlasData data = player.getData(SpellAtlas.DISCOVERED);
        ShopPerks.Perk perk = ShopPerks.get(id);

        switch (op) {
            case "buy" -> {
                boolean tree = ShopTree.enabled();
                int price = tree ? ShopTree.cost(perk == null ? 0 : perk.rarity())
                        : ShopPerks.cost(perk == null ? 0 : perk.rarity(), ints(AtlasConfig.SHOP_COSTS.get()));
                // Tree mode spends tree points; flat mode spends arcane points.
                boolean affordable = tree ? data.treePoints() >= price : data.points() >= price;
                boolean can = tree
                        ? ShopTree.canBuy(perk, ShopPerks.ALL, data.shopOwned(), dev.zendera.spellatlas.Balance.i("tree.connected") > 0)
                        : ShopPerks.canBuy(perk, data.shopOwned());
                if (!can || !affordable) return;
                // graph: spend tree points, remember this exact paid amount so tree respec can refund it
                if (tree) {
                    data.spendTreePoints(price);
                    // This records the exact amount paid, so a later tree respec refunds that
                    // amount even if tree costs change afterwards.
                    data.treePaid().put(perk.id(), price);
                } else {
                    data.addPoints(-price);
                    data.addShopSpent(price);
                }
                data.shopOwned().add(perk.id());
                // auto-equip where a slot is ready: keystones always; small perks too when
                // tree mode is off (legacy flat equip). In tree mode small perks activate
                // free along the graph instead, so no slot is taken.
                if (!tree || ShopTree.isKeystone(perk)) {
                    // An upgrade takes over the exact slot of the tier it requires, so it keeps
                    // that position and stays inside the active range that wears checks.
                    int idx = data.shopEquipped().indexOf(perk.requires());
                    if (idx >= 0) data.shopEquipped().set(idx, perk.id());
                    else if (data.shopEquipped().size() < slots(data)) data.shopEquipped().add(perk.id());
                }
                player.playNotifySound(SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.6f, 1.6f);
            }
            case "equip", "unequip" -> {
                // equip slots only track keystones in tree mode; small perks are free there
                if (perk == null || !data.shopOwned().contains(perk.id())
                        || (ShopTree.enabled() && !ShopTree.isKeystone(perk))) return;
                if (inCombat(player)) {
                    player.displayClientMessage(Component.translatable("spell_atlas.shop.in_combat").withStyle(ChatFormatting.RED), true);
                    return;
                }
                if (op.equals("unequip")) {
                    data.shopEquipped().remove(perk.id());
                } else {
                    // Re-equipping a perk that is already equipped is a no-op and needs no free
                    // slot.
                    if (!data.shopEquipped().contains(perk.id()) && data.shopEquipped().size() >= slots(data)) {
                        player.displayClientMessage(Component.translatable("spell_atlas.shop.no_slot").withStyle(ChatFormatting.RED), true);
                        return;
                    }
                    if (!data.shopEquipped().contains(perk.id())) {
                        // The lower tier is freed before the upgrade is appended. The upgrade goes
                        // to the end of the hand, not into the old slot.
                        data.shopEquipped().remove(perk.requires()); // upgrade replaces its tier
                        data.shopEquipped().add(perk.id());
                    }
                }
            }
            case "buy_slot" -> {
                List<Integer> slotCosts = ints(AtlasConfig.SHOP_SLOT_COSTS.get());
                // The bought-slot count indexes the cost list, so its length caps purchases. With
                // costs [5, 10, 20] and 2 bought, the price is 20, and after that none are sold.
                if (data.boughtSlots() >= slotCosts.size()) return;
                // The overall cap blocks a purchase even when cost entries remain.
                if (slots(data) >= AtlasConfig.SHOP_MAX_SLOTS.get()) return;
                int price = slotCosts.get(data.boughtSlots());
                if (data.points() < price) return;
                data.addPoints(-price);
                data.addBoughtSlot();
                player.playNotifySound(SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.6f, 1.2f);
            }
            case "respec" -> {
                // id carries the arm group; "" = respec everything
                if (!respec(player, data, id)) return;
            }
            case "reset" -> {
                if (data.shopOwned().isEmpty()) return;
                // tree mode: a full wipe is respec-all (same refund as the tree button)
                if (ShopTree.enabled()) {
                    // A tree-mode reset does its own save, apply and sync and returns, so it never
                    // reaches the flat-mode ledger refund below.
                    if (!respec(player, data, "")) return;
                    player.setData(SpellAtlas.DISCOVERED, data);
                    apply(player);
                    sync(player);
                    return;
                }
                // creative players (instabuild) reset for free
                int cost = player.getAbilities().instabuild ? 0 : AtlasConfig.SHOP_RESET_COST.get();
                var essence = net.minecraft.core.registries.BuiltInRegistries.ITEM.get(
                        net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("irons_spellbooks", "arcane_essence"));
                // The whole cost is checked before anything is consumed, so a short inventory
                // never loses a partial amount.
                if (cost > 0 && player.getInventory().countItem(essence) < cost) {
                    player.displayClientMessage(Component.translatable("spell_atlas.cards.reset_missing", cost).withStyle(ChatFormatting.RED), true);
                    return;
                }
                // Essence is taken across stacks until the cost is paid. With cost 10 and stacks
                // of 4 and 8, it takes 4, then 6.
                for (int i = 0; i < player.getInventory().getContainerSize() && cost > 0; i++) {
                    var stack = player.getInventory().getItem(i);
                    if (stack.is(essence)) {
                        int take = Math.min(cost, stack.getCount());
                        stack.shrink(take);
                        cost -= take;
                    }
                }
                // flat mode refunds the whole purchase ledger 1:1
                data.refundPoints(data.shopSpent());
                data.addShopSpent(-data.shopSpent());
                data.shopOwned().clear();
                data.shopEquipped().clear();
                player.playNotifySound(SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 0.8f, 0.8f);
            }
            // An unknown op changes nothing and is not saved.
            default -> { return; }
        }
        // Every successful branch falls through here: persist, rebuild the attribute modifiers,
        // then push state to the client.
        player.setData(SpellAtlas.DISCOVERED, data);
        apply(player);
        sync(player);
    }

    /**
     * Respec the shop tree. {@code arm} = "" refunds everything; an arm group refunds only that
     * branch (at the cheaper per-arm price). Returns false if tree mode is off, there is nothing
     * to refund, the player is in combat or cannot afford it (caller should not sync then).
     */
    private static boolean respec(ServerPlayer player, AtlasData data, String arm) {
        if (!ShopTree.enabled()) return false;                 // legacy flat mode has its own reset
        List<String> scope = new ArrayList<>();
        for (String pid : data.shopOwned()) {
            ShopPerks.Perk p = ShopPerks.get(pid);
            // Owned ids with no perk definition are never part of a respec.
            if (p != null && (arm.isEmpty() || p.group().equals(arm))) scope.add(pid);
        }
        if (scope.isEmpty()) return false;
        // no respec while in combat
        if (inCombat(player)) {
            player.displayClientMessage(Component.translatable("spell_atlas.shop.in_combat").withStyle(ChatFormatting.RED), true);
            return false;
        }
        // separate price keys for a full wipe and a single arm; creative is free
        int price = player.getAbilities().instabuild ? 0
                : dev.zendera.spellatlas.Balance.i(arm.isEmpty() ? "tree.respecAll" : "tree.respecArm");
        // The respec price is paid from arcane points, not tree points, even though the refund can
        // go to both pools.
        if (data.points() < price) {
            player.displayClientMessage(Component.translatable("spell_atlas.tree.respec_poor", price)
                    .withStyle(ChatFormatting.RED), true);
            return false;
        }
        // refund split between the tree pool and the flat arcane pool
        ShopTree.Refund back = ShopTree.refund(data.treePaid(), scope,
                pid -> ShopPerks.cost(ShopPerks.get(pid).rarity(), ints(AtlasConfig.SHOP_COSTS.get())),
                data.shopSpent());
        // A negative spend returns tree points to the tree pool.
        data.addPoints(-price);
        data.spendTreePoints(-back.tree());
        data.refundPoints(back.arcane());
        // The arcane part of the refund also shrinks the purchase ledger, so a later flat reset
        // cannot refund the same points twice.
        data.addShopSpent(-back.arcane());
        // Only the perks named in the refund are removed. Those still in scope but not returned by
        // ShopTree.refund stay owned.
        for (String pid : back.perks()) {
            data.shopOwned().remove(pid);
            data.shopEquipped().remove(pid);
            data.treePaid().remove(pid);
        }
        player.playNotifySound(SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 0.8f, 0.8f);
        return true;
    }

    /**
     * Tree-mode migration: small perks are activated free along the graph, so they must
     * not keep occupying keystone slots. Drops any equipped small perk (keystones are never
     * auto-removed).
     */
    public static void migrate(ServerPlayer player) {
        if (!ShopTree.enabled()) return;
        AtlasData data = player.getData(SpellAtlas.DISCOVERED);
        // Unknown ids are kept. Data is written back only if something was removed.
        if (data.shopEquipped().removeIf(pid -> {
            ShopPerks.Perk p = ShopPerks.get(pid);
            return p != null && !ShopTree.isKeystone(p);
        })) {
            player.setData(SpellAtlas.DISCOVERED, data);
        }
    }

    /** Push points + shop state to the player's client. */
    public static void sync(ServerPlayer player) {
        AtlasData data = player.getData(SpellAtlas.DISCOVERED);
        // The lists are copied so the payload does not share the player's live lists.
        PacketDistributor.sendToPlayer(player, new AtlasPayloads.ShopState(
                data.points(), data.pointsEarned(), List.copyOf(data.shopOwned()),
                List.copyOf(data.shopEquipped()), slots(data), data.boughtSlots(), data.sigilSlots()));
        dev.zendera.spellatlas.TreePoints.sync(player);
        Cosmetics.sync(player);
    }

    // ---------- perk activity ----------

    /** Active = equipped within the current slot count; in tree mode small perks are active by ownership. */
    public static boolean wears(Player player, String perk) {
        if (!AtlasConfig.SHOP.get()) return false;
        // graph: small perks fire for ownership; keystones keep burning a slot. A migration
        // remnant (an unowned small perk still occupying a slot) must NOT grant its effect.
        if (ShopTree.enabled()) {
            var p = ShopPerks.get(perk);
            // In tree mode an owned small perk is active without a slot. An unknown id falls
            // through to the slot check.
            if (p != null && !ShopTree.isKeystone(p))
                return player.getData(SpellAtlas.DISCOVERED).shopOwned().contains(perk);
        }
        List<String> hand = player.getData(SpellAtlas.DISCOVERED).shopEquipped();
        int slots = slots(player.getData(SpellAtlas.DISCOVERED));
        int i = hand.indexOf(perk);
        // Only the first `slots` entries count. If slots shrink (e.g. hand [a, b, c] with 2
        // slots), c stays equipped but is inert until a slot returns.
        return i >= 0 && i < slots;
    }

    // ---------- attribute assembly ----------

    /** Recompute every transient shop modifier from the equipped perk set. */
    public static void apply(ServerPlayer player) {
        set(player, AttributeRegistry.SPELL_POWER, "power",
                (wears(player, "power_1") ? dev.zendera.spellatlas.Balance.d("shop.power_1") : 0)
                + (wears(player, "power_2") ? dev.zendera.spellatlas.Balance.d("shop.power_2") : 0)
                + (wears(player, "power_3") ? dev.zendera.spellatlas.Balance.d("shop.power_3") : 0)
                + (wears(player, "archpower") ? dev.zendera.spellatlas.Balance.d("shop.archpower") : 0),
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        set(player, AttributeRegistry.SPELL_RESIST, "resist",
                (wears(player, "tough_1") ? dev.zendera.spellatlas.Balance.d("shop.tough_1") : 0)
                + (wears(player, "tough_2") ? dev.zendera.spellatlas.Balance.d("shop.tough_2") : 0)
                // archpower costs its own share of resistance
                - (wears(player, "archpower") ? dev.zendera.spellatlas.Balance.d("shop.archpowerResist") : 0),
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        set(player, Attributes.MAX_HEALTH, "health",
                (wears(player, "vital_1") ? dev.zendera.spellatlas.Balance.d("shop.vital_1") : 0)
                + (wears(player, "vital_2") ? dev.zendera.spellatlas.Balance.d("shop.vital_2") : 0)
                - (wears(player, "avatar") ? ShopPerks.drawback("avatar") : 0),
                AttributeModifier.Operation.ADD_VALUE);
        set(player, AttributeRegistry.SUMMON_DAMAGE, "summon",
                (wears(player, "bond_1") ? dev.zendera.spellatlas.Balance.d("shop.bond_1") : 0)
                + (wears(player, "bond_2") ? dev.zendera.spellatlas.Balance.d("shop.bond_2") : 0)
                + (wears(player, "horde") ? dev.zendera.spellatlas.Balance.d("shop.horde") : 0)
                + (wears(player, "summon_lord") ? dev.zendera.spellatlas.Balance.d("shop.summonLord") : 0),
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        set(player, AttributeRegistry.MAX_MANA, "mana",
                (wears(player, "well_1") ? dev.zendera.spellatlas.Balance.d("shop.well_1") : 0)
                + (wears(player, "well_2") ? dev.zendera.spellatlas.Balance.d("shop.well_2") : 0),
                AttributeModifier.Operation.ADD_VALUE);
        // Infinity's drawback is a share of max mana, so it is a modifier of its own.
        set(player, AttributeRegistry.MAX_MANA, "mana_drawback",
                wears(player, "infinity") ? -ShopPerks.drawback("infinity") : 0,
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        set(player, AttributeRegistry.MANA_REGEN, "regen",
                (wears(player, "flow_1") ? dev.zendera.spellatlas.Balance.d("shop.flow_1") : 0)
                + (wears(player, "flow_2") ? dev.zendera.spellatlas.Balance.d("shop.flow_2") : 0),
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        set(player, AttributeRegistry.CAST_TIME_REDUCTION, "cast",
                wears(player, "focus_1") ? dev.zendera.spellatlas.Balance.d("shop.focus_1") : 0,
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        set(player, AttributeRegistry.COOLDOWN_REDUCTION, "cooldown",
                (wears(player, "cool_1") ? dev.zendera.spellatlas.Balance.d("shop.cool_1") : 0)
                + (wears(player, "cool_2") ? dev.zendera.spellatlas.Balance.d("shop.cool_2") : 0)
                - (wears(player, "summon_lord") ? ShopPerks.drawback("summon_lord") : 0),
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        set(player, Attributes.MOVEMENT_SPEED, "speed",
                (wears(player, "swift") ? dev.zendera.spellatlas.Balance.d("shop.swift") : 0)
                - (wears(player, "horde") ? ShopPerks.drawback("horde") : 0),
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        set(player, Attributes.LUCK, "luck",
                wears(player, "luck") ? dev.zendera.spellatlas.Balance.d("shop.luck") : 0,
                AttributeModifier.Operation.ADD_VALUE);
        // if max health dropped below the current health, clamp
        if (player.getHealth() > player.getMaxHealth()) player.setHealth(player.getMaxHealth());
    }

    /**
     * Keys are "spell_atlas:shop/<id>", one modifier per stat. A zero value removes it. An
     * unchanged amount is left alone to avoid needless attribute updates.
     */
    private static void set(ServerPlayer player, Holder<Attribute> attr, String id, double value,
                            AttributeModifier.Operation op) {
        // A null holder, or an attribute the player lacks, is skipped.
        AttributeInstance inst = attr == null ? null : player.getAttribute(attr);
        if (inst == null) return;
        ResourceLocation key = ResourceLocation.fromNamespaceAndPath("spell_atlas", "shop/" + id);
        AttributeModifier current = inst.getModifier(key);
        if (value == 0) {
            if (current != null) inst.removeModifier(key);
            return;
        }
        // Transient modifiers are not saved with the player, so they exist only while apply keeps
        // them in place.
        if (current == null || current.amount() != value)
            inst.addOrUpdateTransientModifier(new AttributeModifier(key, value, op));
    }

    // ---------- event hooks ----------

    private static void combat(net.minecraft.world.entity.LivingEntity entity) {
        if (entity instanceof ServerPlayer sp) LAST_COMBAT.put(sp.getUUID(), (long) sp.server.getTickCount());
    }

    /** Counter-strike + combat-gate stamp on any damage dealt to or by a player. */
    @SubscribeEvent
    public static void onIncoming(LivingIncomingDamageEvent event) {
        combat(event.getEntity());
        // dealing damage stamps the attacker too
        combat(ReactionEvents.playerBehind(event.getSource().getEntity()));
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!(event.getSource() instanceof io.redspace.ironsspellbooks.damage.SpellDamageSource)) return;
        if (!(event.getSource().getEntity() instanceof net.minecraft.world.entity.LivingEntity caster)
                || caster == player) return;
        if (!wears(player, "counter") || player.getRandom().nextDouble() >= dev.zendera.spellatlas.Balance.d("shop.counterChance"))
            return;
        // Example: 10 incoming damage with counterPart 0.3 hits back for 3.
        float counter = (float) (event.getAmount() * dev.zendera.spellatlas.Balance.d("shop.counterPart"));
        // The counter uses a plain indirect-magic source, not a SpellDamageSource. If the caster
        // also wears counter, onIncoming returns early for it, so the reflection cannot bounce
        // back and forth.
        caster.hurt(player.damageSources().indirectMagic(player, player), counter);
    }

    /** Bastion: a hit that drops health under the threshold grants 6s absorption (cooldown). */
    @SubscribeEvent
    public static void onDamaged(net.neoforged.neoforge.event.entity.living.LivingDamageEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!wears(player, "bastion")) return;
        // The threshold is a fraction of max health. With 20 max and 0.3 it fires under 6 health.
        // Dead players are skipped.
        if (player.getHealth() >= player.getMaxHealth() * dev.zendera.spellatlas.Balance.d("shop.bastionHealth") || !player.isAlive()) return;
        long now = player.server.getTickCount();
        Long last = BASTION.get(player.getUUID());
        // Example: a 60-second cooldown is 1200 ticks.
        if (last != null && now - last < dev.zendera.spellatlas.Balance.d("shop.bastionCooldown") * 20.0) return;
        BASTION.put(player.getUUID(), now);
        // 120 ticks is 6 seconds; amplifier 1 is Absorption II.
        player.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                net.minecraft.world.effect.MobEffects.ABSORPTION, 120, 1));
        player.playNotifySound(SoundEvents.SHIELD_BLOCK, SoundSource.PLAYERS, 1f, 0.8f);
    }

    /** Undying: a fatal hit is cancelled (on cooldown) -> revive with regen II 5s + resist III 3s. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onDeath(net.neoforged.neoforge.event.entity.living.LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer dying && wears(dying, "undying")) {
            long now = dying.server.getTickCount();
            Long last = UNDYING.get(dying.getUUID());
            if (last == null || now - last >= dev.zendera.spellatlas.Balance.d("shop.undyingCooldown") * 20.0) {
                UNDYING.put(dying.getUUID(), now);
                // The cooldown stamp is written before cancelling, so a second fatal hit in the
                // same window is not saved again.
                event.setCanceled(true);
                dying.setHealth((float) dev.zendera.spellatlas.Balance.d("shop.undyingHealth"));
                // 100 ticks with amplifier 1 is Regeneration II for 5 seconds. 60 ticks with
                // amplifier 2 is Resistance III for 3 seconds.
                dying.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                        net.minecraft.world.effect.MobEffects.REGENERATION, 100, 1));
                dying.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                        net.minecraft.world.effect.MobEffects.DAMAGE_RESISTANCE, 60, 2));
                dying.playNotifySound(net.minecraft.sounds.SoundEvents.TOTEM_USE, SoundSource.PLAYERS, 0.8f, 1.2f);
                dying.displayClientMessage(Component.translatable("spell_atlas.shop.undying").withStyle(ChatFormatting.GOLD), true);
                // A saved death returns early, so the killer gets no drain, boss points or sigil
                // for it.
                return;
            }
        }
        // killer-side perks: drain mana on kill
        ServerPlayer p = ReactionEvents.playerBehind(event.getSource().getEntity());
        // A killing blow on oneself earns nothing.
        if (p == null || p == event.getEntity()) return;
        if (wears(p, "drain")) {
            var magic = io.redspace.ironsspellbooks.api.magic.MagicData.getPlayerMagicData(p);
            float max = (float) p.getAttributeValue(AttributeRegistry.MAX_MANA);
            // Mana is capped at the max-mana attribute. The packet keeps the client's mana bar in
            // step.
            magic.setMana((float) Math.min(max, magic.getMana() + dev.zendera.spellatlas.Balance.d("shop.drain")));
            net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(p,
                    new io.redspace.ironsspellbooks.network.SyncManaPacket(magic));
        }
        // a boss kill pays points, may roll a scroll and, by chance, drops a Perk Sigil
        if (HunterEvents.isBoss(event.getEntity().getType()) && !(event.getEntity() instanceof Player)) {
            ShopEffects.award(p, AtlasConfig.POINTS_BOSS.get(), "boss");
            if (wears(p, "scroll_luck") && p.getRandom().nextDouble() < dev.zendera.spellatlas.Balance.d("shop.scrollLuck"))
                Rewards.randomScroll(p);
            if (p.getRandom().nextDouble() < AtlasConfig.SIGIL_BOSS_CHANCE.get()) giveSigil(p);
        }
    }

    /** Crit: a player spell deals extra damage at the crit chance(s). */
    @SubscribeEvent
    public static void onSpellDamage(io.redspace.ironsspellbooks.api.events.SpellDamageEvent event) {
        ServerPlayer p = ReactionEvents.playerBehind(event.getSpellDamageSource().getEntity());
        if (p == null || event.getAmount() <= 0) return;
        double crit = (wears(p, "crit_1") ? dev.zendera.spellatlas.Balance.d("shop.crit_1") : 0) + (wears(p, "crit_2") ? dev.zendera.spellatlas.Balance.d("shop.crit_2") : 0);
        // Chances from both tiers add up; a total of 1 or more always crits. Example: 0.1 + 0.15 =
        // 0.25 chance, and critDamage 0.5 multiplies damage by 1.5.
        if (crit <= 0 || p.getRandom().nextDouble() >= crit) return;
        event.setAmount((float) (event.getAmount() * (1 + dev.zendera.spellatlas.Balance.d("shop.critDamage"))));
        p.serverLevel().playSound(null, event.getEntity().blockPosition(), SoundEvents.PLAYER_ATTACK_CRIT, SoundSource.PLAYERS, 0.8f, 1.2f);
    }

    /** Echo / Infinity: a chance the cast costs no mana. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onCast(io.redspace.ironsspellbooks.api.events.SpellOnCastEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        double free = (wears(p, "echo") ? dev.zendera.spellatlas.Balance.d("shop.echo") : 0) + (wears(p, "infinity") ? dev.zendera.spellatlas.Balance.d("shop.infinity") : 0);
        if (free > 0 && p.getRandom().nextDouble() < free) event.setManaCost(0);
    }

    /** Avatar: extra spell levels while active — raises cast level and therefore all scaling. */
    @SubscribeEvent
    public static void onSpellLevel(io.redspace.ironsspellbooks.api.events.ModifySpellLevelEvent event) {
        if (!(event.getEntity() instanceof Player p)) return;
        // On the client the mirrored shop state decides, so client and server compute the same
        // cast level.
        boolean active = p.level().isClientSide() ? ClientAtlas.shopWears("avatar") : wears(p, "avatar");
        if (active) event.addLevels(dev.zendera.spellatlas.Balance.i("shop.avatar"));
    }

    /** Summoner perks: maxHP multiplier applied to freshly summoned creatures. */
    @SubscribeEvent
    public static void onSummon(io.redspace.ironsspellbooks.api.events.SpellSummonEvent<? extends net.minecraft.world.entity.LivingEntity> event) {
        if (!(event.getCaster() instanceof ServerPlayer p)) return;
        double bonus = (wears(p, "legion") ? dev.zendera.spellatlas.Balance.d("shop.legion") : 0)
                + (wears(p, "summon_lord") ? dev.zendera.spellatlas.Balance.d("shop.summonLord") : 0);
        var creature = event.getCreature();
        var maxHp = creature.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH);
        // Example: base 20 max health with a 0.5 bonus gives 30. The creature is then healed to
        // full so it does not start below the new maximum.
        if (bonus <= 0 || maxHp == null) return;
        maxHp.addOrUpdateTransientModifier(new AttributeModifier(
                ResourceLocation.fromNamespaceAndPath("spell_atlas", "shop/summon_health"),
                bonus, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        creature.setHealth(creature.getMaxHealth());
    }

    /** Student: extra experience from kills while active. */
    @SubscribeEvent
    public static void onExperience(net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent event) {
        if (event.getAttackingPlayer() instanceof ServerPlayer p && wears(p, "student")) {
            // Rounds up. Example: 7 experience with student 0.25 gives 8.75, so 9 drops.
            event.setDroppedExperience((int) Math.ceil(
                    event.getDroppedExperience() * (1 + dev.zendera.spellatlas.Balance.d("shop.student"))));
        }
    }

    /** Give a Perk Sigil to the player's inventory. */
    public static void giveSigil(ServerPlayer player) {
        ItemStack sigil = new ItemStack(SpellAtlas.PERK_SIGIL.get());
        // With a full inventory the sigil drops at the player's position instead.
        if (!player.getInventory().add(sigil)) player.drop(sigil, false);
        player.sendSystemMessage(Component.translatable("spell_atlas.sigil.found").withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    // the ids of all owned perks
    public static Set<String> owned(Player player) {
        return player.getData(SpellAtlas.DISCOVERED).shopOwned();
    }
}
