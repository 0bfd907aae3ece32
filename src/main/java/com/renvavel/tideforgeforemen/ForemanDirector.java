/*
 * Advances Foreman construction jobs in small steps from the end phase of the server tick, either
 * placing planned blocks in order or removing them again during a revert. The validate methods run
 * a preflight over the unplaced part of a plan before a job is started or quoted. onServerTick
 * then calls step, which rechecks operator authority, radiation and the linked Spawn Shield before
 * handing off to stepBuild or stepRevert. When a block is out of reach, travelToBuildPosition
 * walks a loaded surface route, and a chartered city job with no such route instead digs a bounded
 * stair out of a quarry. Route state per job lives in the static BUILD_ROUTES map, while status,
 * wait text and the wait counter live on BuildJob and are persisted through data.changed().
 */
package com.renvavel.tideforgeforemen;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.registries.ForgeRegistries;

public final class ForemanDirector {
    public static final int MAX_ACTIVE_JOBS = 3;
    private static final int ACTION_INTERVAL_TICKS = 4;
    /**
     * Cap on steps that report progress in one cycle, counted across all jobs together; steps that
     * only wait, walk or block return false and do not use it up.
     */
    private static final int MAX_ACTIONS_PER_CYCLE = 2;
    /**
     * Upper bound on items withdrawn from the supply in one trip; the remaining count for that
     * block lowers it further.
     */
    private static final int MATERIAL_BATCH_SIZE = 32;
    /**
     * Reach in blocks; it is compared squared (36.0) against eyeDistanceSqr.
     */
    private static final double REACH = 6.0D;
    /**
     * Limit on the job's wait counter after which walking to the supply, to a build site or to a
     * revert block gives up.
     */
    private static final int PATH_TIMEOUT_TICKS = 400;
    private static final int BUILD_ROUTE_RANGE = 96;
    /**
     * Visit budget passed with BUILD_ROUTE_RANGE to the route searches, so one search call has a
     * bounded cost.
     */
    private static final int BUILD_ROUTE_VISITS = 16_384;
    /**
     * Serves both as the stall count that forces a new navigation attempt and as the spacing, in
     * level time, between such attempts.
     */
    private static final int BUILD_ROUTE_STALL_CYCLES = 40;
    /**
     * Caps both rejected egress cuts and rejected egress footings for one route, so the quarry
     * planner is re-run at most eight times for each kind before the job blocks.
     */
    private static final int MAX_REJECTED_EGRESS_CUTS = 8;

    /**
     * Result of a preflight. missing maps block ids to shortfall counts; it is filled only by the
     * survival material check, including the one valid result where a carried batch lets a city
     * job start anyway.
     */
    public record Validation(boolean valid, String message, Map<ResourceLocation, Integer> missing) {}

    /**
     * Walking and excavation state keyed by job id. It is held only in this static map, so after a
     * restart a job plans its route afresh; entries are dropped on completion, on block, on
     * reaching a build position, and by releaseJob.
     */
    private static final Map<UUID, BuildRoute> BUILD_ROUTES = new HashMap<>();

    private ForemanDirector() {}

    /**
     * Drops the cached route for a job; a null id is ignored.
     */
    public static void releaseJob(UUID jobId) {
        if (jobId != null) {
            BUILD_ROUTES.remove(jobId);
        }
    }

    /**
     * Jobs are visited in allJobs order and the loop stops after two productive steps, so earlier
     * jobs can use the whole budget. Example: three running jobs that can each place a block in
     * this cycle; the first two advance and the third is not stepped until a later cycle.
     */
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        // Returns at once unless the level time read here is a multiple of ACTION_INTERVAL_TICKS.
        if (server.m_129783_().m_46467_() % ACTION_INTERVAL_TICKS != 0L) return;
        ForemenSavedData data = ForemenSavedData.get(server);
        int actions = 0;
        for (BuildJob job : data.allJobs()) {
            if (actions >= MAX_ACTIONS_PER_CYCLE) break;
            // Only these four statuses are stepped; PAUSED, WAITING_MATERIALS, COMPLETED, REVERTED
            // and other states stay as they are until something outside this loop changes them.
            if ((job.status() == ForemanJobStatus.RUNNING
                    || job.status() == ForemanJobStatus.REVERTING
                    || job.status() == ForemanJobStatus.WAITING_CHUNK
                    || job.status() == ForemanJobStatus.WAITING_FOREMAN)
                    && step(server, data, job)) {
                actions++;
            }
        }
    }

    /**
     * Full preflight: operator authority, procurement reservations and the Spawn Shield link are
     * checked, and a carried batch cannot stand in for missing materials.
     */
    public static Validation validateStart(MinecraftServer server, BuildJob job) {
        return validate(server, job, true, true);
    }

    /**
     * Skips the authority, reservation and shield checks, so a quote can be produced for a job
     * that could not start yet; block and material checks still apply.
     */
    public static Validation validateQuote(MinecraftServer server, BuildJob job) {
        return validate(server, job, false, true);
    }

    /**
     * Limited to chartered city plans; unlike validateStart, a material shortfall is accepted when
     * the Foreman already carries the item for the next planned block.
     */
    public static Validation validateAutonomousCityBatchStart(MinecraftServer server, BuildJob job) {
        if (!SettlementProgressionCoordinator.isCharteredPlan(server, job)) {
            return new Validation(false, "Only a chartered autonomous city may build from a carried batch", Map.of());
        }
        return validate(server, job, true, false);
    }

    /**
     * Checks run in a fixed order and the first failure is returned, so a message names one
     * problem only. Only plan entries from the job's cursor onward are scanned, so blocks already
     * placed are not rechecked.
     */
    private static Validation validate(MinecraftServer server, BuildJob job, boolean checkAuthority, boolean forbidCarriedBatch) {
        if (checkAuthority) {
            if (!ForemanMutationAuthority.isOperator(server, job.ownerId())) {
                return new Validation(false,
                        "Foreman world mutation is operator-only until claim-aware placement and owner-bound stockpiles ship",
                        Map.of());
            }
            // An empty string means no conflicting reservation.
            String procurementConflict = ForemanProcurementCoordinator.reservationProblem(ForemenSavedData.get(server), job);
            if (!procurementConflict.isEmpty()) {
                return new Validation(false, procurementConflict, Map.of());
            }
        }
        if (checkAuthority) {
            Validation shield = SpawnShieldCoordinator.validateLinkedProjectStart(server, job);
            if (!shield.valid()) {
                return shield;
            }
        }
        ServerLevel level = server.m_129880_(job.dimension());
        if (level == null) return new Validation(false, "Target dimension is unavailable", Map.of());
        // Only a Foreman loaded in the target level is tested; one that is not loaded passes this
        // check.
        if (level.m_8791_(job.foremanId()) instanceof ForemanEntity foreman
                && ForemanHazardPolicy.isRadiated(foreman)) {
            return new Validation(false,
                    "The assigned Foreman is exposed to radiation; decontaminate them before starting or resuming",
                    Map.of());
        }
        // The chartered flag selects both the range rule and the message: 48 blocks for a city
        // depot, 16 for an ordinary stockpile marker.
        if (job.workMode() == ForemanWorkMode.SURVIVAL) {
            boolean city = SettlementProgressionCoordinator.isCharteredPlan(server, job);
            if (!SettlementProgressionPolicy.stockpileWithinBuildRange(job.anchor(), job.supply(), city)) {
                return new Validation(false, city
                        ? "Chartered city depot must remain within 48 blocks of the district anchor"
                        : "Survival stockpile marker must be within 16 blocks of the anchor", Map.of());
            }
        }
        // Each remaining position must lie inside the world border, be loaded, name a usable block
        // and be free; the first position that fails ends the scan.
        for (int i = job.cursor(); i < job.plan().size(); i++) {
            PlannedBlock step = job.plan().get(i);
            BlockPos position = step.position();
            if (!level.m_6857_().m_61937_(position)) {
                return new Validation(false, "Plan crosses the world border at " + compact(position), Map.of());
            }
            if (!level.m_46805_(position)) {
                return new Validation(false, "Load every target chunk before starting", Map.of());
            }
            Block block = ForgeRegistries.BLOCKS.getValue(step.blockId());
            // Rejects an unregistered id, Blocks.f_50016_, and blocks whose item form is
            // Items.f_41852_, so a survival job has an item to carry and consume for each planned
            // block.
            if (block == null || block == Blocks.f_50016_ || block.m_5456_() == Items.f_41852_) {
                return new Validation(false, "Unsafe or missing block " + step.blockId(), Map.of());
            }
            // A block whose default state reports a block entity is refused; the message calls
            // these stateful machine or container blocks.
            if (block.m_49966_().m_155947_()) {
                return new Validation(false,
                        "Version 1 will not place stateful machine/container block " + step.blockId(), Map.of());
            }
            BlockState existing = level.m_8055_(position);
            ResourceLocation existingBlockId = ForgeRegistries.BLOCKS.getKey(existing.m_60734_());
            // An occupied target may stay only when the plan is chartered, the existing block is
            // harmless natural vegetation and it has no block entity; stepBuild clears such
            // vegetation before placing.
            boolean cleanableCityVegetation = ForemanProcurementPolicy.mayClearTransientCityVegetation(
                    SettlementProgressionCoordinator.isCharteredPlan(server, job),
                    SurvivalGatheringPolicy.isHarmlessNaturalVegetation(existingBlockId),
                    existing.m_155947_() || level.m_7702_(position) != null);
            if (!existing.m_60795_() && !cleanableCityVegetation) {
                return new Validation(false,
                        "Target is occupied at " + compact(position) + "; Foremen never overwrite terrain", Map.of());
            }
            // A block entity fails the plan even where vegetation would be clearable, matching the
            // same rule in stepBuild.
            if (level.m_7702_(position) != null) {
                return new Validation(false, "Target contains a block entity at " + compact(position), Map.of());
            }
        }
        // Creative jobs skip the material check.
        if (job.workMode() == ForemanWorkMode.SURVIVAL) {
            ForemanEntity foreman = level.m_8791_(job.foremanId()) instanceof ForemanEntity entity ? entity : null;
            // The Foreman is passed as null when it is not loaded in this level, so its inventory
            // cannot add to the count.
            Map<ResourceLocation, Integer> missing = MaterialAccess.shortfall(level, job.supply(), foreman, job.remainingMaterials());
            if (!missing.isEmpty()) {
                // Only the next planned block is tested: carrying even one of its item makes the
                // result valid, and the shortfall map is still returned so the caller sees what
                // the batch lacks.
                if (!forbidCarriedBatch && foreman != null && job.cursor() < job.plan().size()) {
                    PlannedBlock next = job.plan().get(job.cursor());
                    Block block = ForgeRegistries.BLOCKS.getValue(next.blockId());
                    if (block != null && block != Blocks.f_50016_ && foreman.hasItem(block.m_5456_(), 1)) {
                        return new Validation(true, "Carried city batch passed full safety preflight", missing);
                    }
                }
                return new Validation(false, "Foreman inventory and supply container are missing materials", missing);
            }
        }
        return new Validation(true, "Preflight passed", Map.of());
    }

    /**
     * Returns true only when the job made progress that counts toward MAX_ACTIONS_PER_CYCLE.
     * Guards run before any world change: a missing dimension fails the job, lost operator
     * authority pauses it (or holds a revert), radiation pauses it, and outside a revert a failing
     * Spawn Shield check pauses it.
     */
    private static boolean step(MinecraftServer server, ForemenSavedData data, BuildJob job) {
        ServerLevel level = server.m_129880_(job.dimension());
        if (level == null) {
            transition(data, job, ForemanJobStatus.FAILED, "Target dimension no longer exists", true, server);
            return false;
        }
        if (!ForemanMutationAuthority.isOperator(server, job.ownerId())) {
            // A revert keeps REVERTING so it goes on unwinding once authority returns, instead of
            // becoming PAUSED and losing its direction.
            if (job.status() == ForemanJobStatus.REVERTING) {
                job.waiting(ForemanJobStatus.REVERTING,
                        "Revert is safely waiting for operator authority; its direction was preserved");
                data.changed();
            } else {
                transition(data, job, ForemanJobStatus.PAUSED,
                        "World mutation paused: the owner must be an operator until claim-aware placement ships", true, server);
            }
            setWorking(level, job, false);
            // Any Spawn Shield crew tied to this job is released when the job stops for lost
            // authority.
            data.spawnShieldProjectForJob(job.id()).ifPresent(project -> SpawnShieldCoordinator.releaseCrew(server, project));
            return false;
        }
        if (level.m_8791_(job.foremanId()) instanceof ForemanEntity foreman
                && ForemanHazardPolicy.isRadiated(foreman)) {
            pauseForRadiation(server, data, level, job, foreman);
            return false;
        }
        // Reverts skip the shield check, so a failing shield link does not stop an undo.
        if (job.status() != ForemanJobStatus.REVERTING) {
            Validation shield = SpawnShieldCoordinator.validateLinkedProjectStart(server, job);
            if (!shield.valid()) {
                transition(data, job, ForemanJobStatus.PAUSED,
                        "Spawn Shield safety pause: " + shield.message(), true, server);
                setWorking(level, job, false);
                data.spawnShieldProjectForJob(job.id()).ifPresent(project -> SpawnShieldCoordinator.releaseCrew(server, project));
                return false;
            }
        }
        return job.status() == ForemanJobStatus.REVERTING
                ? stepRevert(server, data, level, job)
                : stepBuild(server, data, level, job);
    }

    /**
     * Same pause rules as lost authority (a revert keeps its direction), then the Foreman's
     * navigation is stopped and, if the supply chunk is loaded, it is sent toward a safe stand
     * position found near the supply to wait.
     */
    private static void pauseForRadiation(
            MinecraftServer server, ForemenSavedData data, ServerLevel level, BuildJob job, ForemanEntity foreman) {
        if (job.status() == ForemanJobStatus.REVERTING) {
            job.waiting(ForemanJobStatus.REVERTING,
                    "Revert is safely waiting for decontamination; its direction was preserved");
            data.changed();
        } else {
            transition(data, job, ForemanJobStatus.PAUSED,
                    "Paused after radiation exposure; decontaminate the Foreman before resuming", true, server);
        }
        foreman.setWorking(false);
        foreman.m_6710_(null);
        foreman.m_21573_().m_26573_();
        if (level.m_46805_(job.supply())) {
            ForemanSafety.findSafeStandPosition(level, job.supply(), 4, 6, 36.0D)
                    .ifPresent(position -> foreman.m_21573_().m_26519_(
                            position.m_123341_() + 0.5D, position.m_123342_(), position.m_123343_() + 0.5D, 1.15D));
        }
    }

    /**
     * Handles the current plan entry in stages: completion, chunk and Foreman checks, block and
     * conflict checks, fetching materials, walking into reach, clearing vegetation, and finally
     * placing. Stages that need more time return false with a wait message; a material load, a
     * finished clearance, a placement or a quarry cut returns true.
     */
    private static boolean stepBuild(MinecraftServer server, ForemenSavedData data, ServerLevel level, BuildJob job) {
        // Completion is seen on the call after the last placement, so the cached route and the
        // working flag are cleared here.
        if (job.cursor() >= job.total()) {
            BUILD_ROUTES.remove(job.id());
            transition(data, job, ForemanJobStatus.COMPLETED, "Construction completed", true, server);
            setWorking(level, job, false);
            return false;
        }
        PlannedBlock step = job.current();
        if (!level.m_46805_(step.position())) {
            job.waiting(ForemanJobStatus.WAITING_CHUNK, "Waiting for the target chunk");
            data.changed();
            return false;
        }
        if (!(level.m_8791_(job.foremanId()) instanceof ForemanEntity foreman) || !foreman.m_6084_()) {
            job.waiting(ForemanJobStatus.WAITING_FOREMAN, "Waiting for the assigned Foreman");
            data.changed();
            return false;
        }
        foreman.setWorking(true);
        // The activity expires 100 ahead of the current level time and is renewed on each step, so
        // it lapses if stepping stops.
        foreman.beginCoordinatorActivity(ForemanCitizenActivity.BUILDING,
                step.position(), level.m_46467_() + 100L);
        Block block = ForgeRegistries.BLOCKS.getValue(step.blockId());
        if (block == null || block == Blocks.f_50016_ || block.m_5456_() == Items.f_41852_) {
            block(data, job, "Blueprint block is unavailable: " + step.blockId(), server);
            foreman.setWorking(false);
            return false;
        }
        BlockState desired = block.m_49966_();
        BlockState existing = level.m_8055_(step.position());
        ResourceLocation existingBlockId = ForgeRegistries.BLOCKS.getKey(existing.m_60734_());
        boolean cleanableCityVegetation = ForemanProcurementPolicy.mayClearTransientCityVegetation(
                SettlementProgressionCoordinator.isCharteredPlan(server, job),
                SurvivalGatheringPolicy.isHarmlessNaturalVegetation(existingBlockId),
                existing.m_155947_() || level.m_7702_(step.position()) != null);
        // An exact match means the block appeared without this job placing it; advancing over it
        // would let a later revert remove a block the job never put there, so the job blocks
        // instead.
        if (existing.equals(desired)) {
            block(data, job, "Build conflict at " + compact(step.position())
                    + ": the planned block was placed outside this job; clear it, then resume", server);
            foreman.setWorking(false);
            return false;
        }
        // Reads as (occupied and not clearable vegetation) or a block entity present, so a block
        // entity blocks the job even beneath vegetation.
        if (!existing.m_60795_() && !cleanableCityVegetation || level.m_7702_(step.position()) != null) {
            block(data, job, "Build conflict at " + compact(step.position()), server);
            foreman.setWorking(false);
            return false;
        }
        // A survival Foreman without the item fetches a batch first; this call ends after loading,
        // and placement waits for a later step.
        if (job.workMode() == ForemanWorkMode.SURVIVAL && !foreman.hasItem(block.m_5456_(), 1)) {
            if (!level.m_46805_(job.supply())) {
                job.waiting(ForemanJobStatus.WAITING_CHUNK, "Waiting for the supply chunk");
                data.changed();
                return false;
            }
            // A missing container moves the job to WAITING_MATERIALS, a status onServerTick does
            // not step.
            if (MaterialAccess.container(level, job.supply(), foreman) == null) {
                transition(data, job, ForemanJobStatus.WAITING_MATERIALS, "The designated supply container is unavailable", true, server);
                foreman.setWorking(false);
                return false;
            }
            // Out of interaction range, the Foreman walks to a footing beside the supply; once the
            // wait counter passes PATH_TIMEOUT_TICKS the job blocks.
            if (!MaterialAccess.canInteract(level, foreman, job.supply())) {
                if (!walkToSupply(level, job, foreman)) {
                    block(data, job, "No safe visible footing can access the supply at "
                            + compact(job.supply()), server);
                    foreman.setWorking(false);
                    return false;
                }
                job.waiting(ForemanJobStatus.RUNNING, "Walking to supply for " + step.blockId());
                if (job.waitTicks() > PATH_TIMEOUT_TICKS) {
                    block(data, job, "Foreman cannot physically access the supply at "
                            + compact(job.supply()), server);
                    foreman.setWorking(false);
                } else {
                    data.changed();
                }
                return false;
            }
            // Falls back to 1 when the block id has no remaining count. Example: 70 left gives a
            // batch of min(32, 70) = 32; 5 left gives 5.
            int still = job.remainingMaterials().getOrDefault(step.blockId(), 1);
            int loaded = MaterialAccess.withdrawBatch(level, job.supply(), foreman, step.blockId(), Math.min(MATERIAL_BATCH_SIZE, still));
            if (loaded <= 0) {
                transition(data, job, ForemanJobStatus.WAITING_MATERIALS,
                        "Could not carry " + step.blockId() + "; restock or make inventory room", true, server);
                foreman.setWorking(false);
                return false;
            }
            // A successful load counts as an action; the block is placed on a later step once the
            // item is carried.
            foreman.m_21573_().m_26573_();
            job.clearWait();
            job.setStatus(ForemanJobStatus.RUNNING);
            data.changed();
            return true;
        }
        // Reach is measured from the eyes, and the Foreman may not stand in the target cell or
        // have its head there, since the placed block would then occupy its body.
        double distance = eyeDistanceSqr(foreman, step.position());
        BlockPos standing = foreman.m_20183_();
        boolean insideBlock = step.position().equals(standing) || step.position().equals(standing.m_7494_());
        // For vegetation the Foreman must also be able to mine the target from where it stands;
        // otherwise it travels to a footing with a clear view.
        boolean clearMiningPosition = cleanableCityVegetation
                && !ForemanGatheringExecutor.canMineFromFooting(level, foreman, standing, step.position());
        if (distance > REACH * REACH || insideBlock || clearMiningPosition) {
            return travelToBuildPosition(
                    server, data, level, job, foreman, step.position(), cleanableCityVegetation);
        }
        // Being in reach ends any cached route, so the next target plans its own.
        BUILD_ROUTES.remove(job.id());
        if (cleanableCityVegetation) {
            // The vegetation block's own item form is the expected drop; a block with no item form
            // (empty stack) has no id to record and blocks the job.
            ItemStack expected = new ItemStack(existing.m_60734_().m_5456_());
            ResourceLocation dropItemId = expected.m_41619_()
                    ? null : ForgeRegistries.ITEMS.getKey(expected.m_41720_());
            if (existingBlockId == null || dropItemId == null) {
                block(data, job, "Natural vegetation has no auditable item identity at "
                        + compact(step.position()), server);
                foreman.setWorking(false);
                return false;
            }
            // One item of the dropped id is requested from exactly this position. This call builds
            // a fresh Progress every time and keeps none, unlike the egress path, which stores the
            // returned progress in BuildRoute; the predicate marks no position as off-limits.
            ForemanGatheringExecutor.Request miningRequest = new ForemanGatheringExecutor.Request(
                    dropItemId, 1, existingBlockId, step.position(), Optional.empty(), true);
            ForemanGatheringExecutor.StepResult mining = ForemanGatheringExecutor.step(
                    level, foreman,
                    new ForemanGatheringExecutor.WorkArea(job.ownerId(), job.dimension(), job.anchor(), 48),
                    miningRequest, ForemanGatheringExecutor.Progress.fresh(miningRequest), position -> false);
            // MOVING and MINING mean clearing is still under way; this does not count as an
            // action.
            if (mining.status() == ForemanGatheringExecutor.Status.MOVING
                    || mining.status() == ForemanGatheringExecutor.Status.MINING) {
                job.waiting(ForemanJobStatus.RUNNING, "Physically clearing natural vegetation: " + mining.detail());
                data.changed();
                return false;
            }
            if (mining.status() != ForemanGatheringExecutor.Status.HARVESTED
                    && mining.status() != ForemanGatheringExecutor.Status.COMPLETE) {
                block(data, job, "Natural vegetation clearance stopped at "
                        + compact(step.position()) + ": " + mining.detail(), server);
                foreman.setWorking(false);
                return false;
            }
            // A finished clearance counts as an action but the cursor stays put; the next step
            // finds the target free and places the planned block.
            job.clearWait();
            job.setStatus(ForemanJobStatus.RUNNING);
            data.changed();
            return true;
        }
        // Culture law is checked before the item is consumed, so a refusal costs no material.
        String cultureProblem = CultureLawEnforcement.placementProblem(
                server, level.m_46472_().m_135782_(), step.position(), step.blockId());
        if (cultureProblem != null) {
            block(data, job, cultureProblem + " at " + compact(step.position()), server);
            foreman.setWorking(false);
            foreman.m_21573_().m_26573_();
            return false;
        }
        // A survival placement keeps one item in hand so it can be returned if the world refuses
        // the block after the item was consumed.
        ItemStack returned = ItemStack.f_41583_;
        if (job.workMode() == ForemanWorkMode.SURVIVAL) {
            returned = new ItemStack(block.m_5456_());
        }
        if (job.workMode() == ForemanWorkMode.SURVIVAL && !MaterialAccess.consumeCarried(foreman, step.blockId())) {
            transition(data, job, ForemanJobStatus.WAITING_MATERIALS,
                    "Foreman inventory ran out of " + step.blockId(), true, server);
            foreman.setWorking(false);
            return false;
        }
        // When placement is refused, the consumed item goes back toward the supply before the job
        // blocks.
        if (!level.m_7731_(step.position(), desired, 3)) {
            if (!returned.m_41619_()) {
                MaterialAccess.returnOne(level, job.supply(), foreman, returned);
            }
            block(data, job, "Minecraft refused placement at " + compact(step.position()), server);
            foreman.setWorking(false);
            return false;
        }
        // Volume is (v + 1) / 2 and pitch is p * 0.8 from the block's sound type; for example v =
        // 1.0 and p = 1.0 give 1.0 and 0.8.
        SoundType sound = desired.getSoundType(level, step.position(), foreman);
        level.m_5594_(null, step.position(), sound.m_56777_(), SoundSource.BLOCKS,
                (sound.m_56773_() + 1.0F) / 2.0F, sound.m_56774_() * 0.8F);
        // The cursor moves only here, so one successful placement is one action.
        job.advance();
        job.setStatus(ForemanJobStatus.RUNNING);
        data.changed();
        return true;
    }

    /**
     * Unwinds the plan through currentRevert until revertFinished. At each reached position the
     * block is either removed or recorded as a conflict, and in survival a removed block returns
     * one item toward the supply.
     */
    private static boolean stepRevert(MinecraftServer server, ForemenSavedData data, ServerLevel level, BuildJob job) {
        // Before the final REVERTED transition, a survival Foreman carrying items from the plan
        // deposits them, or walks to the supply until the wait counter passes PATH_TIMEOUT_TICKS;
        // if it can neither reach nor walk there, the revert finishes with the items still
        // carried.
        if (job.revertFinished() && job.workMode() == ForemanWorkMode.SURVIVAL
                && level.m_8791_(job.foremanId()) instanceof ForemanEntity foreman && foreman.m_6084_()) {
            // The removed blocks ride in the Foreman's inventory; it carries them back to the supply.
            List<Item> carried = job.plan().stream().map(planned -> MaterialAccess.itemFor(planned.blockId()))
                    .distinct().filter(item -> foreman.hasItem(item, 1)).toList();
            if (!carried.isEmpty() && MaterialAccess.canInteract(level, foreman, job.supply())) {
                carried.forEach(item -> MaterialAccess.depositItem(level, job.supply(), foreman,
                        ForgeRegistries.ITEMS.getKey(item), Integer.MAX_VALUE));
                foreman.m_21573_().m_26573_();
            } else if (!carried.isEmpty() && job.waitTicks() <= PATH_TIMEOUT_TICKS && walkToSupply(level, job, foreman)) {
                job.waiting(ForemanJobStatus.REVERTING, "Carrying the removed blocks back to the supply");
                data.changed();
                return false;
            }
        }
        if (job.revertFinished()) {
            transition(data, job, ForemanJobStatus.REVERTED,
                    "Revert finished with " + job.conflicts() + " preserved conflict(s)", true, server);
            setWorking(level, job, false);
            return false;
        }
        PlannedBlock step = job.currentRevert();
        // A survival revert also needs the supply chunk loaded, because removed blocks are
        // returned to it.
        if (!level.m_46805_(step.position())
                || (job.workMode() == ForemanWorkMode.SURVIVAL && !level.m_46805_(job.supply()))) {
            String detail = job.workMode() == ForemanWorkMode.CREATIVE
                    ? "Waiting for target chunk during revert"
                    : "Waiting for target and supply chunks during revert";
            // The wait counter restarts only when the wait reason changes, so repeated identical
            // waits keep accumulating toward the timeout.
            if (!detail.equals(job.lastError())) {
                job.clearWait();
            }
            job.waiting(ForemanJobStatus.REVERTING, detail);
            data.changed();
            return false;
        }
        if (!(level.m_8791_(job.foremanId()) instanceof ForemanEntity foreman) || !foreman.m_6084_()) {
            String detail = "Waiting for the assigned Foreman during revert";
            if (!detail.equals(job.lastError())) {
                job.clearWait();
            }
            job.waiting(ForemanJobStatus.REVERTING, detail);
            data.changed();
            return false;
        }
        foreman.setWorking(true);
        foreman.beginCoordinatorActivity(ForemanCitizenActivity.BUILDING, step.position(),
                level.m_46467_() + 100L);
        double distance = eyeDistanceSqr(foreman, step.position());
        BlockPos standing = foreman.m_20183_();
        // Unlike building, the cell below the feet also counts, because removing the block the
        // Foreman stands on would take away its footing.
        boolean insideBlock = step.position().equals(standing)
                || step.position().equals(standing.m_7494_())
                || step.position().equals(standing.m_7495_());
        if (distance > REACH * REACH || insideBlock) {
            // After the cannot-reach message is recorded, later steps hold the Foreman idle
            // without searching again for as long as the last error keeps this prefix.
            if (job.lastError().startsWith("Revert cannot safely reach ")) {
                foreman.setWorking(false);
                foreman.m_21573_().m_26573_();
                return false;
            }
            // The footing is one that placement would choose, at the end of a loaded surface route.
            // Mid-step no route starts from the Foreman's position; its walk then goes on.
            boolean walking = !foreman.m_21573_().m_26571_();
            // The route is searched on every call even while walking; a failed search stops the
            // revert only when the Foreman is also idle.
            List<BlockPos> route = routeToWorkBlock(level, foreman, step.position()).orElse(null);
            if (!walking && route == null) {
                String detail = "Revert cannot safely reach " + compact(step.position())
                        + "; move the Foreman to safe nearby footing";
                job.clearWait();
                job.waiting(ForemanJobStatus.REVERTING, detail);
                foreman.setWorking(false);
                foreman.m_21573_().m_26573_();
                data.changed();
                return false;
            }
            String detail = "Walking to the next unchanged block during revert";
            if (!detail.equals(job.lastError())) {
                job.clearWait();
            }
            // On its footing already, the Foreman settles onto the footing's centre.
            if (route != null && route.isEmpty()) {
                foreman.walkTowardNearbyFooting(standing, 1.05D);
            } else if (route != null) {
                // Only the last footing is given to the navigator; the footings before it are left
                // to the navigator's own path.
                BlockPos safeFooting = route.get(route.size() - 1);
                foreman.m_21573_().m_26519_(
                        safeFooting.m_123341_() + 0.5D, safeFooting.m_123342_(), safeFooting.m_123343_() + 0.5D, 1.05D);
            }
            job.waiting(ForemanJobStatus.REVERTING, detail);
            // Past PATH_TIMEOUT_TICKS the message switches to the cannot-reach text, which the
            // check at the top of this branch then holds.
            if (job.waitTicks() > PATH_TIMEOUT_TICKS) {
                job.clearWait();
                job.waiting(ForemanJobStatus.REVERTING, "Revert cannot safely reach "
                        + compact(step.position()) + "; move the Foreman to safe nearby footing");
                foreman.setWorking(false);
                foreman.m_21573_().m_26573_();
            }
            data.changed();
            return false;
        }
        // In reach: movement stops and the wait is cleared before the block is compared.
        foreman.m_21573_().m_26573_();
        job.clearWait();
        Block expectedBlock = ForgeRegistries.BLOCKS.getValue(step.blockId());
        BlockState expected = expectedBlock == null
                ? Blocks.f_50016_.m_49966_() : expectedBlock.m_49966_();
        BlockState actual = level.m_8055_(step.position());
        // A missing registry entry, a state that differs from the planned default (for example a
        // later player edit) or a block entity counts as a conflict, and that block is left
        // untouched.
        boolean conflict = expectedBlock == null || !actual.equals(expected)
                || level.m_7702_(step.position()) != null;
        if (!conflict) {
            // A removal that the world refuses is recorded as a conflict rather than retried.
            if (!level.m_7731_(step.position(), Blocks.f_50016_.m_49966_(), 3)) {
                conflict = true;
            } else if (job.workMode() == ForemanWorkMode.SURVIVAL) {
                MaterialAccess.returnOne(
                        level, job.supply(), foreman, new ItemStack(expectedBlock.m_5456_()));
            }
        }
        // Each reached position advances the revert whether or not it conflicts, so a conflict is
        // counted but does not stall the undo.
        job.advanceRevert(conflict);
        job.clearWait();
        data.changed();
        return true;
    }

    /** Walks toward a safe visible footing that reaches the supply; false when there is none. */
    private static boolean walkToSupply(ServerLevel level, BuildJob job, ForemanEntity foreman) {
        BlockPos footing = MaterialAccess.interactionFooting(level, foreman, job.supply(), 4, 6).orElse(null);
        if (footing != null) {
            foreman.m_21573_().m_26519_(
                    footing.m_123341_() + 0.5D, footing.m_123342_(), footing.m_123343_() + 0.5D, 1.05D);
        }
        // Reports whether a footing was found, not whether the navigator accepted a path to it.
        return footing != null;
    }

    /** Reach runs from the Foreman's eyes to the block centre, as Minecraft measures a reach. */
    private static double eyeDistanceSqr(ForemanEntity foreman, BlockPos target) {
        // The eye height is taken off the target's Y instead of added to the Foreman's, which
        // gives the same squared distance; with feet at y 64, eye height h and a target block at y
        // 66, the vertical offset is 66.5 - h - 64.
        return foreman.m_20275_(target.m_123341_() + 0.5D,
                target.m_123342_() + 0.5D - foreman.m_20192_(), target.m_123343_() + 0.5D);
    }

    /** A loaded surface route to a footing from which the block is within reach of the eyes. */
    private static Optional<List<BlockPos>> routeToWorkBlock(ServerLevel level, ForemanEntity foreman, BlockPos target) {
        // Build travel and revert travel share these search bounds, so both find footings with the
        // same reach rule.
        return ForemanSafety.findLoadedSurfaceRouteToWorkBlock(
                level, foreman, target, 5, 7, REACH, BUILD_ROUTE_RANGE, BUILD_ROUTE_VISITS);
    }

    /**
     * Acts only on a loaded Foreman; turning work off also stops navigation and clears the
     * coordinator activity, so no stale BUILDING activity is left behind.
     */
    private static void setWorking(ServerLevel level, BuildJob job, boolean working) {
        if (level.m_8791_(job.foremanId()) instanceof ForemanEntity foreman) {
            foreman.setWorking(working);
            if (!working) {
                foreman.m_21573_().m_26573_();
                foreman.clearCoordinatorActivity();
            }
        }
    }

    /**
     * Shared blocking path: drops the cached route, records the reason, persists, parks a
     * chartered city worker and messages the owner. Unlike transition, it messages the owner even
     * when the reason is unchanged.
     */
    private static void block(ForemenSavedData data, BuildJob job, String reason, MinecraftServer server) {
        BUILD_ROUTES.remove(job.id());
        job.block(reason);
        data.changed();
        holdBlockedCityWorker(server, job);
        notifyOwner(server, job, reason);
    }

    /**
     * Applies only to chartered city plans with a loaded, living Foreman. It stops the Foreman and
     * stages it at its own cell if that is a safe stand position, otherwise at a safe one found
     * nearby, or at its own cell when none is found, and sets a RESTING activity 200 ahead of
     * level time.
     */
    static void holdBlockedCityWorker(MinecraftServer server, BuildJob job) {
        if (!SettlementProgressionCoordinator.isCharteredPlan(server, job)) {
            return;
        }
        ServerLevel level = server.m_129880_(job.dimension());
        if (level == null
                || !(level.m_8791_(job.foremanId()) instanceof ForemanEntity foreman)
                || !foreman.m_6084_()) {
            return;
        }
        foreman.setWorking(false);
        foreman.m_21573_().m_26573_();
        BlockPos standing = foreman.m_20183_().m_7949_();
        BlockPos footing = ForemanSafety.isSafeStandPosition(level, standing)
                ? standing
                : ForemanSafety.findSafeStandPosition(level, standing, 4, 6).orElse(standing);
        foreman.stageForProject(footing, 4);
        foreman.beginCoordinatorActivity(
                ForemanCitizenActivity.RESTING, footing, level.m_46467_() + 200L);
    }

    private static void transition(ForemenSavedData data, BuildJob job, ForemanJobStatus status,
                                   String detail, boolean notify, MinecraftServer server) {
        // changed is taken before the status is set, so the owner is messaged only when status or
        // detail differs; repeating the same transition stays silent.
        boolean changed = job.status() != status || !job.lastError().equals(detail);
        job.setStatus(status);
        // Finished states clear the wait; other states record detail as the wait message, which is
        // also what later transition calls compare against.
        if (status == ForemanJobStatus.COMPLETED || status == ForemanJobStatus.REVERTED) {
            job.clearWait();
        } else {
            job.waiting(status, detail);
        }
        data.changed();
        if (notify && changed) {
            notifyOwner(server, job, detail);
        }
    }

    /**
     * Only an owner who is online receives the message; nothing is kept for an offline owner.
     */
    private static void notifyOwner(MinecraftServer server, BuildJob job, String detail) {
        ServerPlayer owner = server.m_6846_().m_11259_(job.ownerId());
        if (owner != null) {
            owner.m_213846_(Component.m_237113_("Foremen job " + job.shortId() + " · " + detail));
        }
    }

    /**
     * Formats a position as "x y z", for example "10 64 -3".
     */
    private static String compact(BlockPos position) {
        return position.m_123341_() + " " + position.m_123342_() + " " + position.m_123343_();
    }

    /**
     * Reuses route state across calls while the target and mining-sight flag stay the same; a
     * change resets it and the wait counter. Walking a surface route returns false, and only a
     * quarry cut reached through stepCityQuarryEgress can report an action.
     */
    private static boolean travelToBuildPosition(MinecraftServer server, ForemenSavedData data,
                                                 ServerLevel level, BuildJob job, ForemanEntity foreman,
                                                 BlockPos target, boolean requireMiningSight) {
        BuildRoute route = BUILD_ROUTES.computeIfAbsent(job.id(), ignored -> new BuildRoute());
        if (!target.equals(route.target) || requireMiningSight != route.requireMiningSight) {
            route.reset(target, requireMiningSight);
            job.clearWait();
        }
        if (route.excavating) {
            return stepCityQuarryEgress(server, data, level, job, foreman, target, route);
        }
        if (route.waypoints.isEmpty()) {
            Optional<List<BlockPos>> found = requireMiningSight
                    ? ForemanSafety.findLoadedSurfaceRouteToVisibleWorkBlock(
                            level, foreman, target, 4, 5, BUILD_ROUTE_RANGE, BUILD_ROUTE_VISITS)
                    : routeToWorkBlock(level, foreman, target);
            // The footing is chosen so that the reach check passes anywhere within 0.21 (the settle
            // tolerance) of its centre, and a block 7 above the feet is still in reach of the eyes.
            // An empty route means the Foreman already stands on such a footing; it settles onto
            // that footing's centre.
            List<BlockPos> steps = found.isPresent() && found.get().isEmpty()
                    ? List.of(foreman.m_20183_().m_7949_()) : found.orElse(List.of());
            // With no surface route, a chartered city job tries to dig out of a quarry instead of
            // blocking.
            if (steps.isEmpty()) {
                if (SettlementProgressionCoordinator.isCharteredPlan(server, job)) {
                    return stepCityQuarryEgress(server, data, level, job, foreman, target, route);
                }
                block(data, job, "No bounded route over loaded safe footing reaches "
                        + compact(target), server);
                foreman.setWorking(false);
                foreman.m_21573_().m_26573_();
                return false;
            }
            // A new route restarts stall tracking and repath spacing from the Foreman's current
            // cell.
            route.waypoints.addAll(steps);
            route.lastPosition = foreman.m_20183_().m_7949_();
            route.stalledCycles = 0;
            route.repathAttempts = 0;
            route.nextRepathAt = 0L;
            job.clearWait();
        }
        // Footings whose centre the Foreman has already reached are dropped, so a Foreman partway
        // along a route continues from its next unreached footing.
        while (!route.waypoints.isEmpty()
                && hasReachedEgressFootingCenter(foreman, route.waypoints.peekFirst())) {
            route.waypoints.removeFirst();
            route.repathAttempts = 0;
            route.stalledCycles = 0;
            route.nextRepathAt = 0L;
        }
        // Every footing reached: the entry is removed, and on the next call stepBuild's reach
        // check decides whether to place or to plan again.
        if (route.waypoints.isEmpty()) {
            BUILD_ROUTES.remove(job.id());
            job.clearWait();
            data.changed();
            return false;
        }
        // Stall tracking: a cycle in the same cell as last time adds one; moving to a new cell
        // resets it and the wait counter, so the timeout fires only after a long stretch without
        // changing cell.
        BlockPos current = foreman.m_20183_().m_7949_();
        if (!current.equals(route.lastPosition)) {
            route.lastPosition = current;
            route.stalledCycles = 0;
            job.clearWait();
        } else {
            route.stalledCycles++;
        }
        BlockPos waypoint = route.waypoints.peekFirst();
        long now = level.m_46467_();
        // Adjacent or pinned-approach footings are walked directly; others use the navigator,
        // started only when it is idle or stalled for BUILD_ROUTE_STALL_CYCLES, and not before
        // nextRepathAt.
        boolean needsPathTo = !current.equals(waypoint)
                && !SettlementProgressionPolicy.isAdjacentPhysicalStep(current, waypoint)
                && !SettlementProgressionPolicy.canContinuePinnedFootingApproach(
                        current, waypoint);
        if (!needsPathTo) {
            foreman.m_21573_().m_26573_();
            if (!foreman.walkTowardNearbyFooting(waypoint, 1.05D)) {
                route.repathAttempts++;
            }
        } else if ((foreman.m_21573_().m_26571_() || route.stalledCycles >= BUILD_ROUTE_STALL_CYCLES)
                && now >= route.nextRepathAt) {
            foreman.m_21573_().m_26573_();
            boolean accepted = foreman.m_21573_().m_26519_(
                    waypoint.m_123341_() + 0.5D, waypoint.m_123342_(), waypoint.m_123343_() + 0.5D, 1.05D);
            route.nextRepathAt = now + BUILD_ROUTE_STALL_CYCLES;
            if (!accepted) {
                route.repathAttempts++;
                // Three refused attempts drop the remaining footings, so the next call plans a
                // fresh route from wherever the Foreman stands. Failed direct walks also add to
                // repathAttempts, and the count is reset only when a footing is reached or a route
                // is planned.
                if (route.repathAttempts >= 3) {
                    route.waypoints.clear();
                    route.repathAttempts = 0;
                    route.nextRepathAt = 0L;
                }
            } else {
                route.stalledCycles = 0;
            }
        }
        foreman.setWorking(true);
        foreman.beginCoordinatorActivity(
                ForemanCitizenActivity.BUILDING, waypoint, now + 100L);
        job.waiting(ForemanJobStatus.RUNNING, "Walking a loaded physical route to the build site; "
                + route.waypoints.size() + " step(s) remain");
        if (job.waitTicks() > PATH_TIMEOUT_TICKS) {
            block(data, job, "Foreman cannot physically reach " + compact(target), server);
            foreman.setWorking(false);
            foreman.m_21573_().m_26573_();
        } else {
            data.changed();
        }
        return false;
    }

    /**
     * Digs a bounded stair out of a city quarry when no surface route exists:
     * CityQuarryEgressPlanner proposes footings, each obstruction between the Foreman and its next
     * footing is mined, and the Foreman then steps onto it. Plan positions are passed as cells not
     * to cut, the job clears at most 48 blocks in total, and up to eight unreachable cuts and
     * eight unreachable footings can be excluded before the job blocks.
     */
    private static boolean stepCityQuarryEgress(
            MinecraftServer server, ForemenSavedData data, ServerLevel level, BuildJob job,
            ForemanEntity foreman, BlockPos buildTarget, BuildRoute route) {
        ForemanGatheringExecutor.WorkArea area;
        // An area the WorkArea constructor rejects blocks the job instead of letting the exception
        // leave the tick handler.
        try {
            area = new ForemanGatheringExecutor.WorkArea(
                    job.ownerId(), job.dimension(),
                    ForemanProcurementPolicy.cityEgressWorkCenter(job.resourceZone(), buildTarget),
                    ForemanProcurementPolicy.cityEgressWorkRadius(job.resourceZone(), buildTarget));
        } catch (IllegalArgumentException invalid) {
            block(data, job, "City quarry egress has an invalid authorized work area", server);
            foreman.setWorking(false);
            return false;
        }
        // The pinned footing is the one currently being dug toward; a Foreman mid-step onto it may
        // briefly stand on unsafe ground without being sent into recovery.
        BlockPos pinnedTarget = route.excavating && !route.waypoints.isEmpty()
                ? route.waypoints.peekFirst() : null;
        boolean completingPinnedStep = isCompletingPinnedEgressStep(foreman, pinnedTarget);
        // Leaving the work area or the egress corridor, or standing unsafely outside a pinned
        // step, hands control to corridor recovery.
        if (!SurvivalGatheringPolicy.insideWorkArea(
                        area.home(), area.radius(), foreman.m_20183_())
                || !ForemanProcurementPolicy.insideCityEgressCorridor(
                        job.resourceZone(), buildTarget, foreman.m_20183_())
                || (!ForemanSafety.isSafeStandPosition(level, foreman.m_20183_())
                && !completingPinnedStep)) {
            return recoverCityBuilderToCorridor(
                    server, data, level, job, foreman, buildTarget, area, route);
        }
        // The budget is what remains of 48 clears for the whole job, and the count lives on the
        // job rather than the route, so it outlasts route resets; with 45 cleared, the planner
        // gets 3.
        int digBudget = 48 - job.cityEgressCleared();
        if (digBudget <= 0) {
            block(data, job, "City quarry egress reached its forty-eight-block survival excavation limit",
                    server);
            foreman.setWorking(false);
            foreman.m_21573_().m_26573_();
            return false;
        }
        // Plan positions are gathered once per route and treated as cells not to cut, keeping the
        // stair out of blocks the job still has to place.
        if (route.protectedPositions.isEmpty()) {
            for (PlannedBlock planned : job.plan()) {
                route.protectedPositions.add(planned.position().m_7949_());
            }
        }
        Predicate<BlockPos> unsafeCut = position ->
                route.protectedPositions.contains(position) || route.rejectedEgressCuts.contains(position);
        if (!route.excavating || route.waypoints.isEmpty()) {
            CityQuarryEgressPlanner.Route plannedEgress = CityQuarryEgressPlanner.plan(
                            level, foreman, area, job.resourceZone(), buildTarget, unsafeCut,
                            route.rejectedEgressFootings::contains, digBudget)
                    .orElse(null);
            if (plannedEgress == null || plannedEgress.footings().isEmpty()) {
                block(data, job, "No bounded permission-safe survival stair exits the city quarry",
                        server);
                foreman.setWorking(false);
                foreman.m_21573_().m_26573_();
                return false;
            }
            route.waypoints.clear();
            route.waypoints.addAll(plannedEgress.footings());
            route.excavating = true;
            route.egressRequest = null;
            route.egressProgress = null;
            route.lastPosition = foreman.m_20183_().m_7949_();
            route.stalledCycles = 0;
            route.repathAttempts = 0;
            route.nextRepathAt = 0L;
            job.clearWait();
        }
        while (!route.waypoints.isEmpty()
                && hasReachedEgressFootingCenter(foreman, route.waypoints.peekFirst())) {
            route.waypoints.removeFirst();
            route.lastPosition = foreman.m_20183_().m_7949_();
            route.stalledCycles = 0;
            route.repathAttempts = 0;
            route.nextRepathAt = 0L;
        }
        // Every footing reached: excavation ends, and the next call to travelToBuildPosition tries
        // a surface route again from the new position.
        if (route.waypoints.isEmpty()) {
            route.excavating = false;
            route.egressRequest = null;
            route.egressProgress = null;
            job.clearWait();
            data.changed();
            return false;
        }
        BlockPos target = route.waypoints.peekFirst();
        // Obstructions on the move from the current cell to the footing are checked before those
        // at the footing itself.
        Optional<CityQuarryEgressPlanner.Obstruction> obstruction =
                CityQuarryEgressPlanner.firstTransitionObstruction(
                        level, foreman, foreman.m_20183_(), target, unsafeCut)
                        .or(() -> CityQuarryEgressPlanner.firstObstruction(
                                level, foreman, target, unsafeCut));
        if (obstruction.isPresent()) {
            CityQuarryEgressPlanner.Obstruction selected = obstruction.orElseThrow();
            // A new request and fresh progress are made only when the obstruction changes, so
            // mining progress on the same block carries across calls.
            if (route.egressRequest == null
                    || !route.egressRequest.sourcePosition().equals(selected.position())
                    || !route.egressRequest.sourceBlockId().equals(selected.blockId())) {
                route.egressRequest = new ForemanGatheringExecutor.Request(
                        selected.dropItemId(), 1, selected.blockId(), selected.position(),
                        selected.toolRuleId(), true);
                route.egressProgress = ForemanGatheringExecutor.Progress.fresh(route.egressRequest);
            }
            ForemanGatheringExecutor.StepResult step = ForemanGatheringExecutor.step(
                    level, foreman, area, route.egressRequest, route.egressProgress, unsafeCut);
            foreman.beginCoordinatorActivity(
                    ForemanCitizenActivity.MINING, selected.position(),
                    level.m_46467_() + 100L);
            if (step.status() != ForemanGatheringExecutor.Status.MOVING
                    && step.status() != ForemanGatheringExecutor.Status.MINING) {
                route.egressRequest = null;
                route.egressProgress = null;
                foreman.m_21573_().m_26573_();
                if (step.status() != ForemanGatheringExecutor.Status.HARVESTED
                        && step.status() != ForemanGatheringExecutor.Status.COMPLETE) {
                    // Only this unreachable-footing failure, while fewer than eight cuts have been
                    // rejected, excludes the block and triggers a new plan; other failures block
                    // the job.
                    if (step.status() == ForemanGatheringExecutor.Status.UNSAFE
                            && step.detail().startsWith("No Minecraft navigation path reaches a safe visible footing")
                            && route.rejectedEgressCuts.size() < MAX_REJECTED_EGRESS_CUTS) {
                        // Exclude this obstruction and plan a fresh stair without
                        // charging the successful-clear budget.
                        route.rejectedEgressCuts.add(selected.position().m_7949_());
                        route.waypoints.clear();
                        route.excavating = false;
                        job.waiting(ForemanJobStatus.RUNNING,
                                "Builder rejected one unreachable quarry face and is planning a different physical stair ("
                                        + route.rejectedEgressCuts.size() + "/" + MAX_REJECTED_EGRESS_CUTS + ")");
                        data.changed();
                        return false;
                    }
                    block(data, job, "City quarry egress stopped without bypassing safety: "
                            + step.detail(), server);
                    foreman.setWorking(false);
                    return false;
                }
                // A successful cut is charged to the 48-block budget and counts as an action.
                job.recordCityEgressClear();
                job.clearWait();
                job.waiting(ForemanJobStatus.RUNNING, "Builder kept the real drops after cutting one "
                        + "block from the quarry stair; " + job.cityEgressCleared()
                        + "/48 budget used");
                data.changed();
                return true;
            }
            route.egressProgress = step.progress();
            job.waiting(ForemanJobStatus.RUNNING,
                    "Builder is mining a real survival stair out of the city quarry: " + step.detail());
            data.changed();
            return false;
        }
        // A footing that became unsafe since planning drops the whole stair, so it is planned
        // again from the Foreman's current position.
        if (!ForemanSafety.isSafeStandPosition(level, target)) {
            route.waypoints.clear();
            route.egressRequest = null;
            route.egressProgress = null;
            job.waiting(ForemanJobStatus.RUNNING,
                    "The quarry stair changed; recalculating from the Builder's real position");
            data.changed();
            return false;
        }
        // Unlike surface travel, moving to a new cell here also resets repath attempts and
        // spacing.
        BlockPos current = foreman.m_20183_().m_7949_();
        if (!current.equals(route.lastPosition)) {
            route.lastPosition = current;
            route.stalledCycles = 0;
            route.repathAttempts = 0;
            route.nextRepathAt = 0L;
            job.clearWait();
        } else {
            route.stalledCycles++;
        }
        long now = level.m_46467_();
        // The reverse of needsPathTo in travelToBuildPosition: near footings are walked directly,
        // farther ones use the navigator with the same spacing between attempts.
        boolean needsLocalApproach = current.equals(target)
                || SettlementProgressionPolicy.isAdjacentPhysicalStep(current, target)
                || SettlementProgressionPolicy.canContinuePinnedFootingApproach(current, target);
        if (needsLocalApproach) {
            foreman.m_21573_().m_26573_();
            foreman.walkTowardNearbyFooting(target, 1.0D);
        } else if ((foreman.m_21573_().m_26571_()
                || route.stalledCycles >= BUILD_ROUTE_STALL_CYCLES)
                && now >= route.nextRepathAt) {
            foreman.m_21573_().m_26573_();
            boolean accepted = foreman.m_21573_().m_26519_(
                    target.m_123341_() + 0.5D, target.m_123342_(), target.m_123343_() + 0.5D, 1.0D);
            route.nextRepathAt = now + BUILD_ROUTE_STALL_CYCLES;
            if (!accepted) {
                route.repathAttempts++;
            }
        }
        foreman.setWorking(true);
        foreman.beginCoordinatorActivity(
                ForemanCitizenActivity.MINING, target, now + 100L);
        job.waiting(ForemanJobStatus.RUNNING,
                "Builder is walking the permission-checked quarry stair from " + compact(current)
                        + " toward " + compact(target) + "; "
                        + route.waypoints.size() + " step(s) remain");
        // Over 100 stalled cycles or three refused paths first rejects this footing and replans,
        // provided the Foreman stands safely; once eight footings are rejected, or it stands
        // unsafely, the check below blocks the job instead.
        if ((route.stalledCycles > 100 || route.repathAttempts >= 3)
                && route.rejectedEgressFootings.size() < MAX_REJECTED_EGRESS_CUTS
                && ForemanSafety.isSafeStandPosition(level, current)) {
            // Reject only this footing; the cap bounds how many footings can be rejected.
            route.rejectedEgressFootings.add(target.m_7949_());
            route.waypoints.clear();
            route.egressRequest = null;
            route.egressProgress = null;
            route.stalledCycles = 0;
            route.repathAttempts = 0;
            route.nextRepathAt = 0L;
            job.waiting(ForemanJobStatus.RUNNING,
                    "Builder rejected unreachable stair footing " + compact(target) + " from "
                            + compact(current) + " and is planning another bounded route ("
                            + route.rejectedEgressFootings.size() + "/" + MAX_REJECTED_EGRESS_CUTS + ")");
            foreman.setWorking(false);
            foreman.m_21573_().m_26573_();
            data.changed();
            return false;
        }
        if (route.stalledCycles > 100 || route.repathAttempts >= 3) {
            block(data, job, "Builder could not physically traverse the permission-checked quarry stair from "
                    + compact(current) + " toward " + compact(target), server);
            foreman.setWorking(false);
            foreman.m_21573_().m_26573_();
        } else {
            data.changed();
        }
        return false;
    }

    /** Returns the Builder to safe footing inside the protected city corridor. */
    private static boolean recoverCityBuilderToCorridor(
            MinecraftServer server, ForemenSavedData data, ServerLevel level, BuildJob job,
            ForemanEntity foreman, BlockPos buildTarget,
            ForemanGatheringExecutor.WorkArea area, BuildRoute route) {
        // The cached recovery target is kept while it stays safe and inside the corridor;
        // otherwise a small nearby search runs before the wider loaded-chunk scan.
        if (route.egressRecoveryTarget == null
                || !ForemanSafety.isSafeStandPosition(level, route.egressRecoveryTarget)
                || !ForemanProcurementPolicy.insideCityEgressCorridor(
                        job.resourceZone(), buildTarget, route.egressRecoveryTarget)) {
            route.egressRecoveryTarget = nearestLocalCorridorFooting(
                    level, foreman.m_20183_(), job.resourceZone(), buildTarget, area);
            if (route.egressRecoveryTarget == null) {
                route.egressRecoveryTarget = nearestLoadedCorridorFooting(
                        level, foreman.m_20183_(), job.resourceZone(), buildTarget, area);
            }
        }
        BlockPos target = route.egressRecoveryTarget;
        if (target == null) {
            block(data, job, "City Builder found no loaded safe footing back inside its protected corridor",
                    server);
            foreman.setWorking(false);
            foreman.m_21573_().m_26573_();
            return false;
        }
        // Within 1.5 blocks (2.25 squared, measured to the footing's base) and on safe ground,
        // recovery ends, and the next call resumes the egress work.
        if (foreman.m_20275_(target.m_123341_() + 0.5D, target.m_123342_(), target.m_123343_() + 0.5D) <= 2.25D
                && ForemanSafety.isSafeStandPosition(level, foreman.m_20183_())) {
            route.egressRecoveryTarget = null;
            route.egressRecoveryTicks = 0;
            foreman.m_21573_().m_26573_();
            job.clearWait();
            data.changed();
            return false;
        }
        // This counter is separate from the job's wait counter and resets only on arrival or a
        // route reset.
        if (++route.egressRecoveryTicks > PATH_TIMEOUT_TICKS) {
            block(data, job, "City Builder could not physically return to its loaded quarry corridor",
                    server);
            foreman.setWorking(false);
            foreman.m_21573_().m_26573_();
            return false;
        }
        boolean moving;
        // Three ways of moving: a swim move for the fluid case tested here, the navigator for
        // targets beyond an adjacent or pinned step, and a direct walk otherwise.
        if (foreman.m_20072_()
                || !level.m_6425_(foreman.m_20183_()).m_76178_()
                || !level.m_6425_(foreman.m_20183_().m_7495_()).m_76178_()) {
            moving = foreman.swimTowardNearbyFooting(target, 1.0D);
        } else if (!foreman.m_20183_().equals(target)
                && !SettlementProgressionPolicy.isAdjacentPhysicalStep(
                        foreman.m_20183_(), target)
                && !SettlementProgressionPolicy.canContinuePinnedFootingApproach(
                        foreman.m_20183_(), target)) {
            moving = foreman.m_21573_().m_26519_(target.m_123341_() + 0.5D,
                    target.m_123342_(), target.m_123343_() + 0.5D, 1.0D);
        } else {
            foreman.m_21573_().m_26573_();
            moving = foreman.walkTowardNearbyFooting(target, 1.0D);
        }
        // A move that fails drops the target, so the next call searches for one again.
        if (!moving) {
            route.egressRecoveryTarget = null;
        }
        long now = level.m_46467_();
        foreman.setWorking(true);
        foreman.beginCoordinatorActivity(
                ForemanCitizenActivity.HAULING, target, now + 100L);
        job.waiting(ForemanJobStatus.RUNNING,
                "Builder is physically returning from shallow water to the loaded city corridor");
        data.changed();
        return false;
    }

    /**
     * A small search around the origin; only the single position it finds is tested against the
     * work area and corridor, and a miss yields null rather than a second candidate.
     */
    private static BlockPos nearestLocalCorridorFooting(
            ServerLevel level, BlockPos origin, BlockPos resourceZone, BlockPos buildTarget,
            ForemanGatheringExecutor.WorkArea area) {
        return ForemanSafety.findSafeStandPosition(level, origin, 2, 2, 12.0D, false)
                .filter(position -> SurvivalGatheringPolicy.insideWorkArea(
                        area.home(), area.radius(), position))
                .filter(position -> ForemanProcurementPolicy.insideCityEgressCorridor(
                        resourceZone, buildTarget, position))
                .orElse(null);
    }

    /**
     * A null Foreman or footing counts as not reached; otherwise the squared horizontal offset
     * from the footing centre is judged by SettlementProgressionPolicy.
     */
    private static boolean hasReachedEgressFootingCenter(
            ForemanEntity foreman, BlockPos footing) {
        if (foreman == null || footing == null) {
            return false;
        }
        double dx = foreman.m_20185_() - (footing.m_123341_() + 0.5D);
        double dz = foreman.m_20189_() - (footing.m_123343_() + 0.5D);
        return SettlementProgressionPolicy.hasReachedFootingCenter(
                foreman.m_20183_(), footing, foreman.m_20096_(), dx * dx + dz * dz);
    }

    /**
     * True when the Foreman is partway onto a footing it has not yet reached; the egress code uses
     * this to tolerate unsafe ground briefly during a stair step.
     */
    private static boolean isCompletingPinnedEgressStep(ForemanEntity foreman, BlockPos footing) {
        if (foreman == null || footing == null || hasReachedEgressFootingCenter(foreman, footing)) {
            return false;
        }
        BlockPos current = foreman.m_20183_();
        double dx = foreman.m_20185_() - (footing.m_123341_() + 0.5D);
        double dz = foreman.m_20189_() - (footing.m_123343_() + 0.5D);
        boolean swimming = foreman.m_20072_()
                || foreman.m_20077_()
                || !foreman.m_9236_().m_6425_(current).m_76178_();
        if (SettlementProgressionPolicy.canFinishPinnedDescent(
                current, footing, foreman.m_20096_(), swimming,
                foreman.f_19789_, dx * dx + dz * dz)) {
            return true;
        }
        if ((!foreman.m_20096_() && current.m_123342_() != footing.m_123342_())
                || (!current.equals(footing)
                        && !SettlementProgressionPolicy.canContinuePinnedFootingApproach(current, footing))) {
            return false;
        }
        // Otherwise the Foreman counts as stepping onto the footing when it is grounded, or in the
        // air at the footing's height mid-jump up a step, on or approaching it, and within the 2.25
        // horizontal threshold.
        return dx * dx + dz * dz <= 2.25D;
    }

    /**
     * Scans square rings of radius 1 to 32 around the origin, taking the surface height of each
     * loaded column, and returns the nearest valid candidate from the first ring that has one.
     * Example: with origin (0,64,0), a valid (2,80,2) in ring 2, about 16.2 away, wins over
     * (3,64,0) in ring 3, only 3 away. The origin's own column is not tested.
     */
    private static BlockPos nearestLoadedCorridorFooting(
            ServerLevel level, BlockPos origin, BlockPos resourceZone, BlockPos buildTarget,
            ForemanGatheringExecutor.WorkArea area) {
        BlockPos best = null;
        double bestDistance = Double.POSITIVE_INFINITY;
        for (int radius = 1; radius <= 32; radius++) {
            for (int x = -radius; x <= radius; x++) {
                for (int z = -radius; z <= radius; z++) {
                    // Only the border cells of the ring are tested; inner cells belong to smaller
                    // radii.
                    if (Math.max(Math.abs(x), Math.abs(z)) != radius) {
                        continue;
                    }
                    int targetX = origin.m_123341_() + x;
                    int targetZ = origin.m_123343_() + z;
                    // Columns in unloaded chunks are skipped; floorDiv maps negative coordinates
                    // correctly, so x = -1 falls in chunk -1, not 0.
                    if (!level.m_7726_().m_5563_(
                            Math.floorDiv(targetX, 16), Math.floorDiv(targetZ, 16))) {
                        continue;
                    }
                    // The candidate sits at the heightmap height of its column, with leaves
                    // ignored.
                    int y = level.m_6924_(
                            Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                            targetX, targetZ);
                    BlockPos candidate = new BlockPos(targetX, y, targetZ);
                    if (!SurvivalGatheringPolicy.insideWorkArea(
                            area.home(), area.radius(), candidate)
                            || !ForemanProcurementPolicy.insideCityEgressCorridor(
                                    resourceZone, buildTarget, candidate)
                            || !ForemanSafety.isSafeStandPosition(level, candidate)) {
                        continue;
                    }
                    double distance = origin.m_123331_(candidate);
                    if (distance < bestDistance) {
                        best = candidate.m_7949_();
                        bestDistance = distance;
                    }
                }
            }
            if (best != null) {
                return best;
            }
        }
        return null;
    }

    /**
     * Mutable route state for one job. reset clears everything, including the protected and
     * rejected sets, so rejections last only while the target and mining-sight flag stay the same.
     */
    private static final class BuildRoute {
        private BlockPos target;
        private boolean requireMiningSight;
        private final ArrayDeque<BlockPos> waypoints = new ArrayDeque<>();
        private BlockPos lastPosition;
        /**
         * Consecutive cycles spent in the same cell; it triggers a new navigation attempt, and in
         * egress a footing rejection.
         */
        private int stalledCycles;
        private int repathAttempts;
        /**
         * Earliest level time for the next navigation attempt.
         */
        private long nextRepathAt;
        /**
         * True while following a quarry egress stair rather than a surface route.
         */
        private boolean excavating;
        /**
         * Current egress mining request and its progress; both are null between obstructions.
         */
        private ForemanGatheringExecutor.Request egressRequest;
        private ForemanGatheringExecutor.Progress egressProgress;
        /**
         * Footing chosen for corridor recovery; null means it is searched for again.
         */
        private BlockPos egressRecoveryTarget;
        private int egressRecoveryTicks;
        /**
         * Plan positions the egress may not cut.
         */
        private final Set<BlockPos> protectedPositions = new HashSet<>();
        /**
         * Egress cells and footings excluded after unreachable failures, each capped by
         * MAX_REJECTED_EGRESS_CUTS.
         */
        private final Set<BlockPos> rejectedEgressCuts = new HashSet<>();
        private final Set<BlockPos> rejectedEgressFootings = new HashSet<>();

        private void reset(BlockPos target) {
            reset(target, false);
        }

        private void reset(BlockPos target, boolean miningSightPath) {
            this.target = target == null ? null : target.m_7949_();
            this.requireMiningSight = miningSightPath;
            waypoints.clear();
            lastPosition = null;
            stalledCycles = 0;
            repathAttempts = 0;
            nextRepathAt = 0L;
            excavating = false;
            egressRequest = null;
            egressProgress = null;
            egressRecoveryTarget = null;
            egressRecoveryTicks = 0;
            protectedPositions.clear();
            rejectedEgressCuts.clear();
            rejectedEgressFootings.clear();
        }
    }
}
