package dev.zendera.spellatlas.client;

import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import io.redspace.ironsspellbooks.api.spells.SchoolType;
import io.redspace.ironsspellbooks.item.Scroll;

import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderTooltipEvent;

/**
 * Tints the tooltip border and background by the scroll's school colour.
 * A faint school tint is mixed into the otherwise dark background fill.
 */
@EventBusSubscriber(modid = "spell_atlas", value = Dist.CLIENT)
public final class TooltipBorders {

    private TooltipBorders() {}

    @SubscribeEvent
    public static void onColor(RenderTooltipEvent.Color event) {
        Integer rgb = schoolColour(event.getItemStack());
        if (rgb == null) return;

        // Borders run from the full school colour at the top to 55% toward black at the bottom.
        // For example, 0xFF0000 ends at 0x720000. The 0xF0 alpha is ORed over a 24-bit colour.
        event.setBorderStart((0xF0 << 24) | rgb);
        event.setBorderEnd((0xF0 << 24) | mix(rgb, 0x000000, 0.55f));
        // The background is the dark base with 12% of the school colour mixed in.
        event.setBackground((0xF0 << 24) | mix(0x100818, rgb, 0.12f));
    }

    /** School colour of an Iron's scroll, or null to leave the tooltip untouched. */
    private static Integer schoolColour(ItemStack stack) {
        if (stack.isEmpty() || !(stack.getItem() instanceof Scroll)) return null;
        if (!ISpellContainer.isSpellContainer(stack)) return null;

        ISpellContainer container = ISpellContainer.get(stack);
        // A scroll with no active spells keeps the default tooltip. This also guards the index-0
        // lookup below.
        if (container.getActiveSpellCount() == 0) return null;

        // Only the first spell slot decides the tint.
        SchoolType school = container.getSpellAtIndex(0).getSpell().getSchoolType();
        if (school == null || school.getDisplayName().getStyle().getColor() == null) return null;
        return school.getDisplayName().getStyle().getColor().getValue();
    }

    /** Linear mix of 0xRRGGBB colours, t = weight of b. */
    private static int mix(int a, int b, float t) {
        // Each channel is truncated by the cast, so mixes round down. For example, 255 * 0.45
        // gives 114.
        int r = (int) (((a >> 16) & 0xFF) * (1 - t) + ((b >> 16) & 0xFF) * t);
        int g = (int) (((a >> 8) & 0xFF) * (1 - t) + ((b >> 8) & 0xFF) * t);
        int bl = (int) ((a & 0xFF) * (1 - t) + (b & 0xFF) * t);
        return (r << 16) | (g << 8) | bl;
    }
}
