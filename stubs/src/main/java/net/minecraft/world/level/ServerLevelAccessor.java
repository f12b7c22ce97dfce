// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level), not served by any registry: a server-side level, as mob spawning is handed it.
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;

public interface ServerLevelAccessor {
    ServerLevel getLevel();
}
