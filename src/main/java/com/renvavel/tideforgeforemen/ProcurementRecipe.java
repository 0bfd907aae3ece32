/*
 * Describes one operation that consumes inputs: its kind, the item and count one batch produces,
 * the items one batch consumes, and an optional workstation. The constructor validates and copies
 * everything, so the planner can divide by outputCount and scale inputs without checking them
 * again. The inputs keep the caller's order, which is the order the planner later satisfies them
 * in.
 */
package com.renvavel.tideforgeforemen;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/** Data for one deterministic craft or smelt operation. */
public record ProcurementRecipe(ResourceLocation id,
                                ProcurementActionKind kind,
                                ResourceLocation outputItem,
                                int outputCount,
                                Map<ResourceLocation, Integer> inputs,
                                Optional<ResourceLocation> workstationId) {
    public ProcurementRecipe(ResourceLocation id, ProcurementActionKind kind, ResourceLocation outputItem,
                             int outputCount, Map<ResourceLocation, Integer> inputs,
                             Optional<ResourceLocation> workstationId) {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(kind, "kind");
        Objects.requireNonNull(outputItem, "outputItem");
        Objects.requireNonNull(inputs, "inputs");
        Optional<ResourceLocation> safeWorkstation = workstationId == null ? Optional.empty() : workstationId;

        // The null checks above run first, so a null kind fails with NullPointerException before
        // this test is reached.
        if (!kind.transformsInputs()) {
            throw new IllegalArgumentException("Recipes must be CRAFT or SMELT actions");
        }
        if (outputCount <= 0) {
            throw new IllegalArgumentException("Recipe output must be positive");
        }
        // Inputs must be non-empty, with every count positive. Unlike the planner's deficit map, a
        // zero count here is an error rather than being dropped.
        Map<ResourceLocation, Integer> copiedInputs = positiveCounts(inputs, "recipe input");
        if (copiedInputs.isEmpty()) {
            throw new IllegalArgumentException("Recipe inputs may not be empty");
        }

        this.id = id;
        this.kind = kind;
        this.outputItem = outputItem;
        this.outputCount = outputCount;
        this.inputs = copiedInputs;
        this.workstationId = safeWorkstation;
    }

    /**
     * Convenience form that takes a nullable workstation id and wraps it.
     */
    public ProcurementRecipe(ResourceLocation id, ProcurementActionKind kind, ResourceLocation outputItem,
                             int outputCount, Map<ResourceLocation, Integer> inputs,
                             ResourceLocation workstationId) {
        this(id, kind, outputItem, outputCount, inputs, Optional.ofNullable(workstationId));
    }

    /**
     * Copies into an unmodifiable insertion-ordered map, rejecting null items and null or
     * non-positive counts.
     */
    private static Map<ResourceLocation, Integer> positiveCounts(Map<ResourceLocation, Integer> source,
                                                                 String label) {
        LinkedHashMap<ResourceLocation, Integer> copy = new LinkedHashMap<>();
        source.forEach((item, count) -> {
            Objects.requireNonNull(item, label + " item");
            if (count == null || count <= 0) {
                throw new IllegalArgumentException(label + " count must be positive");
            }
            copy.put(item, count);
        });
        return Collections.unmodifiableMap(copy);
    }
}
