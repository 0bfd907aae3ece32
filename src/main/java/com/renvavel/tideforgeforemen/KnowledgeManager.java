/*
 * Loads knowledge cards from JSON under tideforge_foremen/knowledge on each resource reload and
 * serves them by mod id. m_5787_ parses every file, logs and drops the ones that fail, and
 * publishes the rest as one map through a volatile field. Readers therefore see either the old set
 * or the new one, never a half-built map. forMod and all only read that field, and it stays empty
 * until the first reload.
 */
package com.renvavel.tideforgeforemen;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.GsonHelper;
import net.minecraft.util.profiling.ProfilerFiller;

import org.slf4j.Logger;

public final class KnowledgeManager extends SimpleJsonResourceReloadListener {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Gson GSON = new GsonBuilder().create();
    public static final KnowledgeManager INSTANCE = new KnowledgeManager();
    private volatile Map<ResourceLocation, KnowledgeEntry> entries = Map.of();

    private KnowledgeManager() {
        super(GSON, "tideforge_foremen/knowledge");
    }

    @Override
    protected void m_5787_(Map<ResourceLocation, JsonElement> reviewed, ResourceManager resources, ProfilerFiller profiler) {
        Map<ResourceLocation, KnowledgeEntry> next = new LinkedHashMap<>();
        reviewed.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> {
                    // A card that is not a JSON object or fails parse throws a RuntimeException.
                    // The error is logged with the card id and the card is skipped, so the other
                    // cards still load.
                    try {
                        next.put(entry.getKey(), parse(entry.getKey(), entry.getValue().getAsJsonObject()));
                    } catch (RuntimeException exception) {
                        LOGGER.error("Rejected Foremen knowledge card {}", entry.getKey(), exception);
                    }
                });
        // Map.copyOf makes the published map unmodifiable, so all() can return its values view
        // without callers changing the loaded set.
        entries = Map.copyOf(next);
        LOGGER.info("Loaded {} Tideforge Foremen knowledge cards", next.size());
    }

    public Collection<KnowledgeEntry> forMod(String modId) {
        return entries.values().stream().filter(entry -> entry.modId().equals(modId)).toList();
    }

    public Collection<KnowledgeEntry> all() {
        return entries.values();
    }

    /**
     * mod_id is read without a default and must not be blank after trimming. title falls back to
     * mod_id, specialty to builder, summary to empty and adapter_status to knowledge_only. A blank
     * manual gives null, while a non-blank manual that does not parse as a resource location
     * rejects the card. Every element of warnings must be a string, or getAsString throws and the
     * card is dropped.
     */
    private static KnowledgeEntry parse(ResourceLocation id, JsonObject json) {
        String modId = GsonHelper.m_13906_(json, "mod_id").trim();
        if (modId.isEmpty()) throw new IllegalArgumentException("mod_id is empty");
        String manualText = GsonHelper.m_13851_(json, "manual", "").trim();
        ResourceLocation manual = manualText.isEmpty() ? null : ResourceLocation.m_135820_(manualText);
        if (!manualText.isEmpty() && manual == null) throw new IllegalArgumentException("Invalid manual id " + manualText);
        List<String> warnings = new ArrayList<>();
        for (JsonElement warning : GsonHelper.m_13832_(json, "warnings", new JsonArray())) {
            warnings.add(warning.getAsString());
        }
        return new KnowledgeEntry(id, modId,
                GsonHelper.m_13851_(json, "title", modId),
                ForemanSpecialty.fromId(GsonHelper.m_13851_(json, "specialty", "builder")),
                GsonHelper.m_13851_(json, "summary", ""),
                manual,
                List.copyOf(warnings),
                GsonHelper.m_13851_(json, "adapter_status", "knowledge_only"));
    }
}
