package dev.zendera.spellatlas;

import dev.zendera.spellatlas.api.AffinityChangedEvent;

import io.redspace.ironsspellbooks.api.events.SpellCooldownAddedEvent;
import io.redspace.ironsspellbooks.api.events.SpellOnCastEvent;
import io.redspace.ironsspellbooks.api.registry.SchoolRegistry;
import io.redspace.ironsspellbooks.api.spells.SchoolType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * School Affinity: casting and kills in a school build points there, a school left unused for a day
 * decays, and the schools pinned into the slots grant a power bonus plus cheaper mana costs and shorter
 * cooldowns scaled by their points. Toggles with AtlasConfig.AFFINITY.
 */
public final class Affinity {

    public static final int SLOTS = 3;

    private Affinity() {
    }

    public static boolean on() {
        return AtlasConfig.AFFINITY.get();
    }

    /** 0..1 affinity fraction for a raw points value. */
    public static double fraction(double points) {
        // Clamps the divisor to at least 1, so a zero or negative maxPoints cannot divide by zero.
        // The result is also clamped to 0..1. With maxPoints 1000, 250 points gives 0.25 and 1500
        // points gives 1.
        return Math.max(0, Math.min(1, points / Math.max(1, Balance.d("affinity.maxPoints"))));
    }

    /** How much of your affinity in a school the boons scale at (1.0 for a primary, a share for a secondary). */
    public static double share(List<String> chosen, String school) {
        int slot = chosen.indexOf(school);
        if (slot < 0) return 0;
        // Slot 0 scales at full strength and slots 1..2 at secondaryShare. A school that is not
        // slotted gets 0, so its boons are off.
        return slot == 0 ? 1 : Balance.d("affinity.secondaryShare");
    }

    /** 0..1 boon strength for one school (fraction x share). */
    static double strength(AtlasData data, String school) {
        return share(data.affinityChosen(), school) * fraction(data.affinity().getOrDefault(school, 0.0));
    }

    /* --------------------------- point gain --------------------------- */

    static void onCast(ServerPlayer player, SchoolType school) {
        add(player, school.getId().toString(), Balance.d("affinity.castGain"), true);
    }

    static void onKill(ServerPlayer player, SchoolType school, boolean boss) {
        double gain = Balance.d("affinity.killGain") * (boss ? Balance.d("affinity.bossKillMultiplier") : 1);
        add(player, school.getId().toString(), gain, true);
    }

    /**
     * Grants affinity points to the first slotted school, or to your strongest school if none is slotted,
     * and shows the gain on the action bar.
     */
    public static void reward(ServerPlayer player, double amount) {
        if (!on()) return;
        AtlasData data = player.getData(SpellAtlas.DISCOVERED);
        // Falls back to the school with the most points when the first slot is empty or there are
        // no slots. If nothing parses to a registered school, nothing is granted.
        String school = data.affinityChosen().isEmpty() ? "" : data.affinityChosen().get(0);
        if (school.isEmpty()) school = data.affinity().entrySet().stream().max(Map.Entry.comparingByValue())
                .map(Map.Entry::getKey).orElse("");
        ResourceLocation rl = school.isEmpty() ? null : ResourceLocation.tryParse(school);
        SchoolType type = rl == null ? null : SchoolRegistry.REGISTRY.get(rl);
        if (type == null) return;
        // Passes used=false, so a reward does not spare the school from tomorrow's decay.
        add(player, school, amount, false);
        player.displayClientMessage(Component.translatable("spell_atlas.affinity.gained",
                Math.round(amount), type.getDisplayName())
                .withStyle(ChatFormatting.LIGHT_PURPLE), true);
    }

    /** Adds affinity points in a school (caps at max). {@code used} marks the school as used today. */
    public static void add(ServerPlayer player, String school, double amount, boolean used) {
        if (!on() || amount == 0 || school.isEmpty()) return;
        AtlasData data = player.getData(SpellAtlas.DISCOVERED);
        // Rolls before writing, so yesterday's decay is judged on yesterday's flags and the flag
        // set below belongs to today. If the tick rolled later, it would wipe that flag.
        boolean decayed = rollDay(player, data); // lazy day roll if nobody was here at midnight
        double max = Balance.d("affinity.maxPoints");
        double before = data.affinity().getOrDefault(school, 0.0);
        // Keeps points within 0..max; a negative amount never takes points below zero.
        double after = Math.max(0, Math.min(max, before + amount));
        data.affinity().put(school, after);
        if (used) data.affinityUsed().add(school);
        player.setData(SpellAtlas.DISCOVERED, data);
        // Only recompute + sync when the day decayed or the visible 1% step actually changed (this
        // runs per cast/kill).
        if (decayed || Math.floor(before / max * 100) != Math.floor(after / max * 100)) {
            if (decayed || data.affinityChosen().contains(school)) apply(player); // only a chosen school moves a boon
            sync(player);
        }
    }

    /* --------------------------- daily decay --------------------------- */

    /** Rolls a stale day: if the last day was yesterday, schools unused then decay; either way the "used" flags clear. */
    static boolean rollDay(ServerPlayer player, AtlasData data) {
        int today = Challenges.day();
        if (data.affinityDay() == today) return false;
        // Decays only when the stored day is exactly yesterday. A negative (unset) day or an older
        // gap just resets the flags. With decayPerDay 0.1, an unused school at 500 drops to 450.
        boolean decay = data.affinityDay() >= 0 && data.affinityDay() == today - 1;
        if (decay) {
            double keep = 1 - Balance.d("affinity.decayPerDay");
            for (Map.Entry<String, Double> e : data.affinity().entrySet()) {
                if (!data.affinityUsed().contains(e.getKey())) e.setValue(e.getValue() * keep);
            }
        }
        data.affinityUsed().clear();
        data.affinityDay(today);
        player.setData(SpellAtlas.DISCOVERED, data);
        return decay;
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Runs once every 200 ticks, so the roll happens within that window after the day changes.
        if (event.getServer().getTickCount() % 200 != 13 || !on()) return; // ~every 10s: roll catches midnight
        for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
            AtlasData data = player.getData(SpellAtlas.DISCOVERED);
            if (data.affinityDay() == Challenges.day()) continue;
            // Recomputes and syncs only when points decayed; a roll without decay only clears
            // flags.
            if (rollDay(player, data)) {
                apply(player);
                sync(player);
            }
        }
    }

    /** Resets a long-stale day on login, then applies the bonuses and syncs the HUD. */
    static void onLogin(ServerPlayer player) {
        AtlasData data = player.getData(SpellAtlas.DISCOVERED);
        int today = Challenges.day();
        // A day equal to yesterday is left for rollDay to decay; anything older is moved to today
        // with no decay.
        if (data.affinityDay() != today && data.affinityDay() != today - 1) {
            // Missed more than a day: grace forgives the intervening idle days — clear used flags
            // WITHOUT applying a catch-up decay.
            data.affinityUsed().clear();
            data.affinityDay(today);
            player.setData(SpellAtlas.DISCOVERED, data);
        }
        // Transient modifiers are not saved with the player, so the bonuses are rebuilt on every
        // login.
        apply(player);
        sync(player);
    }

    /* --------------------------- slots --------------------------- */

    /** Pins (or clears) a school into slot 0..2. Re-assigning a school moves it; empty slots are kept. */
    public static void choose(ServerPlayer player, int slot, String school) {
        if (!on() || slot < 0 || slot >= SLOTS) return;
        ResourceLocation rl = school.isEmpty() ? null : ResourceLocation.tryParse(school);
        if (!school.isEmpty() && (rl == null || !SchoolRegistry.REGISTRY.containsKey(rl)
                || !AtlasSpells.allowed(rl.getNamespace()))) return;
        AtlasData data = player.getData(SpellAtlas.DISCOVERED);
        List<String> chosen = data.affinityChosen();
        while (chosen.size() < SLOTS) chosen.add("");
        List<String> before = List.copyOf(chosen);
        // Choosing the school already in that slot, or "", clears the slot.
        if (school.isEmpty() || school.equals(chosen.get(slot))) {
            chosen.set(slot, ""); // clear
        } else {
            int other = chosen.indexOf(school); // a school has one slot at a time: swap/move
            // From [fire, ice, ""], choose(1, fire) swaps to [ice, fire, ""], and choose(2, fire)
            // moves to ["", ice, fire].
            if (other >= 0) chosen.set(other, chosen.get(slot));
            chosen.set(slot, school);
        }
        // The list was edited in place, so the same data object is stored back.
        player.setData(SpellAtlas.DISCOVERED, data);
        apply(player);
        sync(player);
        NeoForge.EVENT_BUS.post(new AffinityChangedEvent(player, before, List.copyOf(chosen)));
    }

    /* --------------------------- boon 1: power --------------------------- */

    public static void apply(ServerPlayer player) {
        AtlasData data = player.getData(SpellAtlas.DISCOVERED);
        boolean on = on();
        for (SchoolType school : SchoolRegistry.REGISTRY) {
            Holder<Attribute> power = SchoolAttributes.power(school);
            if (power == null) continue;
            double amount = 0;
            if (on) {
                double raw = strength(data, school.getId().toString()) * Balance.d("affinity.power");
                // Rounds to 3 decimals so an unchanged strength gives an equal amount and set()
                // leaves the modifier alone.
                amount = Math.round(raw * 1000) / 1000.0;
            }
            set(player, power, "affinity/" + school.getId().getNamespace() + "/" + school.getId().getPath(), amount);
        }
    }

    private static void set(ServerPlayer player, Holder<Attribute> attribute, String path, double amount) {
        AttributeInstance instance = player.getAttribute(attribute);
        if (instance == null) return;
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("spell_atlas", path);
        AttributeModifier current = instance.getModifier(id);
        // A zero amount removes the modifier rather than keeping one that adds nothing.
        if (amount == 0) {
            if (current != null) instance.removeModifier(id);
        } else {
            // Replaces the modifier only when its amount differs.
            if (current == null || current.amount() != amount) {
                instance.addOrUpdateTransientModifier(new AttributeModifier(id, amount,
                        AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
            }
        }
    }

    /* --------------------- boons 2 & 3: mana & cooldown --------------------- */

    /** Cheaper casting in a slotted school. */
    @SubscribeEvent
    public static void onSpellCast(SpellOnCastEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !on() || event.getSchoolType() == null) return;
        double s = strength(player.getData(SpellAtlas.DISCOVERED), event.getSchoolType().getId().toString());
        if (s <= 0) return;
        // Cost 40 at strength 0.5 with manaCut 0.3 becomes round(40 * 0.85) = 34.
        event.setManaCost((int) Math.round(event.getManaCost() * (1 - s * Balance.d("affinity.manaCut"))));
    }

    /** Shorter cooldowns in a slotted school. */
    @SubscribeEvent
    public static void onCooldown(SpellCooldownAddedEvent.Pre event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !on() || event.getSpell().getSchoolType() == null) return;
        double s = strength(player.getData(SpellAtlas.DISCOVERED), event.getSpell().getSchoolType().getId().toString());
        if (s <= 0) return;
        // Cooldown 100 at strength 1 with cooldownCut 0.2 becomes 80.
        event.setEffectiveCooldown((int) Math.round(event.getEffectiveCooldown() * (1 - s * Balance.d("affinity.cooldownCut"))));
    }

    /* --------------------------- sync --------------------------- */

    public static void sync(ServerPlayer player) {
        AtlasData data = player.getData(SpellAtlas.DISCOVERED);
        List<String> chosen = new ArrayList<>(data.affinityChosen());
        while (chosen.size() < SLOTS) chosen.add("");
        PacketDistributor.sendToPlayer(player, new AtlasPayloads.AffinityState(on(),
                new HashMap<>(data.affinity()), chosen));
    }
}
