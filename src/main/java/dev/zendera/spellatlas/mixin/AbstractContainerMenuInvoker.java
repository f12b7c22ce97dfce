/*
 * Mixin accessor that exposes AbstractContainerMenu's protected addSlot, so other mixins can
 * append slots by casting the menu.
 */
package dev.zendera.spellatlas.mixin;

import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(AbstractContainerMenu.class)
public interface AbstractContainerMenuInvoker {
    @Invoker("addSlot")
    Slot spellAtlas$addSlot(Slot slot);
}
