// Stand-in for NeoForge's mod loader FML (net.neoforged.fml.config), not served by any registry: a config's shape, which corrects and receives the loaded file.
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.CommentedConfig;

import javax.annotation.Nullable;

/** The shape of a config file: the loader corrects a read file with it and then hands it over. */
public interface IConfigSpec {
    /** Puts a freshly read file in shape: missing or invalid values get their defaults, unknown entries go, comments are set. */
    void correct(CommentedConfig config);

    /** The loaded file the values read from and write to; null when it is unloaded. */
    void acceptConfig(@Nullable ILoadedConfig config);

    /** A config read from its file, which save() writes back. */
    interface ILoadedConfig {
        CommentedConfig config();

        void save();
    }
}
