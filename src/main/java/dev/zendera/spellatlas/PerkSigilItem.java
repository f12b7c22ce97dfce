package dev.zendera.spellatlas;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** The Perk Sigil: using it opens a sigil slot in the Perk Shop and uses the sigil up. */
public final class PerkSigilItem extends Item {

    public PerkSigilItem() {
        super(new Item.Properties());
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The slot is granted on the server; the client only plays the use.
        if (player instanceof ServerPlayer sp) {
            AtlasData data = sp.getData(SpellAtlas.DISCOVERED);
            // At the cap the sigil could add no slot, so it stays.
            if (ShopEffects.slots(data) >= AtlasConfig.SHOP_MAX_SLOTS.get()) return InteractionResultHolder.pass(stack);
            data.addSigilSlot();
            sp.setData(SpellAtlas.DISCOVERED, data);
            stack.shrink(1);
            // As after a bought slot: a perk waiting beyond the old slot count may now be worn.
            ShopEffects.apply(sp);
            ShopEffects.sync(sp);
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }
}
