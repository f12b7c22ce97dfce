/*
 * Carries the player's discovered spells, cast counts, mastery thresholds and bonus flag to the
 * client as one packet, written and read field by field through the composite codec.
 */
package dev.zendera.spellatlas;

import io.netty.buffer.ByteBuf;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Client-bound snapshot of the player's discovered spells (namespaced ids), cumulative cast counts, the mastery thresholds
 * and whether the mastery bonus is active.
 */
public record SyncPayload(List<String> spells, Map<String, Integer> casts, List<Integer> thresholds, boolean masteryBonus)
        implements CustomPacketPayload {

    /**
     * The id under which this payload is registered and told apart from the mod's other packets.
     */
    public static final Type<SyncPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("spell_atlas", "sync"));

    /**
     * Fields are written and read in this order, so both sides must list them identically; decoded
     * casts land in a fresh HashMap.
     */
    public static final StreamCodec<ByteBuf, SyncPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()), SyncPayload::spells,
            ByteBufCodecs.map(HashMap::new, ByteBufCodecs.STRING_UTF8, ByteBufCodecs.VAR_INT), SyncPayload::casts,
            ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list()), SyncPayload::thresholds,
            ByteBufCodecs.BOOL, SyncPayload::masteryBonus,
            SyncPayload::new);

    @Override
    public Type<SyncPayload> type() {
        return TYPE;
    }
}
