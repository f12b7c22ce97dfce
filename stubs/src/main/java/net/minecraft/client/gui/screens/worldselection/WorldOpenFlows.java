// Stand-in for Minecraft's client (net.minecraft.client.gui.screens.worldselection), not served by any registry: opens or creates a world in saves/ and joins it through the integrated server.
package net.minecraft.client.gui.screens.worldselection;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.storage.LevelStorageSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorldOpenFlows {
    private static final Logger LOGGER = LoggerFactory.getLogger(WorldOpenFlows.class);

    private final Minecraft minecraft;
    private final LevelStorageSource levelSource;

    public WorldOpenFlows(Minecraft minecraft, LevelStorageSource levelSource) {
        this.minecraft = minecraft;
        this.levelSource = levelSource;
    }

    /**
     * Makes the world's folder and joins it. The world is always the stand-in server's flat
     * platform, so the settings, options and dimensions are not used.
     */
    public void createFreshLevel(String levelName, LevelSettings levelSettings, WorldOptions worldOptions,
            Function<RegistryAccess, WorldDimensions> dimensionsGetter, @Nullable Screen lastScreen) {
        Path dir = this.levelSource.getBaseDir().resolve(levelName);
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            LOGGER.error("Failed to create world folder {}", dir, e);
            this.minecraft.setScreen(lastScreen);
            return;
        }
        this.minecraft.doWorldLoad(dir);
    }

    /** Joins the saved world; onFail runs when it cannot be opened. */
    public void openWorld(String worldName, Runnable onFail) {
        if (!this.levelSource.levelExists(worldName)) {
            onFail.run();
            return;
        }
        this.minecraft.doWorldLoad(this.levelSource.getBaseDir().resolve(worldName));
    }
}
