// Stand-in for Jade (snownee.jade), not served by any registry: server data written through a stream codec under the provider's id.
package snownee.jade.api;

import io.netty.buffer.Unpooled;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public interface StreamServerDataProvider<T extends Accessor<?>, D> extends IServerDataProvider<T> {

    /** The value to send, or null to send nothing. */
    @Nullable
    D streamData(T accessor);

    StreamCodec<RegistryFriendlyByteBuf, D> streamCodec();

    /** Encodes streamData into the server data, as bytes (kept as an int array) under getUid(). */
    @Override
    default void appendServerData(CompoundTag data, T accessor) {
        D value = streamData(accessor);
        if (value == null) return;
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
        streamCodec().encode(buf, value);
        int[] bytes = new int[buf.readableBytes()];
        for (int i = 0; i < bytes.length; i++) bytes[i] = buf.readByte();
        data.putIntArray(getUid().toString(), bytes);
    }

    /** Decodes what appendServerData wrote; empty when it is missing or does not decode. */
    default Optional<D> decodeFromData(T accessor) {
        String key = getUid().toString();
        if (!accessor.getServerData().contains(key)) return Optional.empty();
        int[] bytes = accessor.getServerData().getIntArray(key);
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(bytes.length));
        for (int b : bytes) buf.writeByte(b);
        try {
            return Optional.ofNullable(streamCodec().decode(buf));
        } catch (RuntimeException e) {
            return Optional.empty();
        }
    }
}
