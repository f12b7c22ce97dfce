// Stand-in for Jade (snownee.jade), not served by any registry: each client tick picks the entity under the crosshair and builds its tooltip; a HUD layer draws it.
package snownee.jade;

import javax.annotation.Nullable;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;

import snownee.jade.impl.Tooltip;

@EventBusSubscriber(modid = "jade", value = Dist.CLIENT)
public final class JadeClient {

    /** How far the crosshair reaches an entity (the player's entity interaction range). */
    private static final double REACH = 3.0;

    @Nullable
    private static Entity target;
    @Nullable
    private static Tooltip shown;

    private JadeClient() {
    }

    /** The tooltip on screen now, or null when the crosshair is on no living entity. */
    @Nullable
    public static Tooltip shown() {
        return shown;
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        target = mc.player == null || mc.level == null || mc.screen != null ? null : pick(mc);
        shown = target == null ? null : Jade.tooltip(mc.player, target);
    }

    @SubscribeEvent
    public static void onLayers(RegisterGuiLayersEvent event) {
        event.registerAboveAll(ResourceLocation.fromNamespaceAndPath("jade", "overlay"), JadeClient::render);
    }

    /** A box at the top centre of the screen: the entity's name, then the lines. */
    private static void render(GuiGraphics g, DeltaTracker delta) {
        if (shown == null || target == null) return;
        Minecraft mc = Minecraft.getInstance();
        var font = mc.font;
        int w = font.width(target.getName());
        for (Tooltip.Line line : shown.lines()) w = Math.max(w, font.width(line.text()));
        int h = 10 * (shown.lines().size() + 1);
        int x = (g.guiWidth() - w) / 2;
        g.fill(x - 4, 2, x + w + 4, 6 + h, 0xC0100010);
        g.drawString(font, target.getName(), x, 5, 0xFFFFFFFF);
        int y = 15;
        for (Tooltip.Line line : shown.lines()) {
            g.drawString(font, line.text(), x, y, 0xFFFFFFFF);
            y += 10;
        }
    }

    /** The nearest living entity (not the player) whose box the view ray enters within reach. */
    @Nullable
    private static Entity pick(Minecraft mc) {
        Vec3 eye = mc.player.getEyePosition();
        double pitch = Math.toRadians(mc.player.getXRot());
        double yaw = Math.toRadians(-mc.player.getYRot());
        double dx = Math.sin(yaw) * Math.cos(pitch), dy = -Math.sin(pitch), dz = Math.cos(yaw) * Math.cos(pitch);
        Entity best = null;
        double bestT = REACH;
        for (Entity e : mc.level.entitiesForRendering()) {
            if (!(e instanceof LivingEntity) || e.getUUID().equals(mc.player.getUUID())) continue;
            double t = enter(e.getBoundingBox(), eye, dx, dy, dz);
            if (t >= 0 && t <= bestT) {
                bestT = t;
                best = e;
            }
        }
        return best;
    }

    /** Where along the ray the box is entered (0 when the eye is inside), or -1 when it is missed. */
    private static double enter(AABB box, Vec3 o, double dx, double dy, double dz) {
        double near = 0, far = Double.MAX_VALUE;
        double[][] slabs = {{o.x, dx, box.minX, box.maxX}, {o.y, dy, box.minY, box.maxY}, {o.z, dz, box.minZ, box.maxZ}};
        for (double[] s : slabs) {
            if (Math.abs(s[1]) < 1e-9) {
                if (s[0] < s[2] || s[0] > s[3]) return -1;
                continue;
            }
            double t1 = (s[2] - s[0]) / s[1], t2 = (s[3] - s[0]) / s[1];
            near = Math.max(near, Math.min(t1, t2));
            far = Math.min(far, Math.max(t1, t2));
        }
        return near <= far ? near : -1;
    }
}
