// Stand-in for NeoForge's mod loader FML (net.neoforged.fml), not served by any registry: the mods reported loaded.
package net.neoforged.fml;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;

import net.neoforged.neoforgespi.language.IModInfo;

/**
 * spell_atlas, neoforge, minecraft, irons_spellbooks and arcaneframework are always loaded; another
 * mod id only when the system property standin.mods (a comma list, e.g. jade,curios) names it.
 */
public class ModList {
    private static final Map<String, String> NAMES = Map.of(
            "spell_atlas", "Spell Atlas",
            "neoforge", "NeoForge",
            "minecraft", "Minecraft",
            "irons_spellbooks", "Iron's Spells 'n Spellbooks",
            "arcaneframework", "Arcane Framework");
    private static ModList instance;

    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    private ModList() {
        for (String id : new String[] {"spell_atlas", "neoforge", "minecraft", "irons_spellbooks", "arcaneframework"}) {
            add(id);
        }
        for (String id : System.getProperty("standin.mods", "").split(",")) {
            if (!id.isBlank()) add(id.strip());
        }
    }

    private void add(String id) {
        String name = NAMES.getOrDefault(id, id);
        mods.putIfAbsent(id, new ModContainer(new Info(id, name)));
    }

    public static ModList get() {
        if (instance == null) instance = new ModList();
        return instance;
    }

    public boolean isLoaded(String modId) {
        return mods.containsKey(modId);
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(mods.get(modId));
    }

    public void forEachModContainer(BiConsumer<String, ModContainer> action) {
        mods.forEach(action);
    }

    /** Every loaded mod's container, in load order. */
    Collection<ModContainer> containers() {
        return mods.values();
    }

    /** The display name given in the mod's neoforge.mods.toml replaces the built-in one. */
    void setDisplayName(String modId, String displayName) {
        ModContainer container = mods.get(modId);
        if (container != null) ((Info) container.getModInfo()).displayName = displayName;
    }

    private static final class Info implements IModInfo {
        private final String modId;
        private String displayName;

        Info(String modId, String displayName) {
            this.modId = modId;
            this.displayName = displayName;
        }

        @Override
        public String getModId() {
            return modId;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }
    }
}
