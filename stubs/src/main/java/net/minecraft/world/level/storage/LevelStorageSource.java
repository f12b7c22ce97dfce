// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.storage), not served by any registry: the saves folder holding one folder per world.
package net.minecraft.world.level.storage;

import java.nio.file.Files;
import java.nio.file.Path;

public class LevelStorageSource {
    private final Path baseDir;

    public LevelStorageSource(Path baseDir) {
        this.baseDir = baseDir;
    }

    public static LevelStorageSource createDefault(Path savesDir) {
        return new LevelStorageSource(savesDir);
    }

    public Path getBaseDir() {
        return baseDir;
    }

    public boolean levelExists(String name) {
        return Files.isDirectory(baseDir.resolve(name));
    }
}
