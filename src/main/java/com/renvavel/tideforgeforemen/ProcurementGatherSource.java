/*
 * Describes one gather operation: the item it produces, the blocks it may be taken from, how many
 * items one gather yields, and an optional tool rule. The constructor validates and normalises
 * every field. As a result the planner can divide by expectedYield, and the source audit can walk
 * candidateSourceBlocks, without checking them again.
 */
package com.renvavel.tideforgeforemen;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/** A deterministic primitive gather or harvest operation. */
public record ProcurementGatherSource(ResourceLocation id, ResourceLocation item,
                                      Set<ResourceLocation> candidateSourceBlocks,
                                      int expectedYield,
                                      Optional<ResourceLocation> toolRuleId) {
    public ProcurementGatherSource(ResourceLocation id, ResourceLocation item,
                                   Set<ResourceLocation> candidateSourceBlocks,
                                   int expectedYield, Optional<ResourceLocation> toolRuleId) {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(item, "item");
        Objects.requireNonNull(candidateSourceBlocks, "candidateSourceBlocks");
        // Blocks are copied into an insertion-ordered set, so duplicates collapse and later
        // changes to the caller's set do not reach this record. The emptiness test runs on this
        // copy, so a set holding one block several times still passes.
        LinkedHashSet<ResourceLocation> blocks = new LinkedHashSet<>();
        for (ResourceLocation block : candidateSourceBlocks) {
            blocks.add(Objects.requireNonNull(block, "source block"));
        }
        if (blocks.isEmpty()) {
            throw new IllegalArgumentException("Gather source blocks may not be empty");
        }
        Set<ResourceLocation> frozenBlocks = Collections.unmodifiableSet(blocks);
        // Positive yield is required because the planner and the audit both divide by it.
        if (expectedYield <= 0) {
            throw new IllegalArgumentException("Expected gather yield must be positive");
        }
        // A null Optional is treated the same as no tool rule.
        Optional<ResourceLocation> normalizedToolRule = toolRuleId == null ? Optional.empty() : toolRuleId;
        this.id = id;
        this.item = item;
        this.candidateSourceBlocks = frozenBlocks;
        this.expectedYield = expectedYield;
        this.toolRuleId = normalizedToolRule;
    }

    /**
     * Convenience form that takes a nullable tool rule id and wraps it.
     */
    public ProcurementGatherSource(ResourceLocation id, ResourceLocation item,
                                   Set<ResourceLocation> candidateSourceBlocks,
                                   int expectedYield, ResourceLocation toolRuleId) {
        this(id, item, candidateSourceBlocks, expectedYield, Optional.ofNullable(toolRuleId));
    }
}
