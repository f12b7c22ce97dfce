package dev.zendera.spellatlas;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The Spell Atlas as a book: using it opens the atlas on the user's client. The server only sends
 * the OpenGuide payload, as /spellatlasguide does, so no client class is loaded here.
 */
public final class AtlasBookItem extends Item {

    public AtlasBookItem() {
        super(new Item.Properties());
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // "next" is the guide's first page, where /spellatlasguide opens without a page.
        if (player instanceof ServerPlayer sp) PacketDistributor.sendToPlayer(sp, new AtlasPayloads.OpenGuide("next"));
        return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide());
    }
}
