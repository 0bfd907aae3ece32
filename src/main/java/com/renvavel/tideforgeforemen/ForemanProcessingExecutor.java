/*
 * Drives a Foreman through real crafting and furnace smelting, each call doing at most one unit of
 * work and reporting it as a Result. Both stepCraft and stepSmelt first check authority, then find
 * a workstation near the stockpile origin. They then let moveToWorkstation either send the Foreman
 * walking or clear it to proceed, and recheck the live recipe against the planned
 * ProcurementAction before touching items. Crafting finishes in one call through MaterialAccess.
 * Smelting spans many calls and keeps its state in the BuildJob's processing claim (furnace
 * position plus recipe id), which the furnace search and claimedByAnother also read across all
 * saved jobs.
 */
package com.renvavel.tideforgeforemen;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.FurnaceBlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.registries.ForgeRegistries;

public final class ForemanProcessingExecutor {
    /**
     * Compared squared in canUseStationFrom, so a station is in reach when the stand-to-station
     * distance is at most 6 blocks (36 when squared).
     */
    private static final double REACH = 6.0D;
    /**
     * Half-size of the cube shells that findBlock scans, so a crafting station may sit up to 4
     * blocks away on any axis.
     */
    private static final int STATION_RADIUS = 4;
    /**
     * Offset used by findEmptyFurnace; at 1, only the six face neighbours of the origin qualify,
     * which is also what adjacentFace demands of a resumed claim.
     */
    private static final int FURNACE_LINK_RADIUS = 1;
    /**
     * Only CRAFTED and SMELTED can carry a nonzero produced count; every other status is built
     * through result() with zero.
     */
    public enum Status {
        MOVING, CRAFTED, FURNACE_LOADED, FURNACE_WORKING, SMELTED, NEED_INPUT, NEED_FUEL,
        NEED_STATION, STORAGE_FULL, INVALID
    }
    public record Result(Status status, int produced, String detail) {
        /**
         * The canonical constructor normalises its inputs: a null detail becomes an empty string
         * and a negative produced count becomes 0, so produced -3 is stored as 0.
         */
        public Result(Status status, int produced, String detail) {
            String safeDetail = detail == null ? "" : detail;
            int clamped = Math.max(0, produced);
            this.status = status;
            this.produced = clamped;
            this.detail = safeDetail;
        }
    }

    private ForemanProcessingExecutor() {}

    /**
     * Every read-only check (station, reach, recipe shape, storage room, input counts) runs before
     * the single consumeAndInsert call, so any early return leaves the stockpile as it was. A
     * MOVING result means the caller must call again before anything is crafted.
     */
    public static Result stepCraft(ServerLevel level, ForemanEntity foreman, BlockPos origin,
            ProcurementAction action) {
        if (!authorized(level, foreman, origin) || action == null
                || action.kind() != ProcurementActionKind.CRAFT) {
            return result(Status.INVALID, "Crafting authority or action is invalid");
        }
        // Picks the nearest matching block by findBlock's shell order, with no line-of-sight test
        // here; reach and sight are checked in moveToWorkstation.
        BlockPos station = findBlock(level, origin, Blocks.f_50091_);
        if (station == null) {
            return result(Status.NEED_STATION,
                    "Place a vanilla crafting table within four loaded blocks of the stockpile");
        }
        // A non-null result means this call only walked or found no footing, and nothing is
        // crafted.
        Result movement = moveToWorkstation(level, foreman, origin, station);
        if (movement != null) return movement;
        // The recipe is re-read from the live recipe manager by the action's id, so the checks
        // below compare the plan against what is loaded now.
        Recipe<?> recipe = level.m_7465_().m_44043_(action.operationId()).orElse(null);
        if (recipe == null || recipe.m_6671_() != RecipeType.f_44107_) {
            return result(Status.INVALID, "Allowlisted crafting recipe is not loaded: "
                    + action.operationId());
        }
        ItemStack output = recipe.m_8043_(level.m_9598_());
        ResourceLocation actualOutput = ForgeRegistries.ITEMS.getKey(output.m_41720_());
        // The planned output must be the same item and a whole multiple of one craft's yield: a
        // plan for 8 with a recipe yielding 4 passes, while a plan for 6 fails.
        if (output.m_41619_() || !action.outputItem().equals(actualOutput)
                || action.outputCount() % output.m_41613_() != 0) {
            return result(Status.INVALID, "Loaded recipe output no longer matches the audited plan");
        }
        // Example: 8 planned / 4 per craft = 2 crafts; ingredientsMatch then requires each input
        // total to split evenly over those 2 crafts.
        int crafts = action.outputCount() / output.m_41613_();
        if (crafts <= 0 || !ingredientsMatch(recipe, action.consumedInputs(), crafts)) {
            return result(Status.INVALID, "Loaded recipe ingredients no longer match the audited plan");
        }
        // Rejects the whole action if any consumed input is unregistered, is Items.f_41852_, or
        // has m_41470_ set, which the message treats as a container-returning item.
        for (ResourceLocation itemId : action.consumedInputs().keySet()) {
            Item item = ForgeRegistries.ITEMS.getValue(itemId);
            if (item != null && item != Items.f_41852_ && !item.m_41470_()) continue;
            return result(Status.INVALID, "Container-return recipes require a dedicated adapter");
        }
        // Built from the recipe's item at the planned total, so one stack holds the output of all
        // crafts.
        ItemStack result = new ItemStack(output.m_41720_(), action.outputCount());
        // Room is checked before the inputs are counted; both checks are read-only, so the order
        // only decides which status is reported when both fail.
        if (!MaterialAccess.canInsertIntoStockpile(level, origin, foreman, result)) {
            return result(Status.STORAGE_FULL, "The designated stockpile cannot hold the crafted output");
        }
        // Reports the first short input in the map's iteration order, e.g. "Waiting for 4x ...";
        // other shortages show up on later calls.
        for (Map.Entry<ResourceLocation, Integer> input : action.consumedInputs().entrySet()) {
            if (MaterialAccess.countItem(level, origin, foreman, input.getKey()) < input.getValue()) {
                return result(Status.NEED_INPUT,
                        "Waiting for " + input.getValue() + "x " + input.getKey());
            }
        }
        // The only mutating call: it takes all inputs and inserts the output together, and a false
        // return ends the step as INVALID.
        if (!MaterialAccess.consumeAndInsert(level, origin, foreman, action.consumedInputs(), result)) {
            return result(Status.INVALID,
                    "Crafting transaction changed unexpectedly and was rolled back exactly");
        }
        // Clears the working flag that moveToWorkstation sets while walking.
        foreman.setWorking(false);
        return new Result(Status.CRAFTED, action.outputCount(),
                "Crafted through loaded recipe " + action.operationId());
    }

    /**
     * Runs one furnace batch over several calls. A first call places one input item (and fuel) and
     * records the job's processing claim. Later calls resume through that claim until the output
     * slot holds the exact batch, which is then moved to the stockpile and the claim cleared. Each
     * cycle smelts one input item.
     */
    public static Result stepSmelt(ServerLevel level, ForemanEntity foreman, BlockPos origin,
            BuildJob job, ProcurementAction action) {
        // Only single-input plans are accepted, and the Foreman must belong to the job's owner as
        // isOwnedBy reports.
        if (!authorized(level, foreman, origin) || action == null || job == null
                || !foreman.isOwnedBy(job.ownerId())
                || action.kind() != ProcurementActionKind.SMELT
                || action.consumedInputs().size() != 1) {
            return result(Status.INVALID, "Smelting authority or action is invalid");
        }
        BlockPos claimedPosition = job.processingStation().orElse(null);
        ResourceLocation claimedRecipeId = job.processingRecipe().orElse(null);
        boolean resumeClaim = claimedPosition != null && claimedRecipeId != null;
        // A claim is a position plus a recipe id; if only one half was persisted, the pair is
        // unusable and is cleared, so the next call starts a fresh search.
        if ((claimedPosition == null) != (claimedRecipeId == null)) {
            job.clearProcessingClaim();
            return result(Status.INVALID, "Incomplete persisted furnace claim was cleared safely");
        }
        // A job holds one furnace claim at a time, so an action for a different recipe waits
        // instead of overriding it.
        if (resumeClaim && !claimedRecipeId.equals(action.operationId())) {
            return result(Status.NEED_STATION,
                    "This job already has another exact furnace recipe in progress");
        }
        // Re-validates a persisted claim against the current origin and other jobs; a claim that
        // fails here is refused but kept.
        if (resumeClaim && (!adjacentFace(origin, claimedPosition)
                || claimedByAnother(level, job, claimedPosition))) {
            return result(Status.NEED_STATION, "Persisted furnace claim is outside the selected "
                    + "stockpile or conflicts with another job");
        }
        // Resuming uses only the claimed position; otherwise the search takes the first empty,
        // unclaimed furnace among the six face neighbours, in Direction.values() order.
        FurnaceBlockEntity furnace = resumeClaim ? exactFurnace(level, claimedPosition)
                : findEmptyFurnace(level, origin, job);
        if (furnace == null) {
            // The claim is dropped only when its chunk is loaded and the block there is no longer
            // Blocks.f_50094_; an unloaded chunk keeps the claim so the batch can resume later.
            if (resumeClaim && isLoaded(level, claimedPosition)
                    && !level.m_8055_(claimedPosition).m_60713_(Blocks.f_50094_)) {
                job.clearProcessingClaim();
            }
            return result(Status.NEED_STATION,
                    "Place an empty ordinary furnace directly beside the designated stockpile");
        }
        Result movement = moveToWorkstation(level, foreman, origin, furnace.m_58899_());
        if (movement != null) return movement;

        // This is the same live-recipe recheck as in crafting, but against RecipeType.f_44108_.
        Recipe<?> recipe = level.m_7465_().m_44043_(action.operationId()).orElse(null);
        if (recipe == null || recipe.m_6671_() != RecipeType.f_44108_) {
            return result(Status.INVALID, "Allowlisted furnace recipe is not loaded: "
                    + action.operationId());
        }
        ItemStack recipeOutput = recipe.m_8043_(level.m_9598_());
        ResourceLocation actualOutput = ForgeRegistries.ITEMS.getKey(recipeOutput.m_41720_());
        if (recipeOutput.m_41619_() || !action.outputItem().equals(actualOutput)
                || action.outputCount() % recipeOutput.m_41613_() != 0) {
            return result(Status.INVALID,
                    "Loaded furnace recipe output no longer matches the audited plan");
        }
        // Ingredients for which m_43947_ holds are filtered out, and a furnace recipe must leave
        // exactly one.
        List<Ingredient> ingredients = recipe.m_7527_().stream()
                .filter(ingredient -> !ingredient.m_43947_()).toList();
        Map.Entry<ResourceLocation, Integer> input =
                action.consumedInputs().entrySet().iterator().next();
        Item inputItem = ForgeRegistries.ITEMS.getValue(input.getKey());
        // The input count must equal the number of recipe batches: 3 planned outputs at 1 per
        // smelt need exactly 3 inputs, one placed per cycle.
        int recipeBatches = action.outputCount() / recipeOutput.m_41613_();
        if (ingredients.size() != 1 || inputItem == null || inputItem == Items.f_41852_
                || input.getValue() != recipeBatches || !ingredients.get(0).test(new ItemStack(inputItem))) {
            return result(Status.INVALID,
                    "Loaded furnace ingredients no longer match the audited one-input recipe");
        }

        // Slot 2 is the slot this method drains as output. Its contents are collected only when
        // they are provably this job's batch: the claim is being resumed, the stack matches the
        // recipe output per m_150942_ with the same count, and input slot 0 is already used up.
        ItemStack currentOutput = furnace.m_8020_(2);
        if (!currentOutput.m_41619_()) {
            if (!resumeClaim || !ItemStack.m_150942_(currentOutput, recipeOutput)
                    || currentOutput.m_41613_() != recipeOutput.m_41613_()
                    || !furnace.m_8020_(0).m_41619_()) {
                return result(Status.NEED_STATION,
                        "Furnace slots do not prove the exact Foreman-owned batch; they remain untouched");
            }
            ItemStack output = currentOutput.m_41777_();
            if (!MaterialAccess.canInsertIntoStockpile(level, origin, foreman, output)) {
                return result(Status.STORAGE_FULL, "Stockpile is full; furnace output remains untouched");
            }
            // The output slot is emptied before insertion and restored if insertion fails, so the
            // same stack goes back into the furnace instead of being lost.
            furnace.m_6836_(2, ItemStack.f_41583_);
            furnace.m_6596_();
            if (!MaterialAccess.insertIntoStockpile(level, origin, foreman, output)) {
                furnace.m_6836_(2, output);
                furnace.m_6596_();
                return result(Status.STORAGE_FULL, "Stockpile changed while collecting furnace output");
            }
            // Clearing the claim frees the furnace for findEmptyFurnace and claimedByAnother on
            // later calls.
            job.clearProcessingClaim();
            foreman.setWorking(false);
            return new Result(Status.SMELTED, output.m_41613_(),
                    "Collected real furnace output for " + action.operationId());
        }

        ItemStack currentInput = furnace.m_8020_(0);
        // With a claim but no input and no output (the output branch returned above), the batch
        // vanished; the claim is cleared and nothing is replaced.
        if (resumeClaim && currentInput.m_41619_()) {
            job.clearProcessingClaim();
            return result(Status.NEED_INPUT,
                    "The claimed furnace batch was removed; the claim was cleared without replacing it");
        }
        // An input already present must be exactly one of the planned item, the only amount this
        // method ever inserts.
        if (!currentInput.m_41619_()
                && (!currentInput.m_150930_(inputItem) || currentInput.m_41613_() != 1)) {
            return result(Status.NEED_STATION,
                    "Nearby furnace contains material outside the exact Foreman batch");
        }
        // Only reached without a claim, since a claimed empty input returned above; fuel and
        // output slots must also be empty so the furnace starts clean.
        if (currentInput.m_41619_()) {
            if (!furnace.m_8020_(1).m_41619_() || !furnace.m_8020_(2).m_41619_()) {
                return result(Status.NEED_STATION, "The nearest furnace is not empty and remains untouched");
            }
            // Takes exactly one item. The claim is recorded only after the item sits in the
            // furnace, so a NEED_FUEL return below still resumes this batch on the next call.
            ItemStack inserted = MaterialAccess.takeItem(level, origin, foreman, input.getKey(), 1);
            if (inserted.m_41619_()) {
                return result(Status.NEED_INPUT, "Waiting for 1x " + input.getKey());
            }
            furnace.m_6836_(0, inserted);
            furnace.m_6596_();
            job.setProcessingClaim(furnace.m_58899_(), action.operationId());
        }

        // Counts as cooking only when the block state has AbstractFurnaceBlock.f_48684_ and it is
        // true; a state without the property counts as not cooking.
        boolean cooking = furnace.m_58900_().m_61138_(AbstractFurnaceBlock.f_48684_)
                && furnace.m_58900_().m_61143_(AbstractFurnaceBlock.f_48684_);
        // Fuel is added only when slot 1 is empty and the furnace is not cooking, so at most one
        // fuel item goes in per call.
        if (furnace.m_8020_(1).m_41619_() && !cooking) {
            ItemStack fuel = takeFuel(level, origin, foreman);
            if (fuel.m_41619_()) {
                return result(Status.NEED_FUEL,
                        "No real furnace fuel is in the Engineer inventory or designated stockpile");
            }
            furnace.m_6836_(1, fuel);
            furnace.m_6596_();
        }
        // The working flag stays on until a SMELTED or CRAFTED result clears it.
        foreman.setWorking(true);
        return result(Status.FURNACE_LOADED,
                "Furnace loaded with real input and fuel; waiting for vanilla cook time");
    }

    /**
     * Splits each planned input total evenly over the crafts and requires the per-craft counts to
     * sum to the number of real ingredients. For example, inputs of 8 and 2 over 2 crafts give 4
     * and 1, so the recipe must have exactly 5 such ingredients. A total not divisible by crafts
     * fails at once.
     */
    private static boolean ingredientsMatch(Recipe<?> recipe, Map<ResourceLocation, Integer> inputs,
            int crafts) {
        Map<ResourceLocation, Integer> perCraft = new LinkedHashMap<>();
        for (Map.Entry<ResourceLocation, Integer> input : inputs.entrySet()) {
            if (input.getValue() % crafts != 0) return false;
            int count = input.getValue() / crafts;
            // Zero per-craft counts are dropped so they cannot disturb the final all-zero check.
            if (count > 0) perCraft.put(input.getKey(), count);
        }
        List<Ingredient> ingredients = recipe.m_7527_().stream()
                .filter(ingredient -> !ingredient.m_43947_()).toList();
        int required = perCraft.values().stream().mapToInt(Integer::intValue).sum();
        if (ingredients.size() != required) return false;
        // Passes a copy, since matchIngredient decrements and restores counts in place.
        return matchIngredient(ingredients, 0, new LinkedHashMap<>(perCraft));
    }

    // Backtracking assignment of available inputs to the recipe's non-empty ingredients
    private static boolean matchIngredient(List<Ingredient> ingredients, int index,
            Map<ResourceLocation, Integer> remaining) {
        // Success requires every input to be fully used, not just every ingredient to be filled.
        if (index >= ingredients.size()) {
            return remaining.values().stream().allMatch(value -> value == 0);
        }
        Ingredient ingredient = ingredients.get(index);
        // Iterates over a snapshot of the entries because the loop body writes new counts into the
        // same map.
        for (Map.Entry<ResourceLocation, Integer> entry : new ArrayList<>(remaining.entrySet())) {
            int count = entry.getValue();
            if (count <= 0) continue;
            Item item = ForgeRegistries.ITEMS.getValue(entry.getKey());
            if (item == null || item == Items.f_41852_ || !ingredient.test(new ItemStack(item))) continue;
            // Assigns one unit on trial, recurses on the next ingredient, and restores the count
            // if that branch fails; the worst case is exponential in the number of ingredients.
            remaining.put(entry.getKey(), count - 1);
            if (matchIngredient(ingredients, index + 1, remaining)) return true;
            remaining.put(entry.getKey(), count);
        }
        return false;
    }

    /**
     * All conditions must hold: a Foreman passing m_6084_, in this very level, with an owner, in
     * SURVIVAL work mode, and with a stockpile container that MaterialAccess resolves at the
     * origin.
     */
    private static boolean authorized(ServerLevel level, ForemanEntity foreman, BlockPos origin) {
        return level != null && foreman != null && foreman.m_6084_() && foreman.m_9236_() == level
                && foreman.ownerId().isPresent() && foreman.workMode() == ForemanWorkMode.SURVIVAL
                && MaterialAccess.container(level, origin, foreman) != null;
    }

    /**
     * Returns null when the Foreman's current spot can already reach the stockpile and the
     * station, after calling m_26573_ on its navigation. Otherwise it paths to a shared footing
     * and returns MOVING, or returns NEED_STATION when no footing exists.
     */
    private static Result moveToWorkstation(ServerLevel level, ForemanEntity foreman,
            BlockPos origin, BlockPos station) {
        if (MaterialAccess.canInteract(level, foreman, origin)
                && canUseStationFrom(level, foreman, foreman.m_20183_(), foreman.m_146892_(),
                station)) {
            foreman.m_21573_().m_26573_();
            return null;
        }
        BlockPos stand = sharedFooting(level, foreman, origin, station);
        if (stand == null) {
            return result(Status.NEED_STATION, "No safe footing reaches both the stockpile and workstation");
        }
        foreman.setWorking(true);
        // Targets the footing block's horizontal centre (+0.5 on x and z) with speed factor 1.0.
        foreman.m_21573_().m_26519_(stand.m_123341_() + 0.5D, stand.m_123342_(), stand.m_123343_() + 0.5D, 1.0D);
        return result(Status.MOVING, "Engineer is walking to the real workstation");
    }

    /**
     * Searches outward from the origin in square rings of radius 0 to 6 in x and z, each ring
     * covering y -5 to 5. It returns the first loaded, safe position that reaches both the
     * stockpile and the station. Within a ring, lower y wins, then lower x, then lower z.
     */
    private static BlockPos sharedFooting(ServerLevel level, ForemanEntity foreman, BlockPos origin,
            BlockPos station) {
        for (int radius = 0; radius <= 6; radius++) {
            for (int y = -5; y <= 5; y++) {
                for (int x = -radius; x <= radius; x++) {
                    for (int z = -radius; z <= radius; z++) {
                        // Skips inner cells so each radius visits only its own ring: radius 2
                        // keeps (2,0) and (-1,2) but not (1,1).
                        if (Math.max(Math.abs(x), Math.abs(z)) != radius) continue;
                        BlockPos candidate = origin.m_7918_(x, y, z);
                        if (isLoaded(level, candidate) && ForemanSafety.isSafeStandPosition(level,
                                candidate) && MaterialAccess.canInteractFromFooting(level, foreman,
                                candidate, origin) && canUseStationFromFooting(level, foreman,
                                candidate, station)) {
                            return candidate.m_7949_();
                        }
                    }
                }
            }
        }
        return null;
    }

    private static boolean canUseStationFromFooting(ServerLevel level, ForemanEntity foreman,
            BlockPos stand, BlockPos station) {
        // Places the eye at the footing's horizontal centre, raised by the Foreman's m_20192_
        // value, as if it stood there.
        Vec3 eye = new Vec3(stand.m_123341_() + 0.5D, stand.m_123342_() + foreman.m_20192_(),
                stand.m_123343_() + 0.5D);
        return canUseStationFrom(level, foreman, stand, eye, station);
    }

    private static boolean canUseStationFrom(ServerLevel level, ForemanEntity foreman,
            BlockPos stand, Vec3 eye, BlockPos station) {
        // dy compares block bottoms while dx and dz compare centres; stand (0,64,0) and station
        // (3,65,4) give 9+1+16 = 26, within 36.
        double dx = stand.m_123341_() + 0.5D - (station.m_123341_() + 0.5D);
        double dy = stand.m_123342_() - station.m_123342_();
        double dz = stand.m_123343_() + 0.5D - (station.m_123343_() + 0.5D);
        if (dx * dx + dy * dy + dz * dz > REACH * REACH) return false;
        // Every chunk in the rectangle spanned by the stand and the station must be loaded before
        // the ray trace runs.
        int minChunkX = Math.min(stand.m_123341_() >> 4, station.m_123341_() >> 4);
        int maxChunkX = Math.max(stand.m_123341_() >> 4, station.m_123341_() >> 4);
        int minChunkZ = Math.min(stand.m_123343_() >> 4, station.m_123343_() >> 4);
        int maxChunkZ = Math.max(stand.m_123343_() >> 4, station.m_123343_() >> 4);
        for (int cx = minChunkX; cx <= maxChunkX; cx++) {
            for (int cz = minChunkZ; cz <= maxChunkZ; cz++) {
                if (!level.m_7726_().m_5563_(cx, cz)) return false;
            }
        }
        // The ray must hit the station block itself; ClipContext.Fluid.NONE ignores fluids, while
        // the outline of any other block in the way stops it.
        BlockHitResult hit = level.m_45547_(new ClipContext(eye, Vec3.m_82512_(station),
                ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, foreman));
        return hit.m_6662_() == HitResult.Type.BLOCK && hit.m_82425_().equals(station);
    }

    /**
     * Scans cube shells of growing Chebyshev distance from 0 to 4, so the first hit lies in the
     * nearest shell; ties go to lower x, then y, then z. Positions in unloaded chunks are skipped.
     */
    private static BlockPos findBlock(ServerLevel level, BlockPos origin, Block block) {
        for (int distance = 0; distance <= STATION_RADIUS; distance++) {
            for (int x = -distance; x <= distance; x++) {
                for (int y = -distance; y <= distance; y++) {
                    for (int z = -distance; z <= distance; z++) {
                        if (Math.max(Math.max(Math.abs(x), Math.abs(y)), Math.abs(z)) != distance) {
                            continue;
                        }
                        BlockPos position = origin.m_7918_(x, y, z);
                        if (isLoaded(level, position) && level.m_8055_(position).m_60713_(block)) {
                            return position.m_7949_();
                        }
                    }
                }
            }
        }
        return null;
    }

    private static FurnaceBlockEntity findEmptyFurnace(ServerLevel level, BlockPos origin,
            BuildJob job) {
        for (Direction direction : Direction.values()) {
            BlockPos position = origin.m_5484_(direction, FURNACE_LINK_RADIUS);
            FurnaceBlockEntity furnace = exactFurnace(level, position);
            // All three slots must be empty, and no other active job may claim this position.
            if (furnace != null && furnace.m_8020_(0).m_41619_() && furnace.m_8020_(1).m_41619_()
                    && furnace.m_8020_(2).m_41619_() && !claimedByAnother(level, job, position)) {
                return furnace;
            }
        }
        return null;
    }

    /**
     * True only for the six face neighbours: an offset of (1,0,0) sums to 1, while the diagonal
     * (1,1,0) sums to 2.
     */
    private static boolean adjacentFace(BlockPos origin, BlockPos station) {
        return origin != null && station != null
                && Math.abs(origin.m_123341_() - station.m_123341_()) + Math.abs(origin.m_123342_() - station.m_123342_())
                + Math.abs(origin.m_123343_() - station.m_123343_()) == 1;
    }

    /**
     * A position counts as claimed only by a different job in the same dimension whose status is
     * QUOTED, WAITING_MATERIALS, BLOCKED or PAUSED and whose processing station is this position;
     * jobs in other statuses never block it.
     */
    private static boolean claimedByAnother(ServerLevel level, BuildJob job, BlockPos station) {
        return ForemenSavedData.get(level.m_7654_()).allJobs().stream()
                .filter(other -> !other.id().equals(job.id()))
                .filter(other -> other.status() == ForemanJobStatus.QUOTED
                        || other.status() == ForemanJobStatus.WAITING_MATERIALS
                        || other.status() == ForemanJobStatus.BLOCKED
                        || other.status() == ForemanJobStatus.PAUSED)
                .anyMatch(other -> other.dimension().equals(level.m_46472_())
                        && other.processingStation().filter(station::equals).isPresent());
    }

    private static FurnaceBlockEntity exactFurnace(ServerLevel level, BlockPos position) {
        // Requires a loaded chunk, the block Blocks.f_50094_ and a FurnaceBlockEntity at the
        // position; the loaded test runs first, so the other two are not checked in unloaded
        // chunks.
        return isLoaded(level, position) && level.m_8055_(position).m_60713_(Blocks.f_50094_)
                && level.m_7702_(position) instanceof FurnaceBlockEntity furnace
                ? furnace : null;
    }

    /**
     * Tries coal, then charcoal, and takes one unit of the first that is available and has a
     * positive smelting burn time per ForgeHooks. It returns ItemStack.f_41583_ when neither
     * qualifies, which stepSmelt tests with m_41619_.
     */
    private static ItemStack takeFuel(ServerLevel level, BlockPos origin, ForemanEntity foreman) {
        Map<ResourceLocation, Integer> items = MaterialAccess.availableItems(level, origin, foreman);
        for (ResourceLocation fuelId : List.of(new ResourceLocation("minecraft", "coal"),
                new ResourceLocation("minecraft", "charcoal"))) {
            if (items.getOrDefault(fuelId, 0) <= 0) continue;
            Item fuel = ForgeRegistries.ITEMS.getValue(fuelId);
            if (fuel != null && fuel != Items.f_41852_ && ForgeHooks.getBurnTime(
                    new ItemStack(fuel), RecipeType.f_44108_) > 0) {
                return MaterialAccess.takeItem(level, origin, foreman, fuelId, 1);
            }
        }
        return ItemStack.f_41583_;
    }

    private static boolean isLoaded(ServerLevel level, BlockPos position) {
        // Converts block coordinates to chunk coordinates with an arithmetic shift by 4, which
        // floors negatives: x = -1 maps to chunk -1 and x = 17 to chunk 1.
        return level.m_7726_().m_5563_(position.m_123341_() >> 4, position.m_123343_() >> 4);
    }
    /**
     * Shorthand for every non-producing status, with produced fixed at 0.
     */
    private static Result result(Status status, String detail) { return new Result(status, 0, detail); }
}
