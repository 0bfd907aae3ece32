/*
 * Holds the alternatives for obtaining an item: recipes keyed by the item they output, and gather
 * sources keyed by the item they yield. fixed builds both indexes once and keeps each key's
 * entries in the order they were supplied, so a planner that tries alternatives first to last
 * picks the same one on every run. Looking up an item with no entries returns an empty list rather
 * than null.
 */
package com.renvavel.tideforgeforemen;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

/** Read-only, deterministic source of procurement alternatives. */
public interface ProcurementCatalog {
    List<ProcurementRecipe> recipesFor(ResourceLocation outputItem);

    List<ProcurementGatherSource> gatherSourcesFor(ResourceLocation item);

    /**
     * A null collection or null element fails fast with NullPointerException. Entries with the
     * same output are not merged, so two recipes for one item both stay in its list, in input
     * order.
     */
    static ProcurementCatalog fixed(Collection<ProcurementRecipe> recipes,
                                    Collection<ProcurementGatherSource> gatherSources) {
        Objects.requireNonNull(recipes, "recipes");
        Objects.requireNonNull(gatherSources, "gatherSources");
        LinkedHashMap<ResourceLocation, List<ProcurementRecipe>> recipeIndex = new LinkedHashMap<>();
        for (ProcurementRecipe recipe : recipes) {
            Objects.requireNonNull(recipe, "recipe");
            recipeIndex.computeIfAbsent(recipe.outputItem(), ignored -> new ArrayList<>()).add(recipe);
        }
        LinkedHashMap<ResourceLocation, List<ProcurementGatherSource>> sourceIndex = new LinkedHashMap<>();
        for (ProcurementGatherSource source : gatherSources) {
            Objects.requireNonNull(source, "gather source");
            sourceIndex.computeIfAbsent(source.item(), ignored -> new ArrayList<>()).add(source);
        }
        Map<ResourceLocation, List<ProcurementRecipe>> frozenRecipes = freeze(recipeIndex);
        Map<ResourceLocation, List<ProcurementGatherSource>> frozenSources = freeze(sourceIndex);
        return new ProcurementCatalog() {
            @Override
            public List<ProcurementRecipe> recipesFor(ResourceLocation outputItem) {
                return frozenRecipes.getOrDefault(outputItem, List.of());
            }

            @Override
            public List<ProcurementGatherSource> gatherSourcesFor(ResourceLocation item) {
                return frozenSources.getOrDefault(item, List.of());
            }
        };
    }

    /**
     * Each list is copied into an unmodifiable one, and then the map itself is copied, so callers
     * cannot alter what the catalog returns.
     */
    private static <T> Map<ResourceLocation, List<T>> freeze(Map<ResourceLocation, List<T>> values) {
        LinkedHashMap<ResourceLocation, List<T>> frozen = new LinkedHashMap<>();
        values.forEach((key, list) -> frozen.put(key, List.copyOf(list)));
        return Map.copyOf(frozen);
    }
}
