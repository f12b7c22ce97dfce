/*
 * Checks the perk shop, perk cards, school affinity, cosmetics and the perk sigil by sending the
 * client's payloads and then reading the results from the client's copies in ClientAtlas or from
 * the server's atlas data. Most tests bracket their work with emptied and put: emptied saves the
 * player's data as NBT and installs an empty set, and put in the finally block parses it back,
 * rebuilds the shop, card and affinity effects, and syncs them. The told helper captures only the
 * chat lines a task adds. The cooldown helper measures how long a spell stays blocked. The
 * worn-perks test compares two fresh players, one with no perks as the baseline for the other.
 */
package dev.zendera.spellatlas;

import static dev.zendera.spellatlas.TestHost.cast;
import static dev.zendera.spellatlas.TestHost.data;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.redspace.ironsspellbooks.api.events.SpellSummonEvent;
import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.registry.SchoolRegistry;
import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.registries.ItemRegistry;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

/**
 * The perk shop, perk cards, school affinity, cosmetics and the perk sigil: driven through the
 * payloads the client sends and the host events the perks act on. The payload tests play as the
 * logged-in player, whose atlas data they empty first and put back after.
 */
class ShopJobsTest {
    /**
     * Ids of the Iron's spell and the two schools the tests use.
     */
    private static final String FIREBOLT = "irons_spellbooks:firebolt";
    private static final String FIRE = "irons_spellbooks:fire";
    private static final String ICE = "irons_spellbooks:ice";

    /** Gives the player empty atlas data; returns the old data to put back. */
    private static Tag emptied(ServerPlayer p) {
        // Encodes the current data with the same codec put parses with, so the restore is a round
        // trip; getOrThrow fails the test at once if encoding fails.
        Tag saved = AtlasData.CODEC.encodeStart(NbtOps.INSTANCE, data(p)).getOrThrow();
        CompoundTag empty = new CompoundTag();
        empty.put("spells", new ListTag());
        // Going through put gives the empty data the same parse, apply and sync steps as a
        // restore.
        put(p, empty);
        return saved;
    }

    /** Puts saved data back and rebuilds what the mod derives from it, as a login does. */
    private static void put(ServerPlayer p, Tag saved) {
        p.setData(SpellAtlas.DISCOVERED, AtlasData.CODEC.parse(NbtOps.INSTANCE, saved).getOrThrow());
        // All three applies run before any sync, so each sync sends state rebuilt from the new
        // data rather than the old.
        ShopEffects.apply(p);
        PerkCards.apply(p);
        Affinity.apply(p);
        ShopEffects.sync(p);
        PerkCards.sync(p);
        Affinity.sync(p);
    }

    private static void send(CustomPacketPayload payload) {
        // Goes from the client to the server, so the server handles it as coming from the
        // logged-in player; the tests read the outcome straight after the send.
        PacketDistributor.sendToServer(payload);
    }

    private static void shop(String action, String id) {
        // Actions used here are buy, unequip, respec, reset, buy_slot, equip, cosmetic_buy and
        // cosmetic_wear; those without a target pass an empty id.
        send(new AtlasPayloads.ShopAction(action, id));
    }

    /** What the player was told while the task ran, in English. */
    private static List<String> told(ServerPlayer p, Runnable task) {
        // Takes the log size first so only lines added by the task are returned: with 5 lines
        // before and 1 added, subList(5, 6) holds just the new one.
        int before = p.chatLog().size();
        task.run();
        return p.chatLog().subList(before, p.chatLog().size()).stream().map(Component::getString).toList();
    }

    private static Set<String> sorted(java.util.Collection<String> ids) {
        // Set equality already ignores order; the sorted copy makes a failure message list the ids
        // in order.
        return new TreeSet<>(ids);
    }

    /** Ticks of cooldown the spell was given, read from when it ends. */
    private static int cooldown(ServerPlayer p, String spellId) {
        // Probes future game times without ticking: the count rises until the spell is free. A
        // cooldown ending 20 ticks from now returns 20, and a spell not on cooldown returns 0.
        AbstractSpell spell = SpellRegistry.getSpell(spellId);
        long now = p.level().getGameTime();
        int t = 0;
        while (MagicData.getPlayerMagicData(p).isOnCooldown(spell, now + t)) t++;
        return t;
    }

    private static Zombie zombie(ServerPlayer near) {
        Zombie mob = TestHost.spawn(EntityType.ZOMBIE, near);
        // Not scaled by the difficulty that follows the players, so it drops plain experience.
        mob.setData(SpellAtlas.SCALE, new Difficulty.Scale(0, false));
        return mob;
    }

    /** A player of its own, far from the others (still under its spawn protection). */
    private static ServerPlayer player(String name, double x) {
        // Each such player gets its own x at the same height and z, so the two players of the perk
        // test stand 100 blocks apart.
        ServerPlayer p = TestHost.join(name);
        p.setPos(x, 64, -7000);
        return p;
    }

    private static void untilOutOfCombat(ServerPlayer p) {
        while (ShopEffects.inCombat(p)) TestHost.tick(20);
    }

    @Test
    void shopActionsBuyEquipRespecAndBuySlots() {
        ServerPlayer p = TestHost.serverPlayer();
        Tag saved = emptied(p);
        try {
            untilOutOfCombat(p);
            // Six points cover the three small perks (1 + 1 + 2 = 4) and leave 2, one short of
            // archpower's 3.
            data(p).addTreePoints(6);
            // Tree prices 1, 1, 2; "nope" is no perk; archpower (3) is more than the 2 points left.
            for (String id : List.of("power_1", "power_2", "power_3", "nope", "archpower")) shop("buy", id);
            // Neither the unknown id nor the keystone it cannot afford is bought; 2 points stay
            // because neither cost anything.
            assertEquals(Set.of("power_1", "power_2", "power_3"), sorted(ClientAtlas.shop().owned()));
            assertEquals(2, ClientAtlas.tree().points());
            assertEquals(List.of(), ClientAtlas.shop().equipped(), "small perks need no slot in the tree");

            // One more point makes 3, exactly archpower's price, so the balance ends at 0.
            data(p).addTreePoints(1);
            shop("buy", "archpower");
            assertEquals(List.of("archpower"), ClientAtlas.shop().equipped(), "a keystone goes into a slot at once");
            assertEquals(0, ClientAtlas.tree().points());
            shop("unequip", "archpower");
            assertEquals(List.of(), ClientAtlas.shop().equipped());

            // A respec is paid in arcane points: with none it is refused.
            assertEquals(List.of(Component.translatable("spell_atlas.tree.respec_poor", Balance.i("tree.respecArm")).getString()),
                    told(p, () -> shop("respec", "attack")));
            // The refused respec kept all four perks: power_1 to power_3 and archpower.
            assertEquals(4, ClientAtlas.shop().owned().size());
            int slotPrice = AtlasConfig.SHOP_SLOT_COSTS.get().get(0);
            // The points pay for the arm respec, the full reset and the first slot; after the
            // first two, slotPrice is left, as checked below.
            data(p).addPoints(Balance.i("tree.respecArm") + Balance.i("tree.respecAll") + slotPrice);
            shop("respec", "attack");
            assertEquals(List.of(), ClientAtlas.shop().owned());
            // All 7 points spent come back: 1 + 1 + 2 for the small perks and 3 for archpower.
            assertEquals(7, ClientAtlas.tree().points(), "the arm's tree points come back");
            // power_1 costs 1 tree point and the reset returns it, so the balance is 7 again.
            shop("buy", "power_1");
            shop("reset", "");
            assertEquals(List.of(), ClientAtlas.shop().owned());
            assertEquals(7, ClientAtlas.tree().points());
            assertEquals(slotPrice, ClientAtlas.shop().points());

            int slots = ClientAtlas.shop().slots();
            // The first slot costs exactly slotPrice, leaving 0 arcane points.
            shop("buy_slot", "");
            shop("buy_slot", ""); // the second slot costs more than what is left
            assertEquals(slots + 1, ClientAtlas.shop().slots());
            assertEquals(1, ClientAtlas.shop().boughtSlots());
            assertEquals(0, ClientAtlas.shop().points());
        } finally {
            put(p, saved);
        }
    }

    @Test
    void wornPerksActOnHitsCastsDeathsAndSummons() {
        ServerPlayer plain = player("PerkPlain", 7000);
        ServerPlayer p = player("PerkWearer", 7100);
        TestHost.tick(61);
        // The perks are added to the owned set directly, with no price paid.
        for (String id : List.of("crit_1", "crit_2", "bastion", "drain", "student", "legion",
                "undying", "echo", "summon_lord", "horde")) data(p).shopOwned().add(id);
        // Small perks work as soon as they are owned; the four keystones go into the four slots.
        for (String id : List.of("undying", "echo", "summon_lord", "horde")) ShopEffects.act(p, "equip", id);
        assertEquals(List.of("undying", "echo", "summon_lord", "horde"), data(p).shopEquipped());

        // A copy of the synced balance values with crit_1 and echo raised to 1.0, so the crit and
        // the free cast are expected on this single cast; the finally block hands the snapshot
        // back.
        Map<String, Double> sure = new HashMap<>(Balance.snapshot());
        sure.put("shop.crit_1", 1.0);
        sure.put("shop.echo", 1.0);
        Balance.setSynced(sure);
        try {
            // Zombie a, hit by the plain player, gives the baseline damage; b, hit by the wearer,
            // should take it scaled by the crit: 6 dealt with a critDamage of 0.5 would give 9.
            Zombie a = zombie(plain), b = zombie(p);
            cast(plain, FIREBOLT, a);
            cast(p, FIREBOLT, b);
            float dealt = a.getMaxHealth() - a.getHealth();
            assertTrue(dealt > 0);
            assertEquals(dealt * (1 + Balance.d("shop.critDamage")), b.getMaxHealth() - b.getHealth(), 1e-4, "crit");
            // The cast helper sets mana to 1000 just before casting, so 1000 afterwards means the
            // cast cost nothing.
            assertEquals(1000, MagicData.getPlayerMagicData(p).getMana(), "echo: the cast was free");
            int base = cooldown(plain, FIREBOLT);
            // Summon Lord's drawback lengthens the cooldown: a base of 20 ticks and a drawback of
            // 0.25 give 25.
            assertEquals(Math.round(base * (1 + Balance.d("shop.drawback_summon_lord"))), cooldown(p, FIREBOLT));
        } finally {
            Balance.setSynced(Balance.snapshot());
        }

        // Drain and student on a kill.
        MagicData.getPlayerMagicData(p).setMana(50);
        int xp = p.totalExperience, plainXp = plain.totalExperience;
        // 100 damage kills each zombie; the plain player's experience gain is the baseline drop.
        zombie(plain).hurt(plain.damageSources().playerAttack(plain), 100);
        zombie(p).hurt(p.damageSources().playerAttack(p), 100);
        int dropped = plain.totalExperience - plainXp;
        assertTrue(dropped > 0);
        // The bonus is rounded up: 5 dropped with a student bonus of 0.1 gives 5.5, counted as 6.
        assertEquals((int) Math.ceil(dropped * (1 + Balance.d("shop.student"))), p.totalExperience - xp);
        assertEquals(50 + Balance.d("shop.drain"), MagicData.getPlayerMagicData(p).getMana(), 1e-4);

        // Legion and Summon Lord: a summoned creature gets more health.
        Zombie summoned = zombie(p);
        float hp = summoned.getMaxHealth();
        // Posts the summon event directly, with the wearer as the caster.
        NeoForge.EVENT_BUS.post(new SpellSummonEvent<>(p, summoned));
        // Both bonuses are fractions of the base max health, added to the max: a base of 20 with
        // 0.2 and 0.3 gives 30; the next check shows health filled to the new max.
        assertEquals(hp + summoned.getAttribute(Attributes.MAX_HEALTH).getBaseValue()
                * (Balance.d("shop.legion") + Balance.d("shop.summonLord")), summoned.getMaxHealth(), 1e-4);
        assertEquals(summoned.getMaxHealth(), summoned.getHealth(), 1e-4);

        // Bastion: a hit that leaves little health gives absorption; now in combat, nothing can be taken off.
        Zombie foe = zombie(p);
        // The hit leaves exactly 2 health, low enough to trigger bastion's absorption.
        p.hurt(p.damageSources().mobAttack(foe), p.getHealth() - 2);
        assertTrue(p.hasEffect(MobEffects.ABSORPTION));
        assertEquals(List.of(Component.translatable("spell_atlas.shop.in_combat").getString()),
                told(p, () -> ShopEffects.act(p, "unequip", "horde")));
        assertTrue(data(p).shopEquipped().contains("horde"));
        // Undying saves a fatal hit once, then it is on cooldown.
        p.hurt(p.damageSources().mobAttack(foe), 1000);
        assertTrue(p.isAlive());
        assertEquals(Balance.d("shop.undyingHealth"), p.getHealth(), 1e-4);
        assertTrue(p.hasEffect(MobEffects.REGENERATION));
        // A second fatal hit kills, since undying has gone on cooldown.
        p.hurt(p.damageSources().mobAttack(foe), 1000);
        assertFalse(p.isAlive());
    }

    @Test
    void buyCardBuysForLevelsTheCardsActAndTheEmptyIdResets() {
        ServerPlayer p = TestHost.serverPlayer();
        Tag saved = emptied(p);
        int levels = p.experienceLevel;
        try {
            // Records every fire spell in the atlas before any fire card is bought.
            for (AbstractSpell spell : AtlasSpells.forSchool(SchoolRegistry.REGISTRY.get(ResourceLocation.parse(FIRE))))
                data(p).add(spell.getSpellId());
            List<Integer> costs = AtlasConfig.CARD_COSTS.get().stream().map(Integer::intValue).toList();
            // Sets the levels to one short of all three cards: with costs 5, 4 and 3 that is 11,
            // and after cards 4 and 3 take 9, the 2 left cannot pay for card 2's 3.
            p.giveExperienceLevels(costs.get(4) + costs.get(3) + costs.get(2) - 1 - p.experienceLevel);
            send(new AtlasPayloads.BuyCard(FIRE + "/4"));
            send(new AtlasPayloads.BuyCard(FIRE + "/3"));
            // An unknown school buys nothing; the card levels checked below count only cards 4 and
            // 3.
            send(new AtlasPayloads.BuyCard("irons_spellbooks:nope/1"));
            assertEquals(List.of(Component.translatable("spell_atlas.cards.too_poor", costs.get(2)).getString()),
                    told(p, () -> send(new AtlasPayloads.BuyCard(FIRE + "/2"))));
            assertTrue(ClientAtlas.ownsCard(FIRE + "/4") && ClientAtlas.ownsCard(FIRE + "/3"));
            assertFalse(ClientAtlas.ownsCard(FIRE + "/2"));
            assertEquals(costs.get(4) + costs.get(3), ClientAtlas.cardLevels());
            assertEquals(costs.get(2) - 1, p.experienceLevel);
            // An id written with a leading zero gets no reply, and the check treats it as card 3,
            // which is already owned.
            assertEquals(List.of(), told(p, () -> send(new AtlasPayloads.BuyCard(FIRE + "/03"))), "the card is owned");

            // Archmage: levels on the school's spells; Master: shorter cooldowns.
            AbstractSpell firebolt = SpellRegistry.getSpell(FIREBOLT);
            // Archmage adds levels to fire spells only; the ice spell icicle stays at level 1.
            assertEquals(1 + Balance.i("cards.archmageLevels"), firebolt.getLevelFor(1, p));
            assertEquals(1, SpellRegistry.getSpell("irons_spellbooks:icicle").getLevelFor(1, p));
            cast(p, FIREBOLT, null);
            // Master shortens the cooldown: 100 ticks with a cut of 0.2 give 80.
            assertEquals(Math.round(firebolt.getSpellCooldown() * (1 - Balance.d("cards.masterCooldown"))), cooldown(p, FIREBOLT));

            // The reset costs arcane essence: without it nothing changes.
            int price = AtlasConfig.CARD_RESET_COST.get();
            assertEquals(List.of(Component.translatable("spell_atlas.cards.reset_missing", price).getString()),
                    told(p, () -> send(new AtlasPayloads.BuyCard(""))));
            assertTrue(ClientAtlas.ownsCard(FIRE + "/4"));
            // Three more essence than the price, so exactly 3 must remain after the reset.
            p.getInventory().add(new ItemStack(ItemRegistry.ARCANE_ESSENCE.get(), price + 3));
            send(new AtlasPayloads.BuyCard(""));
            assertFalse(ClientAtlas.ownsCard(FIRE + "/4") || ClientAtlas.ownsCard(FIRE + "/3"));
            assertEquals(0, ClientAtlas.cardLevels());
            // The reset returns every level the cards cost, back to the sum set above.
            assertEquals(costs.get(4) + costs.get(3) + costs.get(2) - 1, p.experienceLevel);
            assertEquals(3, p.getInventory().countItem(ItemRegistry.ARCANE_ESSENCE.get()));
            assertEquals(1, firebolt.getLevelFor(1, p));
        } finally {
            // Removes every arcane essence stack, restores the level count by difference, then
            // puts the data back.
            p.getInventory().items.replaceAll(stack -> stack.is(ItemRegistry.ARCANE_ESSENCE.get()) ? ItemStack.EMPTY : stack);
            p.giveExperienceLevels(levels - p.experienceLevel);
            put(p, saved);
        }
    }

    @Test
    void chooseAffinityGainsBonusesAndDailyDecay() {
        ServerPlayer p = TestHost.serverPlayer();
        Tag saved = emptied(p);
        long day = p.serverLevel().getDayTime();
        double max = Balance.d("affinity.maxPoints");
        try {
            // Only slots 0 and 1 take; slot 7 and the unknown school leave no trace, so the third
            // slot stays empty.
            send(new AtlasPayloads.ChooseAffinity(0, FIRE));
            send(new AtlasPayloads.ChooseAffinity(1, ICE));
            send(new AtlasPayloads.ChooseAffinity(7, "irons_spellbooks:lightning"));
            send(new AtlasPayloads.ChooseAffinity(2, "irons_spellbooks:nope"));
            assertEquals(List.of(FIRE, ICE, ""), ClientAtlas.affinity().chosen());

            // A cast and a kill with a fire spell.
            Zombie mob = zombie(p);
            // Health 1 makes the firebolt kill, so fire gets both the cast gain and the kill gain.
            mob.setHealth(1);
            cast(p, FIREBOLT, mob);
            assertFalse(mob.isAlive());
            assertEquals(Balance.d("affinity.castGain") + Balance.d("affinity.killGain"), data(p).affinity().get(FIRE), 1e-9);

            // Full fire affinity, half in ice (the second slot, at its share).
            data(p).affinity().put(FIRE, max);
            data(p).affinity().put(ICE, max / 2);
            send(new AtlasPayloads.ChooseAffinity(1, ICE));
            send(new AtlasPayloads.ChooseAffinity(1, ICE)); // chosen again: the slot clears, then is set
            assertEquals(max, ClientAtlas.affinity().points().get(FIRE), 1e-9);
            var ice = SchoolRegistry.REGISTRY.get(ResourceLocation.parse(ICE));
            // Ice at half of max in the second slot: 0.5 × secondaryShare × power, rounded to
            // three decimals. A share of 0.5 and a power of 0.2 give 0.05.
            assertEquals(Math.round(0.5 * Balance.d("affinity.secondaryShare") * Balance.d("affinity.power") * 1000) / 1000.0,
                    p.getAttribute(SchoolAttributes.power(ice)).getModifier(
                            ResourceLocation.parse("spell_atlas:affinity/irons_spellbooks/ice")).amount(), 1e-9);
            AbstractSpell firebolt = SpellRegistry.getSpell(FIREBOLT);
            while (MagicData.getPlayerMagicData(p).isOnCooldown(firebolt, p.level().getGameTime())) TestHost.tick(1);
            cast(p, FIREBOLT, null);
            // Full fire affinity cuts the cooldown by cooldownCut.
            assertEquals(Math.round(firebolt.getSpellCooldown() * (1 - Balance.d("affinity.cooldownCut"))), cooldown(p, FIREBOLT));

            // The next day: ice, unused, fades; fire, used, does not.
            while (MagicData.getPlayerMagicData(p).isOnCooldown(firebolt, p.level().getGameTime())) TestHost.tick(1);
            // 24000 ticks is one game day; the cast after it shows decay applied to ice, which was
            // unused, and not to fire, which was just cast.
            p.serverLevel().setDayTime(day + 24000);
            cast(p, FIREBOLT, null);
            assertEquals(max, data(p).affinity().get(FIRE), 1e-9);
            assertEquals(max / 2 * (1 - Balance.d("affinity.decayPerDay")), data(p).affinity().get(ICE), 1e-9);
            assertEquals(max / 2 * (1 - Balance.d("affinity.decayPerDay")), ClientAtlas.affinity().points().get(ICE), 1e-9,
                    "the client sees the decay");
        } finally {
            // The day time goes back before the data does.
            p.serverLevel().setDayTime(day);
            put(p, saved);
        }
    }

    @Test
    void cosmeticsAreBoughtWornAndTrailTheCasts() {
        ServerPlayer p = TestHost.serverPlayer();
        Tag saved = emptied(p);
        try {
            // Exactly enough for the trail and the prefix, so the frame, bought third, is refused.
            data(p).addPoints(Cosmetics.cost(Cosmetics.TRAIL) + Cosmetics.cost(Cosmetics.PREFIX));
            for (String id : List.of("trail_embers", "prefix_aqua", "frame_gold", "nope")) shop("cosmetic_buy", id);
            // The frame costs more than is left; "nope" is no cosmetic.
            assertEquals(Set.of("prefix_aqua", "trail_embers"), sorted(ClientAtlas.cosmetics().owned()));
            // Each bought cosmetic is worn at once in its own kind.
            assertEquals(Map.of("trail", "trail_embers", "prefix", "prefix_aqua"), ClientAtlas.cosmetics().looks());
            assertEquals(0, ClientAtlas.shop().points());

            var level = Minecraft.getInstance().level;
            long before = level.particleCount();
            cast(p, FIREBOLT, null);
            // One cast with the embers trail worn leaves 14 flame particles.
            assertEquals(14, level.recentParticles().stream().filter(x -> x.options() == ParticleTypes.FLAME).count());
            assertTrue(level.particleCount() - before >= 14);

            shop("cosmetic_wear", "trail_embers"); // worn: a second click takes it off
            assertEquals(Map.of("prefix", "prefix_aqua"), ClientAtlas.cosmetics().looks());
            // Clears the recent particles so only those from the next cast are counted.
            level.recentParticles().clear();
            cast(p, FIREBOLT, null);
            assertEquals(0, level.recentParticles().stream().filter(x -> x.options() == ParticleTypes.FLAME).count());
        } finally {
            put(p, saved);
        }
    }

    @Test
    void aPerkSigilGivesOneSlotForAFullHand() {
        ServerPlayer p = TestHost.serverPlayer();
        Tag saved = emptied(p);
        ItemStack held = p.getMainHandItem();
        int max = AtlasConfig.SHOP_MAX_SLOTS.get();
        try {
            untilOutOfCombat(p);
            // Five keystones: the four default slots take the first four, and echo is refused with
            // no_slot.
            List<String> keystones = List.of("archpower", "avatar", "counter", "undying", "echo");
            data(p).shopOwned().addAll(keystones);
            for (String id : keystones.subList(0, 4)) shop("equip", id);
            assertEquals(List.of(Component.translatable("spell_atlas.shop.no_slot").getString()),
                    told(p, () -> shop("equip", "echo")));
            assertEquals(keystones.subList(0, 4), ClientAtlas.shop().equipped());

            // A stack of two, so one being used up leaves a count of 1.
            ItemStack sigils = new ItemStack(SpellAtlas.PERK_SIGIL.get(), 2);
            p.setItemSlot(EquipmentSlot.MAINHAND, sigils);
            sigils.getItem().use(p.level(), p, InteractionHand.MAIN_HAND);
            assertEquals(1, sigils.getCount(), "the sigil is used up");
            assertEquals(1, ClientAtlas.shop().sigilSlots());
            // The sigil adds one slot, raising the count to 5, which lets echo go in.
            assertEquals(5, ClientAtlas.shop().slots());
            shop("equip", "echo");
            assertEquals(keystones, ClientAtlas.shop().equipped());

            // The cap now equals the slots held, so a second sigil is refused and not consumed;
            // the finally block restores the cap and the held item.
            AtlasConfig.SHOP_MAX_SLOTS.set(5);
            sigils.getItem().use(p.level(), p, InteractionHand.MAIN_HAND);
            assertEquals(1, sigils.getCount(), "at the cap the sigil stays");
            assertEquals(1, data(p).sigilSlots());
        } finally {
            AtlasConfig.SHOP_MAX_SLOTS.set(max);
            p.setItemSlot(EquipmentSlot.MAINHAND, held);
            put(p, saved);
        }
    }
}
