// Stand-in for Minecraft's client (net.minecraft.client), not served by any registry: the client options, key bindings included, saved to options.txt.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.tutorial.TutorialSteps;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Options {
    private static final Logger LOGGER = LoggerFactory.getLogger(Options.class);

    public final KeyMapping keyInventory = new KeyMapping("key.inventory", InputConstants.KEY_E, "key.categories.inventory");
    public final KeyMapping keyChat = new KeyMapping("key.chat", 84, "key.categories.multiplayer");
    public final KeyMapping keyCommand = new KeyMapping("key.command", 47, "key.categories.multiplayer");
    /**
     * Only three mappings here, unlike the game, which also binds movement, attack, use, the
     * hotbar slots and more.
     */
    public KeyMapping[] keyMappings = {this.keyInventory, this.keyChat, this.keyCommand};
    public boolean hideGui;
    public boolean pauseOnLostFocus = true;
    public TutorialSteps tutorialStep = TutorialSteps.MOVEMENT;
    private final OptionInstance<Integer> guiScale = new OptionInstance<>("options.guiScale", 0);
    private final OptionInstance<Double> notificationDisplayTime =
            new OptionInstance<>("options.notifications.display_time", 1.0);
    private final File optionsFile;

    /** Mods add their key mappings (RegisterKeyMappingsEvent), then the saved values are read. */
    public Options(Minecraft minecraft, File gameDirectory) {
        // The minecraft argument is not kept in this stub, unlike the game, which stores it.
        this.optionsFile = new File(gameDirectory, "options.txt");
        ModLoader.postEvent(new RegisterKeyMappingsEvent(this));
        this.load();
    }

    public OptionInstance<Integer> guiScale() {
        return this.guiScale;
    }

    public OptionInstance<Double> notificationDisplayTime() {
        return this.notificationDisplayTime;
    }

    public void setKey(KeyMapping mapping, InputConstants.Key key) {
        mapping.setKey(key);
        this.save();
    }

    public void load() {
        if (!this.optionsFile.exists()) {
            return;
        }
        try {
            for (String line : Files.readAllLines(this.optionsFile.toPath(), StandardCharsets.UTF_8)) {
                int colon = line.indexOf(':');
                if (colon < 0) {
                    continue;
                }
                String name = line.substring(0, colon);
                String value = line.substring(colon + 1);
                // Only four options and the key mappings are read here (and written by save),
                // where the game's options file holds many more settings.
                switch (name) {
                    case "guiScale" -> this.guiScale.set(Integer.parseInt(value));
                    case "pauseOnLostFocus" -> this.pauseOnLostFocus = Boolean.parseBoolean(value);
                    case "tutorialStep" -> this.tutorialStep = TutorialSteps.getByName(value);
                    case "notificationDisplayTime" -> this.notificationDisplayTime.set(Double.parseDouble(value));
                    default -> {
                        for (KeyMapping mapping : this.keyMappings) {
                            if (name.equals("key_" + mapping.getName())) {
                                mapping.setKey(InputConstants.getKey(value));
                            }
                        }
                    }
                }
            }
            KeyMapping.resetMapping();
        } catch (IOException | RuntimeException e) {
            LOGGER.error("Failed to load options", e);
        }
    }

    public void save() {
        List<String> lines = new ArrayList<>();
        lines.add("guiScale:" + this.guiScale.get());
        lines.add("pauseOnLostFocus:" + this.pauseOnLostFocus);
        lines.add("tutorialStep:" + this.tutorialStep.getName());
        lines.add("notificationDisplayTime:" + this.notificationDisplayTime.get());
        for (KeyMapping mapping : this.keyMappings) {
            lines.add("key_" + mapping.getName() + ":" + mapping.saveString());
        }
        try {
            Files.createDirectories(this.optionsFile.toPath().toAbsolutePath().getParent());
            Files.write(this.optionsFile.toPath(), lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOGGER.error("Failed to save options", e);
        }
    }
}
