// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.server.packs.resources;

import java.util.HashMap;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.mojang.logging.LogUtils;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.profiling.ProfilerFiller;

import org.slf4j.Logger;

public abstract class SimpleJsonResourceReloadListener implements PreparableReloadListener {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final Gson gson;
    private final String directory;

    public SimpleJsonResourceReloadListener(Gson gson, String directory) {
        this.gson = gson;
        this.directory = directory;
    }

    protected abstract void m_5787_(Map<ResourceLocation, JsonElement> resources, ResourceManager manager, ProfilerFiller profiler);

    /**
     * Parsing and applying both run at once on the calling thread; the game's listener parses in a
     * background prepare step and applies later on the main thread.
     */
    @Override
    public void reloadFrom(ResourceManager manager) {
        Map<ResourceLocation, JsonElement> resources = new HashMap<>();
        for (Map.Entry<ResourceLocation, String> file : manager.listJson(directory).entrySet()) {
            try {
                JsonElement json = gson.fromJson(file.getValue(), JsonElement.class);
                if (json == null) throw new JsonParseException("empty file");
                resources.put(file.getKey(), json);
            } catch (RuntimeException e) {
                LOGGER.error("Couldn't parse data file {} from {}", file.getKey(), directory, e);
            }
        }
        m_5787_(resources, manager, new ProfilerFiller() { });
    }
}
