// Stand-in for Minecraft 1.21.1 (net.minecraft.server.packs.resources), not served by any registry: reads every JSON file under data/*/<folder>/ on a reload.
package net.minecraft.server.packs.resources;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.profiling.ProfilerFiller;

import org.slf4j.Logger;

/**
 * data/&lt;namespace&gt;/&lt;directory&gt;/&lt;path&gt;.json becomes the entry &lt;namespace&gt;:&lt;path&gt;
 * (the topmost pack's file wins); apply gets them all. A file that is not JSON is logged and left out.
 */
public abstract class SimpleJsonResourceReloadListener implements PreparableReloadListener {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String SUFFIX = ".json";

    private final Gson gson;
    private final String directory;

    protected SimpleJsonResourceReloadListener(Gson gson, String directory) {
        this.gson = gson;
        this.directory = directory;
    }

    @Override
    public void reload(ResourceManager manager) {
        // Prepare and apply are both handed a null profiler here, unlike Minecraft, which runs the
        // two stages separately and gives each a real ProfilerFiller.
        apply(prepare(manager, null), manager, null);
    }

    protected Map<ResourceLocation, JsonElement> prepare(ResourceManager manager, ProfilerFiller profiler) {
        Map<ResourceLocation, JsonElement> out = new HashMap<>();
        for (Map.Entry<ResourceLocation, Resource> file : manager.listResources(directory, id -> id.getPath().endsWith(SUFFIX)).entrySet()) {
            ResourceLocation location = file.getKey();
            String path = location.getPath();
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(location.getNamespace(),
                    path.substring(directory.length() + 1, path.length() - SUFFIX.length()));
            try (Reader reader = file.getValue().openAsReader()) {
                JsonElement json = gson.fromJson(reader, JsonElement.class);
                if (json == null) throw new JsonParseException("empty file");
                out.put(id, json);
            } catch (IOException | RuntimeException e) {
                LOGGER.error("Couldn't parse data file {} from {}", id, location, e);
            }
        }
        return out;
    }

    protected abstract void apply(Map<ResourceLocation, JsonElement> files, ResourceManager manager, ProfilerFiller profiler);
}
