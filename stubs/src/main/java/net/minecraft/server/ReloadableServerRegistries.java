// Stand-in for Minecraft 1.21.1 (net.minecraft.server), not served by any registry: the data-driven registries a datapack reload refills (loot tables).
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.storage.loot.LootTable;

import org.slf4j.Logger;

public class ReloadableServerRegistries {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Loot tables read from data/&lt;namespace&gt;/loot_table/&lt;path&gt;.json at each reload. */
    public static class Holder {
        private static final String FOLDER = "loot_table";
        private Map<ResourceLocation, LootTable> lootTables = Map.of();

        /** The table, or LootTable.EMPTY when no pack has it. */
        public LootTable getLootTable(ResourceKey<LootTable> key) {
            return lootTables.getOrDefault(key.location(), LootTable.EMPTY);
        }

        /**
         * Only loot tables are read here, and none is validated, unlike the game, whose reload
         * also loads predicates and item modifiers and logs validation problems in the tables.
         */
        void reload(ResourceManager manager) {
            Map<ResourceLocation, LootTable> tables = new HashMap<>();
            for (Map.Entry<ResourceLocation, Resource> file : manager.listResources(FOLDER, id -> id.getPath().endsWith(".json")).entrySet()) {
                String path = file.getKey().getPath();
                ResourceLocation id = ResourceLocation.fromNamespaceAndPath(file.getKey().getNamespace(),
                        path.substring(FOLDER.length() + 1, path.length() - ".json".length()));
                try (Reader reader = file.getValue().openAsReader()) {
                    JsonElement json = JsonParser.parseReader(reader);
                    tables.put(id, LootTable.fromJson(json.getAsJsonObject()));
                } catch (IOException | RuntimeException e) {
                    LOGGER.error("Couldn't parse loot table {}", id, e);
                }
            }
            lootTables = tables;
        }
    }
}
