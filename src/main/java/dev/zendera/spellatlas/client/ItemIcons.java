package dev.zendera.spellatlas.client;

import dev.zendera.spellatlas.client.jei.JeiRecipes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.ModList;

/**
 * Remembers which items were drawn where this frame, so hover and click can find them. Without
 * clear() each frame, stale positions would answer.
 */
final class ItemIcons {

    /** An item drawn on screen and where it was drawn. */
    private record Drawn(ItemStack stack, int x, int y) {}

    private final List<Drawn> drawn = new ArrayList<>();

    /** Call at the top of a screens render, before anything asks for a tooltip. */
    void clear() {
        drawn.clear();
    }

    /**
     * Empty for an unparsable id, an unregistered id or air.
     */
    static ItemStack stack(String id) {
        ResourceLocation rl = ResourceLocation.tryParse(id);
        if (rl == null || !BuiltInRegistries.ITEM.containsKey(rl)) {
            return ItemStack.EMPTY;
        }
        Item item = BuiltInRegistries.ITEM.get(rl);
        return item == Items.AIR ? ItemStack.EMPTY : new ItemStack(item);
    }
    void draw(GuiGraphics g, Font font, ItemStack stack, int x, int y) {
        if (stack.isEmpty()) {
            return;
        }
        g.renderItem(stack, x, y);
        g.renderItemDecorations(font, stack, x, y);
        drawn.add(new Drawn(stack, x, y));
    }

    /** Lays items out in rows. Reports how tall it came out, so that whoever lays out under it can
     *  read from the real count. */
    int row(GuiGraphics g, Font font, List<ItemStack> stacks, int x, int y, int maxWidth) {
        // One 18 px slot per item, and at least one per row even when maxWidth is under 18. For
        // example, width 100 gives 5 per row, so 7 items take 2 rows, 36 px.
        int perRow = Math.max(1, maxWidth / 18);
        int n = 0;
        for (ItemStack s : stacks) {
            if (s.isEmpty()) {
                continue;
            }
            draw(g, font, s, x + (n % perRow) * 18, y + (n / perRow) * 18);
            n++;
        }
        // Empty stacks take no slot. The height is zero when nothing was drawn.
        return n == 0 ? 0 : ((n - 1) / perRow + 1) * 18;
    }

    private Drawn at(double mx, double my) {
        // Searched newest first, so the item drawn last (on top) wins. The hit area is the 16×16
        // item, not the 18 px slot.
        for (int i = drawn.size() - 1; i >= 0; i--) {
            Drawn d = drawn.get(i);
            if (mx >= d.x && mx < d.x + 16 && my >= d.y && my < d.y + 16) {
                return d;
            }
        }
        return null;
    }

    /** The hovered item's vanilla tooltip, plus a hint when JEI or EMI can show its recipes. */
    List<Component> tooltip(double mx, double my) {
        Drawn d = at(mx, my);
        if (d == null) {
            return null;
        }
        List<Component> lines = new ArrayList<>(
                Screen.getTooltipFromItem(Minecraft.getInstance(), d.stack));
        // JEI's hint takes precedence when both are present.
        if (jei() || EmiRecipes.available()) {
            lines.add(Component.translatable(jei()
                    ? "spell_atlas.jei.hint" : "spell_atlas.emi.hint")
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
        return lines;
    }

    /** True when the click opened a recipe screen. */
    boolean click(double mx, double my, int button) {
        Drawn d = at(mx, my);
        if (d == null) {
            return false;
        }
        // button 1 (right click) is passed on as the flag for the other recipe view.
        return jei() ? JeiRecipes.show(d.stack, button == 1)
                : EmiRecipes.show(d.stack, button == 1);
    }

    static boolean jei() {
        // The mod check comes first, so JeiRecipes is touched only when JEI is loaded.
        return ModList.get().isLoaded("jei") && JeiRecipes.available();
    }
}
