// Stand-in for Minecraft 1.21.1 (net.minecraft.server.players), not served by any registry: the players online, operators, login, logout and respawn.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.slf4j.Logger;

/**
 * Login reads the player's saved data (world/playerdata/&lt;uuid&gt;.dat), gives it its connection,
 * puts it in its level and the list, then posts OnDatapackSyncEvent and PlayerLoggedInEvent.
 * Logout posts PlayerLoggedOutEvent, saves and removes it. Respawn replaces the player by a new
 * one (ServerPlayer.restoreFrom copies the copyOnDeath attachments) and posts PlayerRespawnEvent.
 */
public class PlayerList {
    private static final Logger LOGGER = LogUtils.getLogger();

    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, ServerPlayer> playersByUUID = new HashMap<>();
    private final Set<UUID> ops = new HashSet<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /** Logs the player in over the connection (Connection.memory for the in-process client). */
    public void placeNewPlayer(Connection connection, ServerPlayer player) {
        load(player);
        player.connection = new ServerGamePacketListenerImpl(server, connection, player);
        ServerLevel level = player.serverLevel();
        players.add(player);
        playersByUUID.put(player.getUUID(), player);
        level.addNewPlayer(player);
        NeoForge.EVENT_BUS.post(new OnDatapackSyncEvent(this, player));
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** Logs the player out. */
    public void remove(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        save(player);
        player.serverLevel().removePlayerImmediately(player, Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        players.remove(player);
        if (playersByUUID.get(player.getUUID()) == player) playersByUUID.remove(player.getUUID());
    }

    /**
     * The player comes back as a new ServerPlayer on the same connection: after a death
     * (keepInventory false) only copyOnDeath attachments come along.
     */
    public ServerPlayer respawn(ServerPlayer player, boolean keepInventory, Entity.RemovalReason reason) {
        players.remove(player);
        player.serverLevel().removePlayerImmediately(player, reason);
        ServerLevel level = server.getLevel(player.getRespawnDimension());
        if (level == null) level = server.overworld();
        ServerPlayer fresh = new ServerPlayer(server, level, player.getGameProfile());
        fresh.connection = player.connection;
        fresh.connection.player = fresh;
        fresh.restoreFrom(player, keepInventory);
        fresh.setId(player.getId());
        if (fresh.getRespawnPosition() != null) {
            fresh.moveTo(fresh.getRespawnPosition().getX() + 0.5, fresh.getRespawnPosition().getY(),
                    fresh.getRespawnPosition().getZ() + 0.5, 0.0F, 0.0F);
        }
        level.addNewPlayer(fresh);
        players.add(fresh);
        playersByUUID.put(fresh.getUUID(), fresh);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(fresh, keepInventory));
        return fresh;
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    @Nullable
    public ServerPlayer getPlayer(UUID id) {
        return playersByUUID.get(id);
    }

    /** By name, ignoring case. */
    @Nullable
    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players) {
            if (player.getGameProfile().getName().equalsIgnoreCase(name)) return player;
        }
        return null;
    }

    /** To every player: in chat, or above the hotbar when overlay. The server log gets it too. */
    public void broadcastSystemMessage(Component message, boolean overlay) {
        server.sendSystemMessage(message);
        for (ServerPlayer player : players) player.sendSystemMessage(message, overlay);
    }

    public void op(GameProfile profile) {
        ops.add(profile.getId());
    }

    public void deop(GameProfile profile) {
        ops.remove(profile.getId());
    }

    public boolean isOp(GameProfile profile) {
        return ops.contains(profile.getId());
    }

    /** After a datapack reload: everyone gets the new data. */
    public void reloadResources() {
        NeoForge.EVENT_BUS.post(new OnDatapackSyncEvent(this, null));
    }

    private Path dataFile(ServerPlayer player) {
        return server.getWorldPath(LevelResource.ROOT).resolve("playerdata").resolve(player.getStringUUID() + ".dat");
    }

    private void load(ServerPlayer player) {
        Path file = dataFile(player);
        if (!Files.isRegularFile(file)) return;
        try {
            player.load(NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap()));
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("Failed to load player data for {}", player.getGameProfile().getName(), e);
        }
    }

    private void save(ServerPlayer player) {
        Path file = dataFile(player);
        try {
            Files.createDirectories(file.getParent());
            NbtIo.writeCompressed(player.saveWithoutId(new CompoundTag()), file);
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("Failed to save player data for {}", player.getGameProfile().getName(), e);
        }
    }
}
