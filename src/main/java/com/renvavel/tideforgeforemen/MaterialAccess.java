/*
 * Lets foremen read and move items between their own inventory, one linked stockpile container and
 * each other. Every stockpile lookup goes through container(), which accepts only a barrel or a
 * single, openable, unlocked chest in a loaded chunk. The overload that takes a foreman also
 * requires a living foreman whose owner is an operator. Methods that change contents also require
 * canInteract, which checks distance, loaded chunks and a clear ray to the container. Private
 * helpers do the per-slot counting, inserting, moving and taking, and consumeAndInsert snapshots
 * both containers so it can put them back if either step fails.
 */
package com.renvavel.tideforgeforemen;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/** Item access for foremen: their own inventory plus one linked barrel or single chest stockpile. */
final class MaterialAccess {
    /**
     * Maximum distance in blocks between two foremen for transferInventoryItem; it is squared
     * before the comparison, so 4.5 becomes 20.25.
     */
    static final double CITIZEN_HANDOFF_REACH = 4.5D;
    /**
     * Squared reach to a stockpile, equal to 6 blocks; it is compared against squared distances,
     * so no square root is taken.
     */
    private static final double STOCKPILE_REACH_SQR = 36.0D;

    private MaterialAccess() {}

    /**
     * Stockpile lookup without any foreman check. Returns null when level or pos is null, when the
     * chunk at pos is not loaded, when the block is neither a barrel with a barrel block entity
     * nor a single chest with a chest block entity, when the chest cannot be opened, or when the
     * block entity's saved data carries a non-empty Lock string.
     */
    static Container container(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null
                || !level.m_7726_().m_5563_(pos.m_123341_() >> 4, pos.m_123343_() >> 4)) {
            return null;
        }
        BlockState state = level.m_8055_(pos);
        BlockEntity block = level.m_7702_(pos);
        // The block state and the block entity must agree, so a barrel block with a different kind
        // of entity is rejected.
        boolean barrel = state.m_60713_(Blocks.f_50618_)
            && block instanceof BarrelBlockEntity; 
        // Double chests are excluded because only the SINGLE chest type passes; the property's
        // presence is checked before it is read.
        boolean chest = state.m_60713_(Blocks.f_50087_)
            && state.m_61138_(ChestBlock.f_51479_) 
            && state.m_61143_(ChestBlock.f_51479_) == ChestType.SINGLE 
            && block instanceof ChestBlockEntity; 
        // Because && binds tighter than ||, this rejects the block when neither kind matched or
        // when the entity is not a Container; the pattern binding supplies the cast.
        if (!barrel && !chest || !(block instanceof Container source)) {
            return null;
        }
        // A chest that cannot be opened is not usable as a stockpile.
        if (chest && ChestBlock.m_51508_(level, pos)) {
            return null;
        }
        // Locked containers are never used.
        CompoundTag tag = block.m_187480_();
        if (tag.m_128425_("Lock", 8) && !tag.m_128461_("Lock").isEmpty()) {
            return null;
        }
        return source;
    }

    /**
     * Operator-gated lookup used by the foreman-facing methods: it returns null unless
     * mayUseExternalStockpile passes, then defers to the unchecked lookup.
     */
    static Container container(
            ServerLevel level,
            BlockPos pos,
            ForemanEntity worker
    ) {
        return mayUseExternalStockpile(level, worker) ? container(level, pos) : null;
    }

    /** Returns how much of each required block is still missing. */
    static Map<ResourceLocation, Integer> shortfall(
            ServerLevel level, BlockPos pos, java.util.Map<ResourceLocation, Integer> required
    ) {
        // With no worker, neither the inventory nor the stockpile is counted, so every positive
        // requirement is reported in full.
        return shortfall(level, pos, null, required);
    }

    /**
     * Walks required in its own order and returns a LinkedHashMap holding only the ids still
     * short. Example: with 10 stone needed, 3 carried and 4 in the stockpile, 10 − 7 = 3 is
     * reported; with 10 or more available the id is left out. The stockpile counts only when the
     * worker passes the operator gate; reach is not checked here.
     */
    static Map<ResourceLocation, Integer> shortfall(
            ServerLevel level,
            BlockPos pos,
            ForemanEntity worker,
            java.util.Map<ResourceLocation, Integer> required
    ) {
        Container supply = worker == null ? null : container(level, pos, worker);
        Map<ResourceLocation, Integer> result = new LinkedHashMap<>();
        for (java.util.Map.Entry<ResourceLocation, Integer> need : required.entrySet()) {
            Item item = itemFor(need.getKey());
            // An id that does not resolve to a block item cannot be sourced, so its whole
            // requirement stays missing.
            if (item == Items.f_41852_) {
                result.put(need.getKey(), need.getValue());
                continue;
            }
            int available = worker == null ? 0 : count(worker.inventory(), item);
            if (supply != null) {
                available += count(supply, item);
            }
            if (available < need.getValue()) {
                result.put(need.getKey(), need.getValue() - available);
            }
        }
        return result;
    }

    /** Moves up to amount of the block's item from the stockpile into the foreman. */
    static int withdrawBatch(
            ServerLevel level, BlockPos pos, ForemanEntity worker, ResourceLocation id, int amount
    ) {
        // Requires both reach with a clear line of sight and the operator gate. The id is looked
        // up as a block and converted to its item. The return value is the count actually moved,
        // which can be less than amount when the stockpile runs short or the foreman's inventory
        // fills.
        Container source = canInteract(level, worker, pos) ? container(level, pos, worker) : null;
        Item wanted = itemFor(id);
        if (source == null || wanted == Items.f_41852_ || amount <= 0) {
            return 0;
        }
        int moved = transferMatching(source, worker.inventory(), wanted, amount);
        // Change notifications are sent only when something actually moved.
        if (moved > 0) {
            source.m_6596_(); 
            worker.inventory().m_6596_(); 
        }
        return moved;
    }

    /** Moves up to amount of the registry item from the stockpile into the foreman. */
    static int withdrawItemBatch(
            ServerLevel level,
            BlockPos pos,
            ForemanEntity worker,
            ResourceLocation id,
            int amount
    ) {
        // Same flow as withdrawBatch, except the id names an item; a registry miss gives null or
        // the fallback item, and both return 0.
        Container source = canInteract(level, worker, pos) ? container(level, pos, worker) : null;
        Item wanted = ForgeRegistries.ITEMS.getValue(id);
        if (source == null || wanted == null || wanted == Items.f_41852_ || amount <= 0) {
            return 0;
        }
        int moved = transferMatching(source, worker.inventory(), wanted, amount);
        if (moved > 0) {
            source.m_6596_();
            worker.inventory().m_6596_();
        }
        return moved;
    }

    /**
     * Uses up one carried unit of the block's item through the foreman; an id that itemFor cannot
     * resolve returns false without calling consumeItem.
     */
    static boolean consumeCarried(ForemanEntity worker, ResourceLocation id) {
        Item item = itemFor(id);
        return item != Items.f_41852_ && worker.consumeItem(item, 1);
    }

    /**
     * Hands a stack back in three steps. A living foreman takes what it can, and any leftover goes
     * into the stockpile at sourcePos when it is in reach and permitted. Whatever still remains is
     * dropped as an item entity at the foreman's position, or at sourcePos when there is no
     * foreman. All three steps work on a copy of flow.
     */
    static void returnOne(
            ServerLevel level,
            BlockPos sourcePos,
            ForemanEntity worker,
            ItemStack flow
    ) {
        if (flow.m_41619_()) {
            return;
        }
        ItemStack remainder = flow.m_41777_();
        // Only a living foreman receives items; otherwise the whole stack goes on to the stockpile
        // or the ground.
        if (worker != null && worker.m_6084_()) {
            remainder = worker.addItem(remainder);
            if (remainder.m_41619_()) {
                return;
            }
        }
        // The stockpile is used only with a worker in reach and sight, so a null or dead worker
        // sends the leftover straight to the drop.
        Container source = worker != null
            && canInteract(level, worker, sourcePos)
                ? container(level, sourcePos, worker) 
                : null;
        if (source != null) {
            remainder = insert(source, remainder); 
            source.m_6596_(); 
        }
        // drop ignores an empty remainder, so nothing spawns when everything fitted.
        drop(level, worker == null ? sourcePos : worker.m_20183_(), remainder);
    }

    /**
     * Converts a block id to its item form; an id with no registered block yields the fallback
     * item that callers treat as "cannot source".
     */
    static Item itemFor(ResourceLocation id) {
        Block block = ForgeRegistries.BLOCKS.getValue(id);
        return block == null ? Items.f_41852_ : block.m_5456_();
    }

    /** Totals the stockpile's items first, then the foreman's inventory. */
    static Map<ResourceLocation, Integer> availableItems(
            ServerLevel level, BlockPos pos, ForemanEntity worker
    ) {
        // Stockpile stacks are merged first, so ids found there come first in the LinkedHashMap's
        // order; this read-only view needs no reach.
        Map<ResourceLocation, Integer> result = new LinkedHashMap<>();
        Container source = worker == null ? null : container(level, pos, worker);
        if (source != null) {
            collect(result, source);
        }
        if (worker != null && worker.m_6084_()) {
            collect(result, worker.inventory());
        }
        return result;
    }

    /** Totals the items in a living foreman's inventory. */
    static Map<ResourceLocation, Integer> inventoryItems(ForemanEntity worker) {
        Map<ResourceLocation, Integer> result = new LinkedHashMap<>();
        if (worker != null && worker.m_6084_()) {
            collect(result, worker.inventory());
        }
        return result;
    }

    /** Counts the registry item in the foreman's inventory. */
    static int countInventory(ForemanEntity worker, ResourceLocation id) {
        // Here the id names an item rather than a block; worn-out stacks are left out by count.
        Item target = ForgeRegistries.ITEMS.getValue(id);
        if (worker == null || target == null || target == Items.f_41852_) {
            return 0;
        }
        return count(worker.inventory(), target);
    }

    /** Moves items between two living foremen of the same owner without creating or duplicating any. */
    static int transferInventoryItem(
            ForemanEntity source,
            ForemanEntity target,
            ResourceLocation id,
            int amount
    ) {
        // Rejects null arguments, dead foremen, a transfer to itself, a non-positive amount, a
        // source with no owner and foremen with different owners. Because the source owner must be
        // present and equal, two ownerless foremen never trade.
        if (source == null
                || target == null
                || !source.m_6084_()
                || !target.m_6084_()
                || source == target
                || id == null
                || amount <= 0
                || source.ownerId().isEmpty()
                || !source.ownerId().equals(target.ownerId())) {
            return 0;
        }
        // Both foremen must be within 4.5 blocks and see each other.
        if (source.m_20280_(target) > CITIZEN_HANDOFF_REACH * CITIZEN_HANDOFF_REACH
                || !source.m_142582_(target)
                || !target.m_142582_(source)) {
            return 0;
        }
        // Item id lookup; a miss gives null or the fallback item, and both are rejected.
        Item item = ForgeRegistries.ITEMS.getValue(id);
        if (item == null || item == Items.f_41852_) {
            return 0;
        }
        // Returns only what fitted, so a full target yields 0 and leaves the source's stacks as
        // they were.
        int moved = transferMatching(source.inventory(), target.inventory(), item, amount);
        if (moved > 0) {
            source.inventory().m_6596_();
            target.inventory().m_6596_();
        }
        return moved;
    }

    /**
     * Counts the item in the stockpile only; it is gated by the operator check but not by reach,
     * and returns 0 for unknown ids or when no stockpile is permitted.
     */
    static int countStockpile(ServerLevel level, BlockPos pos, ForemanEntity worker, ResourceLocation id) {
        Item item = ForgeRegistries.ITEMS.getValue(id);
        Container source = worker == null ? null : container(level, pos, worker);
        return item == null || item == Items.f_41852_ || source == null ? 0 : count(source, item);
    }

    /** Counts the item in the foreman's inventory plus the linked stockpile. */
    static int countItem(ServerLevel level, BlockPos pos, ForemanEntity worker, ResourceLocation id) {
        Item item = ForgeRegistries.ITEMS.getValue(id);
        if (item == null || item == Items.f_41852_) {
            return 0;
        }
        // Example: 5 carried and 12 in the stockpile gives 17; with no permitted stockpile only
        // the 5 count.
        int carried = worker == null ? 0 : count(worker.inventory(), item);
        Container source = worker == null ? null : container(level, pos, worker);
        return carried + (source == null ? 0 : count(source, item));
    }

    /** Verify the entire recipe before removing any stock, taking from the inventory before the stockpile. */
    static boolean consumeItems(
            ServerLevel level,
            BlockPos pos,
            ForemanEntity worker,
            java.util.Map<ResourceLocation, Integer> recipe
    ) {
        // Works in two passes. The first pass checks every entry against the combined carried and
        // stockpile totals, and nothing is removed unless all entries pass. The second pass
        // removes from the carried inventory before the stockpile. Any entry with a non-positive
        // amount fails the whole recipe.
        Container source = canInteract(level, worker, pos)
            ? container(level, pos, worker)
            : null;
        if (source == null || worker == null || !worker.m_6084_()) {
            return false;
        }
        for (java.util.Map.Entry<ResourceLocation, Integer> need : recipe.entrySet()) {
            // countItem resolves the stockpile again on each call and returns 0 for unknown item
            // ids, so any positive need for such an id fails here, before anything is removed.
            if (need.getValue() <= 0
                    || countItem(level, pos, worker, need.getKey()) < need.getValue()) {
                return false;
            }
        }
        for (java.util.Map.Entry<ResourceLocation, Integer> need : recipe.entrySet()) {
            Item item = ForgeRegistries.ITEMS.getValue(need.getKey());
            // Example: 8 planks needed and 5 carried; the inventory pass leaves 3, which are then
            // taken from the stockpile.
            int remaining = remove(worker.inventory(), item, need.getValue());
            if (remaining > 0) {
                remaining = remove(source, item, remaining);
            }
            // A non-zero remainder means the totals verified in the first pass were not found
            // during removal; this is reported by throwing instead of returning.
            if (remaining != 0) {
                throw new IllegalStateException(
                    "Counted procurement input changed during one server tick"
                );
            }
        }
        // Both containers are notified once, after all removals.
        worker.inventory().m_6596_();
        source.m_6596_();
        return true;
    }

    /** Whether the stockpile has room for the whole stack. */
    static boolean canInsertIntoStockpile(
            ServerLevel level,
            BlockPos pos,
            ForemanEntity worker,
            ItemStack output
    ) {
        // Checks for room without changing anything: the whole stack must fit across compatible
        // partial stacks and accepting empty slots.
        Container sink = canInteract(level, worker, pos)
            ? container(level, pos, worker)
            : null;
        return sink != null && output != null && !output.m_41619_()
            && roomFor(sink, output) >= output.m_41613_();
    }

    /**
     * All-or-nothing insert. roomFor is checked first; then the items are inserted, and if any
     * remainder is left the snapshot taken just before is restored. The stockpile therefore ends
     * either unchanged or holding the whole output, and insert leaves the output argument as it
     * was.
     */
    static boolean insertIntoStockpile(
            ServerLevel level, BlockPos pos, ForemanEntity worker, ItemStack output
    ) {
        Container sink = canInteract(level, worker, pos)
            ? container(level, pos, worker)
            : null;
        if (sink == null || output == null || output.m_41619_()) {
            return false;
        }
        if (roomFor(sink, output) < output.m_41613_()) {
            return false;
        }
        ItemStack[] before = snapshot(sink); 
        ItemStack remaining = insert(sink, output);
        if (!remaining.m_41619_()) { // never leave a partial insert
            restore(sink, before); 
            return false;
        }
        sink.m_6596_();
        return true;
    }

    /** Moves up to amount of the registry item from the foreman into the linked stockpile. */
    static int depositItem(
            ServerLevel level,
            BlockPos pos,
            ForemanEntity worker,
            ResourceLocation id,
            int amount
    ) {
        // Moves items the opposite way to withdrawItemBatch, from the foreman's inventory into the
        // stockpile, and returns the count that fitted.
        Container sink = canInteract(level, worker, pos)
            ? container(level, pos, worker)
            : null;
        Item item = ForgeRegistries.ITEMS.getValue(id);
        if (sink == null || worker == null || item == null
                || item == Items.f_41852_ || amount <= 0) {
            return 0;
        }
        int moved = transferMatching(worker.inventory(), sink, item, amount);
        if (moved > 0) {
            worker.inventory().m_6596_();
            sink.m_6596_();
        }
        return moved;
    }

    /**
     * Removes up to amount and returns it as one stack, taking first from a living foreman's
     * inventory. It then tops up from a reachable, permitted stockpile, using only stacks that can
     * stack with what was already taken, so different variants are not merged. Unknown ids or a
     * non-positive amount return the empty stack, and the result may hold fewer than amount.
     */
    static ItemStack takeItem(
            ServerLevel level,
            BlockPos pos,
            ForemanEntity worker,
            ResourceLocation id,
            int amount
    ) {
        Item item = ForgeRegistries.ITEMS.getValue(id);
        if (item == null || item == Items.f_41852_ || amount <= 0) {
            return ItemStack.f_41583_;
        }
        // The seed is null here, so the first matching carried stack decides which variant is
        // taken.
        ItemStack taken = worker != null && worker.m_6084_()
            ? takeMatching(worker.inventory(), item, amount, null) 
            : ItemStack.f_41583_;
        if (!taken.m_41619_()) {
            worker.inventory().m_6596_();
        }
        // Example: amount 10 with 4 taken from the inventory leaves 6 to request from the
        // stockpile.
        int remaining = amount - taken.m_41613_();
        Container source = canInteract(level, worker, pos)
            ? container(level, pos, worker)
            : null;
        if (remaining > 0 && source != null) {
            // When nothing was carried, the stockpile's first match decides the variant instead.
            ItemStack supplemental =
                takeMatching(source, item, remaining, taken.m_41619_() ? null : taken);
            if (!supplemental.m_41619_()) {
                if (taken.m_41619_()) {
                    taken = supplemental;
                } else {
                    taken.m_41769_(supplemental.m_41613_());
                }
                source.m_6596_();
            }
        }
        return taken;
    }

    /** Consumes the recipe and stores the output as one action, rolling both back if either step fails. */
    static boolean consumeAndInsert(
            ServerLevel level,
            BlockPos pos,
            ForemanEntity worker,
            java.util.Map<ResourceLocation, Integer> recipe,
            ItemStack output
    ) {
        // Snapshots both the foreman's inventory and the stockpile, then runs consumeItems and
        // insertIntoStockpile. If either step fails, both containers are restored from the
        // snapshots and notified, so a failed craft keeps the consumed stock and stores no output.
        Container sink = canInteract(level, worker, pos)
            ? container(level, pos, worker)
            : null;
        if (sink == null || worker == null || output == null || output.m_41619_()) {
            return false;
        }
        ItemStack[] carriedBefore = snapshot(worker.inventory()); 
        ItemStack[] stockBefore = snapshot(sink);
        // Short-circuit evaluation means insertion runs only after a successful consume; the
        // rollback below covers the case where consumption succeeded but the output did not fit.
        if (consumeItems(level, pos, worker, recipe)
                && insertIntoStockpile(level, pos, worker, output)) {
            return true;
        }
        restore(worker.inventory(), carriedBefore); 
        restore(sink, stockBefore);
        worker.inventory().m_6596_();
        sink.m_6596_();
        return false;
    }

    /**
     * Adds up the sizes of the item's stacks across all slots, leaving out stacks that
     * SurvivalGatheringPolicy reports as worn out.
     */
    private static int count(Container inventory, Item wanted) {
        int total = 0;
        for (int i = 0; i < inventory.m_6643_(); i++) {
            ItemStack stack = inventory.m_8020_(i);
            if (stack.m_150930_(wanted) && !SurvivalGatheringPolicy.wornOut(stack)) {
                total += stack.m_41613_();
            }
        }
        return total;
    }

    /** Only living foremen whose owner is an operator may use external stockpiles. */
    private static boolean mayUseExternalStockpile(ServerLevel level, ForemanEntity worker) {
        // Requires a non-null level and a living worker, then asks ForemanMutationAuthority
        // whether the owner id, or null when the foreman has none, belongs to an operator.
        return level != null && worker != null && worker.m_6084_()
            && ForemanMutationAuthority.isOperator(
                level.m_7654_(), worker.ownerId().orElse(null)
            );
    }

    /** Whether the foreman is within reach of the container and can see it from where it stands. */
    static boolean canInteract(ServerLevel level, ForemanEntity worker, BlockPos pos) {
        // Compares the squared distance from the foreman to the container's block centre against
        // 36, then calls canInteractFrom with the foreman's block position for the chunk checks
        // and its eye position for the ray. Example: a container 5 blocks away along x gives 25,
        // which is within reach; 7 blocks gives 49, which fails.
        return level != null && worker != null && worker.m_6084_() && pos != null
            && !(worker.m_20275_(
                pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D
            ) > STOCKPILE_REACH_SQR)
            && canInteractFrom(level, worker, worker.m_20183_(), worker.m_146892_(), pos);
    }

    /** Finds the nearest safe footing in loaded chunks from which the container can be reached. */
    static Optional<BlockPos> interactionFooting(
            ServerLevel level, ForemanEntity worker, BlockPos target, int maxRadius,
            int verticalRadius
    ) {
        // Asks for a single footing; an empty Optional means none was found within the radii.
        return interactionFootings(level, worker, target, maxRadius, verticalRadius, 1).stream()
            .findFirst();
    }

    /** Collects up to limit (at most 64) safe footings from which the container can be reached, nearest ring first. */
    static List<BlockPos> interactionFootings(
            ServerLevel level,
            ForemanEntity worker,
            BlockPos target,
            int maxRadius,
            int verticalRadius,
            int limit
    ) {
        // The search runs only when the target already resolves as a stockpile; the operator gate
        // is not applied here.
        if (level == null || worker == null || target == null || container(level, target) == null) {
            return List.of();
        }
        // Negative radii are clamped to 0 and the limit to the range 1 to 64, so a limit of 0
        // still allows one footing and a limit of 100 returns at most 64.
        int radius = Math.max(0, maxRadius); 
        int vertical = Math.max(0, verticalRadius); 
        int wanted = Math.max(1, Math.min(64, limit)); 
        List<BlockPos> candidates = new ArrayList<>(wanted);
        // Rings move outward from the container.
        for (int distance = 0; distance <= radius; distance++) {
            // For each ring, every vertical offset is tried, and x/z pairs that are not on the
            // ring's edge are skipped. Ring 0 is the container's own column and ring 1 is the
            // eight columns around it on each layer. Each ring is finished before the next, so the
            // first result is among the nearest by horizontal Chebyshev distance.
            for (int y = -vertical; y <= vertical; y++) {
                for (int x = -distance; x <= distance; x++) {
                    for (int z = -distance; z <= distance; z++) {
                        if (Math.max(Math.abs(x), Math.abs(z)) != distance) {
                            continue;
                        }
                        BlockPos footing = target.m_7918_(x, y, z);
                        // A candidate must lie in a loaded chunk, pass ForemanSafety's stand check
                        // and be able to reach the container from eye height there.
                        if (level.m_7726_().m_5563_(footing.m_123341_() >> 4, footing.m_123343_() >> 4)
                                && ForemanSafety.isSafeStandPosition(level, footing)
                                && canInteractFromFooting(level, worker, footing, target)) {
                            candidates.add(footing.m_7949_());
                            if (candidates.size() >= wanted) {
                                // The search stops as soon as the limit is reached, and the
                                // returned list is an unmodifiable copy.
                                return List.copyOf(candidates);
                            }
                        }
                    }
                }
            }
        }
        return List.copyOf(candidates);
    }

    /** Tests a candidate standing footing, not the foreman entity's current position. */
    static boolean canInteractFromFooting(
            ServerLevel level,
            ForemanEntity worker,
            BlockPos standingPosition,
            BlockPos target
    ) {
        // Builds an eye point at the footing's block centre, raised by the worker's own height
        // offset, so the test reflects standing at the footing rather than where the foreman is
        // now.
        return level != null
            && worker != null
            && standingPosition != null
            && target != null
            && level.m_7726_().m_5563_(
                standingPosition.m_123341_() >> 4,
                standingPosition.m_123343_() >> 4
            )
            && canInteractFrom(
                level,
                worker,
                standingPosition,
                new Vec3(
                    standingPosition.m_123341_() + 0.5D,
                    standingPosition.m_123342_() + worker.m_20192_(),
                    standingPosition.m_123343_() + 0.5D
                ),
                target
            );
    }

    /**
     * Shared reach test with four conditions. The squared distance from the probe's block centre
     * (its y without an offset) to the target centre must be at most 36, and the target must still
     * resolve as a stockpile. Every chunk in the rectangle between probe and target must be
     * loaded, and the ray must hit the target block. Example: probe (0,64,0) and target (3,65,4)
     * give 9 + 1 + 16 = 26, which is within reach.
     */
    private static boolean canInteractFrom(
            ServerLevel level,
            ForemanEntity worker,
            BlockPos chunkProbe,
            Vec3 eye,
            BlockPos target
    ) {
        double dx = chunkProbe.m_123341_() + 0.5D - (target.m_123341_() + 0.5D);
        double dy = chunkProbe.m_123342_() - target.m_123342_();
        double dz = chunkProbe.m_123343_() + 0.5D - (target.m_123343_() + 0.5D);
        if (dx * dx + dy * dy + dz * dz > STOCKPILE_REACH_SQR
                || container(level, target) == null) {
            return false;
        }
        // Chunk coordinates come from block x and z shifted right by 4, so x = 17 gives chunk 1
        // and x = -1 gives chunk -1; the min/max pairs let the loop cover a probe on either side
        // of the target.
        int minX = Math.min(chunkProbe.m_123341_() >> 4, target.m_123341_() >> 4);
        int maxX = Math.max(chunkProbe.m_123341_() >> 4, target.m_123341_() >> 4);
        int minZ = Math.min(chunkProbe.m_123343_() >> 4, target.m_123343_() >> 4);
        int maxZ = Math.max(chunkProbe.m_123343_() >> 4, target.m_123343_() >> 4);
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                if (!level.m_7726_().m_5563_(x, z)) {
                    return false;
                }
            }
        }
        // The ray from the eye to the container's centre must hit the container itself.
        Vec3 targetCenter = Vec3.m_82512_(target);
        // Fluids are ignored and the worker is the ray's entity context; any other block outline
        // in the way makes the hit position differ from target, and the check fails.
        BlockHitResult result = level.m_45547_(new ClipContext(
            eye, targetCenter, ClipContext.Block.OUTLINE,
            ClipContext.Fluid.NONE, worker
        ));
        return result.m_6662_() == HitResult.Type.BLOCK && result.m_82425_().equals(target);
    }

    /** Adds the count of every non-empty stack to the map, keyed by item id. */
    private static void collect(Map<ResourceLocation, Integer> result, Container inventory) {
        // Keyed by the item's registry id and merged with Integer::sum, so several stacks of one
        // item add up and ids keep the order in which they were first seen.
        for (int i = 0; i < inventory.m_6643_(); i++) {
            ItemStack stack = inventory.m_8020_(i);
            if (stack.m_41619_() || SurvivalGatheringPolicy.wornOut(stack)) {
                continue;
            }
            ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
            if (id != null) {
                result.merge(id, stack.m_41613_(), Integer::sum);
            }
        }
    }

    /**
     * Takes up to amount of the item from the slots in order, shrinking each stack in place, and
     * returns how much could not be taken. With a null inventory or item, the amount comes back
     * unchanged, or as 0 if it was negative.
     */
    private static int remove(Container inventory, Item wanted, int amount) {
        if (inventory == null || wanted == null || amount <= 0) {
            return Math.max(0, amount);
        }
        int remaining = amount;
        for (int i = 0; i < inventory.m_6643_() && remaining > 0; i++) {
            ItemStack stack = inventory.m_8020_(i);
            if (stack.m_150930_(wanted) && !stack.m_41619_()) {
                int take = Math.min(remaining, stack.m_41613_());
                stack.m_41774_(take);
                remaining -= take;
            }
        }
        return remaining;
    }

    /**
     * Counts how many units of wanted the container can still accept. Each accepting empty slot
     * adds the lower of the stack limit and the container limit, and each accepting slot with a
     * compatible stack adds its free space. Example: with both limits at 64, one slot at 50 and
     * two empty slots give 14 + 64 + 64 = 142.
     */
    private static int roomFor(Container inventory, ItemStack wanted) {
        int result = 0;
        int stackLimit = wanted.m_41741_();
        int slotLimit = inventory.m_6893_();
        for (int i = 0; i < inventory.m_6643_(); i++) {
            ItemStack existing = inventory.m_8020_(i);
            if (!inventory.m_7013_(i, wanted)) {
                continue;
            }
            if (existing.m_41619_()) {
                result += Math.min(stackLimit, slotLimit);
            } else if (ItemStack.m_150942_(existing, wanted)) {
                result += Math.max(0, Math.min(existing.m_41741_(), slotLimit) - existing.m_41613_());
            }
        }
        return result;
    }

    /**
     * Works on a copy of wanted in two passes: first it tops up existing compatible stacks, then
     * it places the rest into accepting empty slots, up to the lower of the two limits. It returns
     * what did not fit, which is empty when everything was placed.
     */
    private static ItemStack insert(Container sink, ItemStack wanted) {
        ItemStack remaining = wanted.m_41777_();
        for (int i = 0; i < sink.m_6643_() && !remaining.m_41619_(); i++) {
            ItemStack existing = sink.m_8020_(i);
            if (existing.m_41619_() || !sink.m_7013_(i, remaining)
                    || !ItemStack.m_150942_(existing, remaining)) {
                continue;
            }
            int space = Math.min(existing.m_41741_(), sink.m_6893_()) - existing.m_41613_();
            if (space > 0) {
                int moved = Math.min(space, remaining.m_41613_());
                existing.m_41769_(moved);
                remaining.m_41774_(moved);
            }
        }
        // Filling partial stacks first keeps the item together before any new slots are used.
        for (int i = 0; i < sink.m_6643_() && !remaining.m_41619_(); i++) {
            if (!sink.m_8020_(i).m_41619_() || !sink.m_7013_(i, remaining)) {
                continue;
            }
            int moved = Math.min(remaining.m_41613_(),
                Math.min(remaining.m_41741_(), sink.m_6893_()));
            // Each empty slot receives its own new stack of the moved count rather than the
            // remaining stack object.
            sink.m_6836_(i, remaining.m_255036_(moved));
            remaining.m_41774_(moved);
        }
        return remaining;
    }

    /**
     * Moves up to amount of the item from source to sink one source stack at a time. It inserts a
     * trial stack and shrinks the source only by what sink actually accepted, so no items are lost
     * or duplicated when sink fills. Returns the total moved.
     */
    private static int transferMatching(
            Container source,
            Container sink,
            Item wanted,
            int amount
    ) {
        int remaining = Math.max(0, amount);
        int total = 0;
        for (int i = 0; i < source.m_6643_() && remaining > 0; i++) {
            ItemStack stack = source.m_8020_(i);
            if (stack.m_41619_() || !stack.m_150930_(wanted)) {
                continue;
            }
            int attempt = Math.min(remaining, stack.m_41613_());
            // Example: a source stack of 20, remaining 32 and room for 12 in the sink give an
            // attempt of 20 with 8 left over, so inserted is 12 and the source stack keeps 8.
            int inserted = attempt - insert(sink, stack.m_255036_(attempt)).m_41613_();
            if (inserted > 0) {
                stack.m_41774_(inserted);
                total += inserted;
                remaining -= inserted;
            }
        }
        return total;
    }

    /** Remove a bounded run from a single inventory, optionally restricted to stacks matching a seed. */
    private static ItemStack takeMatching(
            Container inventory,
            Item wanted,
            int amount,
            ItemStack exactSeed
    ) {
        // Builds one returned stack from successive slots. After the first match, later stacks
        // must be stack-compatible with it, and when a non-empty seed is given every stack must
        // also match the seed.
        int remaining = Math.max(0, amount);
        ItemStack taken = ItemStack.f_41583_;
        for (int i = 0; i < inventory.m_6643_() && remaining > 0; i++) {
            ItemStack stack = inventory.m_8020_(i);
            // Because && binds tighter than ||, the seed test applies only when a non-empty seed
            // is given, and the last clause applies only after something has been taken.
            if (stack.m_41619_() || !stack.m_150930_(wanted)
                    || exactSeed != null && !exactSeed.m_41619_()
                    && !ItemStack.m_150942_(stack, exactSeed)
                    || !taken.m_41619_() && !ItemStack.m_150942_(stack, taken)) {
                continue;
            }
            int moved = Math.min(remaining, stack.m_41613_());
            if (taken.m_41619_()) {
                taken = stack.m_255036_(moved);
            } else {
                taken.m_41769_(moved);
            }
            stack.m_41774_(moved);
            remaining -= moved;
        }
        return taken;
    }

    /**
     * Copies every slot so that later changes to the live stacks do not alter the saved state.
     */
    private static ItemStack[] snapshot(Container inventory) {
        ItemStack[] result = new ItemStack[inventory.m_6643_()];
        for (int i = 0; i < result.length; i++) {
            result[i] = inventory.m_8020_(i).m_41777_();
        }
        return result;
    }

    /**
     * Writes fresh copies back into every snapshotted slot, so the same snapshot can be restored
     * more than once.
     */
    private static void restore(Container inventory, ItemStack[] snapshot) {
        for (int i = 0; i < snapshot.length; i++) {
            inventory.m_6836_(i, snapshot[i].m_41777_());
        }
    }

    /**
     * Spawns a copy of the stack at the block's horizontal centre, 1.1 blocks above its base; an
     * empty stack spawns nothing.
     */
    private static void drop(ServerLevel level, BlockPos pos, ItemStack stack) {
        if (stack.m_41619_()) {
            return;
        }
        level.m_7967_(new ItemEntity(level,
            pos.m_123341_() + 0.5D, pos.m_123342_() + 1.1D, pos.m_123343_() + 0.5D, stack.m_41777_()));
    }

}
