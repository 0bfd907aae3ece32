/*
 * Turns item deficits into an ordered list of withdraw, transform and gather actions by a
 * depth-first, first-fit search. plan walks the deficits in map order and runs satisfy for each
 * one on a copy of the committed State. satisfy draws from surplus, then counted stock, then the
 * catalog's recipes (recursing into their inputs), then gather sources. A success is adopted by
 * keeping the copy; a failure is recorded with its reason and the copy is dropped. Earlier
 * deficits therefore get first claim on stock.
 */
package com.renvavel.tideforgeforemen;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

/**
 * Greedy procurement planner. It does not mutate its inputs; each deficit is planned on a copy of the
 * committed state and only kept when it can be fully satisfied.
 */
public final class ProcurementPlanner {
    /**
     * Recipes may be used at depths 0 through maxRecipeDepth, where the requested item is depth 0.
     * With 0, only the requested item itself may be crafted, and its inputs must come from stock,
     * surplus or gathering. maxActions caps the whole plan's action list.
     */
    public record Limits(int maxRecipeDepth, int maxActions) {
        public Limits {
            if (maxRecipeDepth < 0) {
                throw new IllegalArgumentException("maxRecipeDepth must be nonnegative");
            }
            if (maxActions <= 0) {
                throw new IllegalArgumentException("maxActions must be positive");
            }
        }
    }

    /**
     * Allows recipes down to depth 12 and at most 128 actions in one plan.
     */
    public static final Limits DEFAULT_LIMITS = new Limits(12, 128);

    private ProcurementPlanner() {
    }

    public static ProcurementPlan plan(Map<ResourceLocation, Integer> deficits,
                                       Map<ResourceLocation, Integer> available,
                                       ProcurementCatalog catalog) {
        return plan(deficits, available, catalog, DEFAULT_LIMITS);
    }

    public static ProcurementPlan plan(Map<ResourceLocation, Integer> deficits,
                                       Map<ResourceLocation, Integer> available,
                                       ProcurementCatalog catalog,
                                       Limits limits) {
        // Zero deficits are dropped, and negative or null counts are rejected. Both maps are
        // copied, so the caller's maps are never modified.
        Map<ResourceLocation, Integer> orderedDeficits = positiveCounts(deficits, "deficit");
        Map<ResourceLocation, Integer> startingStock = nonnegativeCounts(available, "available");
        Objects.requireNonNull(catalog, "catalog");
        Objects.requireNonNull(limits, "limits");

        State committed = new State(startingStock);
        LinkedHashMap<ResourceLocation, Integer> unresolved = new LinkedHashMap<>();
        LinkedHashMap<ResourceLocation, String> reasons = new LinkedHashMap<>();

        for (Map.Entry<ResourceLocation, Integer> requested : orderedDeficits.entrySet()) {
            // A fresh copy means a failure part way through, after stock was withdrawn or
            // intermediates were crafted, cannot leak into the committed state.
            State transaction = committed.copy();
            Outcome outcome = satisfy(requested.getKey(), requested.getValue(), 0,
                    new ArrayDeque<>(), transaction, catalog, limits);
            if (outcome.success()) {
                committed = transaction;
            } else {
                // The full requested count is recorded, because nothing of a failed deficit is
                // kept.
                unresolved.put(requested.getKey(), requested.getValue());
                reasons.put(requested.getKey(), outcome.reason());
            }
        }
        return new ProcurementPlan(committed.actions, unresolved, reasons, positiveOnly(committed.surplus));
    }

    /**
     * Meets required units of item by mutating state in place. On failure, state may be left
     * partly changed; this is harmless because every caller passes a copy and discards it when the
     * outcome fails. branch holds the items currently being crafted above this one, and depth
     * equals its size.
     */
    private static Outcome satisfy(ResourceLocation item,
                                   int required,
                                   int depth,
                                   Deque<ResourceLocation> branch,
                                   State state,
                                   ProcurementCatalog catalog,
                                   Limits limits) {
        int remaining = required;
        // Surplus is used first and needs no action, because the action that produced it is
        // already in the list.
        int reserved = state.surplus.getOrDefault(item, 0);
        if (reserved > 0) {
            int used = Math.min(remaining, reserved);
            remaining -= used;
            replaceOrRemove(state.surplus, item, reserved - used);
        }

        int stock = state.available.getOrDefault(item, 0);
        if (remaining > 0 && stock > 0) {
            int used = Math.min(remaining, stock);
            // Takes stock only up to what is still needed, as one withdraw action. For example, 5
            // needed with 3 in stock withdraws 3 and leaves 2 to produce.
            if (!state.add(ProcurementAction.withdraw(item, used), limits.maxActions())) {
                return Outcome.failure("action limit " + limits.maxActions() + " reached while withdrawing " + item);
            }
            remaining -= used;
            replaceOrRemove(state.available, item, stock - used);
        }
        if (remaining == 0) {
            return Outcome.successful();
        }

        // The cycle test runs only after stock and surplus fall short, so a loop such as a -> b ->
        // a does no harm while enough of the item is on hand.
        if (branch.contains(item)) {
            return Outcome.failure("recipe cycle detected: " + cycle(branch, item));
        }
        ArrayList<String> notes = new ArrayList<>();
        if (depth <= limits.maxRecipeDepth()) {
            Deque<ResourceLocation> childBranch = new ArrayDeque<>(branch);
            childBranch.addLast(item);
            for (ProcurementRecipe recipe : catalog.recipesFor(item)) {
                if (recipe == null || !recipe.outputItem().equals(item)) {
                    notes.add("catalog returned a mismatched recipe");
                    continue;
                }
                // Batches round up: 5 needed from a recipe making 4 gives (5 + 3) / 4 = 2 batches,
                // 8 produced and 3 left over. Doing the sum in long keeps it from overflowing int.
                long batchesLong = ceilDiv(remaining, recipe.outputCount());
                if (batchesLong > Integer.MAX_VALUE) {
                    notes.add(recipe.id() + " exceeds the batch limit");
                    continue;
                }
                int batches = (int) batchesLong;
                Map<ResourceLocation, Integer> requiredInputs;
                int produced;
                try {
                    // Exact arithmetic means a recipe whose scaled counts would overflow is
                    // skipped with a note, instead of being planned with a wrong count.
                    requiredInputs = scale(recipe.inputs(), batches);
                    produced = Math.multiplyExact(recipe.outputCount(), batches);
                } catch (ArithmeticException exceeded) {
                    notes.add(recipe.id() + " count overflow");
                    continue;
                }

                // Each recipe gets its own copy, so one whose inputs fail part way leaves no trace
                // before the next recipe is tried.
                State transaction = state.copy();
                Outcome inputOutcome = Outcome.successful();
                // Inputs are satisfied in the recipe's input order and share this copy, so a later
                // input sees the stock and surplus an earlier one already took. The first input
                // that fails abandons the recipe.
                for (Map.Entry<ResourceLocation, Integer> input : requiredInputs.entrySet()) {
                    inputOutcome = satisfy(input.getKey(), input.getValue(), depth + 1,
                            childBranch, transaction, catalog, limits);
                    if (!inputOutcome.success()) {
                        break;
                    }
                }
                if (!inputOutcome.success()) {
                    notes.add(recipe.id() + " blocked by " + inputOutcome.reason());
                    continue;
                }
                // The transform is appended after every action its inputs added, so each input is
                // obtained before it is used.
                if (!transaction.add(ProcurementAction.transform(recipe, produced, requiredInputs),
                        limits.maxActions())) {
                    notes.add(recipe.id() + " exceeds action limit " + limits.maxActions());
                    continue;
                }
                int leftover = produced - remaining;
                if (leftover > 0) {
                    transaction.surplus.merge(item, leftover, ProcurementPlanner::safeAdd);
                }
                // Writing the result into state in place is how success reaches the caller, which
                // holds the same State object.
                state.replaceWith(transaction);
                return Outcome.successful();
            }
        } else {
            notes.add("recipe depth limit " + limits.maxRecipeDepth() + " reached at " + item);
        }

        // Only the first usable gather source is applied. Mismatched or overflowing sources are
        // skipped, but hitting the action limit ends the search at once.
        for (ProcurementGatherSource source : catalog.gatherSourcesFor(item)) {
            if (source == null || !source.item().equals(item)) {
                continue;
            }
            // Gathering rounds up to whole yields: 10 needed at 4 per gather gives 3 gathers, 12
            // produced, and 2 added to surplus.
            long batchesLong = ceilDiv(remaining, source.expectedYield());
            long producedLong = batchesLong * source.expectedYield();
            if (producedLong > Integer.MAX_VALUE) {
                notes.add(source.id() + " expected yield overflows item count");
                continue;
            }
            int produced = (int) producedLong;
            if (!state.add(ProcurementAction.gather(source, produced), limits.maxActions())) {
                return Outcome.failure("action limit " + limits.maxActions() + " reached while gathering " + item);
            }
            int leftover = produced - remaining;
            if (leftover > 0) {
                state.surplus.merge(item, leftover, ProcurementPlanner::safeAdd);
            }
            return Outcome.successful();
        }

        // The reason appends every note from rejected recipes, the depth limit and skipped gather
        // sources, so the caller can see why each alternative failed.
        String reason = "no counted stock, executable recipe, or explicit gather source for " + item;
        if (!notes.isEmpty()) {
            reason = reason + " (" + String.join("; ", notes) + ")";
        }
        return Outcome.failure(reason);
    }

    /**
     * batchOutput is always positive, because recipes and gather sources reject non-positive
     * counts.
     */
    private static long ceilDiv(int required, int batchOutput) {
        return ((long) required + batchOutput - 1L) / batchOutput;
    }

    private static Map<ResourceLocation, Integer> scale(Map<ResourceLocation, Integer> inputs, int batches) {
        LinkedHashMap<ResourceLocation, Integer> scaled = new LinkedHashMap<>();
        inputs.forEach((item, count) -> scaled.put(item, Math.multiplyExact(count, batches)));
        return scaled;
    }

    private static int safeAdd(int left, int right) {
        return Math.addExact(left, right);
    }

    /**
     * Drops an entry when it reaches zero, so both maps hold only positive counts.
     */
    private static void replaceOrRemove(Map<ResourceLocation, Integer> inventory,
                                        ResourceLocation item,
                                        int value) {
        if (value <= 0) {
            inventory.remove(item);
        } else {
            inventory.put(item, value);
        }
    }

    /**
     * Renders the loop from the first occurrence of repeated to the end of branch, then repeated
     * again. For example, branch a, b, c with repeated b gives "b -> c -> b".
     */
    private static String cycle(Deque<ResourceLocation> branch, ResourceLocation repeated) {
        ArrayList<String> elements = new ArrayList<>();
        boolean recording = false;
        for (ResourceLocation item : branch) {
            if (item.equals(repeated)) {
                recording = true;
            }
            if (recording) {
                elements.add(item.toString());
            }
        }
        elements.add(repeated.toString());
        return String.join(" -> ", elements);
    }

    /**
     * Removes zero entries after validation, so plan never tries to satisfy a zero deficit.
     */
    private static Map<ResourceLocation, Integer> positiveCounts(Map<ResourceLocation, Integer> source,
                                                                 String label) {
        Map<ResourceLocation, Integer> copy = nonnegativeCounts(source, label);
        copy.entrySet().removeIf(entry -> entry.getValue() == 0);
        return copy;
    }

    private static Map<ResourceLocation, Integer> nonnegativeCounts(Map<ResourceLocation, Integer> source,
                                                                    String label) {
        Objects.requireNonNull(source, label);
        LinkedHashMap<ResourceLocation, Integer> copy = new LinkedHashMap<>();
        source.forEach((item, count) -> {
            Objects.requireNonNull(item, label + " item");
            if (count == null || count < 0) {
                throw new IllegalArgumentException(label + " count must be nonnegative");
            }
            copy.put(item, count);
        });
        return copy;
    }

    private static Map<ResourceLocation, Integer> positiveOnly(Map<ResourceLocation, Integer> source) {
        LinkedHashMap<ResourceLocation, Integer> copy = new LinkedHashMap<>();
        source.forEach((item, count) -> {
            if (count > 0) {
                copy.put(item, count);
            }
        });
        return Collections.unmodifiableMap(copy);
    }

    /**
     * Pairs a success flag with a message. A success carries an empty reason; a failure's reason
     * ends up in the plan's blockedReasons.
     */
    private record Outcome(boolean success, String reason) {
        static Outcome successful() {
            return new Outcome(true, "");
        }

        static Outcome failure(String reason) {
            return new Outcome(false, reason);
        }
    }

    /**
     * Working plan state. available is counted stock not yet withdrawn, surplus is produced output
     * not yet consumed, and actions is the plan so far, in execution order.
     */
    private static final class State {
        private final LinkedHashMap<ResourceLocation, Integer> available;
        private final LinkedHashMap<ResourceLocation, Integer> surplus;
        private final ArrayList<ProcurementAction> actions;

        private State(Map<ResourceLocation, Integer> startingStock) {
            this(new LinkedHashMap<>(startingStock), new LinkedHashMap<>(), new ArrayList<>());
        }

        private State(LinkedHashMap<ResourceLocation, Integer> available,
                      LinkedHashMap<ResourceLocation, Integer> surplus,
                      ArrayList<ProcurementAction> actions) {
            this.available = available;
            this.surplus = surplus;
            this.actions = actions;
        }

        private State copy() {
            return new State(new LinkedHashMap<>(available), new LinkedHashMap<>(surplus), new ArrayList<>(actions));
        }

        /**
         * Refuses the action once the list already holds actionLimit entries, so a plan never
         * exceeds maxActions.
         */
        private boolean add(ProcurementAction action, int actionLimit) {
            if (actions.size() >= actionLimit) {
                return false;
            }
            actions.add(action);
            return true;
        }

        /**
         * Overwrites the contents rather than the final fields, because callers keep references to
         * this object.
         */
        private void replaceWith(State replacement) {
            this.available.clear();
            this.available.putAll(replacement.available);
            this.surplus.clear();
            this.surplus.putAll(replacement.surplus);
            this.actions.clear();
            this.actions.addAll(replacement.actions);
        }
    }
}
