/*
 * Carries the result of planning: the actions to perform in order, the deficits that could not be
 * met with a reason for each, and produced items left over. The constructor copies every
 * collection into an unmodifiable one. It rejects null keys, non-positive counts and blank
 * reasons, so later readers such as the source audit can use the values without checking them
 * again.
 */
package com.renvavel.tideforgeforemen;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

/** Immutable output of procurement planning. */
public record ProcurementPlan(List<ProcurementAction> actions,
                              Map<ResourceLocation, Integer> unresolved,
                              Map<ResourceLocation, String> blockedReasons,
                              Map<ResourceLocation, Integer> surplus) {
    public ProcurementPlan(List<ProcurementAction> actions,
                           Map<ResourceLocation, Integer> unresolved,
                           Map<ResourceLocation, String> blockedReasons,
                           Map<ResourceLocation, Integer> surplus) {
        List<ProcurementAction> copiedActions = List.copyOf(Objects.requireNonNull(actions, "actions"));
        Map<ResourceLocation, Integer> copiedUnresolved = immutableCounts(unresolved, "unresolved");
        Map<ResourceLocation, String> copiedReasons = immutableReasons(blockedReasons);
        Map<ResourceLocation, Integer> copiedSurplus = immutableCounts(surplus, "surplus");
        // Every unresolved item must have a reason. The reverse is not required, so blockedReasons
        // may also name items that are not unresolved.
        if (!copiedReasons.keySet().containsAll(copiedUnresolved.keySet())) {
            throw new IllegalArgumentException("Every unresolved item requires a blocked reason");
        }
        this.actions = copiedActions;
        this.unresolved = copiedUnresolved;
        this.blockedReasons = copiedReasons;
        this.surplus = copiedSurplus;
    }

    /**
     * True when every requested deficit was planned.
     */
    public boolean complete() {
        return unresolved.isEmpty();
    }

    /**
     * Counts the actions of one kind by scanning the list; for example, two withdrawals and one
     * gather give 1 for GATHER.
     */
    public int actionCount(ProcurementActionKind kind) {
        return (int) actions.stream().filter(action -> action.kind() == kind).count();
    }

    /**
     * The copy keeps the caller's iteration order. A zero count is an error here, whereas the
     * planner silently drops zero deficits before this point.
     */
    private static Map<ResourceLocation, Integer> immutableCounts(Map<ResourceLocation, Integer> source,
                                                                  String label) {
        Objects.requireNonNull(source, label);
        LinkedHashMap<ResourceLocation, Integer> copy = new LinkedHashMap<>();
        source.forEach((item, count) -> {
            Objects.requireNonNull(item, label + " item");
            if (count == null || count <= 0) {
                throw new IllegalArgumentException(label + " count");
            }
            copy.put(item, count);
        });
        return Collections.unmodifiableMap(copy);
    }

    /**
     * Applies the same copy rule as for counts, but requires each reason to be a non-blank string.
     */
    private static Map<ResourceLocation, String> immutableReasons(Map<ResourceLocation, String> source) {
        Objects.requireNonNull(source, "blockedReasons");
        LinkedHashMap<ResourceLocation, String> copy = new LinkedHashMap<>();
        source.forEach((item, reason) -> {
            Objects.requireNonNull(item, "blocked item");
            if (reason == null || reason.isBlank()) {
                throw new IllegalArgumentException("blank blocked reason");
            }
            copy.put(item, reason);
        });
        return Collections.unmodifiableMap(copy);
    }
}
