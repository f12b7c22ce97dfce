// Stand-in for NeoForge's client (net.neoforged.neoforge.client.gui), not served by any registry: the generic config screen: each of the mod's config files with its values, read from disk.
package net.neoforged.neoforge.client.gui;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.config.ModConfigs;

public class ConfigurationScreen extends Screen {
    private final ModContainer mod;
    private final Screen parent;
    private final List<Component> lines = new ArrayList<>();
    private int scroll;

    public ConfigurationScreen(ModContainer mod, Screen parent) {
        super(Component.literal(mod.getModInfo().getDisplayName() + " Configuration"));
        this.mod = mod;
        this.parent = parent;
    }

    /** Lists the mod's config files by type, each followed by its "key = value" lines. */
    @Override
    protected void init() {
        // This stub shows only the file's non-comment lines as read-only text, unlike NeoForge,
        // whose screen gives each config type editable widgets for its values.
        this.lines.clear();
        for (ModConfig.Type type : ModConfig.Type.values()) {
            for (ModConfig config : ModConfigs.getConfigSet(type)) {
                if (!config.getModId().equals(this.mod.getModId())) {
                    continue;
                }
                this.lines.add(Component.literal(type.name().toLowerCase() + ": " + config.getFileName()));
                Path path = config.getFullPath();
                try {
                    if (path != null && Files.exists(path)) {
                        for (String line : Files.readAllLines(path)) {
                            String trimmed = line.trim();
                            if (!trimmed.isEmpty() && !trimmed.startsWith("#")) {
                                this.lines.add(Component.literal("  " + trimmed));
                            }
                        }
                    }
                } catch (IOException e) {
                    this.lines.add(Component.literal("  (" + e.getMessage() + ")"));
                }
            }
        }
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.drawCenteredString(this.font, this.title, this.width / 2, 8, 0xFFFFFF);
        int y = 24 - this.scroll * 10;
        guiGraphics.enableScissor(0, 20, this.width, this.height);
        for (Component line : this.lines) {
            guiGraphics.drawString(this.font, line, 12, y, 0xFFE0E0E0);
            y += 10;
        }
        guiGraphics.disableScissor();
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        this.scroll = Math.max(0, Math.min(Math.max(0, this.lines.size() - 1), this.scroll - (int) Math.signum(scrollY)));
        return true;
    }

    @Override
    public void onClose() {
        this.minecraft.setScreen(this.parent);
    }
}
