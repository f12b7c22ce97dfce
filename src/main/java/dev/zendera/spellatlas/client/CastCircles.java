/*
 * Draws client-side ground circles under spell casters. All state lives in the static CIRCLES map,
 * keyed by entity id. onCast creates or refreshes an entry from a server packet. onTick extends
 * entries for players still flagged as casting, drops entries whose fade-out has ended, and
 * sprinkles rim particles on live ones. onRender draws each entry as two counter-rotating textured
 * quads whose alpha ramps in and out by game time.
 */
package dev.zendera.spellatlas.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.zendera.spellatlas.AtlasPayloads;
import dev.zendera.spellatlas.ClientConfig;
import dev.zendera.spellatlas.SchoolColours;
import dev.zendera.spellatlas.client.fx.ClientFx;

import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.capabilities.magic.SyncedSpellData;
import io.redspace.ironsspellbooks.player.ClientMagicData;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * World-space casting circles: a spinning, school-tinted rune circle projected on the ground under
 * any caster. Driven by server cast/channel pushes and kept alive for channeled spells via the
 * synced casting flag; self-expires so no stop signal is needed.
 */
@EventBusSubscriber(modid = "spell_atlas", value = Dist.CLIENT)
public final class CastCircles {
    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("spell_atlas", "textures/misc/magic_circle.png");

    /**
     * Values are in game ticks: FADE_IN and FADE_OUT are the alpha ramp lengths, and INSTANT is
     * the life one cast packet grants.
     */
    private static final int FADE_IN = 5, FADE_OUT = 12, INSTANT = 16;

    /**
     * start is the tick the fade-in began and until is the last tick at full strength; colour
     * stays null until onCast sets it.
     */
    private static final class Circle {
        Vector3f colour;
        float size;
        long start, until;
    }

    /**
     * Entries outlive their entity until until plus FADE_OUT passes; render and tick just skip ids
     * the level no longer resolves.
     */
    private static final Map<Integer, Circle> CIRCLES = new HashMap<>();

    private CastCircles() {
    }

    /**
     * If reading the config value throws IllegalStateException, circles default to shown.
     */
    private static boolean enabled() {
        try {
            return ClientConfig.CAST_CIRCLES.get();
        } catch (IllegalStateException e) {
            return true;
        }
    }

    /**
     * A missing or none spell, or any RuntimeException during lookup, yields the same fixed
     * fallback colour.
     */
    private static Vector3f colour(String spellId) {
        try {
            AbstractSpell spell = SpellRegistry.getSpell(spellId);
            return spell == null || spell == SpellRegistry.none()
                    ? new Vector3f(0.6f, 0.4f, 1f) : SchoolColours.of(spell.getSchoolType());
        } catch (RuntimeException e) {
            return new Vector3f(0.6f, 0.4f, 1f);
        }
    }

    /** Shows or refreshes the circle under the caster named in a cast packet. */
    public static void onCast(AtlasPayloads.CastCircle c) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || !enabled()) {
            return;
        }
        long now = level.getGameTime();
        Vector3f col = colour(c.spell());
        Circle circle = CIRCLES.computeIfAbsent(c.entity(), k -> new Circle());
        // Fade-in restarts only once the old circle's full-strength life has ended. With until
        // 100, a packet at tick 95 keeps the old start, so alpha does not drop back to zero; a
        // packet at tick 101 resets it.
        if (circle.until < now) {
            circle.start = now; // fresh manifestation: fade in
        }
        circle.colour = col;
        circle.size = c.channel() ? 2.6f : 1.8f;
        // Taking the max never shortens a longer life: with until 130 and now 100, until stays 130
        // rather than 116.
        circle.until = Math.max(circle.until, now + INSTANT);
    }

    /** Keeps casting players' circles alive, expires old ones and spawns glow particles on live ones. */
    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            // Clearing while there is no level keeps ids from a previous world from matching new
            // entities.
            CIRCLES.clear();
            return;
        }
        long now = level.getGameTime();

        // Hold the circle of players the synced data still reports as casting.
        for (Player p : level.players()) {
            SyncedSpellData data = ClientMagicData.getSyncedSpellData(p);
            if (data != null && data.isCasting()) {
                Circle c = CIRCLES.get(p.getId());
                // The casting flag only extends circles a packet already created, because only a
                // packet supplies the colour.
                if (c != null) {
                    // Three ticks ahead means the circle stays at full strength while the flag
                    // holds each tick, then begins fading soon after it clears.
                    c.until = Math.max(c.until, now + 3);
                    c.size = 2.6f;
                }
            }
        }
        // An entry goes once its fade-out window has passed: with until 116, it is removed at tick
        // 129.
        CIRCLES.entrySet().removeIf(entry -> entry.getValue().until + FADE_OUT < now);

        for (var en : CIRCLES.entrySet()) {
            Entity entity = level.getEntity(en.getKey());
            Circle c = en.getValue();
            // Particles appear only in the full-strength phase, not during fade-out.
            if (entity == null || c.until < now || c.colour == null) {
                continue;
            }
            double a = level.random.nextDouble() * Math.PI * 2;
            // 0.47 of size puts particles just inside the quad's half-width of 0.5 of size.
            double r = c.size * 0.47;
            ClientFx.glow(entity.getX() + Math.cos(a) * r, entity.getY() + 0.05,
                    entity.getZ() + Math.sin(a) * r,
                    ClientFx.rgb(c.colour), 0.1f, 18, 0, 0.05, 0);
        }
    }

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent e) {
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS || CIRCLES.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        // Both the spin angle and the entity position use the partial tick, so motion is smooth
        // between ticks.
        float partial = e.getPartialTick().getGameTimeDeltaPartialTick(false);
        float now = mc.level.getGameTime() + partial;
        Vec3 cam = e.getCamera().getPosition();
        PoseStack pose = e.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        RenderType type = RenderType.entityTranslucentEmissive(TEXTURE);
        VertexConsumer vc = buffers.getBuffer(type);

        for (var en : CIRCLES.entrySet()) {
            Entity entity = mc.level.getEntity(en.getKey());
            if (entity == null) {
                continue;
            }
            Circle c = en.getValue();
            if (c.colour == null) {
                continue;
            }
            // in rises from 0 to 1 over FADE_IN ticks; out stays 1 until until, then falls to 0
            // over FADE_OUT. For example, with until 116 at time 122, out is (128-122)/12 = 0.5,
            // so alpha is 0.425.
            float in = Math.min(1f, (now - c.start) / FADE_IN);
            float out = Math.min(1f, Math.max(0f, (c.until + FADE_OUT - now) / FADE_OUT));
            float alpha = Math.min(in, out) * 0.85f;
            if (alpha <= 0.01f) {
                continue;
            }
            Vec3 at = entity.getPosition(partial);
            // The circle grows from 60% to full size as it fades in.
            float size = c.size * (0.6f + 0.4f * in);
            pose.pushPose();
            // Drawing is camera-relative, and the 0.03 lift sits the circle just above the
            // entity's feet.
            pose.translate(at.x - cam.x, at.y - cam.y + 0.03, at.z - cam.z);
            // The inner push confines the outer ring's rotation, so the inner ring starts from the
            // unrotated pose.
            pose.pushPose();
            pose.mulPose(Axis.YP.rotationDegrees(now * 1.2f));
            flat(pose, vc, size, c.colour, alpha);
            pose.popPose();
            // The inner ring sits 0.005 higher and spins the opposite way, faster, at 55% size and
            // 80% alpha.
            pose.translate(0, 0.005, 0);
            pose.mulPose(Axis.YP.rotationDegrees(-now * 2.1f));
            flat(pose, vc, size * 0.55f, c.colour, alpha * 0.8f);
            pose.popPose();
        }
        // Only this render type's batch is flushed, so every circle queued above is drawn in one
        // go.
        buffers.endBatch(type);
    }

    /**
     * Emits a horizontal square of side size, centred on the pose origin at full brightness, with
     * UVs covering the whole texture.
     */
    private static void flat(PoseStack pose, VertexConsumer vc, float size, Vector3f c, float alpha) {
        Matrix4f m = pose.last().pose();
        float h = size / 2;
        // Colour and alpha in the range 0 to 1 are scaled to 0 to 255 for the vertex format.
        int r = (int) (c.x() * 255), g = (int) (c.y() * 255), b = (int) (c.z() * 255), a = (int) (alpha * 255);
        float[][] corners = {{-h, -h, 0, 0}, {-h, h, 0, 1}, {h, h, 1, 1}, {h, -h, 1, 0}};
        for (float[] k : corners) {
            vc.addVertex(m, k[0], 0f, k[1]).setColor(r, g, b, a).setUv(k[2], k[3])
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(LightTexture.FULL_BRIGHT).setNormal(pose.last(), 0, 1, 0);
        }
        // Repeating the corners in reverse order with a downward normal adds a second face, so the
        // quad shows from below as well as above.
        for (int i = corners.length - 1; i >= 0; i--) {
            float[] k = corners[i];
            vc.addVertex(m, k[0], 0f, k[1]).setColor(r, g, b, a).setUv(k[2], k[3])
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(LightTexture.FULL_BRIGHT).setNormal(pose.last(), 0, -1, 0);
        }
    }
}
