/*
 * Sends payloads on the Network channel by wrapping each one in its own Network.Packet. The
 * targets come from Forge's PacketDistributor and are built per call. Each method takes one
 * required payload plus optional extras, and every payload is sent as a separate packet in
 * argument order. Network.registrar must have run first, because the channel is fetched from
 * Network on each call.
 */
package dev.zendera.spellatlas.port;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.simple.SimpleChannel;

/** Send helpers that wrap payloads in {@link Network.Packet} and send them on the {@link Network} channel. */
public final class PacketDistributor {
    private PacketDistributor() {}

    /**
     * Fetched on each call so the channel created later by Network.registrar is used.
     */
    private static SimpleChannel channel() {
        return Network.channel();
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... more) {
        // Goes to the server with no target, as client-side sending needs none.
        channel().sendToServer(new Network.Packet(payload));
        for (CustomPacketPayload p : more) {
            channel().sendToServer(new Network.Packet(p));
        }
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... more) {
        send(net.minecraftforge.network.PacketDistributor.PLAYER.with(() -> player), payload, more);
    }

    public static void sendToAllPlayers(CustomPacketPayload payload, CustomPacketPayload... more) {
        send(net.minecraftforge.network.PacketDistributor.ALL.noArg(), payload, more);
    }

    public static void sendToPlayersTrackingEntityAndSelf(Entity entity, CustomPacketPayload payload,
            CustomPacketPayload... more) {
        // Also delivers to the entity itself when it is a player, unlike the tracking-only variant
        // below.
        send(net.minecraftforge.network.PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity), payload, more);
    }

    public static void sendToPlayersTrackingEntity(Entity entity, CustomPacketPayload payload,
            CustomPacketPayload... more) {
        send(net.minecraftforge.network.PacketDistributor.TRACKING_ENTITY.with(() -> entity), payload, more);
    }

    public static void sendToPlayersNear(ServerLevel level, ServerPlayer excluded, double x, double y, double z,
            double radius, CustomPacketPayload payload, CustomPacketPayload... more) {
        // Players within radius of x, y, z in this level's dimension receive it, except excluded.
        send(net.minecraftforge.network.PacketDistributor.NEAR
                .with(() -> new net.minecraftforge.network.PacketDistributor.TargetPoint(excluded, x, y, z, radius, level.m_46472_())),
                payload, more);
    }

    public static void sendToPlayersInDimension(ServerLevel level, CustomPacketPayload payload,
            CustomPacketPayload... more) {
        // The dimension key is read through the method reference when Forge resolves the target.
        send(net.minecraftforge.network.PacketDistributor.DIMENSION.with(level::m_46472_), payload, more);
    }

    private static void send(net.minecraftforge.network.PacketDistributor.PacketTarget target,
            CustomPacketPayload payload, CustomPacketPayload... more) {
        // All payloads share one target, but each goes out as its own packet.
        channel().send(target, new Network.Packet(payload));
        for (CustomPacketPayload p : more) {
            channel().send(target, new Network.Packet(p));
        }
    }
}
