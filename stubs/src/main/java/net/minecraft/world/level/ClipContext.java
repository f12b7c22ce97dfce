// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level), not served by any registry: a ray from one point to another.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import javax.annotation.Nullable;

public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, @Nullable Entity entity) {
        this.from = from;
        this.to = to;
    }

    public Vec3 getFrom() {
        return from;
    }

    public Vec3 getTo() {
        return to;
    }

    /** Which block shape stops the ray; the host has only full and empty blocks, so all stop at solid blocks. */
    public enum Block {
        COLLIDER, OUTLINE, VISUAL, FALLDAMAGE_RESETTING
    }

    /** Fluids never stop the ray here: the host's world holds none. */
    public enum Fluid {
        NONE, SOURCE_ONLY, ANY, WATER
    }
}
