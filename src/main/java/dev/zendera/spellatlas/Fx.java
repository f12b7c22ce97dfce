package dev.zendera.spellatlas;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

/**
 * Visual effects sent to clients as a small payload: a kind, a position, a
 * colour and two kind-specific values.
 */
public final class Fx {

	/**
	 * Everyone in range. {@code a} and {@code b} carry kind-specific values.
	 */
	public static void send(ServerLevel level, String kind, Vec3 at, int rgb, float a, float b, double range) {
		// A null excluded player means nobody in range is skipped.
		PacketDistributor.sendToPlayersNear(level, null, at.x, at.y, at.z, range,
			new Payload(kind, at.x, at.y, at.z, rgb, a, b));
	}

	/** {@link #send} to everyone in range but {@code except}. */
	public static void sendExcept(ServerLevel level, ServerPlayer except, String kind, Vec3 at, int rgb, float a, float b, double range) {
		PacketDistributor.sendToPlayersNear(level, except, at.x, at.y, at.z, range,
			new Payload(kind, at.x, at.y, at.z, rgb, a, b));
	}

	/** Everyone in range, default reach. */
	public static void send(ServerLevel level, String kind, Vec3 at, int rgb, float a, float b) {
		send(level, kind, at, rgb, a, b, 64);
	}

	/** Just one player, at their own position. */
	public static void sendTo(ServerPlayer player, String kind, int rgb, float a) {
		// b is always 0 for a single-player effect.
		PacketDistributor.sendToPlayer(player, new Payload(kind, player.getX(), player.getY(), player.getZ(), rgb, a, 0));
	}

	/** Packs a 0..1 colour into 0xRRGGBB. */
	public static int rgb(org.joml.Vector3f light) {
		// Each channel is truncated, so (1, 0.5, 0) becomes 0xFF7F00.
		return ((int) (light.x() * 255) << 16) | ((int) (light.y() * 255) << 8)
			| (int) (light.z() * 255);
	}

	/** kind + where + what colour + two kind-specific values. */
	public record Payload(String kind, double x, double y, double z, int rgb, float a, float b)
		implements CustomPacketPayload {

		/**
		 * Client and server must agree on this id for the payload to be routed.
		 */
		public static final Type<Payload> TYPE = new Type<>(
			ResourceLocation.fromNamespaceAndPath("spell_atlas", "fx"));

		public static final StreamCodec<ByteBuf, Payload> CODEC = new StreamCodec<>() {
			@Override
			public Payload decode(ByteBuf buf) {
				// Fields are read in exactly the order encode writes them. Changing one side
				// requires the same change on the other.
				return new Payload(ByteBufCodecs.STRING_UTF8.decode(buf),
					buf.readDouble(), buf.readDouble(), buf.readDouble(),
					buf.readInt(), buf.readFloat(), buf.readFloat());
			}

			@Override
			public void encode(ByteBuf buf, Payload p) {
				ByteBufCodecs.STRING_UTF8.encode(buf, p.kind);
				buf.writeDouble(p.x);
				buf.writeDouble(p.y);
				buf.writeDouble(p.z);
				buf.writeInt(p.rgb);
				buf.writeFloat(p.a);
				buf.writeFloat(p.b);
			}
		};

		@Override
		public Type<Payload> type() {
			return TYPE;
		}
	}

	private Fx() {}
}
