// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.storage), not served by any registry: a folder or file inside the world folder.
package net.minecraft.world.level.storage;

public class LevelResource {
    public static final LevelResource ROOT = new LevelResource(".");
    public static final LevelResource DATAPACK_DIR = new LevelResource("datapacks");

    private final String id;

    private LevelResource(String id) {
        this.id = id;
    }

    /** The path inside the world folder, as MinecraftServer.getWorldPath resolves it. */
    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return "/" + id;
    }
}
