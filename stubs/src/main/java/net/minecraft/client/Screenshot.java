// Stand-in for Minecraft's client (net.minecraft.client), not served by any registry: writes the last painted frame as a PNG under screenshots/.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;

import javax.annotation.Nullable;
import javax.imageio.ImageIO;

import net.minecraft.network.chat.Component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Screenshot {
    private static final Logger LOGGER = LoggerFactory.getLogger(Screenshot.class);
    public static final String SCREENSHOT_DIR = "screenshots";

    private Screenshot() {
    }

    /** Writes gameDirectory/screenshots/name (a PNG) and tells the consumer how it went. */
    public static void grab(File gameDirectory, @Nullable String name, RenderTarget buffer,
            Consumer<Component> messageConsumer) {
        File dir = new File(gameDirectory, SCREENSHOT_DIR);
        String fileName = name != null ? name : "screenshot_" + System.currentTimeMillis() + ".png";
        File file = new File(dir, fileName);
        try {
            dir.mkdirs();
            ImageIO.write(buffer.image(), "png", file);
            messageConsumer.accept(Component.translatable("screenshot.success", file.getName()));
        } catch (IOException e) {
            LOGGER.warn("Couldn't save screenshot", e);
            messageConsumer.accept(Component.translatable("screenshot.failure", e.getMessage()));
        }
    }
}
