// Stand-in for Iron's Spells 'n Spellbooks (io.redspace.ironsspellbooks), not served by any registry: server to client: the player's mana, for the client's mana bar.
package io.redspace.ironsspellbooks.network;

import io.netty.buffer.ByteBuf;
import io.redspace.ironsspellbooks.IronsSpellbooks;
import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.player.ClientMagicData;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SyncManaPacket(float mana) implements CustomPacketPayload {
    public static final Type<SyncManaPacket> TYPE = new Type<>(IronsSpellbooks.id("sync_mana"));
    public static final StreamCodec<ByteBuf, SyncManaPacket> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.FLOAT, SyncManaPacket::mana,
            SyncManaPacket::new);

    public SyncManaPacket(MagicData magicData) {
        this(magicData.getMana());
    }

    public static void handle(SyncManaPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> ClientMagicData.setMana(packet.mana()));
    }

    @Override
    public Type<SyncManaPacket> type() {
        return TYPE;
    }
}
