// Stand-in for Minecraft's client (net.minecraft.client), not served by any registry: the view position and facing, set from the player's eyes.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public class Camera {
    private Vec3 position = Vec3.ZERO;
    private float xRot;
    private float yRot;
    private final Quaternionf rotation = new Quaternionf();
    private Entity entity;

    /** Places the camera at the entity's eyes, facing where it looks. */
    public void setup(Entity entity, float partialTick) {
        this.entity = entity;
        this.position = entity.getEyePosition(partialTick);
        this.xRot = entity.getXRot();
        this.yRot = entity.getYRot();
        this.rotation.rotationYXZ((float) Math.PI - this.yRot * ((float) Math.PI / 180F),
                -this.xRot * ((float) Math.PI / 180F), 0.0F);
    }

    public Vec3 getPosition() {
        return this.position;
    }

    public Quaternionf rotation() {
        return this.rotation;
    }

}
