/*
 * Tests casting through Iron's spell pipeline and the progress it drives: discovery, mastery
 * ranks, spell sharing, perks and scroll study. A static block registers four event listeners once
 * per class load, and they append pipe-separated records to the shared EVENTS list. Tests clear
 * that list before casting and read it afterwards, so the order of those calls matters. Tests swap
 * ClientAtlas callbacks for collectors and restore them in finally. They compare server-side data
 * with the client mirror right after each cast or packet, which relies on the host delivering
 * these before the call returns.
 */
package dev.zendera.spellatlas;

import static dev.zendera.spellatlas.TestHost.UNKNOWN;
import static dev.zendera.spellatlas.TestHost.cast;
import static dev.zendera.spellatlas.TestHost.chat;
import static dev.zendera.spellatlas.TestHost.item;
import static dev.zendera.spellatlas.TestHost.plainSpells;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import dev.zendera.spellatlas.api.MasteryRankEvent;
import dev.zendera.spellatlas.api.SpellDiscoveredEvent;

import io.redspace.ironsspellbooks.api.events.SpellCooldownAddedEvent;
import io.redspace.ironsspellbooks.api.events.SpellOnCastEvent;
import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import io.redspace.ironsspellbooks.registries.ItemRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

/** Casting and its progress (discovery, mastery and sharing, spell perks, study), cast through Iron's. */
class ProgressCastTest {
    /** discovered|player|spell, rank|player|spell|old|new, cast|spell|level|mana, cooldown|spell|ticks. */
    static final List<String> EVENTS = new ArrayList<>();

    static {
        // These listeners stay registered for the whole run and never clear EVENTS themselves, so
        // every test that reads the list clears it first.
        NeoForge.EVENT_BUS.addListener(SpellDiscoveredEvent.class, e ->
                EVENTS.add("discovered|" + e.getPlayer().getGameProfile().getName() + "|" + e.getSpell().getSpellId()));
        NeoForge.EVENT_BUS.addListener(MasteryRankEvent.class, e -> EVENTS.add("rank|" + e.getPlayer().getGameProfile().getName()
                + "|" + e.getSpellId() + "|" + e.getOldRank() + "|" + e.getNewRank()));
        // LOWEST priority records the level and mana after all other listeners have run, so any
        // change a perk makes shows in the record.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, SpellOnCastEvent.class, e ->
                EVENTS.add("cast|" + e.getSpellId() + "|" + e.getSpellLevel() + "|" + e.getManaCost()));
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, SpellCooldownAddedEvent.Pre.class, e ->
                EVENTS.add("cooldown|" + e.getSpell().getSpellId() + "|" + e.getEffectiveCooldown()));
    }

    /** The cast and cooldown events recorded, split into their fields. */
    static java.util.stream.Stream<String[]> castEvents() {
        // split takes a regex, hence the escaped pipe. Index 1 is the spell, index 2 the level
        // (cast) or ticks (cooldown), and index 3 the mana of a cast. Record order is kept, which
        // the perk test relies on when it indexes the records.
        return EVENTS.stream().filter(e -> e.startsWith("cast|") || e.startsWith("cooldown|")).map(e -> e.split("\\|"));
    }

    /**
     * getOrThrow turns a malformed trigger condition into a test failure instead of an empty
     * result.
     */
    static DiscoverTrigger.Instance discoverTrigger(String json) {
        return DiscoverTrigger.Instance.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(json)).getOrThrow();
    }

    static ItemStack scroll(String spellId, int level) {
        ItemStack scroll = new ItemStack(ItemRegistry.SCROLL.get());
        // Puts the one spell at the given level into the scroll's container, which is what the
        // Study payload consumes later.
        ISpellContainer.set(scroll, ISpellContainer.createScrollContainer(SpellRegistry.getSpell(spellId), level, scroll));
        return scroll;
    }

    @Test
    void firstCastsDiscoverTheSpellsAndTellEveryone() {
        ServerPlayer caster = TestHost.join("DiscoverCaster");
        ServerPlayer watcher = TestHost.join("DiscoverWatcher");
        // The client's own player is reset, so the firebolt cast below is its first discovery and
        // the client count starts from nothing.
        String dev = TestHost.player();
        TestHost.chat("/spellatlas reset " + dev);
        List<String> fire = List.of("irons_spellbooks:firebolt", "irons_spellbooks:blaze_storm", "irons_spellbooks:fireball");
        List<String> notified = new ArrayList<>();
        List<AtlasPayloads.CastCircle> circles = new ArrayList<>();
        // The original callbacks are kept so the finally block can put them back for other tests.
        BiConsumer<String, Integer> notify = ClientAtlas.onNotify;
        Consumer<AtlasPayloads.CastCircle> circle = ClientAtlas.onCircle;
        ClientAtlas.onNotify = (spell, rank) -> notified.add(spell + "@" + rank);
        ClientAtlas.onCircle = circles::add;
        // played() grows over the run, so only entries past soundsBefore belong to this test.
        List<SoundInstance> sounds = Minecraft.getInstance().getSoundManager().played();
        int soundsBefore = sounds.size();
        EVENTS.clear();
        try {
            // Together these three are every Fire spell the school reward checks for, and each
            // cast must succeed.
            for (String id : fire) assertTrue(cast(caster, id, null), id);
            // An unknown spell still shows a circle, as irons_spellbooks:none, but adds nothing to
            // the discovered set checked below.
            cast(caster, UNKNOWN, null);
            // The client's own player: its collection and toasts come over the network.
            cast(TestHost.serverPlayer(), "irons_spellbooks:firebolt", null);
            cast(TestHost.serverPlayer(), UNKNOWN, null);
        } finally {
            ClientAtlas.onNotify = notify;
            ClientAtlas.onCircle = circle;
        }
        // Set.copyOf ignores order and duplicates; the set must hold exactly the three fire
        // spells.
        assertEquals(java.util.Set.copyOf(fire), caster.getData(SpellAtlas.DISCOVERED).spells());
        assertEquals(fire.stream().map(id -> "discovered|DiscoverCaster|" + id).toList(),
                EVENTS.stream().filter(e -> e.startsWith("discovered|DiscoverCaster")).toList());
        assertTrue(chat(watcher).contains("DiscoverCaster has found every spell of Fire!"), chat(watcher).toString());
        assertTrue(chat(caster).contains("Reward for every spell of Fire found!"), chat(caster).toString());
        // The caster joined fresh, so both diamonds come from the Fire school reward.
        assertEquals(2, caster.getInventory().countItem(item("minecraft:diamond")));
        // Advancements listening on the discover trigger: three fire spells known, not four.
        java.util.Set<String> known = caster.getData(SpellAtlas.DISCOVERED).spells();
        // With three fire spells known, a fire school condition with count 3 matches, while count
        // 4 with no school does not.
        assertTrue(discoverTrigger("{\"school\":\"irons_spellbooks:fire\",\"count\":3}").matches(known));
        assertFalse(discoverTrigger("{\"count\":4}").matches(known));

        // Only the client player's own cast reaches ClientAtlas: one spell known and one
        // notification, at rank 0.
        assertTrue(ClientAtlas.knows("irons_spellbooks:firebolt"));
        assertEquals(1, ClientAtlas.discoveredCount());
        assertEquals(List.of("irons_spellbooks:firebolt@0"), notified);
        // A circle under every caster the client sees; the spells cast over time also sound.
        assertEquals(List.of("irons_spellbooks:firebolt:false", "irons_spellbooks:blaze_storm:true",
                        "irons_spellbooks:fireball:true", "irons_spellbooks:none:false",
                        "irons_spellbooks:firebolt:false", "irons_spellbooks:none:false"),
                circles.stream().map(c -> c.spell() + ":" + c.channel()).toList());
        assertEquals(caster.getId(), circles.getFirst().entity());
        // Two magic_circle sounds, one for each circle with channel true.
        assertEquals(2, sounds.subList(soundsBefore, sounds.size()).stream()
                .filter(s -> s.getLocation().toString().equals("spell_atlas:magic_circle")).count());
    }

    @Test
    void castsRankUpMasteryAndTheSpellIsSharedOnce() {
        ServerPlayer dev = TestHost.serverPlayer();
        ServerPlayer listener = TestHost.join("ShareListener");
        // The first plain spell with either suffix is used; orElseThrow fails if neither is
        // present.
        String spell = plainSpells().stream().filter(id -> id.endsWith(":icicle") || id.endsWith(":magic_missile"))
                .findFirst().orElseThrow();
        // With casts set to first - 1, two casts leave first + 1. For example, a first threshold
        // of 10 gives 9, then 11.
        int first = Mastery.serverThresholds().getFirst();
        TestHost.chat("/spellatlas reset " + dev.getGameProfile().getName());
        TestHost.chat("/spellatlas mastery " + dev.getGameProfile().getName() + " \"" + spell + "\" " + (first - 1));
        List<String> notified = new ArrayList<>();
        List<String> fx = new ArrayList<>();
        BiConsumer<String, Integer> notify = ClientAtlas.onNotify;
        Consumer<Fx.Payload> onFx = ClientAtlas.onFx;
        ClientAtlas.onNotify = (id, rank) -> notified.add(id + "@" + rank);
        ClientAtlas.onFx = p -> fx.add(p.kind());
        List<SoundInstance> sounds = Minecraft.getInstance().getSoundManager().played();
        int soundsBefore = sounds.size();
        EVENTS.clear();
        try {
            cast(dev, spell, null);
            cast(dev, spell, null);
        } finally {
            ClientAtlas.onNotify = notify;
            ClientAtlas.onFx = onFx;
        }
        assertEquals(first + 1, dev.getData(SpellAtlas.DISCOVERED).casts(spell));
        assertEquals(first + 1, ClientAtlas.casts(spell));
        // The client was notified twice, at rank 0 and then at rank 1, and one rank event records
        // the step from 0 to 1.
        assertEquals(List.of(spell + "@0", spell + "@1"), notified);
        assertTrue(EVENTS.contains("rank|Dev|" + spell + "|0|1"), EVENTS.toString());
        MasteryTrigger.Instance rank1 = MasteryTrigger.Instance.CODEC.parse(JsonOps.INSTANCE,
                JsonParser.parseString("{\"spell\":\"" + spell + "\",\"rank\":1}")).getOrThrow();
        // The trigger is checked against the server's cast counts and thresholds, the same inputs
        // mastery uses.
        assertTrue(rank1.matches(dev.getData(SpellAtlas.DISCOVERED).casts(), Mastery.serverThresholds()));
        assertTrue(fx.containsAll(List.of("rise", "burst", "vignette")), fx.toString());
        assertTrue(sounds.subList(soundsBefore, sounds.size()).stream()
                .anyMatch(s -> s.getLocation().toString().equals("spell_atlas:mastery_rank_up")));
        // The first cast was at rank 0; the second gets the rank's level (no perk picked counts as Power).
        List<Integer> levels = EVENTS.stream().filter(e -> e.startsWith("cast|" + spell + "|"))
                .map(e -> Integer.parseInt(e.split("\\|")[2])).toList();
        // The second cast's level is exactly one above the first.
        assertEquals(levels.get(0) + 1, levels.get(1));

        // Shared to everyone as a link whose card tells the mastery; a second share within 5 seconds is dropped.
        PacketDistributor.sendToServer(new AtlasPayloads.Share(spell));
        PacketDistributor.sendToServer(new AtlasPayloads.Share(spell));
        // 101 ticks pass, more than 5 seconds at 20 ticks a second, so the two later shares are
        // not held back by the time gate. The count of 1 below shows that neither of them posts a
        // line either.
        TestHost.tick(101);
        PacketDistributor.sendToServer(new AtlasPayloads.Share(UNKNOWN));
        PacketDistributor.sendToServer(new AtlasPayloads.Share("irons_spellbooks:counterspell"));
        String name = SpellRegistry.getSpell(spell).getDisplayName(dev).getString();
        List<Component> shares = listener.chatLog().stream().filter(c -> c.getString().contains("Dev shares [")).toList();
        assertEquals(1, shares.size(), shares.toString());
        assertTrue(shares.getFirst().getString().endsWith("Dev shares [" + name + "]"));
        // Argument 1 of the translated share message is the spell link, and its hover text is the
        // card.
        Component link = (Component) ((net.minecraft.network.chat.contents.TranslatableContents)
                shares.getFirst().getContents()).getArgs()[1];
        Component card = link.getStyle().getHoverEvent().getValue(HoverEvent.Action.SHOW_TEXT);
        // With a first threshold of 10, the card reads "Mastery rank 1 (11 casts)".
        assertTrue(card.getString().contains("Mastery rank 1 (" + (first + 1) + " casts)"), card.getString());
    }

    @Test
    void chosenPerksCutManaAndCooldownOnlyFromReachedRanks() {
        ServerPlayer dev = TestHost.serverPlayer();
        // The filter keeps plainSpells order, so thrift and haste are the first two matches; at
        // least two are needed.
        List<String> spells = plainSpells().stream().filter(id -> id.endsWith(":lightning_bolt")
                || id.endsWith(":fang_strike") || id.endsWith(":teleport")).toList();
        String thrift = spells.get(0);
        String haste = spells.get(1);
        int first = Mastery.serverThresholds().getFirst();
        // A cast at rank 0 for the plain cost and cooldown, which takes both spells to rank 1.
        EVENTS.clear();
        // Each spell is set one cast short of the first threshold, so this cast takes it to rank
        // 1, where a rank 1 perk can be picked.
        for (String id : List.of(thrift, haste)) {
            TestHost.chat("/spellatlas mastery Dev \"" + id + "\" " + (first - 1));
            cast(dev, id, null);
        }
        // Four records in order: cast of thrift, cooldown of thrift, cast of haste, cooldown of
        // haste.
        List<String[]> plain = castEvents().toList();
        PacketDistributor.sendToServer(new AtlasPayloads.ChoosePerk(thrift, 1, "T"));
        PacketDistributor.sendToServer(new AtlasPayloads.ChoosePerk(haste, 1, "H"));
        // Mistakes the server drops: a rank not reached yet, a spell it does not know, a letter that is no perk.
        PacketDistributor.sendToServer(new AtlasPayloads.ChoosePerk(thrift, 2, "P"));
        PacketDistributor.sendToServer(new AtlasPayloads.ChoosePerk(UNKNOWN, 1, "P"));
        PacketDistributor.sendToServer(new AtlasPayloads.ChoosePerk(haste, 1, "X"));
        // The pick is checked on both sides, so the client sync of perks is covered too.
        assertEquals("T", dev.getData(SpellAtlas.DISCOVERED).perks(thrift));
        assertEquals("H", dev.getData(SpellAtlas.DISCOVERED).perks(haste));
        assertEquals("T", ClientAtlas.perks(thrift));
        assertEquals("H", ClientAtlas.perks(haste));

        EVENTS.clear();
        cast(dev, thrift, null);
        cast(dev, haste, null);
        List<String[]> perked = castEvents().toList();
        // cast|spell|level|mana, cooldown|spell|ticks, for each spell: Thrift keeps the level and cuts the
        // mana, Haste cuts the cooldown; the other numbers stay.
        assertEquals(plain.get(0)[2], perked.get(0)[2]);
        // The delta of 1.0 allows for rounding. For example, mana 40 with PERK_MANA 0.25 is
        // expected to become 30.
        assertEquals(Integer.parseInt(plain.get(0)[3]) * (1 - AtlasConfig.PERK_MANA.get()), Integer.parseInt(perked.get(0)[3]), 1.0);
        assertEquals(plain.get(1)[2], perked.get(1)[2]);
        assertEquals(plain.get(2)[3], perked.get(2)[3]);
        // Haste scales the cooldown ticks the same way; the haste spell's mana and its level are
        // checked unchanged above.
        assertEquals(Integer.parseInt(plain.get(3)[2]) * (1 - AtlasConfig.PERK_COOLDOWN.get()), Integer.parseInt(perked.get(3)[2]), 1.0);

        // Changing a pick costs arcane essence: Power then adds a level.
        dev.getInventory().add(new ItemStack(ItemRegistry.ARCANE_ESSENCE.get(), AtlasConfig.PERK_CHANGE_COST.get()));
        int essence = dev.getInventory().countItem(ItemRegistry.ARCANE_ESSENCE.get());
        // Changing the pick from T to P at the same rank is the paid change, charged
        // PERK_CHANGE_COST essence.
        PacketDistributor.sendToServer(new AtlasPayloads.ChoosePerk(thrift, 1, "P"));
        assertEquals("P", ClientAtlas.perks(thrift));
        assertEquals(essence - AtlasConfig.PERK_CHANGE_COST.get(), dev.getInventory().countItem(ItemRegistry.ARCANE_ESSENCE.get()));
        EVENTS.clear();
        cast(dev, thrift, null);
        // Under Power, the cast level is the plain level plus one.
        assertEquals(Integer.parseInt(plain.get(0)[2]) + 1, Integer.parseInt(castEvents().findFirst().orElseThrow()[2]));
    }

    @Test
    void studyTakesAScrollForMasteryUpToTheDailyCap() {
        ServerPlayer dev = TestHost.serverPlayer();
        String spell = plainSpells().stream().filter(id -> id.endsWith(":poison_arrow") || id.endsWith(":wisp"))
                .findFirst().orElseThrow();
        // Emptying every slot makes the scroll counts below start from zero.
        dev.getInventory().items.forEach(stack -> stack.setCount(0));
        // Casts set to 0, so the cast that follows leaves exactly 1.
        TestHost.chat("/spellatlas mastery Dev \"" + spell + "\" 0");
        cast(dev, spell, null);
        // The gain a level-1 scroll of this spell gives under the configured gains, the same
        // amount Study is expected to add.
        int gain = Study.gain(Study.rarity(SpellRegistry.getSpell(spell), 1), Study.gains());
        // Earlier tests may already have studied today, so the day's total is read rather than
        // assumed to be zero.
        int used = dev.getData(SpellAtlas.DISCOVERED).studied(Study.today());
        int cap = AtlasConfig.STUDY_CAP.get();
        dev.getInventory().add(scroll(spell, 1));
        // Study consumes the scroll and adds gain casts; the client's studiedToday rises by gain
        // too.
        PacketDistributor.sendToServer(new AtlasPayloads.Study(spell));
        assertEquals(0, dev.getInventory().countItem(ItemRegistry.SCROLL.get()));
        assertEquals(1 + gain, dev.getData(SpellAtlas.DISCOVERED).casts(spell));
        assertEquals(1 + gain, ClientAtlas.casts(spell));
        assertEquals(used + gain, ClientAtlas.studiedToday());

        // No scroll left: nothing happens.
        PacketDistributor.sendToServer(new AtlasPayloads.Study(spell));
        assertEquals(1 + gain, ClientAtlas.casts(spell));
        // Near the cap only the rest lands; at the cap the scroll stays.
        dev.getInventory().add(scroll(spell, 1));
        dev.getInventory().add(scroll(spell, 1));
        // Only 1 point is left under the cap. For example, with used 0 and gain 3 the cap is 4:
        // the first study adds 1 and uses a scroll, and the second is refused and leaves its
        // scroll.
        AtlasConfig.STUDY_CAP.set(used + gain + 1);
        try {
            PacketDistributor.sendToServer(new AtlasPayloads.Study(spell));
            PacketDistributor.sendToServer(new AtlasPayloads.Study(spell));
        } finally {
            AtlasConfig.STUDY_CAP.set(cap);
        }
        assertEquals(2 + gain, ClientAtlas.casts(spell));
        assertEquals(1, dev.getInventory().countItem(ItemRegistry.SCROLL.get()));
        assertTrue(chat(dev).getLast().equals("You have studied enough for today."), chat(dev).toString());
        // The leftover scroll is cleared so later tests see an empty inventory.
        dev.getInventory().items.forEach(stack -> stack.setCount(0));
    }
}
