// Stand-in for Minecraft 1.21.1 (net.minecraft), not served by any registry: a plain in-memory host for the mod.
package net.minecraft.world.entity.player;

import java.util.Collection;
import java.util.OptionalInt;

import javax.annotation.Nullable;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * A player: a game profile, an inventory, abilities and experience. Its display name is worked
 * out through PlayerEvent.NameFormat and kept until refreshDisplayName().
 */
public abstract class Player extends LivingEntity {
    private final Inventory inventory = new Inventory(this);
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    private int containerCounter;
    private final Abilities abilities = new Abilities();
    private final GameProfile gameProfile;
    public int experienceLevel;
    public int totalExperience;
    public float experienceProgress;
    @Nullable
    private Component displayname;

    public Player(Level level, BlockPos pos, float yRot, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        setUUID(gameProfile.getId());
        this.gameProfile = gameProfile;
        this.inventoryMenu = new InventoryMenu(inventory, !level.isClientSide, this);
        this.containerMenu = inventoryMenu;
        moveTo(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5, yRot, 0.0F);
    }

    /**
     * The game's player supplier also adds attack speed, interaction ranges and mining attributes,
     * which this one leaves out.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return createLivingAttributes()
                .add(Attributes.ATTACK_DAMAGE, 1.0)
                .add(Attributes.MOVEMENT_SPEED, 0.1)
                .add(Attributes.LUCK);
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public boolean isCreative() {
        return abilities.instabuild;
    }

    @Override
    public Component getName() {
        return Component.literal(gameProfile.getName());
    }

    @Override
    public Component getDisplayName() {
        // Unlike the game, no team colour or hover text is added to the cached name.
        if (displayname == null) refreshDisplayName();
        return displayname;
    }

    /** Works the display name out again through PlayerEvent.NameFormat. */
    public void refreshDisplayName() {
        displayname = NeoForge.EVENT_BUS.post(new PlayerEvent.NameFormat(this, getName())).getDisplayname();
    }

    /** A message above the hotbar (actionBar) or in chat. */
    public void displayClientMessage(Component message, boolean actionBar) {
    }

    /** A sound only this player hears. */
    public void playNotifySound(SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    /** Opens the provider's menu on the server side, as the player's open container. */
    public OptionalInt openMenu(@Nullable MenuProvider provider) {
        if (provider == null || level().isClientSide) return OptionalInt.empty();
        // Ids run 1 to 100, so after 100 comes 1. Unlike the game's server player, this does not
        // close the open menu first, and a null menu from the provider is still stored.
        int id = containerCounter = containerCounter % 100 + 1;
        containerMenu = provider.createMenu(id, inventory, this);
        return OptionalInt.of(id);
    }

    public void closeContainer() {
        containerMenu = inventoryMenu;
    }

    /** Players can hurt each other: there are no teams here. */
    public boolean canHarmPlayer(Player other) {
        return true;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Only GENERIC_KILL gets through here, while the game lets through every damage type
        // tagged as bypassing invulnerability.
        if (abilities.invulnerable && !source.is(DamageTypes.GENERIC_KILL)) return false;
        return super.hurt(source, amount);
    }

    // ------------------------------------------------------------------ items

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelected();
            case OFFHAND -> inventory.offhand.get(0);
            case FEET -> inventory.armor.get(0);
            case LEGS -> inventory.armor.get(1);
            case CHEST -> inventory.armor.get(2);
            case HEAD -> inventory.armor.get(3);
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.items.set(inventory.selected, stack);
            case OFFHAND -> inventory.offhand.set(0, stack);
            case FEET -> inventory.armor.set(0, stack);
            case LEGS -> inventory.armor.set(1, stack);
            case CHEST -> inventory.armor.set(2, stack);
            case HEAD -> inventory.armor.set(3, stack);
        }
    }

    /** Puts the stack into the inventory; true when all of it fit. */
    public boolean addItem(ItemStack stack) {
        return inventory.add(stack);
    }

    /** Throws the stack on the ground in front of the player. */
    @Nullable
    public ItemEntity drop(ItemStack stack, boolean includeThrowerName) {
        if (stack.isEmpty()) return null;
        ItemEntity item = createDrop(stack);
        level().addFreshEntity(item);
        return item;
    }

    @Override
    protected void dropEquipment(Collection<ItemEntity> drops) {
        // Empties the whole inventory regardless of the keepInventory game rule, which the game
        // checks first.
        inventory.removeAll().forEach(stack -> drops.add(createDrop(stack)));
    }

    // ------------------------------------------------------------------ experience

    public void giveExperiencePoints(int points) {
        // Unlike NeoForge's player, no PlayerXpEvent.XpChange is posted and the score is not
        // raised.
        experienceProgress += (float) points / getXpNeededForNextLevel();
        totalExperience = Math.max(0, totalExperience + points);
        while (experienceProgress < 0.0F) {
            float lost = experienceProgress * getXpNeededForNextLevel();
            if (experienceLevel > 0) {
                giveExperienceLevels(-1);
                experienceProgress = 1.0F + lost / getXpNeededForNextLevel();
            } else {
                giveExperienceLevels(-1);
                experienceProgress = 0.0F;
            }
        }
        while (experienceProgress >= 1.0F) {
            experienceProgress = (experienceProgress - 1.0F) * getXpNeededForNextLevel();
            giveExperienceLevels(1);
            experienceProgress /= getXpNeededForNextLevel();
        }
    }

    public void giveExperienceLevels(int levels) {
        experienceLevel += levels;
        if (experienceLevel < 0) {
            experienceLevel = 0;
            experienceProgress = 0.0F;
            totalExperience = 0;
        }
    }

    public int getXpNeededForNextLevel() {
        if (experienceLevel >= 30) return 112 + (experienceLevel - 30) * 9;
        return experienceLevel >= 15 ? 37 + (experienceLevel - 15) * 5 : 7 + experienceLevel * 2;
    }

    @Override
    protected int getExperienceReward() {
        return Math.min(experienceLevel * 7, 100);
    }

    /** A dead player stays in the level until it respawns. */
    @Override
    protected void tickDeath() {
        deathTime++;
    }
}
