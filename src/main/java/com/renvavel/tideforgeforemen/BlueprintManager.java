/*
 * Holds the foreman blueprint library, rebuilt on each data reload. Procedurally generated plans
 * are loaded first, then every JSON file from the foreman_blueprints resource folder is parsed on
 * top of them. The finished map then replaces the shared one in a single assignment. Callers read
 * through the single INSTANCE with get and all, and they see either the previous map or the new
 * one, never a half-built one.
 */
package com.renvavel.tideforgeforemen;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.mojang.logging.LogUtils;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

import org.slf4j.Logger;

public final class BlueprintManager extends SimpleJsonResourceReloadListener {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Gson GSON = new GsonBuilder().create();
    public static final BlueprintManager INSTANCE = new BlueprintManager();
    /**
     * Starts empty, so lookups made before the first reload find nothing; volatile makes the
     * swapped-in map visible to other threads.
     */
    private volatile Map<ResourceLocation, BlueprintDefinition> blueprints = Map.of();

    private BlueprintManager() {
        super(GSON, "foreman_blueprints");
    }

    @Override
    protected void m_5787_(Map<ResourceLocation, JsonElement> resources, ResourceManager manager, ProfilerFiller profiler) {
        Map<ResourceLocation, BlueprintDefinition> next = new LinkedHashMap<>();
        // Normal datapack IDs intentionally override same-named procedural plans.
        for (BlueprintDefinition generated : ProceduralBuildingCatalog.generated()) {
            next.put(generated.id(), generated);
        }
        int generatedCount = next.size();
        // Sorting by ID makes rejections get logged in a stable order. A file that fails to parse
        // or is not a JSON object is logged and skipped while the rest still load.
        resources.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> {
                    try {
                        next.put(entry.getKey(), BlueprintDefinition.parse(entry.getKey(), entry.getValue().getAsJsonObject()));
                    } catch (RuntimeException e) {
                        LOGGER.error("Rejected Foremen blueprint {}", entry.getKey(), e);
                    }
                });
        blueprints = Map.copyOf(next);
        LOGGER.info("Loaded {} Tideforge Foremen blueprints ({} procedural variants, {} authored plans)",
                next.size(), generatedCount, next.size() - generatedCount);
    }

    public Optional<BlueprintDefinition> get(ResourceLocation id) {
        return Optional.ofNullable(blueprints.get(id));
    }

    public Collection<BlueprintDefinition> all() {
        return blueprints.values();
    }
}
