/*
 * Validates and normalises a single procurement step at construction, so every instance holds
 * non-null ids, a positive output count and the shape its kind requires. The compact constructor
 * copies inputs and source blocks into insertion-ordered unmodifiable containers, then checks them
 * against the kind. The three static factories build the withdraw, recipe and gather shapes from
 * their sources.
 */
package com.renvavel.tideforgeforemen;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/** A concrete procurement operation with its inputs, workstation, sources and tool rule. */
public record ProcurementAction(ProcurementActionKind kind,
        ResourceLocation operationId, ResourceLocation outputItem, int outputCount,
        Map<ResourceLocation, Integer> consumedInputs, Optional<ResourceLocation> workstationId,
        Set<ResourceLocation> candidateSourceBlocks, Optional<ResourceLocation> toolRuleId) {
    /** Operation id used for withdrawals from linked stock. */
    public static final ResourceLocation LINKED_STOCKPILE =
            new ResourceLocation("tideforge_foremen", "linked_stockpile");

    public ProcurementAction {
        Objects.requireNonNull(kind, "kind");
        Objects.requireNonNull(operationId, "operationId");
        Objects.requireNonNull(outputItem, "outputItem");
        Objects.requireNonNull(consumedInputs, "consumedInputs");
        Objects.requireNonNull(candidateSourceBlocks, "candidateSourceBlocks");
        // Null Optionals become empty ones instead of being rejected, unlike the other reference
        // fields.
        workstationId = workstationId == null ? Optional.empty() : workstationId;
        toolRuleId = toolRuleId == null ? Optional.empty() : toolRuleId;
        if (outputCount <= 0) {
            throw new IllegalArgumentException("Action output must be positive");
        }
        // Copying first means later changes to the caller's map do not reach the record. A null or
        // non-positive count aborts with IllegalArgumentException before anything is stored.
        Map<ResourceLocation, Integer> inputs = new LinkedHashMap<>();
        consumedInputs.forEach((item, count) -> {
            Objects.requireNonNull(item, "consumed input item");
            if (count == null || count <= 0) {
                throw new IllegalArgumentException("Consumed input count must be positive");
            }
            inputs.put(item, count);
        });
        consumedInputs = Collections.unmodifiableMap(inputs);
        // Null source entries are rejected here by requireNonNull.
        Set<ResourceLocation> sources = new LinkedHashSet<>();
        candidateSourceBlocks.forEach(source -> sources.add(Objects.requireNonNull(source,
                "source block")));
        candidateSourceBlocks = Collections.unmodifiableSet(sources);
        // Shape rules by kind: CRAFT and SMELT need at least one input and may name no source
        // blocks or tool rule. GATHER needs at least one source and no inputs, but may keep a tool
        // rule. WITHDRAW allows no inputs, no sources and no tool rule.
        if (kind.transformsInputs()) {
            if (consumedInputs.isEmpty()) {
                throw new IllegalArgumentException("Craft and smelt actions require consumed inputs");
            }
            if (!candidateSourceBlocks.isEmpty() || toolRuleId.isPresent()) {
                throw new IllegalArgumentException("Recipe actions may not claim gather sources");
            }
        } else if (kind == ProcurementActionKind.GATHER) {
            if (!consumedInputs.isEmpty() || candidateSourceBlocks.isEmpty()) {
                throw new IllegalArgumentException("Gather actions require sources and no recipe inputs");
            }
        } else if (kind == ProcurementActionKind.WITHDRAW
                && (!consumedInputs.isEmpty() || !candidateSourceBlocks.isEmpty()
                || toolRuleId.isPresent())) {
            throw new IllegalArgumentException("Withdraw actions only move counted stock");
        }
    }

    /**
     * The count must be positive; zero or a negative count throws from the constructor.
     */
    static ProcurementAction withdraw(ResourceLocation item, int count) {
        return new ProcurementAction(ProcurementActionKind.WITHDRAW, LINKED_STOCKPILE, item,
                count, Map.of(), Optional.empty(), Set.of(), Optional.empty());
    }

    /**
     * Kind, id, output item and workstation come from the recipe, with no sources or tool rule.
     * For a CRAFT or SMELT kind, consumedInputs must be non-empty.
     */
    static ProcurementAction transform(ProcurementRecipe recipe, int outputCount,
            Map<ResourceLocation, Integer> consumedInputs) {
        return new ProcurementAction(recipe.kind(), recipe.id(), recipe.outputItem(), outputCount,
                consumedInputs, recipe.workstationId(), Set.of(), Optional.empty());
    }

    /**
     * The gather source supplies the id, item, candidate blocks and tool rule.
     */
    static ProcurementAction gather(ProcurementGatherSource source, int outputCount) {
        return new ProcurementAction(ProcurementActionKind.GATHER, source.id(), source.item(),
                outputCount, Map.of(), Optional.empty(), source.candidateSourceBlocks(),
                source.toolRuleId());
    }
}
