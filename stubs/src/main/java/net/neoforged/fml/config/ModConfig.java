// Stand-in for NeoForge's mod loader FML (net.neoforged.fml.config), not served by any registry: one registered config file of a mod.
package net.neoforged.fml.config;

import java.nio.file.Path;

import javax.annotation.Nullable;

import net.neoforged.fml.ModContainer;

/** A config a mod registered: its type, spec and file name (relative to the config folder). */
public class ModConfig {
    private final Type type;
    private final IConfigSpec spec;
    private final ModContainer container;
    private final String fileName;
    /** The file it was loaded from, and its text as last read, so the watcher sees changes. */
    @Nullable Path fullPath;
    @Nullable String loadedText;

    ModConfig(Type type, IConfigSpec spec, ModContainer container, String fileName) {
        this.type = type;
        this.spec = spec;
        this.container = container;
        this.fileName = fileName;
    }

    public Type getType() {
        return type;
    }

    public String getFileName() {
        return fileName;
    }

    public IConfigSpec getSpec() {
        return spec;
    }

    public String getModId() {
        return container.getModId();
    }

    @Nullable
    public Path getFullPath() {
        return fullPath;
    }

    ModContainer container() {
        return container;
    }

    /**
     * COMMON and CLIENT configs load with the mod (CLIENT on the client only), SERVER configs when a
     * world's server starts, from its serverconfig folder.
     */
    public enum Type {
        COMMON,
        CLIENT,
        SERVER
    }
}
