/*
 * Defines the wire format of every client–server message the mod sends. Each nested record is
 * either a packet payload, with a type id under the spell_atlas namespace and a stream codec, or a
 * value row that is only written inside another payload's codec. Most codecs are built with
 * StreamCodec.composite, which writes fields in the listed order and rebuilds the record through
 * its canonical constructor. Records with many fields use hand-written StreamCodec.of pairs, whose
 * write and read sequences must match step for step. Request records carry no data and use a unit
 * codec. Rules alone also reads live config values to build what the server sends.
 */
package dev.zendera.spellatlas;

import io.netty.buffer.ByteBuf;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Only a holder for the nested records and shared codecs. It is final and its constructor private,
 * so it is never instantiated.
 */
public final class AtlasPayloads {

    private AtlasPayloads() {
    }

    /**
     * Builds a payload id in the spell_atlas namespace, so "notify" becomes spell_atlas:notify. T
     * is inferred from the field the result is assigned to, so each record's TYPE gets its own
     * generic type without a cast. fromNamespaceAndPath rejects paths with characters outside the
     * resource-location set, which would fail the owning record's static initialisation. Every
     * path in this file is distinct, so no two payloads share an id.
     */
    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> payloadType(String path) {
        return new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("spell_atlas", path));
    }

    public record Notify(String spell, int rank) implements CustomPacketPayload {
        public static final Type<Notify> TYPE = payloadType("notify");
        /**
         * Writes spell as a length-prefixed UTF-8 string, then rank as a VarInt. Ranks 0 to 127
         * take one byte and 128 to 16383 take two. A negative rank always takes five.
         */
        public static final StreamCodec<ByteBuf, Notify> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, Notify::spell,
                ByteBufCodecs.VAR_INT, Notify::rank,
                Notify::new);

        /**
         * Returning the shared static TYPE ties this record class to one id. Every payload below
         * follows the same pattern.
         */
        @Override
        public Type<Notify> type() {
            return TYPE;
        }
    }

    /** Server → client: open the guide at a given page. */
    public record OpenGuide(String page) implements CustomPacketPayload {
        public static final Type<OpenGuide> TYPE = payloadType("open_guide");
        /**
         * A composite over a single field. The bytes are just the page string's length prefix and
         * its UTF-8 bytes.
         */
        public static final StreamCodec<ByteBuf, OpenGuide> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, OpenGuide::page,
                OpenGuide::new);

        @Override
        public Type<OpenGuide> type() {
            return TYPE;
        }
    }

    /** Server → client: play the cast circle around an entity. */
    public record CastCircle(int entity, String spell, boolean channel) implements CustomPacketPayload {
        public static final Type<CastCircle> TYPE = payloadType("cast_circle");
        /**
         * Fields go on the wire in this order: entity as a VarInt, spell as a string, then channel
         * as one boolean byte. The constructor receives them in that same order on decode.
         */
        public static final StreamCodec<ByteBuf, CastCircle> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, CastCircle::entity,
                ByteBufCodecs.STRING_UTF8, CastCircle::spell,
                ByteBufCodecs.BOOL, CastCircle::channel,
                CastCircle::new);

        @Override
        public Type<CastCircle> type() {
            return TYPE;
        }
    }

    /** Server → client: a spell's cast count. */
    public record CastCount(String spell, int count) implements CustomPacketPayload {
        public static final Type<CastCount> TYPE = payloadType("cast_count");
        /**
         * The count is a VarInt, so a count of 300 is written as two bytes and a count of 5 as
         * one.
         */
        public static final StreamCodec<ByteBuf, CastCount> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, CastCount::spell,
                ByteBufCodecs.VAR_INT, CastCount::count,
                CastCount::new);

        @Override
        public Type<CastCount> type() {
            return TYPE;
        }
    }

    /** Server → client: today's daily spell and its multiplier. */
    public record Daily(String spell, int multiplier) implements CustomPacketPayload {
        public static final Type<Daily> TYPE = payloadType("daily");
        /**
         * multiplier is an int on the wire, so a fractional multiplier cannot be expressed by this
         * payload.
         */
        public static final StreamCodec<ByteBuf, Daily> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, Daily::spell,
                ByteBufCodecs.VAR_INT, Daily::multiplier,
                Daily::new);

        @Override
        public Type<Daily> type() {
            return TYPE;
        }
    }

    /** Shares a spell. */
    public record Share(String spell) implements CustomPacketPayload {
        public static final Type<Share> TYPE = payloadType("share");
        /**
         * The payload's bytes are exactly one string with no wrapper. map converts the decoded
         * string into a Share and reads spell back out before encoding.
         */
        public static final StreamCodec<ByteBuf, Share> CODEC =
                ByteBufCodecs.STRING_UTF8.map(Share::new, Share::spell);

        @Override
        public Type<Share> type() {
            return TYPE;
        }
    }

    /**
     * Wraps StreamCodec.unit with a payload-typed signature so the request records below can
     * declare their codecs in one short line.
     */
    private static <T extends CustomPacketPayload> StreamCodec<ByteBuf, T> unit(T instance) {
        // A unit codec writes no bytes, and decode always returns this same instance. Encode
        // checks that the value equals the instance. Records without components are all equal to
        // one another, so a freshly built request encodes as well as INSTANCE does.
        return StreamCodec.unit(instance);
    }

    /** Client → server: "what is my combat ledger?" */
    public record StatsRequest() implements CustomPacketPayload {
        /**
         * INSTANCE must be declared before CODEC. Static fields initialise in textual order, so
         * reversing the two lines would hand unit a null expected value, and every later encode
         * would throw.
         */
        public static final StatsRequest INSTANCE = new StatsRequest();
        public static final Type<StatsRequest> TYPE = payloadType("stats_request");
        public static final StreamCodec<ByteBuf, StatsRequest> CODEC = unit(INSTANCE);

        @Override
        public Type<StatsRequest> type() {
            return TYPE;
        }
    }

    /** Server → client: the player's combat ledger — damage, kills and healing per key. */
    public record CombatStats(Map<String, Double> damage, Map<String, Integer> kills,
                              Map<String, Double> healing) implements CustomPacketPayload {
        public static final Type<CombatStats> TYPE = payloadType("combat_stats");
        /**
         * Each map is written as a VarInt entry count followed by key/value pairs, in the order
         * damage, kills, healing. damage and healing values are fixed eight-byte doubles, while
         * kills are VarInts. The record's own maps go straight to the encoder. Decoding fills new
         * HashMaps, so the sender's iteration order is not kept.
         */
        public static final StreamCodec<ByteBuf, CombatStats> CODEC = StreamCodec.composite(
                ByteBufCodecs.map(HashMap::new,
                        ByteBufCodecs.STRING_UTF8, ByteBufCodecs.DOUBLE), CombatStats::damage,
                ByteBufCodecs.map(HashMap::new,
                        ByteBufCodecs.STRING_UTF8, ByteBufCodecs.VAR_INT), CombatStats::kills,
                ByteBufCodecs.map(HashMap::new,
                        ByteBufCodecs.STRING_UTF8, ByteBufCodecs.DOUBLE), CombatStats::healing,
                CombatStats::new);

        @Override
        public Type<CombatStats> type() {
            return TYPE;
        }
    }

    /** Client → server: "which mobs drop which scrolls?" */
    public record DroppersRequest() implements CustomPacketPayload {
        /**
         * Declared ahead of CODEC for the same static-order reason as StatsRequest.INSTANCE.
         */
        public static final DroppersRequest INSTANCE = new DroppersRequest();
        public static final Type<DroppersRequest> TYPE = payloadType("droppers_request");
        public static final StreamCodec<ByteBuf, DroppersRequest> CODEC = unit(INSTANCE);

        @Override
        public Type<DroppersRequest> type() {
            return TYPE;
        }
    }

    /** Server → client: the mob types recorded dropping each spell's scrolls, by spell id. */
    public record Droppers(Map<String, List<String>> bySpell) implements CustomPacketPayload {
        /**
         * Each value in the map is a list of strings, written as its own VarInt count followed by
         * the strings. An empty list costs a single count byte.
         */
        public static final Type<Droppers> TYPE = payloadType("droppers");
        /**
         * The whole payload is the bare map. The map codec works on HashMaps, so the record's map
         * is encoded from a HashMap copy, and the decoded map is a new HashMap without the
         * sender's order.
         */
        public static final StreamCodec<ByteBuf, Droppers> CODEC = ByteBufCodecs.map(
                HashMap::new, ByteBufCodecs.STRING_UTF8, ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()))
                .map(Droppers::new, d -> new HashMap<>(d.bySpell()));

        @Override
        public Type<Droppers> type() {
            return TYPE;
        }
    }

    /** Client → server: "send me my bestiary." */
    public record BestiaryRequest() implements CustomPacketPayload {
        /**
         * Must precede CODEC so that unit receives a non-null instance.
         */
        public static final BestiaryRequest INSTANCE = new BestiaryRequest();
        public static final Type<BestiaryRequest> TYPE = payloadType("bestiary_request");
        public static final StreamCodec<ByteBuf, BestiaryRequest> CODEC = unit(INSTANCE);

        @Override
        public Type<BestiaryRequest> type() {
            return TYPE;
        }
    }

    /** One beast's bestiary page. */
    public record Beast(String type, List<String> spells, List<String> drops, List<String> scrollSpells,
                        int kills, List<String> dimensions) {

        /**
         * A row codec only, with no TYPE. It is written solely inside Bestiary. The four string
         * lists are each length-prefixed, so an empty list adds one byte. kills sits between
         * scrollSpells and dimensions on the wire, matching the component order.
         */
        public static final StreamCodec<ByteBuf, Beast> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, Beast::type,
                ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()), Beast::spells,
                ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()), Beast::drops,
                ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()), Beast::scrollSpells,
                ByteBufCodecs.VAR_INT, Beast::kills,
                ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()), Beast::dimensions,
                Beast::new);
    }

    /** Server → client: the bestiary. */
    public record Bestiary(List<Beast> beasts) implements CustomPacketPayload {
        public static final Type<Bestiary> TYPE = payloadType("bestiary");
        /**
         * The whole payload is the bare list. It is written as a VarInt count, then each Beast
         * back to back. An empty bestiary is a single zero byte.
         */
        public static final StreamCodec<ByteBuf, Bestiary> CODEC = Beast.CODEC
                .apply(ByteBufCodecs.list()).map(Bestiary::new, Bestiary::beasts);

        @Override
        public Type<Bestiary> type() {
            return TYPE;
        }
    }

    /** One pack goal and its progress. */
    public record GoalView(String id, String mod, String kind, String target, String label,
                           int count, int progress, boolean done, int points) {
        /**
         * Hand-written: encoder and decoder must list the nine fields in the same order. Java
         * evaluates constructor arguments left to right, so the decoder reads in exactly the order
         * written. Swapping target and label in only one half would not fail, because both are
         * strings; the client would silently see the two values exchanged.
         */
        public static final StreamCodec<ByteBuf, GoalView> CODEC = StreamCodec.of(
                (b, g) -> {
                    ByteBufCodecs.STRING_UTF8.encode(b, g.id());
                    ByteBufCodecs.STRING_UTF8.encode(b, g.mod());
                    ByteBufCodecs.STRING_UTF8.encode(b, g.kind());
                    ByteBufCodecs.STRING_UTF8.encode(b, g.target());
                    ByteBufCodecs.STRING_UTF8.encode(b, g.label());
                    ByteBufCodecs.VAR_INT.encode(b, g.count());
                    ByteBufCodecs.VAR_INT.encode(b, g.progress());
                    // A raw one-byte boolean, read back by readBoolean. It has the same format as
                    // ByteBufCodecs.BOOL used elsewhere.
                    b.writeBoolean(g.done());
                    ByteBufCodecs.VAR_INT.encode(b, g.points());
                },
                b -> new GoalView(
                        ByteBufCodecs.STRING_UTF8.decode(b),
                        ByteBufCodecs.STRING_UTF8.decode(b),
                        ByteBufCodecs.STRING_UTF8.decode(b),
                        ByteBufCodecs.STRING_UTF8.decode(b),
                        ByteBufCodecs.STRING_UTF8.decode(b),
                        ByteBufCodecs.VAR_INT.decode(b),
                        ByteBufCodecs.VAR_INT.decode(b),
                        b.readBoolean(),
                        ByteBufCodecs.VAR_INT.decode(b)));
    }

    /** Server → client: the pack goals. */
    public record PackGoals(List<GoalView> goals) implements CustomPacketPayload {
        public static final Type<PackGoals> TYPE = payloadType("pack_goals");
        /**
         * Like Bestiary, the payload is only the list: a count, then each GoalView in turn.
         */
        public static final StreamCodec<ByteBuf, PackGoals> CODEC = GoalView.CODEC
                .apply(ByteBufCodecs.list()).map(PackGoals::new, PackGoals::goals);

        @Override
        public Type<PackGoals> type() {
            return TYPE;
        }
    }

    /** One challenge slot and its progress. */
    public record ChallengeView(String kind, String school, int target, int progress, boolean done) {
        /**
         * kind and school come first as strings, then target and progress as VarInts, then done as
         * one byte.
         */
        public static final StreamCodec<ByteBuf, ChallengeView> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, ChallengeView::kind,
                ByteBufCodecs.STRING_UTF8, ChallengeView::school,
                ByteBufCodecs.VAR_INT, ChallengeView::target,
                ByteBufCodecs.VAR_INT, ChallengeView::progress,
                ByteBufCodecs.BOOL, ChallengeView::done,
                ChallengeView::new);
    }

    /** Server → client: the current daily or weekly challenges. */
    public record Challenges(boolean daily, int period,
                             List<ChallengeView> challenges) implements CustomPacketPayload {
        public static final Type<Challenges> TYPE = payloadType("challenges");
        /**
         * daily is written first, then period as a VarInt, then the challenge list. No separate
         * field tells daily from weekly other than that flag.
         */
        public static final StreamCodec<ByteBuf, Challenges> CODEC = StreamCodec.composite(
                ByteBufCodecs.BOOL, Challenges::daily,
                ByteBufCodecs.VAR_INT, Challenges::period,
                ChallengeView.CODEC.apply(ByteBufCodecs.list()), Challenges::challenges,
                Challenges::new);

        @Override
        public Type<Challenges> type() {
            return TYPE;
        }
    }

    /** Server → client: the titles the player may wear, and which one is chosen. */
    public record Titles(List<String> earned, String chosen, boolean enabled) implements CustomPacketPayload {
        public static final Type<Titles> TYPE = payloadType("titles");
        /**
         * chosen is a plain string, not an optional one. The encoder reads it directly, so a null
         * chosen title fails to encode rather than being sent as absent.
         */
        public static final StreamCodec<ByteBuf, Titles> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()), Titles::earned,
                ByteBufCodecs.STRING_UTF8, Titles::chosen,
                ByteBufCodecs.BOOL, Titles::enabled,
                Titles::new);

        @Override
        public Type<Titles> type() {
            return TYPE;
        }
    }

    /** Client → server: choose a title to display. */
    public record SetTitle(String title) implements CustomPacketPayload {
        public static final Type<SetTitle> TYPE = payloadType("set_title");
        /**
         * Like Share, the payload is one bare string.
         */
        public static final StreamCodec<ByteBuf, SetTitle> CODEC =
                ByteBufCodecs.STRING_UTF8.map(SetTitle::new, SetTitle::title);

        @Override
        public Type<SetTitle> type() {
            return TYPE;
        }
    }

    /** Server-wide numbers for the ranking panel. */
    public record ServerView(long totalCasts, int discoveries,
                             String topSpell, long topSpellCasts,
                             String topSchool, long topSchoolCasts,
                             String mage, int mageCasts) {
        /**
         * A zero-filled value with blank strings, ready for a Ranking when there are no server
         * figures to report.
         */
        public static final ServerView EMPTY = new ServerView(0, 0, "", 0, "", 0, "", 0);
        /**
         * The three cast totals use VarLong and can exceed the int range. discoveries and
         * mageCasts use VarInt. Each field's codec must be the same in both halves, because
         * VarLong and VarInt reads consume a different number of bytes for large or negative
         * values.
         */
        public static final StreamCodec<ByteBuf, ServerView> CODEC = StreamCodec.of(
                (b, v) -> {
                    ByteBufCodecs.VAR_LONG.encode(b, v.totalCasts());
                    ByteBufCodecs.VAR_INT.encode(b, v.discoveries());
                    ByteBufCodecs.STRING_UTF8.encode(b, v.topSpell());
                    ByteBufCodecs.VAR_LONG.encode(b, v.topSpellCasts());
                    ByteBufCodecs.STRING_UTF8.encode(b, v.topSchool());
                    ByteBufCodecs.VAR_LONG.encode(b, v.topSchoolCasts());
                    ByteBufCodecs.STRING_UTF8.encode(b, v.mage());
                    ByteBufCodecs.VAR_INT.encode(b, v.mageCasts());
                },
                b -> new ServerView(
                        ByteBufCodecs.VAR_LONG.decode(b), ByteBufCodecs.VAR_INT.decode(b),
                        ByteBufCodecs.STRING_UTF8.decode(b), ByteBufCodecs.VAR_LONG.decode(b),
                        ByteBufCodecs.STRING_UTF8.decode(b), ByteBufCodecs.VAR_LONG.decode(b),
                        ByteBufCodecs.STRING_UTF8.decode(b), ByteBufCodecs.VAR_INT.decode(b)));
    }

    /** Server → client: rumours to show. */
    public record Rumours(List<String> rumours) implements CustomPacketPayload {
        public static final Type<Rumours> TYPE = payloadType("rumours");
        /**
         * The payload is only the list of strings, length-prefixed.
         */
        public static final StreamCodec<ByteBuf, Rumours> CODEC =
                ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()).map(Rumours::new, Rumours::rumours);

        @Override
        public Type<Rumours> type() {
            return TYPE;
        }
    }

    /** Client → server: ask for the ranking. */
    public record RankingRequest() implements CustomPacketPayload {
        public static final RankingRequest INSTANCE = new RankingRequest();
        public static final Type<RankingRequest> TYPE = payloadType("ranking_request");
        public static final StreamCodec<ByteBuf, RankingRequest> CODEC = unit(INSTANCE);

        @Override
        public Type<RankingRequest> type() {
            return TYPE;
        }
    }

    /** One player's standing. */
    public record Row(String name, int spells, int schools, String title) {
        /**
         * Two strings around two VarInts, in component order. This row is nested in Ranking both
         * as a list element and as the single own row.
         */
        public static final StreamCodec<ByteBuf, Row> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, Row::name,
                ByteBufCodecs.VAR_INT, Row::spells,
                ByteBufCodecs.VAR_INT, Row::schools,
                ByteBufCodecs.STRING_UTF8, Row::title,
                Row::new);
    }

    /** Server → client: the ranking — the best rows plus the caster's own place. */
    public record Ranking(boolean enabled, List<Row> top, int ownRank, Row own, int players,
                          ServerView server) implements CustomPacketPayload {
        public static final Type<Ranking> TYPE = payloadType("ranking");
        /**
         * own is always written, with no presence flag. Composite calls Row::name on it, so a null
         * own fails to encode, and a caller without a standing must still pass some Row. ownRank
         * and players are VarInts, and ServerView follows last through its hand-written codec.
         */
        public static final StreamCodec<ByteBuf, Ranking> CODEC = StreamCodec.composite(
                ByteBufCodecs.BOOL, Ranking::enabled,
                Row.CODEC.apply(ByteBufCodecs.list()), Ranking::top,
                ByteBufCodecs.VAR_INT, Ranking::ownRank,
                Row.CODEC, Ranking::own,
                ByteBufCodecs.VAR_INT, Ranking::players,
                ServerView.CODEC, Ranking::server,
                Ranking::new);

        @Override
        public Type<Ranking> type() {
            return TYPE;
        }
    }

    /**
     * Gives the same wire format as the inline STRING_UTF8.apply(list()) used by earlier records:
     * a VarInt count, then each string. A nested record reading this field triggers AtlasPayloads'
     * own static initialisation first, so it is set before use even though it is declared below
     * earlier records.
     */
    private static final StreamCodec<ByteBuf, List<String>> STRINGS =
            ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list());
    /**
     * A VarInt count followed by one VarInt per element, so [2, 300] takes four bytes: one for the
     * count, one for 2 and two for 300.
     */
    private static final StreamCodec<ByteBuf, List<Integer>> INTS =
            ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list());

    /** The server's switches and rates, as sent to clients. */
    public record Rules(boolean reactions, int reactionWindow, int reactionCooldown, double reactionStrength,
                        boolean perks, double perkManaCut, double perkCooldownCut, int perkChangeCost,
                        boolean knowledge, double knowledgeSchoolPower, int knowledgeManaEvery,
                        int knowledgeManaAmount, double knowledgeCompletePower,
                        boolean hunter, List<Integer> hunterKills, List<Integer> hunterBossKills,
                        double hunterBonus,
                        boolean study, List<Integer> studyGains, int studyDailyCap,
                        boolean lootMagnet, int lootMagnetUnlock,
                        boolean cards, List<Integer> cardCosts, int cardResetCost,
                        boolean shop, List<Integer> shopCosts, List<Integer> slotCosts,
                        List<Integer> discoverySlots, int shopResetCost, int maxSlots,
                        boolean remoteTables, double tableRange, List<String> tableBlocks,
                        boolean ironsOnly, boolean familiar) implements CustomPacketPayload {
        /**
         * Every feature switch is false and every list is empty, yet several numeric settings are
         * non-zero, so the value matches what the rest of the code sees as defaults. Arguments
         * follow the record's component order, which is also the wire order.
         */
        public static final Rules OFF = new Rules(false, 4, 3, 1.0, false, 0, 0, 0,
                false, 0, 25, 0, 0,
                false, List.of(), List.of(), 0,
                false, List.of(), 0,
                false, 0,
                false, List.of(), 0,
                false, List.of(), List.of(), List.of(), 0, 9,
                false, 5, List.of(), false, false);

        public static final Type<Rules> TYPE = payloadType("rules");
        /**
         * Hand-written because the record has 36 components, far more than the
         * StreamCodec.composite overloads accept. Adding a setting means adding the component, one
         * encoder line and one decoder argument at the same position, and updating OFF and
         * current(). Inserting a boolean after perks in the encoder alone would shift every later
         * read: perkManaCut would then read eight bytes starting at that boolean.
         */
        public static final StreamCodec<ByteBuf, Rules> CODEC = StreamCodec.of(
                (b, r) -> {
                    // Each feature's switch is written first, followed by its settings. The
                    // decoder arguments are grouped line by line in the same way.
                    b.writeBoolean(r.reactions());
                    ByteBufCodecs.VAR_INT.encode(b, r.reactionWindow());
                    ByteBufCodecs.VAR_INT.encode(b, r.reactionCooldown());
                    // Doubles are raw eight-byte values, read back with readDouble, not a
                    // variable-length form.
                    b.writeDouble(r.reactionStrength());
                    b.writeBoolean(r.perks());
                    b.writeDouble(r.perkManaCut());
                    b.writeDouble(r.perkCooldownCut());
                    ByteBufCodecs.VAR_INT.encode(b, r.perkChangeCost());
                    b.writeBoolean(r.knowledge());
                    b.writeDouble(r.knowledgeSchoolPower());
                    ByteBufCodecs.VAR_INT.encode(b, r.knowledgeManaEvery());
                    ByteBufCodecs.VAR_INT.encode(b, r.knowledgeManaAmount());
                    b.writeDouble(r.knowledgeCompletePower());
                    b.writeBoolean(r.hunter());
                    // The two kill threshold lists are written one after the other, each with its
                    // own count.
                    INTS.encode(b, r.hunterKills());
                    INTS.encode(b, r.hunterBossKills());
                    b.writeDouble(r.hunterBonus());
                    b.writeBoolean(r.study());
                    INTS.encode(b, r.studyGains());
                    ByteBufCodecs.VAR_INT.encode(b, r.studyDailyCap());
                    b.writeBoolean(r.lootMagnet());
                    ByteBufCodecs.VAR_INT.encode(b, r.lootMagnetUnlock());
                    b.writeBoolean(r.cards());
                    INTS.encode(b, r.cardCosts());
                    ByteBufCodecs.VAR_INT.encode(b, r.cardResetCost());
                    b.writeBoolean(r.shop());
                    INTS.encode(b, r.shopCosts());
                    INTS.encode(b, r.slotCosts());
                    INTS.encode(b, r.discoverySlots());
                    ByteBufCodecs.VAR_INT.encode(b, r.shopResetCost());
                    ByteBufCodecs.VAR_INT.encode(b, r.maxSlots());
                    b.writeBoolean(r.remoteTables());
                    b.writeDouble(r.tableRange());
                    // The only string list in Rules, and it uses the shared STRINGS codec.
                    STRINGS.encode(b, r.tableBlocks());
                    b.writeBoolean(r.ironsOnly());
                    b.writeBoolean(r.familiar());
                },
                b -> new Rules(
                        b.readBoolean(), ByteBufCodecs.VAR_INT.decode(b), ByteBufCodecs.VAR_INT.decode(b),
                        b.readDouble(), b.readBoolean(), b.readDouble(), b.readDouble(),
                        ByteBufCodecs.VAR_INT.decode(b),
                        b.readBoolean(), b.readDouble(), ByteBufCodecs.VAR_INT.decode(b),
                        ByteBufCodecs.VAR_INT.decode(b), b.readDouble(),
                        b.readBoolean(), INTS.decode(b), INTS.decode(b), b.readDouble(),
                        b.readBoolean(), INTS.decode(b), ByteBufCodecs.VAR_INT.decode(b),
                        b.readBoolean(), ByteBufCodecs.VAR_INT.decode(b),
                        b.readBoolean(), INTS.decode(b), ByteBufCodecs.VAR_INT.decode(b),
                        b.readBoolean(), INTS.decode(b), INTS.decode(b), INTS.decode(b),
                        ByteBufCodecs.VAR_INT.decode(b), ByteBufCodecs.VAR_INT.decode(b),
                        b.readBoolean(), b.readDouble(), STRINGS.decode(b),
                        b.readBoolean(), b.readBoolean()));

        /**
         * Builds a fresh Rules from the config on each call, so the result reflects the config at
         * that moment. The perks flag is true only when both PERKS and MASTERY_BONUS are on, and
         * familiar only when both FAMILIAR and AFFINITY are. The study gains and card costs are
         * rebuilt as unmodifiable lists through Stream.toList. List.copyOf takes an unmodifiable
         * snapshot of the table blocks and throws on a null entry.
         */
        public static Rules current() {
            return new Rules(
                    AtlasConfig.REACTIONS.get(), AtlasConfig.REACTION_WINDOW.get(),
                    AtlasConfig.REACTION_COOLDOWN.get(), AtlasConfig.REACTION_STRENGTH.get(),
                    AtlasConfig.PERKS.get() && AtlasConfig.MASTERY_BONUS.get(),
                    AtlasConfig.PERK_MANA.get(), AtlasConfig.PERK_COOLDOWN.get(),
                    AtlasConfig.PERK_CHANGE_COST.get(),
                    AtlasConfig.KNOWLEDGE.get(), AtlasConfig.KNOWLEDGE_SCHOOL.get(),
                    AtlasConfig.KNOWLEDGE_MANA_EVERY.get(), AtlasConfig.KNOWLEDGE_MANA.get(),
                    AtlasConfig.KNOWLEDGE_COMPLETE.get(),
                    AtlasConfig.HUNTER.get(), Hunter.sorted(AtlasConfig.HUNTER_KILLS.get()),
                    Hunter.sorted(AtlasConfig.HUNTER_BOSS_KILLS.get()),
                    AtlasConfig.HUNTER_BONUS.get(),
                    AtlasConfig.STUDY.get(),
                    AtlasConfig.STUDY_GAINS.get().stream().map(Integer::intValue).toList(),
                    AtlasConfig.STUDY_CAP.get(),
                    AtlasConfig.LOOT_MAGNET.get(), AtlasConfig.LOOT_MAGNET_UNLOCK.get(),
                    AtlasConfig.CARDS.get(),
                    AtlasConfig.CARD_COSTS.get().stream().map(Integer::intValue).toList(),
                    AtlasConfig.CARD_RESET_COST.get(),
                    AtlasConfig.SHOP.get(),
                    ShopEffects.ints(AtlasConfig.SHOP_COSTS.get()),
                    ShopEffects.ints(AtlasConfig.SHOP_SLOT_COSTS.get()),
                    ShopEffects.ints(AtlasConfig.SHOP_DISCOVERY_SLOTS.get()),
                    AtlasConfig.SHOP_RESET_COST.get(), AtlasConfig.SHOP_MAX_SLOTS.get(),
                    AtlasConfig.REMOTE_TABLES.get(), AtlasConfig.TABLE_RANGE.get(),
                    List.copyOf(AtlasConfig.TABLE_BLOCKS.get()),
                    AtlasConfig.IRONS_ONLY.get(),
                    AtlasConfig.FAMILIAR.get() && AtlasConfig.AFFINITY.get());
        }

        @Override
        public Type<Rules> type() {
            return TYPE;
        }
    }

    /** One reaction's recipe and effects. */
    public record ReactionView(String id, List<String> first, List<String> second, int color,
                               String icon, List<Reactions.Effect> effects) {
        /**
         * color uses ByteBufCodecs.INT, four fixed bytes, so a negative or large value costs no
         * more than a small one. Under VAR_INT a negative value would take five bytes. effects are
         * written through Reactions.Effect's own stream codec as a counted list.
         */
        public static final StreamCodec<ByteBuf, ReactionView> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, ReactionView::id,
                STRINGS, ReactionView::first,
                STRINGS, ReactionView::second,
                ByteBufCodecs.INT, ReactionView::color,
                ByteBufCodecs.STRING_UTF8, ReactionView::icon,
                Reactions.Effect.STREAM_CODEC.apply(ByteBufCodecs.list()), ReactionView::effects,
                ReactionView::new);
    }

    /** Server → client: all reactions and the ones the caster knows. */
    public record ReactionList(List<ReactionView> reactions, List<String> known) implements CustomPacketPayload {
        public static final Type<ReactionList> TYPE = payloadType("reactions");
        /**
         * All reaction rows are written first, then the ids the caster knows, as a separate string
         * list.
         */
        public static final StreamCodec<ByteBuf, ReactionList> CODEC = StreamCodec.composite(
                ReactionView.CODEC.apply(ByteBufCodecs.list()), ReactionList::reactions,
                STRINGS, ReactionList::known,
                ReactionList::new);

        @Override
        public Type<ReactionList> type() {
            return TYPE;
        }
    }

    /** Server → client: a reaction was found. */
    public record ReactionFound(String id) implements CustomPacketPayload {
        public static final Type<ReactionFound> TYPE = payloadType("reaction_found");
        /**
         * The payload is one bare id string.
         */
        public static final StreamCodec<ByteBuf, ReactionFound> CODEC =
                ByteBufCodecs.STRING_UTF8.map(ReactionFound::new, ReactionFound::id);

        @Override
        public Type<ReactionFound> type() {
            return TYPE;
        }
    }

    /** Server → client: every taken perk, as spell → perk id. */
    public record PerkList(Map<String, String> perks) implements CustomPacketPayload {
        public static final Type<PerkList> TYPE = payloadType("perks");
        /**
         * Map keys are unique, so the map holds at most one perk id per spell. The encoder copies
         * into a HashMap because the map codec works on HashMaps, and the decoded map is a new
         * HashMap.
         */
        public static final StreamCodec<ByteBuf, PerkList> CODEC = ByteBufCodecs.map(
                HashMap::new, ByteBufCodecs.STRING_UTF8, ByteBufCodecs.STRING_UTF8)
                .map(PerkList::new, p -> new HashMap<>(p.perks()));

        @Override
        public Type<PerkList> type() {
            return TYPE;
        }
    }

    /** Client → server: choose a perk for a spell's rank. */
    public record ChoosePerk(String spell, int rank, String perk) implements CustomPacketPayload {
        public static final Type<ChoosePerk> TYPE = payloadType("choose_perk");
        /**
         * spell, then rank as a VarInt, then perk. This is the same spell-and-rank pair Notify
         * carries, plus the chosen id.
         */
        public static final StreamCodec<ByteBuf, ChoosePerk> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, ChoosePerk::spell,
                ByteBufCodecs.VAR_INT, ChoosePerk::rank,
                ByteBufCodecs.STRING_UTF8, ChoosePerk::perk,
                ChoosePerk::new);

        @Override
        public Type<ChoosePerk> type() {
            return TYPE;
        }
    }

    /** Server → client: the kills credited to each beast type. */
    public record Hunts(Map<String, Integer> hunts) implements CustomPacketPayload {
        public static final Type<Hunts> TYPE = payloadType("hunts");
        /**
         * Kill counts are VarInts after each key. The record's map is copied into a HashMap before
         * encoding, so an immutable map can be sent too.
         */
        public static final StreamCodec<ByteBuf, Hunts> CODEC = ByteBufCodecs.map(
                HashMap::new, ByteBufCodecs.STRING_UTF8, ByteBufCodecs.VAR_INT)
                .map(Hunts::new, p -> new HashMap<>(p.hunts()));

        @Override
        public Type<Hunts> type() {
            return TYPE;
        }
    }

    /** Server → client: the beasts seen and the ones done. */
    public record BeastLog(List<String> seen, List<String> done) implements CustomPacketPayload {
        public static final Type<BeastLog> TYPE = payloadType("beast_log");
        /**
         * seen is written before done, each as a counted string list.
         */
        public static final StreamCodec<ByteBuf, BeastLog> CODEC = StreamCodec.composite(
                STRINGS, BeastLog::seen, STRINGS, BeastLog::done, BeastLog::new);

        @Override
        public Type<BeastLog> type() {
            return TYPE;
        }
    }

    /** Server → client: the caster's tree points — balance, earned and spent. */
    public record TreeState(int points, int earned, int spent, boolean enabled)
            implements CustomPacketPayload {

        /**
         * All counts are zero and enabled is false.
         */
        public static final TreeState EMPTY = new TreeState(0, 0, 0, false);

        public static final Type<TreeState> TYPE = payloadType("tree_state");
        /**
         * Three VarInts then a boolean. Negative balances would each take five bytes.
         */
        public static final StreamCodec<ByteBuf, TreeState> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, TreeState::points,
                ByteBufCodecs.VAR_INT, TreeState::earned,
                ByteBufCodecs.VAR_INT, TreeState::spent,
                ByteBufCodecs.BOOL, TreeState::enabled,
                TreeState::new);

        @Override
        public Type<TreeState> type() {
            return TYPE;
        }
    }

    /** Server → client: balance values by key. */
    public record BalanceValues(Map<String, Double> values) implements CustomPacketPayload {
        public static final Type<BalanceValues> TYPE = payloadType("balance");
        /**
         * Keys are strings and values eight-byte doubles. Encoding copies the map into a HashMap,
         * and decoding builds a new HashMap.
         */
        public static final StreamCodec<ByteBuf, BalanceValues> CODEC = ByteBufCodecs.map(
                HashMap::new, ByteBufCodecs.STRING_UTF8, ByteBufCodecs.DOUBLE)
                .map(BalanceValues::new, p -> new HashMap<>(p.values()));

        @Override
        public Type<BalanceValues> type() {
            return TYPE;
        }
    }

    /** Server → client: open the table screen for this block. */
    public record OpenTable(BlockPos pos) implements CustomPacketPayload {
        public static final Type<OpenTable> TYPE = payloadType("open_table");
        /**
         * BlockPos.STREAM_CODEC packs the position into one long, so the payload is always eight
         * bytes.
         */
        public static final StreamCodec<ByteBuf, OpenTable> CODEC =
                BlockPos.STREAM_CODEC.map(OpenTable::new, OpenTable::pos);

        @Override
        public Type<OpenTable> type() {
            return TYPE;
        }
    }

    /** Server → client: the power screen's figures. */
    public record PowerState(int power, int tier, double maxHealth, double maxDamage)
            implements CustomPacketPayload {
        public static final Type<PowerState> TYPE = payloadType("power");
        /**
         * power and tier are VarInts, and the two maxima are eight-byte doubles.
         */
        public static final StreamCodec<ByteBuf, PowerState> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, PowerState::power,
                ByteBufCodecs.VAR_INT, PowerState::tier,
                ByteBufCodecs.DOUBLE, PowerState::maxHealth,
                ByteBufCodecs.DOUBLE, PowerState::maxDamage,
                PowerState::new);

        @Override
        public Type<PowerState> type() {
            return TYPE;
        }
    }

    /** Server → client: the shop — balance, what was bought, what is worn, and slot counts. */
    public record ShopState(int points, int earned, List<String> owned, List<String> equipped,
                            int slots, int boughtSlots, int sigilSlots) implements CustomPacketPayload {
        /**
         * Zero points and slots, with empty immutable lists.
         */
        public static final ShopState EMPTY = new ShopState(0, 0, List.of(), List.of(),
                0, 0, 0);

        public static final Type<ShopState> TYPE = payloadType("shop_state");
        /**
         * Hand-written: seven fields written and read in the same order, with the two string lists
         * between the point counts and the slot counts.
         */
        public static final StreamCodec<ByteBuf, ShopState> CODEC = StreamCodec.of(
                (b, s) -> {
                    ByteBufCodecs.VAR_INT.encode(b, s.points());
                    ByteBufCodecs.VAR_INT.encode(b, s.earned());
                    STRINGS.encode(b, s.owned());
                    STRINGS.encode(b, s.equipped());
                    ByteBufCodecs.VAR_INT.encode(b, s.slots());
                    ByteBufCodecs.VAR_INT.encode(b, s.boughtSlots());
                    ByteBufCodecs.VAR_INT.encode(b, s.sigilSlots());
                },
                b -> new ShopState(
                        ByteBufCodecs.VAR_INT.decode(b), ByteBufCodecs.VAR_INT.decode(b),
                        STRINGS.decode(b), STRINGS.decode(b),
                        ByteBufCodecs.VAR_INT.decode(b), ByteBufCodecs.VAR_INT.decode(b),
                        ByteBufCodecs.VAR_INT.decode(b)));

        @Override
        public Type<ShopState> type() {
            return TYPE;
        }
    }

    /** Server → client: the cosmetics the caster owns and which look each wears. */
    public record CosmeticState(List<String> owned, Map<String, String> looks,
                                boolean magnetOff) implements CustomPacketPayload {
        /**
         * Uses immutable Map.of and List.of. The codec copies looks into a HashMap before
         * encoding, so the immutable map still encodes.
         */
        public static final CosmeticState EMPTY = new CosmeticState(List.of(), Map.of(), false);

        public static final Type<CosmeticState> TYPE = payloadType("cosmetic_state");
        /**
         * The getter for looks is a lambda that copies into a HashMap, because the map codec
         * writes HashMaps. owned, looks and magnetOff go on the wire in that order.
         */
        public static final StreamCodec<ByteBuf, CosmeticState> CODEC = StreamCodec.composite(
                STRINGS, CosmeticState::owned,
                ByteBufCodecs.map(HashMap::new,
                        ByteBufCodecs.STRING_UTF8, ByteBufCodecs.STRING_UTF8),
                s -> new HashMap<>(s.looks()),
                ByteBufCodecs.BOOL, CosmeticState::magnetOff,
                CosmeticState::new);

        @Override
        public Type<CosmeticState> type() {
            return TYPE;
        }
    }

    /** Client → server: a shop action on a perk. */
    public record ShopAction(String action, String perk) implements CustomPacketPayload {
        public static final Type<ShopAction> TYPE = payloadType("shop_action");
        /**
         * Both fields are free-form strings. action is not restricted to any set of values on the
         * wire.
         */
        public static final StreamCodec<ByteBuf, ShopAction> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, ShopAction::action,
                ByteBufCodecs.STRING_UTF8, ShopAction::perk,
                ShopAction::new);

        @Override
        public Type<ShopAction> type() {
            return TYPE;
        }
    }

    /** Server → client: the school relation table. */
    public record Relations(List<SchoolRelations.Relation> relations,
                            boolean enabled, double sameSchool) implements CustomPacketPayload {
        public static final Type<Relations> TYPE = payloadType("relations");
        /**
         * The relation list comes first, through SchoolRelations.Relation's codec, then enabled,
         * then sameSchool as an eight-byte double.
         */
        public static final StreamCodec<ByteBuf, Relations> CODEC = StreamCodec.composite(
                SchoolRelations.Relation.STREAM_CODEC.apply(ByteBufCodecs.list()),
                Relations::relations, ByteBufCodecs.BOOL, Relations::enabled,
                ByteBufCodecs.DOUBLE, Relations::sameSchool,
                Relations::new);

        @Override
        public Type<Relations> type() {
            return TYPE;
        }
    }

    /**
     * Server → client: the gear sets, which ones are switched off, and the guide pages operators
     * have hidden.
     */
    public record Sets(List<SetBonuses.GearSet> sets, List<String> disabled,
                       List<String> hidden) implements CustomPacketPayload {
        public static final Type<Sets> TYPE = payloadType("sets");
        /**
         * disabled is built inline and hidden uses STRINGS, but both produce the same
         * counted-string format.
         */
        public static final StreamCodec<ByteBuf, Sets> CODEC = StreamCodec.composite(
                SetBonuses.GearSet.STREAM_CODEC.apply(ByteBufCodecs.list()), Sets::sets,
                ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()), Sets::disabled,
                STRINGS, Sets::hidden,
                Sets::new);

        @Override
        public Type<Sets> type() {
            return TYPE;
        }
    }

    /** Client → server: save a build, as a new one or as an edit of the one with its id. */
    public record SaveBuild(boolean edit, BuildFiles.BuildEdit build) implements CustomPacketPayload {
        public static final Type<SaveBuild> TYPE = payloadType("save_build");
        /**
         * The edit flag is written before the build, whose bytes come from BuildFiles.BuildEdit's
         * own codec.
         */
        public static final StreamCodec<ByteBuf, SaveBuild> CODEC = StreamCodec.composite(
                ByteBufCodecs.BOOL, SaveBuild::edit,
                BuildFiles.BuildEdit.STREAM_CODEC, SaveBuild::build,
                SaveBuild::new);

        @Override
        public Type<SaveBuild> type() {
            return TYPE;
        }
    }

    /** Client → server: delete a build, by its id without the namespace. */
    public record DeleteBuild(String id) implements CustomPacketPayload {
        public static final Type<DeleteBuild> TYPE = payloadType("delete_build");
        /**
         * The payload is only the id string.
         */
        public static final StreamCodec<ByteBuf, DeleteBuild> CODEC =
                ByteBufCodecs.STRING_UTF8.map(DeleteBuild::new, DeleteBuild::id);

        @Override
        public Type<DeleteBuild> type() {
            return TYPE;
        }
    }

    /**
     * Client → server: hide a guide page and switch off the shipped sets among setIds, or, with
     * hidden false, bring back the page and the sets its hiding switched off; setIds is then
     * unused.
     */
    public record HideBuild(String pageId, List<String> setIds, boolean hidden) implements CustomPacketPayload {
        public static final Type<HideBuild> TYPE = payloadType("hide_build");
        /**
         * setIds is always written even when hidden is false, so a sender must still pass a list.
         * An empty list costs one byte.
         */
        public static final StreamCodec<ByteBuf, HideBuild> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, HideBuild::pageId,
                STRINGS, HideBuild::setIds,
                ByteBufCodecs.BOOL, HideBuild::hidden,
                HideBuild::new);

        @Override
        public Type<HideBuild> type() {
            return TYPE;
        }
    }

    /** Server → client: the cards owned and the points spent on them. */
    public record Cards(List<String> owned, int spent) implements CustomPacketPayload {
        public static final Type<Cards> TYPE = payloadType("cards");
        /**
         * The owned card ids as a string list, then the points spent as a VarInt.
         */
        public static final StreamCodec<ByteBuf, Cards> CODEC = StreamCodec.composite(
                STRINGS, Cards::owned,
                ByteBufCodecs.VAR_INT, Cards::spent,
                Cards::new);

        @Override
        public Type<Cards> type() {
            return TYPE;
        }
    }

    /** Client → server: buy a card. */
    public record BuyCard(String card) implements CustomPacketPayload {
        public static final Type<BuyCard> TYPE = payloadType("buy_card");
        /**
         * The payload is one bare card id string.
         */
        public static final StreamCodec<ByteBuf, BuyCard> CODEC =
                ByteBufCodecs.STRING_UTF8.map(BuyCard::new, BuyCard::card);

        @Override
        public Type<BuyCard> type() {
            return TYPE;
        }
    }

    /** Server → client: affinity points per school and the chosen schools. */
    public record AffinityState(boolean enabled, Map<String, Double> points,
                                List<String> chosen) implements CustomPacketPayload {
        /**
         * chosen holds three blank entries rather than being empty, unlike the empty points map.
         */
        public static final AffinityState EMPTY = new AffinityState(false, Map.of(), List.of("", "", ""));
        public static final Type<AffinityState> TYPE = payloadType("affinity");
        /**
         * points is handed straight to the encoder as the record's own map. The decoded map is a
         * new HashMap.
         */
        public static final StreamCodec<ByteBuf, AffinityState> CODEC = StreamCodec.composite(
                ByteBufCodecs.BOOL, AffinityState::enabled,
                ByteBufCodecs.map(HashMap::new,
                        ByteBufCodecs.STRING_UTF8, ByteBufCodecs.DOUBLE), AffinityState::points,
                STRINGS, AffinityState::chosen,
                AffinityState::new);

        @Override
        public Type<AffinityState> type() {
            return TYPE;
        }
    }

    /**
     * A row only, written inside NemesisList. Its 16 components exceed what composite takes, so
     * its codec is written out by hand.
     */
    public record NemesisView(int id, String first, String epithet, String type, int rank,
                              String school, List<String> strengths, List<String> weaknesses,
                              List<String> scars, List<String> victims,
                              String target, String dim, int x, int y, int z, int escapes) {
        /**
         * The write and read orders must match field for field. Coordinates x, y and z are
         * VarInts, so each negative coordinate takes five bytes.
         */
        public static final StreamCodec<ByteBuf, NemesisView> CODEC = StreamCodec.of(
                (b, v) -> {
                    ByteBufCodecs.VAR_INT.encode(b, v.id());
                    ByteBufCodecs.STRING_UTF8.encode(b, v.first());
                    ByteBufCodecs.STRING_UTF8.encode(b, v.epithet());
                    ByteBufCodecs.STRING_UTF8.encode(b, v.type());
                    ByteBufCodecs.VAR_INT.encode(b, v.rank());
                    ByteBufCodecs.STRING_UTF8.encode(b, v.school());
                    STRINGS.encode(b, v.strengths());
                    STRINGS.encode(b, v.weaknesses());
                    STRINGS.encode(b, v.scars());
                    STRINGS.encode(b, v.victims());
                    ByteBufCodecs.STRING_UTF8.encode(b, v.target());
                    ByteBufCodecs.STRING_UTF8.encode(b, v.dim());
                    ByteBufCodecs.VAR_INT.encode(b, v.x());
                    ByteBufCodecs.VAR_INT.encode(b, v.y());
                    ByteBufCodecs.VAR_INT.encode(b, v.z());
                    ByteBufCodecs.VAR_INT.encode(b, v.escapes());
                },
                b -> new NemesisView(
                        ByteBufCodecs.VAR_INT.decode(b), ByteBufCodecs.STRING_UTF8.decode(b),
                        ByteBufCodecs.STRING_UTF8.decode(b), ByteBufCodecs.STRING_UTF8.decode(b),
                        ByteBufCodecs.VAR_INT.decode(b), ByteBufCodecs.STRING_UTF8.decode(b),
                        STRINGS.decode(b), STRINGS.decode(b), STRINGS.decode(b),
                        STRINGS.decode(b), ByteBufCodecs.STRING_UTF8.decode(b),
                        ByteBufCodecs.STRING_UTF8.decode(b),
                        ByteBufCodecs.VAR_INT.decode(b), ByteBufCodecs.VAR_INT.decode(b),
                        ByteBufCodecs.VAR_INT.decode(b), ByteBufCodecs.VAR_INT.decode(b)));
    }

    /**
     * A row only, written inside NemesisList after all NemesisView entries. day is a VarInt.
     */
    public record FallenView(String first, String epithet, int rank, String slayer,
                             int day) {
        public static final StreamCodec<ByteBuf, FallenView> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, FallenView::first,
                ByteBufCodecs.STRING_UTF8, FallenView::epithet,
                ByteBufCodecs.VAR_INT, FallenView::rank,
                ByteBufCodecs.STRING_UTF8, FallenView::slayer,
                ByteBufCodecs.VAR_INT, FallenView::day,
                FallenView::new);
    }

    public record NemesisList(boolean enabled, List<NemesisView> nemeses,
                              List<FallenView> fallen) implements CustomPacketPayload {
        /**
         * Disabled, with both lists empty.
         */
        public static final NemesisList EMPTY = new NemesisList(false, List.of(), List.of());
        public static final Type<NemesisList> TYPE = payloadType("nemeses");
        /**
         * The enabled flag is written first, then the living nemeses, then the fallen, each as a
         * counted list.
         */
        public static final StreamCodec<ByteBuf, NemesisList> CODEC = StreamCodec.composite(
                ByteBufCodecs.BOOL, NemesisList::enabled,
                NemesisView.CODEC.apply(ByteBufCodecs.list()), NemesisList::nemeses,
                FallenView.CODEC.apply(ByteBufCodecs.list()), NemesisList::fallen,
                NemesisList::new);

        @Override
        public Type<NemesisList> type() {
            return TYPE;
        }
    }

    /** Client → server: place a waypoint for a nemesis. */
    public record NemesisWaypoint(int id) implements CustomPacketPayload {
        public static final Type<NemesisWaypoint> TYPE = payloadType("nemesis_waypoint");
        /**
         * The payload is one bare VarInt id.
         */
        public static final StreamCodec<ByteBuf, NemesisWaypoint> CODEC = ByteBufCodecs.VAR_INT
                .map(NemesisWaypoint::new, NemesisWaypoint::id);

        @Override
        public Type<NemesisWaypoint> type() {
            return TYPE;
        }
    }

    /** Server → client: which mapping mods are present. */
    public record MapMods(boolean xaero, boolean journeymap) implements CustomPacketPayload {
        public static final Type<MapMods> TYPE = payloadType("map_mods");
        /**
         * Two boolean bytes: xaero first, journeymap second.
         */
        public static final StreamCodec<ByteBuf, MapMods> CODEC = StreamCodec.composite(
                ByteBufCodecs.BOOL, MapMods::xaero, ByteBufCodecs.BOOL, MapMods::journeymap,
                MapMods::new);

        @Override
        public Type<MapMods> type() {
            return TYPE;
        }
    }

    /** Client → server: place a map marker for this seen rift. */
    public record RiftWaypoint(int index) implements CustomPacketPayload {
        public static final Type<RiftWaypoint> TYPE = payloadType("rift_waypoint");
        /**
         * The payload is one bare VarInt index.
         */
        public static final StreamCodec<ByteBuf, RiftWaypoint> CODEC =
                ByteBufCodecs.VAR_INT.map(RiftWaypoint::new, RiftWaypoint::index);

        @Override
        public Type<RiftWaypoint> type() {
            return TYPE;
        }
    }

    /**
     * One name followed by four VarInts in component order. It is used for both the caster's own
     * row and the leaderboard rows.
     */
    public record DuelRow(String name, int rating, int wins, int losses, int draws) {
        public static final StreamCodec<ByteBuf, DuelRow> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, DuelRow::name,
                ByteBufCodecs.VAR_INT, DuelRow::rating,
                ByteBufCodecs.VAR_INT, DuelRow::wins,
                ByteBufCodecs.VAR_INT, DuelRow::losses,
                ByteBufCodecs.VAR_INT, DuelRow::draws,
                DuelRow::new);
    }

    /** Server → client: the caster's duel standing and the leaderboard. */
    public record DuelInfo(boolean enabled, int maxRange, DuelRow own,
                           List<DuelRow> top) implements CustomPacketPayload {
        /**
         * Unlike the other empty values, maxRange and the own row's rating are non-zero. The own
         * row has a blank name.
         */
        public static final DuelInfo EMPTY = new DuelInfo(false, 128,
                new DuelRow("", 1000, 0, 0, 0), List.of());
        public static final Type<DuelInfo> TYPE = payloadType("duel_info");
        /**
         * own is always written, like Ranking's own row, so it cannot be null. The top rows follow
         * as a counted list.
         */
        public static final StreamCodec<ByteBuf, DuelInfo> CODEC = StreamCodec.composite(
                ByteBufCodecs.BOOL, DuelInfo::enabled,
                ByteBufCodecs.VAR_INT, DuelInfo::maxRange,
                DuelRow.CODEC, DuelInfo::own,
                DuelRow.CODEC.apply(ByteBufCodecs.list()), DuelInfo::top,
                DuelInfo::new);

        @Override
        public Type<DuelInfo> type() {
            return TYPE;
        }
    }

    /** A duel invitation for a target player, with its options. */
    public record DuelInvite(UUID target, List<String> options)
            implements CustomPacketPayload {
        public static final Type<DuelInvite> TYPE = payloadType("duel_invite");
        /**
         * UUIDUtil.STREAM_CODEC writes the UUID as two longs, sixteen bytes in all. options goes
         * through list(8), so a list of more than eight entries is rejected by the codec instead
         * of being sent.
         */
        public static final StreamCodec<ByteBuf, DuelInvite> CODEC = StreamCodec.composite(
                UUIDUtil.STREAM_CODEC, DuelInvite::target,
                ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list(8)), DuelInvite::options,
                DuelInvite::new);

        @Override
        public Type<DuelInvite> type() {
            return TYPE;
        }
    }

    /**
     * A row only, written inside Rifts.
     */
    public record RiftView(String school, String level, int x, int y, int z,
                           int wave, int waves) {
        /**
         * school and level come first as strings, then five VarInts in the order x, y, z, wave,
         * waves. The decoder must keep that order.
         */
        public static final StreamCodec<ByteBuf, RiftView> CODEC = StreamCodec.of(
                (b, v) -> {
                    ByteBufCodecs.STRING_UTF8.encode(b, v.school());
                    ByteBufCodecs.STRING_UTF8.encode(b, v.level());
                    ByteBufCodecs.VAR_INT.encode(b, v.x());
                    ByteBufCodecs.VAR_INT.encode(b, v.y());
                    ByteBufCodecs.VAR_INT.encode(b, v.z());
                    ByteBufCodecs.VAR_INT.encode(b, v.wave());
                    ByteBufCodecs.VAR_INT.encode(b, v.waves());
                },
                b -> new RiftView(
                        ByteBufCodecs.STRING_UTF8.decode(b), ByteBufCodecs.STRING_UTF8.decode(b),
                        ByteBufCodecs.VAR_INT.decode(b), ByteBufCodecs.VAR_INT.decode(b),
                        ByteBufCodecs.VAR_INT.decode(b), ByteBufCodecs.VAR_INT.decode(b),
                        ByteBufCodecs.VAR_INT.decode(b)));
    }

    /** Server → client: the rifts the caster has seen, and the gate's thresholds. */
    public record Rifts(boolean enabled, List<RiftView> rifts,
                        boolean gate, List<Integer> thresholds)
            implements CustomPacketPayload {
        /**
         * Unlike the other empty lists in this value, thresholds is a fixed non-empty list. The
         * gate flag itself is false.
         */
        public static final Rifts EMPTY = new Rifts(false, List.of(), false,
                List.of(1, 3, 6, 11));
        public static final Type<Rifts> TYPE = payloadType("rifts");
        /**
         * enabled, rifts, gate and thresholds go on the wire in that order. Thresholds are VarInts
         * after a count.
         */
        public static final StreamCodec<ByteBuf, Rifts> CODEC = StreamCodec.composite(
                ByteBufCodecs.BOOL, Rifts::enabled,
                RiftView.CODEC.apply(ByteBufCodecs.list()), Rifts::rifts,
                ByteBufCodecs.BOOL, Rifts::gate,
                ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list()), Rifts::thresholds,
                Rifts::new);

        @Override
        public Type<Rifts> type() {
            return TYPE;
        }
    }

    /** Client → server: choose the school for an affinity slot. */
    public record ChooseAffinity(int slot, String school) implements CustomPacketPayload {
        public static final Type<ChooseAffinity> TYPE = payloadType("choose_affinity");
        /**
         * slot is a VarInt written before the school string. Nothing in the codec limits its
         * range.
         */
        public static final StreamCodec<ByteBuf, ChooseAffinity> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, ChooseAffinity::slot,
                ByteBufCodecs.STRING_UTF8, ChooseAffinity::school,
                ChooseAffinity::new);

        @Override
        public Type<ChooseAffinity> type() {
            return TYPE;
        }
    }

    /** Client → server: study a spell. */
    public record Study(String spell) implements CustomPacketPayload {
        public static final Type<Study> TYPE = payloadType("study");
        /**
         * The payload is one bare spell string.
         */
        public static final StreamCodec<ByteBuf, Study> CODEC =
                ByteBufCodecs.STRING_UTF8.map(Study::new, Study::spell);

        @Override
        public Type<Study> type() {
            return TYPE;
        }
    }

    /** Server → client: the study day and how much of it is used. */
    public record StudyState(int day, int used) implements CustomPacketPayload {
        public static final Type<StudyState> TYPE = payloadType("study_state");
        /**
         * Two VarInts, day then used.
         */
        public static final StreamCodec<ByteBuf, StudyState> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, StudyState::day,
                ByteBufCodecs.VAR_INT, StudyState::used,
                StudyState::new);

        @Override
        public Type<StudyState> type() {
            return TYPE;
        }
    }

}
