/*
 * Appends extra slots to each player InventoryMenu once its constructor finishes: a spellbook slot
 * always, and a back curio slot only when CurioInventorySlot.backpackMod() returns true. Both are
 * added through the invoker cast, so they take indices after the vanilla slots.
 */
package dev.zendera.spellatlas.mixin;

import dev.zendera.spellatlas.CurioInventorySlot;
import dev.zendera.spellatlas.SpellbookSlot;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;
import net.neoforged.fml.ModList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(InventoryMenu.class)
public abstract class InventoryMenuMixin {
    /**
     * Injecting at TAIL adds the new slots after every vanilla slot, so existing slot indices stay
     * unchanged.
     */
    @Inject(method = "<init>", at = @At("TAIL"))
    private void spellAtlas$spellbookSlot(Inventory inventory, boolean active, Player owner, CallbackInfo ci) {
        ((AbstractContainerMenuInvoker) this).spellAtlas$addSlot(new SpellbookSlot(owner));

        if (CurioInventorySlot.backpackMod()) {
            // The back slot sits at a different position when Artificer's Almanac is loaded
            boolean almanac = ModList.get().isLoaded("artificers_almanac");
            // Only y changes while x stays at 77: the slot sits at y 8 with that mod loaded,
            // otherwise at 26.
            int y = almanac ? 8 : 26;
            ((AbstractContainerMenuInvoker) this).spellAtlas$addSlot(
                    new CurioInventorySlot(owner, "back", 77, y,
                            ResourceLocation.fromNamespaceAndPath("curios", "slot/empty_back_slot")));
        }
    }
}
