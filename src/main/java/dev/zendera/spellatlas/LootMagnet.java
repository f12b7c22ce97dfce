package dev.zendera.spellatlas;

import java.util.Iterator;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;

/** Once enough spells are discovered, loot from the player's kills goes straight into
 *  their inventory. Players can switch it off. */
public final class LootMagnet {

    private LootMagnet() {}

    public static boolean unlocked(AtlasData data) {
        // Only spells accepted by AtlasSpells.counts move toward the unlock count.
        return AtlasConfig.LOOT_MAGNET.get()
                && data.spells().stream().filter(AtlasSpells::counts).count()
                >= AtlasConfig.LOOT_MAGNET_UNLOCK.get();
    }

    public static boolean active(AtlasData data) {
        return !data.magnetOff() && unlocked(data);
    }

    /** Stores the opt-out server-side, syncs it and shows the new status. */
    public static void setOff(ServerPlayer p, boolean off) {
        // With the feature off, the toggle changes nothing and shows no message.
        if (!AtlasConfig.LOOT_MAGNET.get()) return;
        AtlasData data = p.getData(SpellAtlas.DISCOVERED);
        data.magnetOff(off);
        p.setData(SpellAtlas.DISCOVERED, data);
        Cosmetics.sync(p);
        status(p);
    }

    public static void status(ServerPlayer p) {
        AtlasData data = p.getData(SpellAtlas.DISCOVERED);
        // An opt-out takes precedence over the locked state. Locked shows the unlock count.
        Component msg = data.magnetOff()
                ? Component.translatable("spell_atlas.magnet.now_off").withStyle(ChatFormatting.GRAY)
                : unlocked(data)
                ? Component.translatable("spell_atlas.magnet.now_on").withStyle(ChatFormatting.GOLD)
                : Component.translatable("spell_atlas.magnet.now_locked", AtlasConfig.LOOT_MAGNET_UNLOCK.get())
                .withStyle(ChatFormatting.GRAY);
        // The true flag shows this on the action bar rather than in chat.
        p.displayClientMessage(msg, true);
    }

    /** Runs last: after every other drop handler has had its say, what's left is
     *  what the killer takes. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDrops(LivingDropsEvent event) {
        ServerPlayer player = ReactionEvents.playerBehind(event.getSource().getEntity());
        // Only a living killer in the same level takes the loot
        if (player == null || player == event.getEntity() || !player.isAlive()
                || player.level() != event.getEntity().level()) return;
        if (!active(player.getData(SpellAtlas.DISCOVERED))) return;
        boolean took = false;
        Iterator<ItemEntity> it = event.getDrops().iterator();
        while (it.hasNext()) {
            ItemEntity drop = it.next();
            // Working on a copy leaves the drop's own stack as it was until setItem stores the
            // remainder.
            ItemStack stack = drop.getItem().copy();
            int before = stack.getCount();
            player.getInventory().add(stack); // remainder stays in the copy
            // Partial pickups count as taken, for the sound and sync.
            took |= stack.getCount() < before;
            if (stack.isEmpty()) {
                it.remove(); // taken whole — nothing left to drop
            } else {
                // leftover is moved to the player, ready for pickup
                drop.setItem(stack);
                // The leftover is placed 0.25 above the player's feet.
                drop.setPos(player.getX(), player.getY() + 0.25, player.getZ());
                drop.setDeltaMovement(0, 0, 0);
                // With no pickup delay, the leftover is collected as soon as inventory space
                // frees.
                drop.setNoPickUpDelay();
            }
        }
        if (took) {
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, 0.3f, 1.4f);
            // Inventory changes are pushed to the client now rather than on the next tick.
            player.inventoryMenu.broadcastChanges();
        }
    }
}
