/*
 * Checks whether a finished plan can be carried out from what has been observed. audit walks the
 * plan's actions once. Each gather action draws whole yields from a shared tally of observed
 * source blocks, and each smelt action adds batches. The resulting fuel need is compared with the
 * coal and charcoal in inventory, and any shortfall is drawn from coal source blocks as well. The
 * result is a Verdict giving the missing blocks per item and the missing fuel.
 */
package com.renvavel.tideforgeforemen;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

/**
 * Read-only check that a returned procurement bill can be supplied by observed source blocks.
 *
 * <p>Only {@link ProcurementActionKind#GATHER} actions consume source blocks, and smelting is audited
 * as coal-or-charcoal fuel.</p>
 */
public final class ProcurementSourceAudit {
    private static final ResourceLocation COAL = id("minecraft:coal");
    private static final ResourceLocation CHARCOAL = id("minecraft:charcoal");
    private static final int VANILLA_SMELTS_PER_FUEL = 8;

    /** Immutable physical-source shortfall, if any. */
    public record Verdict(boolean sufficient, Map<ResourceLocation, Integer> missingSourceBlocks,
                          int smeltBatches, int missingFuelItems) {
        /**
         * Negative counts are clamped to zero, and the missing map is copied in its insertion
         * order.
         */
        public Verdict(boolean sufficient, Map<ResourceLocation, Integer> missingSourceBlocks,
                       int smeltBatches, int missingFuelItems) {
            LinkedHashMap<ResourceLocation, Integer> source =
                    new LinkedHashMap<>(Objects.requireNonNull(missingSourceBlocks, "missingSourceBlocks"));
            this.sufficient = sufficient;
            this.missingSourceBlocks = Collections.unmodifiableMap(source);
            this.smeltBatches = Math.max(0, smeltBatches);
            this.missingFuelItems = Math.max(0, missingFuelItems);
        }

        /**
         * Names only the first missing entry, which is the item of the earliest gather action that
         * fell short. Fuel is reported only when no block is missing.
         */
        public String summary() {
            if (sufficient) {
                return "observed loaded sources cover the planned bill";
            }
            if (!missingSourceBlocks.isEmpty()) {
                Map.Entry<ResourceLocation, Integer> first = missingSourceBlocks.entrySet().iterator().next();
                return "needs " + first.getValue() + " more source block(s) for " + first.getKey();
            }
            return "needs " + missingFuelItems + " more real coal or charcoal item(s)";
        }
    }

    private ProcurementSourceAudit() {
    }

    public static Verdict audit(ProcurementPlan plan,
                                Map<ResourceLocation, Integer> observedSourceBlocks,
                                Map<ResourceLocation, Integer> observedInventory) {
        Objects.requireNonNull(plan, "plan");
        // Both observations are read leniently: a null map becomes empty, and null or non-positive
        // entries are ignored. sources is consumed as actions are walked, so earlier gathers claim
        // blocks first.
        LinkedHashMap<ResourceLocation, Integer> sources = nonnegative(observedSourceBlocks);
        Map<ResourceLocation, Integer> inventory = nonnegative(observedInventory);
        LinkedHashMap<ResourceLocation, Integer> missing = new LinkedHashMap<>();
        int smeltBatches = 0;

        for (ProcurementAction action : plan.actions()) {
            if (action.kind() == ProcurementActionKind.SMELT) {
                ProcurementRecipe recipe = ForemanProcurementCatalogs.recipe(action.operationId());
                // Batches round up, so 20 items from a recipe making 1 per batch add 20. A smelt
                // whose recipe cannot be found adds nothing.
                if (recipe != null && recipe.outputCount() > 0) {
                    smeltBatches += ceilDiv(action.outputCount(), recipe.outputCount());
                }
                continue;
            }
            if (action.kind() != ProcurementActionKind.GATHER) {
                continue;
            }
            ProcurementGatherSource source = ForemanProcurementCatalogs.gatherSource(action.operationId());
            // A gather whose source cannot be found counts its whole output as missing.
            if (source == null) {
                missing.merge(action.outputItem(), action.outputCount(), Integer::sum);
                continue;
            }
            // Yields round up: 10 items at 4 per yield take 3 yields, and each yield uses one
            // source block.
            int remainingYields = ceilDiv(action.outputCount(), source.expectedYield());
            int unserved = consumeSources(sources, source, remainingYields);
            if (unserved > 0) {
                missing.merge(action.outputItem(), unserved, Integer::sum);
            }
        }

        // For example, 9 batches need 2 fuel items; with 1 coal held, the shortfall is 1.
        int neededFuel = ceilDiv(smeltBatches, VANILLA_SMELTS_PER_FUEL);
        int realFuel = inventory.getOrDefault(COAL, 0) + inventory.getOrDefault(CHARCOAL, 0);
        int missingFuel = Math.max(0, neededFuel - realFuel);
        if (missingFuel > 0) {
            // The shortfall is passed directly as the yield count, so each missing fuel item takes
            // one block. These blocks come only from what the gather actions left unclaimed.
            ProcurementGatherSource coalSource = ForemanProcurementCatalogs.SURVIVAL_V1
                    .gatherSourcesFor(COAL).stream().findFirst().orElse(null);
            if (coalSource != null) {
                missingFuel = consumeSources(sources, coalSource, missingFuel);
            }
        }
        return new Verdict(missing.isEmpty() && missingFuel == 0, missing, smeltBatches, missingFuel);
    }

    /**
     * Works through the candidates in sorted order, so the result does not depend on the set's
     * order, and returns how many yields could not be served. For example, 5 needed from a:3 and
     * b:4 leaves b:2 and returns 0.
     */
    private static int consumeSources(Map<ResourceLocation, Integer> remainingSources,
                                      ProcurementGatherSource source,
                                      int yieldsRequired) {
        int remaining = Math.max(0, yieldsRequired);
        for (ResourceLocation block : source.candidateSourceBlocks().stream().sorted().toList()) {
            int available = remainingSources.getOrDefault(block, 0);
            int used = Math.min(remaining, available);
            remaining -= used;
            // An exhausted block is removed. This also covers a candidate with no entry, where
            // used and available are both zero.
            if (used == available) {
                remainingSources.remove(block);
            } else {
                remainingSources.put(block, available - used);
            }
            if (remaining == 0) {
                break;
            }
        }
        return remaining;
    }

    private static LinkedHashMap<ResourceLocation, Integer> nonnegative(Map<ResourceLocation, Integer> source) {
        LinkedHashMap<ResourceLocation, Integer> copy = new LinkedHashMap<>();
        if (source == null) {
            return copy;
        }
        source.forEach((item, count) -> {
            if (item != null && count != null && count > 0) {
                copy.put(item, count);
            }
        });
        return copy;
    }

    /**
     * Treats a negative required as zero and does the rounding sum in long.
     */
    private static int ceilDiv(int required, int batchOutput) {
        return (int) (((long) Math.max(0, required) + batchOutput - 1L) / batchOutput);
    }

    private static ResourceLocation id(String value) {
        return new ResourceLocation(value);
    }
}
