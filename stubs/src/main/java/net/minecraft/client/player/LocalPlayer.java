// Stand-in for Minecraft's client (net.minecraft.client.player), not served by any registry: the player the client plays as; what the game would sync it reads from its server player (both share memory).
package net.minecraft.client.player;

import java.util.Collection;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.Holder;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * Unlike the game's LocalPlayer, which the game builds from a connection, stats and recipe book
 * and keeps up to date from server packets, this one wraps the integrated server's player and
 * reads that player's state directly, so the two can never drift apart.
 */
public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener connection;
    protected final Minecraft minecraft;
    private ServerPlayer serverPlayer;

    public LocalPlayer(Minecraft minecraft, ClientLevel clientLevel, ClientPacketListener connection,
            ServerPlayer serverPlayer) {
        super(clientLevel, serverPlayer.getGameProfile());
        this.minecraft = minecraft;
        this.connection = connection;
        this.serverPlayer = serverPlayer;
        this.setId(serverPlayer.getId());
    }

    /** The server's player for this one; after a respawn, the new one. (While the player is being
     *  made it has none yet, and reads its own state.) */
    public ServerPlayer serverPlayer() {
        MinecraftServer server = this.minecraft.getSingleplayerServer();
        if (server != null) {
            ServerPlayer current = server.getPlayerList().getPlayer(this.getUUID());
            if (current != null) {
                this.serverPlayer = current;
            }
        }
        return this.serverPlayer;
    }

    /** Takes over the server player's position, facing, age and experience, as the game's sync would. */
    public void syncFromServer() {
        ServerPlayer from = this.serverPlayer();
        this.setId(from.getId());
        this.xo = from.xo;
        this.yo = from.yo;
        this.zo = from.zo;
        this.setPos(from.getX(), from.getY(), from.getZ());
        this.setYRot(from.getYRot());
        this.setXRot(from.getXRot());
        this.tickCount = from.tickCount;
        this.experienceLevel = from.experienceLevel;
        this.experienceProgress = from.experienceProgress;
        this.totalExperience = from.totalExperience;
    }

    /** Closes the open container on both sides and the screen. */
    @Override
    public void closeContainer() {
        // The server side is closed by a direct call here, whereas the game's client sends a
        // container-close packet and then closes only its own side and the screen.
        this.serverPlayer().closeContainer();
        super.closeContainer();
        this.minecraft.setScreen(null);
    }

    // ---- the server player's state ---------------------------------------------------------------

    @Override
    public Inventory getInventory() {
        // Each getter below reads the server player instead of state the client keeps for itself.
        // The null check matters only while the superclass constructor runs, before the field is
        // assigned; then the inherited state answers.
        return this.serverPlayer == null ? super.getInventory() : this.serverPlayer().getInventory();
    }

    @Override
    public Abilities getAbilities() {
        return this.serverPlayer == null ? super.getAbilities() : this.serverPlayer().getAbilities();
    }

    @Override
    public boolean isCreative() {
        return this.serverPlayer == null ? super.isCreative() : this.serverPlayer().isCreative();
    }

    @Override
    public boolean isSpectator() {
        return this.serverPlayer == null ? super.isSpectator() : this.serverPlayer().isSpectator();
    }

    @Override
    public boolean hasPermissions(int level) {
        return this.serverPlayer == null ? super.hasPermissions(level) : this.serverPlayer().hasPermissions(level);
    }

    @Override
    @Nullable
    public Entity getVehicle() {
        return this.serverPlayer == null ? super.getVehicle() : this.serverPlayer().getVehicle();
    }

    @Override
    public AttributeMap getAttributes() {
        return this.serverPlayer == null ? super.getAttributes() : this.serverPlayer().getAttributes();
    }

    @Override
    @Nullable
    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return this.serverPlayer == null ? super.getAttribute(attribute) : this.serverPlayer().getAttribute(attribute);
    }

    @Override
    public double getAttributeValue(Holder<Attribute> attribute) {
        return this.serverPlayer == null ? super.getAttributeValue(attribute) : this.serverPlayer().getAttributeValue(attribute);
    }

    @Override
    public double getAttributeBaseValue(Holder<Attribute> attribute) {
        return this.serverPlayer == null ? super.getAttributeBaseValue(attribute) : this.serverPlayer().getAttributeBaseValue(attribute);
    }

    @Override
    public float getHealth() {
        return this.serverPlayer == null ? super.getHealth() : this.serverPlayer().getHealth();
    }

    @Override
    public float getMaxHealth() {
        return this.serverPlayer == null ? super.getMaxHealth() : this.serverPlayer().getMaxHealth();
    }

    @Override
    public Collection<MobEffectInstance> getActiveEffects() {
        return this.serverPlayer == null ? super.getActiveEffects() : this.serverPlayer().getActiveEffects();
    }

    @Override
    public boolean hasEffect(Holder<MobEffect> effect) {
        return this.serverPlayer == null ? super.hasEffect(effect) : this.serverPlayer().hasEffect(effect);
    }

    @Override
    @Nullable
    public MobEffectInstance getEffect(Holder<MobEffect> effect) {
        return this.serverPlayer == null ? super.getEffect(effect) : this.serverPlayer().getEffect(effect);
    }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return this.serverPlayer == null ? super.getItemBySlot(slot) : this.serverPlayer().getItemBySlot(slot);
    }

    @Override
    public ItemStack getMainHandItem() {
        return this.serverPlayer == null ? super.getMainHandItem() : this.serverPlayer().getMainHandItem();
    }

    @Override
    public ItemStack getOffhandItem() {
        return this.serverPlayer == null ? super.getOffhandItem() : this.serverPlayer().getOffhandItem();
    }

    @Override
    public ItemStack getItemInHand(InteractionHand hand) {
        return this.serverPlayer == null ? super.getItemInHand(hand) : this.serverPlayer().getItemInHand(hand);
    }
}
