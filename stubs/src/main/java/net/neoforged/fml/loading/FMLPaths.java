// Stand-in for NeoForge's mod loader FML (net.neoforged.fml.loading), not served by any registry: the game and config folders.
package net.neoforged.fml.loading;

import java.nio.file.Path;

/**
 * The game folder (the working directory until loadAbsolutePaths names another) and the config
 * folder inside it.
 */
public enum FMLPaths {
    GAMEDIR(""),
    CONFIGDIR("config");

    private static Path root = Path.of("").toAbsolutePath().normalize();

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    /** Points every path at a new game folder (the start and tests pick a scratch folder). */
    public static void loadAbsolutePaths(Path rootPath) {
        root = rootPath.toAbsolutePath().normalize();
    }

    public Path get() {
        return relative.isEmpty() ? root : root.resolve(relative);
    }
}
