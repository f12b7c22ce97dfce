// Stand-in for Minecraft 1.21.1 (net.minecraft), not served by any registry: a plain in-memory host for the mod.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;

import javax.annotation.Nullable;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * A player on the server. It keeps every message it is sent (chat and action bar) in chatLog(),
 * so a run can print them, and forwards each to its connection. For its first 60 ticks it takes
 * no damage.
 */
public class ServerPlayer extends Player {
    public ServerGamePacketListenerImpl connection;
    public final MinecraftServer server;
    private int spawnInvulnerableTime = 60;
    @Nullable
    private BlockPos respawnPosition;
    private ResourceKey<Level> respawnDimension = Level.OVERWORLD;
    @Nullable
    private Component tabListDisplayName;
    private final List<Component> chat = new ArrayList<>();

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, level.getSharedSpawnPos(), 0.0F, profile);
        this.server = server;
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    protected int getPermissionLevel() {
        return server.getProfilePermissions(getGameProfile());
    }

    @Override
    public void tick() {
        super.tick();
        if (spawnInvulnerableTime > 0) spawnInvulnerableTime--;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source)) return false;
        if (spawnInvulnerableTime > 0 && !source.is(DamageTypes.GENERIC_KILL)) return false;
        Entity attacker = source.getEntity();
        if (attacker instanceof Player other && !canHarmPlayer(other)) return false;
        if (source.getDirectEntity() instanceof Projectile p && p.getOwner() instanceof Player other
                && !canHarmPlayer(other)) return false;
        return super.hurt(source, amount);
    }

    // ------------------------------------------------------------------ messages

    @Override
    public void sendSystemMessage(Component message) {
        sendSystemMessage(message, false);
    }

    /** Keeps the message and sends it to the client; overlay puts it above the hotbar. */
    public void sendSystemMessage(Component message, boolean overlay) {
        chat.add(message);
        if (connection != null) connection.send(new ClientboundSystemChatPacket(message, overlay));
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        sendSystemMessage(message, actionBar);
    }

    /** Opens the menu and tells the client to show its screen. */
    @Override
    public OptionalInt openMenu(@Nullable MenuProvider provider) {
        OptionalInt id = super.openMenu(provider);
        if (id.isPresent() && connection != null) {
            connection.send(new ClientboundOpenScreenPacket(id.getAsInt(), provider.getDisplayName()));
        }
        return id;
    }

    /** Every message this player was sent, oldest first; a run may print and clear it. */
    public List<Component> chatLog() {
        return chat;
    }

    /** The name shown in the tab list, from PlayerEvent.TabListNameFormat; null means the plain name. */
    @Nullable
    public Component getTabListDisplayName() {
        return tabListDisplayName;
    }

    public void refreshTabListName() {
        tabListDisplayName = NeoForge.EVENT_BUS.post(new PlayerEvent.TabListNameFormat(this)).getDisplayName();
    }

    // ------------------------------------------------------------------ respawn

    @Nullable
    public BlockPos getRespawnPosition() {
        return respawnPosition;
    }

    public ResourceKey<Level> getRespawnDimension() {
        return respawnDimension;
    }

    /**
     * Takes over from the player this one replaces. After a death only the attachments marked
     * copyOnDeath come along; coming back from the End (keepEverything) brings all of them, the
     * inventory, experience and health too.
     */
    public void restoreFrom(ServerPlayer that, boolean keepEverything) {
        copyAttachments(that, this, !keepEverything);
        respawnPosition = that.respawnPosition;
        respawnDimension = that.respawnDimension;
        if (keepEverything) {
            for (int i = 0; i < getInventory().getContainerSize(); i++) {
                getInventory().setItem(i, that.getInventory().getItem(i));
            }
            experienceLevel = that.experienceLevel;
            totalExperience = that.totalExperience;
            experienceProgress = that.experienceProgress;
            setHealth(that.getHealth());
        }
    }
}
