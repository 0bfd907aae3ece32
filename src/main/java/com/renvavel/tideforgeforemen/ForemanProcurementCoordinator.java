/*
 * Drives autonomous material supply for build jobs, at most one job per server tick. onServerTick
 * picks a job through chooseActive and hands it to process. process first runs a chain of gates:
 * dimension, permission, loaded chunks, stockpile, project validation, worker reservation, crew
 * and hazards. It then moves a Builder and Engineer through gathering, processing, delivery and
 * travel. Per-job progress lives in an in-memory Session held in the static SESSIONS map, while
 * durable state is written to BuildJob and flagged through ForemenSavedData.changed. Blocked paths
 * usually call defer, which pushes retryAt forward and clears activeJobId so chooseActive can
 * rotate to another job, and releaseWorkers stops the crew whenever a job yields or loses
 * eligibility.
 */
package com.renvavel.tideforgeforemen;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.registries.ForgeRegistries;

/** Server coordinator for survival-mode supply. */
public final class ForemanProcurementCoordinator {
    /**
     * Minimum spacing, in ticks, between two planNext runs for the same job; process compares it
     * with now minus Session.lastPlanAt.
     */
    private static final int PLAN_INTERVAL_TICKS = 20;
    /**
     * Length of a defer: a blocked job is skipped by chooseActive until at least this many ticks
     * have passed.
     */
    private static final int BLOCKED_RETRY_TICKS = 200;
    /**
     * Tick budget for a carrier to reach the stockpile or the recipient, and separately for its
     * shoreline swim, before the delivery is deferred.
     */
    private static final int DELIVERY_TIMEOUT_TICKS = 600;
    /**
     * Ticks the Engineer may spend in MOVING while runProcessing steps a craft or smelt, before
     * the action is stopped and deferred.
     */
    private static final int TRAVEL_TIMEOUT_TICKS = 400;
    /**
     * Ticks allowed for the whole walk to the resource zone, also reused as the cap on a shoreline
     * swim during that trip; at 20 ticks per second this is the two minutes named in the timeout
     * message.
     */
    private static final int ZONE_TRAVEL_TIMEOUT_TICKS = 2400;
    /**
     * Ticks recoverDryFooting may spend moving off temporary support before it gives up and
     * defers.
     */
    private static final int DRY_FOOTING_RECOVERY_TIMEOUT_TICKS = 400;
    /**
     * Upper bound on GATHER actions that planNext tries with prepareGather in one pass, since each
     * try can run several world scans.
     */
    private static final int MAX_SCANNED_GATHER_ACTIONS = 12;
    /**
     * Cap on work-area ring positions that findAccessDig inspects for a quarry opening.
     */
    private static final int MAX_QUARRY_SURFACE_CHECKS = 128;
    /**
     * Per-job procurement state keyed by job id and held only in memory, so after a restart every
     * job starts from a fresh Session and resumes from inventories and BuildJob fields.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    /**
     * Job that keeps priority across ticks; it is cleared whenever a job yields (defer,
     * completion, a finished craft or delivery) so chooseActive can rotate to another job.
     */
    private static UUID activeJobId;
    private ForemanProcurementCoordinator() {}
    /**
     * Tick entry point. It acts only in the END phase, processes at most one job, and both paths
     * end by sweeping sessions whose jobs are no longer eligible. When no job is eligible the
     * sticky id is dropped as well.
     */
    public static void onServerTick(TickEvent.ServerTickEvent e) {
        if (e.phase!=TickEvent.Phase.END) return; MinecraftServer s=e.getServer();
        // now comes from server.m_129783_().m_46467_(), the same expression process reads, so
        // retry deadlines and plan spacing all compare against one time base.
        ForemenSavedData d=ForemenSavedData.get(s); BuildJob j=chooseActive(d,s.m_129783_().m_46467_());
        if(j==null){activeJobId=null;clearStale(s,d);return;} activeJobId=j.id();
        // computeIfAbsent creates a fresh Session the first time a job is chosen. clearStale runs
        // after process, so a job that process just made ineligible is released in the same tick
        // unless it is still the sticky job.
        process(s,d,j,SESSIONS.computeIfAbsent(j.id(),ignored->new Session())); clearStale(s,d);
    }

    /**
     * External release of one job. It drops the session, clears the sticky id if it matches, and
     * stops the job's workers, also releasing the Builder's gathering target when the removed
     * session had one. A null id is ignored, and an id with no saved job only loses its session.
     */
    public static void releaseJob(MinecraftServer server, UUID jobId) {
        if (jobId == null) return;
        Session session = SESSIONS.remove(jobId);
        if (jobId.equals(activeJobId)) activeJobId = null;
        ForemenSavedData data = ForemenSavedData.get(server);
        BuildJob job = data.job(jobId).orElse(null);
        if (job != null) releaseWorkers(server, data, job, session);
    }

    /**
     * Returns an empty string when no other job with workerBusy set shares a worker id with this
     * one, otherwise a message naming the first such job found; callers test isEmpty, not null.
     * Ids come from workerIds, so the job foreman and any project Builder and Engineer are all
     * compared. Example: if job A lists Builder X and busy job B's project also lists X, the
     * message names B.
     */
    static String reservationProblem(ForemenSavedData d,BuildJob j) {
        if(d==null||j==null) return "The procurement job is unavailable.";
        HashSet<UUID> mine=workerIds(d,j);
        for(BuildJob o:d.allJobs()) if(!o.id().equals(j.id())&&o.workerBusy()) for(UUID id:workerIds(d,o)) if(mine.contains(id)) return "A required Foreman is already reserved by job "+o.shortId()+".";
        return "";
    }

    /**
     * Keeps the sticky job while it stays eligible and its session is missing or due. Otherwise it
     * picks, among eligible jobs whose session is missing or due, the one with the smallest id
     * string, so the choice is stable from tick to tick. A job with no session always counts as
     * due, and null is returned when none qualify.
     */
    private static BuildJob chooseActive(ForemenSavedData d,long now) {
        if(activeJobId!=null){BuildJob active=d.job(activeJobId).orElse(null);Session s=SESSIONS.get(activeJobId);if(ForemanProcurementPolicy.eligible(active)&&(s==null||s.retryAt<=now))return active;}
        return d.allJobs().stream().filter(ForemanProcurementPolicy::eligible).filter(j->{Session s=SESSIONS.get(j.id());return s==null||s.retryAt<=now;}).min(Comparator.comparing(j->j.id().toString())).orElse(null);
    }

    /**
     * Runs one tick for the chosen job. Each failing gate writes a status, defers and releases the
     * crew, so every blocked condition costs BLOCKED_RETRY_TICKS and frees the workers. After the
     * gates the order matters: an in-flight delivery wins, then water and dry-footing recovery,
     * then resuming a fuel-suspended action, then an active gather request or action, then a
     * stored furnace recipe, and only then fresh planning.
     */
    private static void process(MinecraftServer server,ForemenSavedData d,BuildJob j,Session s) {
        long now=server.m_129783_().m_46467_(); ServerLevel level=server.m_129880_(j.dimension()); ServerPlayer owner=server.m_6846_().m_11259_(j.ownerId());
        boolean charteredJob = SettlementProgressionCoordinator.isCharteredJob(server, j);
        // Chartered jobs need only the project level. Other jobs also need the owner player found
        // and in that same level, as reported by m_284548_.
        if(level==null||(!charteredJob&&(owner==null||owner.m_284548_()!=level))){status(d,j,now,"Autonomous supply is waiting for the owner in the project dimension; no chunks are forced.");defer(s,now);releaseWorkers(server,d,j,s);return;}
        // Lacking operator authority is not deferred. Instead the job is switched to MANUAL and
        // its session removed, which ends this coordinator's in-memory work on it. The owner is
        // messaged only if the player lookup found someone.
        if(!ForemanMutationAuthority.isOperator(server,j.ownerId())){
            j.setSupplyMode(ForemanSupplyMode.MANUAL);
            j.updateSupplyStatus("Autonomous stockpile mutation is operator-only until an owner-bound stockpile block is available.",now);
            d.changed();
            releaseWorkers(server,d,j,s);
            SESSIONS.remove(j.id());
            activeJobId=null;
            if(owner!=null)owner.m_213846_(Component.m_237113_("Foremen job "+j.shortId()+" · autonomous supply was switched off because operator permission is required."));
            return;
        }
        // Only the chunk holding the resource-zone anchor is checked. Shifting a coordinate right
        // by four gives its chunk index, e.g. 37 >> 4 = 2 and -1 >> 4 = -1.
        if(!level.m_7726_().m_5563_(j.resourceZone().m_123341_()>>4,j.resourceZone().m_123343_()>>4)){status(d,j,now,"Resource-zone chunks are not loaded. Visit the selected zone; Foremen never force-load terrain.");defer(s,now);releaseWorkers(server,d,j,s);return;}
        // A null container from MaterialAccess means the stockpile cannot be used this tick.
        if(MaterialAccess.container(level,j.supply())==null){status(d,j,now,"The designated stockpile is unavailable or its chunk is not loaded.");defer(s,now);releaseWorkers(server,d,j,s);return;}
        ForemanDirector.Validation topology=SpawnShieldCoordinator.validateLinkedProjectQuote(server,j);
        if(!topology.valid()){status(d,j,now,"Project safety blocked autonomous supply: "+topology.message());defer(s,now);releaseWorkers(server,d,j,s);return;}
        String reservation=reservationProblem(d,j); if(!reservation.isEmpty()){status(d,j,now,reservation);defer(s,now);releaseWorkers(server,d,j,s);return;}
        // crew returns null for any missing or invalid member. The Engineer may be the Builder
        // entity itself when no separate engineer qualifies, which later code tests with identity
        // comparisons.
        Crew crew=crew(level,d,j); if(crew==null){status(d,j,now,"Builder and Engineer must both be alive, loaded, survival-mode, and owner-bound.");defer(s,now);releaseWorkers(server,d,j,s);return;}
        if(ForemanHazardPolicy.isRadiated(crew.builder())||ForemanHazardPolicy.isRadiated(crew.engineer())){status(d,j,now,"Radiation safety paused gathering; decontaminate the crew before retrying.");defer(s,now);releaseWorkers(server,d,j,s);return;}
        // A session still inside its retry window stops here. This check follows the gates, so
        // their status updates and releases are not held back by it.
        if(now<s.retryAt)return;
        // A pending delivery outranks everything else. The carrier is resolved from
        // deliveryWorkerId; if it matches neither crew member, the job defers and the carried
        // items stay where they are.
        if(s.deliveryItem!=null){ForemanEntity w=deliveryWorker(crew,s.deliveryWorkerId);if(w==null){status(d,j,now,"The Foreman carrying a delivery is not loaded; real items remain in that inventory.");defer(s,now);releaseWorkers(server,d,j,s);return;}deliver(level,d,j,w,s,now);return;}
        // Footing is judged twice: safeCrewFooting from ForemanSafety, and unsafeCrewFooting from
        // the Builder's own m_20072_ flag plus four level probes at its position and three offsets
        // of it. The policy combines both to choose between shore recovery and dry-footing
        // recovery.
        boolean safeCrewFooting = ForemanSafety.isSafeStandPosition(level, crew.builder());
        boolean unsafeCrewFooting = crew.builder().m_20072_()
                || !level.m_6425_(crew.builder().m_20183_()).m_76178_()
                || !level.m_6425_(crew.builder().m_20183_().m_7495_()).m_76178_()
                || !level.m_6425_(crew.builder().m_20183_().m_6625_(2)).m_76178_()
                || !level.m_6425_(crew.builder().m_20183_().m_6625_(3)).m_76178_();
        // Shore recovery goes through travelToResourceZone, whose first branch handles swimming to
        // a shoreline and landing. waitingForZone is set so later ticks keep to that path.
        if (ForemanProcurementPolicy.requiresShoreRecovery(safeCrewFooting, unsafeCrewFooting)) {
            s.waitingForZone = true;
            travelToResourceZone(level, d, j, crew.builder(), s, now);
            return;
        }
        // A dry-recovery target left from an earlier tick is followed until the Builder stands
        // centred on it. If the Builder already has accepted footing, passes its m_20096_ check
        // and stands in another column, that column becomes the target instead. Example: target at
        // column A, Builder settled on column B, so the target becomes B and the cached path and
        // tick count reset.
        if (s.zoneDryRecoveryTarget != null) {
            BlockPos crewColumn = crew.builder().m_20183_().m_7949_();
            BlockPos recoveryDestination = s.zoneDryRecoveryTarget;
            if (safeCrewFooting && crew.builder().m_20096_() && !crewColumn.equals(recoveryDestination)) {
                recoveryDestination = crewColumn;
                s.zoneDryRecoveryTarget = recoveryDestination;
                s.zoneDryRecoveryPath = null;
                s.zoneDryRecoveryTicks = 0;
            }
            // dx and dz are the horizontal offsets from the target block's centre; a Builder at
            // 10.8 over block 10 gives dx = 0.3. Their squared sum goes to the policy's
            // footing-centre test.
            double dx = crew.builder().m_20185_() - (recoveryDestination.m_123341_() + 0.5);
            double dz = crew.builder().m_20189_() - (recoveryDestination.m_123343_() + 0.5);
            if (!SettlementProgressionPolicy.hasReachedFootingCenter(
                    crew.builder().m_20183_(), recoveryDestination, crew.builder().m_20096_(), dx * dx + dz * dz)) {
                recoverDryFooting(level, d, j, crew.builder(), s, now);
                return;
            }
        }
        // This point is reached either with no pending target or with one just reached, and the
        // policy may still demand another recovery round.
        if (ForemanProcurementPolicy.requiresDryFootingRecovery(
                safeCrewFooting, unsafeCrewFooting)) {
            recoverDryFooting(level, d, j, crew.builder(), s, now);
            return;
        }
        // Once footing is settled after a dry recovery, the cached zone route is discarded.
        // recoverDryFooting added rejected columns that the old route may cross. All recovery
        // fields are then cleared.
        if (s.zoneDryRecoveryTarget != null) invalidateZoneRouteAfterDryRecovery(s);
        s.zoneDryRecoveryTarget = null;
        s.zoneDryRecoveryPath = null;
        s.zoneDryRecoveryTicks = 0;
        // A furnace action suspended for fuel resumes as soon as coal or charcoal is counted
        // through the stockpile and Engineer, even if the Builder's fuel gather is unfinished.
        // That gather target is cleared first.
        if(s.resumeAfterDelivery!=null&&fuelAccessible(level,j,crew)){clearGatheringTarget(level,crew.builder(),s);s.action=s.resumeAfterDelivery;s.resumeAfterDelivery=null;s.retryAt=now+1L;status(d,j,now,"Existing real crew fuel was moved to the stockpile; the furnace batch will resume.");return;}
        // An existing gather request keeps running until runGather resolves it.
        if(s.request!=null){runGather(level,d,j,crew,s,now);return;}
        // For an action without a request, GATHER actions look for a source or continue travel,
        // and every other kind goes to runProcessing. The second waitingForZone test catches
        // prepareGather having just started a trip to the camp and returned false.
        if(s.action!=null){
            if(s.action.kind()==ProcurementActionKind.GATHER){
                if (s.waitingForZone) {
                    runGather(level, d, j, crew, s, now);
                } else if (prepareGather(level, j, crew.builder(), s, s.action)) {
                    runGather(level, d, j, crew, s, now);
                } else if (s.waitingForZone) {
                    status(d, j, now, "Builder is walking to the owner-selected resource zone.");
                } else {
                    sourceFailure(d, j, now, "No safe loaded source for " + s.action.outputItem() + " exists in the selected zone.");
                    defer(s, now);
                }
            } else runProcessing(server,level,d,j,crew,s,now);
            return;
        }
        // A recipe stored on the job means a furnace batch may already hold items. Only SMELT
        // recipes are resumed, with inputs taken from the recipe. Any other stored operation is
        // reported and deferred without touching the furnace, and the Engineer stops.
        ResourceLocation processingRecipe = j.processingRecipe().orElse(null);
        if(processingRecipe!=null){
            ProcurementRecipe recipe=ForemanProcurementCatalogs.recipe(processingRecipe); if(recipe!=null&&recipe.kind()==ProcurementActionKind.SMELT){s.action=ProcurementAction.transform(recipe,recipe.outputCount(),recipe.inputs());runProcessing(server,level,d,j,crew,s,now);return;}
            status(d,j,now,"A persisted furnace batch uses an operation this version cannot safely resume: "+processingRecipe+". Its contents remain untouched.");stop(crew.engineer());defer(s,now);return;
        }
        // Planning runs at most once per PLAN_INTERVAL_TICKS. Example: with lastPlanAt 1000 and
        // now 1015, 15 < 20, so nothing happens until tick 1020.
        if(now<s.retryAt||now-s.lastPlanAt<PLAN_INTERVAL_TICKS)return;
        s.lastPlanAt=now; planNext(server,level,d,j,crew,s,now);
    }

    /**
     * Chooses the next step in a fixed priority: owed replacement tool, Engineer hauling a
     * shortfall, Builder delivering a finished gather batch, clearance cargo left on the Builder,
     * completion, then a fresh ProcurementPlan. Each branch that schedules work calls deliver,
     * runGather or runProcessing in the same tick and returns.
     */
    private static void planNext(MinecraftServer server,ServerLevel level,ForemenSavedData d,BuildJob j,Crew crew,Session s,long now) {
        ResourceLocation maintenanceTool = j.maintenanceTool().orElse(null);
        if (maintenanceTool != null) {
            // A Builder already holding the owed tool ends maintenance mode. The job is due again
            // next tick, though planNext itself still waits for PLAN_INTERVAL_TICKS, and
            // effectiveDemand then returns the normal bill.
            if (MaterialAccess.countInventory(crew.builder(), maintenanceTool) > 0) {
                j.clearMaintenanceTool();
                j.clearResourceFailures();
                s.retryAt = now + 1L;
                status(d, j, now, "Builder received the real replacement tool and is resuming the material plan.");
                d.changed();
                return;
            }
            int engineerTool = MaterialAccess.countInventory(crew.engineer(), maintenanceTool);
            // A handoff needs two distinct entities, since the Engineer can be the Builder itself
            // when no other engineer qualifies.
            if (crew.engineer() != crew.builder() && engineerTool > 0 && scheduleHandoff(s, crew.engineer(), crew.builder(), maintenanceTool)) {
                status(d, j, now, "Engineer is physically carrying a real replacement tool to the stranded Builder.");
                deliver(level, d, j, crew.engineer(), s, now);
                return;
            }
            // A pickup is tried only after the direct handoff; schedulePickup withdraws exactly
            // one item at the stockpile.
            if (MaterialAccess.countStockpile(level, j.supply(), crew.builder(), maintenanceTool) > 0 && schedulePickup(s, crew.builder(), maintenanceTool)) {
                status(d, j, now, "Builder is walking to the stockpile to collect its real replacement tool.");
                deliver(level, d, j, crew.builder(), s, now);
                return;
            }
        }
        // While a tool is owed, demand holds only that tool, so the shortfall, delivery and
        // completion checks below all work on that single entry.
        Map<ResourceLocation, Integer> demand=effectiveDemand(j);
        // The Engineer hauls only items the stockpile lacks, capped by what it carries. Example: a
        // shortfall of 10 planks with 4 on the Engineer schedules 4. scheduleDelivery returns
        // false on zero, and the loop moves to the next item.
        if(crew.engineer()!=crew.builder()) for(var e:MaterialAccess.shortfall(level,j.supply(),crew.builder(),demand).entrySet()){int amount=Math.min(e.getValue(),MaterialAccess.countInventory(crew.engineer(),e.getKey()));if(scheduleDelivery(s,crew.engineer(),e.getKey(),amount,null)){status(d,j,now,"Engineer is carrying required build materials back to the stockpile.");deliver(level,d,j,crew.engineer(),s,now);return;}}
        // Items are visited in key order so the choice is stable. target is what the stockpile
        // still lacks (demand 64 with 40 stocked gives 24), amount is what the Builder carries up
        // to that, and the policy decides whether that batch is worth hauling.
        for(var e:demand.entrySet().stream().sorted(Map.Entry.comparingByKey()).toList()){int target=Math.max(0,e.getValue()-MaterialAccess.countStockpile(level,j.supply(),crew.builder(),e.getKey()));int amount=Math.min(target,MaterialAccess.countInventory(crew.builder(),e.getKey()));if(!ForemanProcurementPolicy.shouldDeliverGatherBatch(amount,target)||!scheduleDelivery(s,crew.builder(),e.getKey(),amount,null))continue;status(d,j,now,"Builder is physically hauling its completed material batch to the city depot.");deliver(level,d,j,crew.builder(),s,now);return;}
        boolean charteredJob = SettlementProgressionCoordinator.isCharteredJob(server, j);
        // Builder cargo accepted by the clearance policy is hauled in loads of at most 32. The
        // status ties this to cargo found after a restart, when no session remembers why it was
        // carried.
        for (var e : MaterialAccess.inventoryItems(crew.builder()).entrySet().stream()
                .sorted(Map.Entry.comparingByKey()).toList()) {
            if (!ForemanProcurementPolicy.shouldRecoverClearanceCargo(charteredJob, e.getKey(), e.getValue())) {
                continue;
            }
            int amount = Math.min(e.getValue(), 32);
            if (scheduleDelivery(s, crew.builder(), e.getKey(), amount, null)) {
                status(d, j, now, "Builder recovered a genuine clearance load after restart and is physically hauling it to the city depot.");
                deliver(level, d, j, crew.builder(), s, now);
                return;
            }
        }
        // An empty shortfall means the bill is met. During maintenance it only means the tool
        // ingredients are present, so the job stays due and waits to collect the crafted tool.
        // Otherwise the job returns to QUOTED for the owner to start, and the session is dropped.
        if(MaterialAccess.shortfall(level,j.supply(),crew.builder(),demand).isEmpty()){
            if(maintenanceTool!=null){status(d,j,now,"Replacement tool ingredients are complete; the Builder is collecting the crafted tool.");s.retryAt=now+1L;return;}
            j.clearProcessingClaim();
            j.setStatus(ForemanJobStatus.QUOTED);
            j.updateSupplyStatus("Autonomous supply completed the real material bill. Review and start the validated build.",now);
            d.changed();
            releaseWorkers(server,d,j,s);
            SESSIONS.remove(j.id());
            activeJobId=null;
            ServerPlayer owner=server.m_6846_().m_11259_(j.ownerId());
            if(owner!=null)owner.m_213846_(Component.m_237113_("Foremen job "+j.shortId()+" · survival materials are complete; open Build Jobs and confirm Start."));
            return;
        }
        // A fresh plan cancels any suspended resume action. The planner sees stockpile plus
        // Builder items and, when the Engineer is a separate entity, the Engineer's inventory
        // merged in by summing counts.
        s.resumeAfterDelivery=null;
        Map<ResourceLocation,Integer> inventory=new LinkedHashMap<>(MaterialAccess.availableItems(level,j.supply(),crew.builder())); if(crew.engineer()!=crew.builder())merge(inventory,MaterialAccess.inventoryItems(crew.engineer()));
        ProcurementPlan plan=ProcurementPlanner.plan(demand,inventory,ForemanProcurementCatalogs.SURVIVAL_V1);
        // In maintenance mode only the first non-WITHDRAW action is attempted, gather or
        // processing, so tool ingredients are made strictly in plan order. A gather with no source
        // records a survey failure, defers and stops the Builder.
        if (maintenanceTool != null) {
            ProcurementAction firstAction = plan.actions().stream()
                    .filter(action -> action.kind() != ProcurementActionKind.WITHDRAW)
                    .findFirst()
                    .orElse(null);
            if (firstAction != null) {
                if (firstAction.kind() == ProcurementActionKind.GATHER) {
                    if (prepareGather(level, j, crew.builder(), s, firstAction)) {
                        runGather(level, d, j, crew, s, now);
                    } else if (s.waitingForZone) {
                        status(d, j, now, "Builder is walking to the resource camp for the next real tool ingredient.");
                    } else {
                        sourceFailure(d, j, now, "The current camp lacks the next real replacement-tool source: " + firstAction.outputItem() + ".");
                        defer(s, now);
                        stop(crew.builder());
                    }
                    return;
                }
                s.action = firstAction;
                runProcessing(server, level, d, j, crew, s, now);
                return;
            }
        }
        // The plan's first blocked reason, formatted as "item · reason", is kept for the failure
        // message in case no action can start.
        String firstBlock=plan.blockedReasons().entrySet().stream().findFirst().map(e->e.getKey()+" · "+e.getValue()).orElse("");
        // Walks actions in plan order, skipping WITHDRAW, and runs the first non-GATHER action at
        // once. The post-increment test lets counts 0 through 11 pass, so 12 GATHER actions are
        // tried and the 13th breaks the loop. A trip to the zone ends the pass with a walking
        // status.
        int gatherChecks=0;
        for(ProcurementAction action:plan.actions()){
            if(action.kind()==ProcurementActionKind.WITHDRAW)continue;
            if(action.kind()!=ProcurementActionKind.GATHER){s.action=action;runProcessing(server,level,d,j,crew,s,now);return;}
            if(gatherChecks++ >= MAX_SCANNED_GATHER_ACTIONS) break;
            if(prepareGather(level,j,crew.builder(),s,action)){runGather(level,d,j,crew,s,now);return;}
            if(s.waitingForZone){status(d,j,now,"Builder is walking to the owner-selected resource zone.");return;}
        }
        // Nothing could start, so a survey failure is recorded, the job defers and both workers
        // stop.
        sourceFailure(d,j,now,firstBlock.isEmpty()?"No safe loaded source from the plan exists in the selected zone. Move the zone or add materials.":"Blocked source: "+firstBlock);defer(s,now);stop(crew.builder());stop(crew.engineer());
    }

    /**
     * Advances one CRAFT or SMELT step for the Engineer at the stockpile. Unless a furnace recipe
     * is already stored on the job, the action is first rebuilt from a fresh plan so its counts
     * reflect current materials. An action that no longer appears is dropped for replanning next
     * tick.
     */
    private static void runProcessing(MinecraftServer server,ServerLevel level,ForemenSavedData d,BuildJob j,Crew crew,Session s,long now) {
        ProcurementAction action=s.action; if(action==null)return;
        if (j.processingRecipe().isEmpty()) {
            ProcurementAction refreshedAction = refreshedAction(level, j, crew, action);
            if (refreshedAction == null) {
                s.action = null;
                s.processingMoveTicks = 0;
                s.retryAt = now + 1L;
                status(d, j, now, "Material state changed before processing; the stale action was cancelled and will be replanned.");
                return;
            }
            action = refreshedAction;
            s.action = refreshedAction;
        }
        crew.engineer().stageForProject(j.supply(),12); crew.engineer().beginCoordinatorActivity(ForemanCitizenActivity.CRAFTING,j.supply(),now+100L);
        // Before each step, a separate Builder brings back recipe inputs the Engineer cannot reach
        // locally. Example: the action consumes 8 logs, 5 are available to the Engineer and the
        // Builder carries 10, so 3 are scheduled, with the action kept as the resume point.
        if(crew.engineer()!=crew.builder())for(var e:action.consumedInputs().entrySet()){int local=MaterialAccess.countItem(level,j.supply(),crew.engineer(),e.getKey());int amount=Math.min(Math.max(0,e.getValue()-local),MaterialAccess.countInventory(crew.builder(),e.getKey()));if(scheduleDelivery(s,crew.builder(),e.getKey(),amount,action)){status(d,j,now,"Builder is carrying a real recipe input back to the stockpile.");deliver(level,d,j,crew.builder(),s,now);return;}}
        // Any kind other than CRAFT goes to stepSmelt, which also takes the job.
        ForemanProcessingExecutor.Result result=action.kind()==ProcurementActionKind.CRAFT?ForemanProcessingExecutor.stepCraft(level,crew.engineer(),j.supply(),action):ForemanProcessingExecutor.stepSmelt(level,crew.engineer(),j.supply(),j,action);
        status(d,j,now,"Engineer · "+result.detail());
        ProcurementAction current=action;
        // current keeps the action so the NEED_FUEL arm can restore it after s.action is cleared.
        // MOVING counts toward TRAVEL_TIMEOUT_TICKS, and furnace states reset that count. Finished
        // output clears the action, waits 20 ticks and frees the sticky slot. NEED_FUEL tries
        // counted fuel, then Builder-carried fuel, then a one-coal gather with the furnace action
        // parked in resumeAfterDelivery. NEED_INPUT clears the action for replanning, while
        // station, storage and invalid results stop the Engineer and defer.
        switch(result.status()){case MOVING->{if(++s.processingMoveTicks>TRAVEL_TIMEOUT_TICKS){status(d,j,now,"Engineer could not reach the workstation; retrying later without blocking other jobs.");stop(crew.engineer());s.processingMoveTicks=0;defer(s,now);}}case FURNACE_LOADED,FURNACE_WORKING->s.processingMoveTicks=0;case CRAFTED,SMELTED->{s.action=null;s.processingMoveTicks=0;s.retryAt=now+20L;activeJobId=null;}case NEED_FUEL->{if(fuelAccessible(level,j,crew)){s.action=current;s.retryAt=now+1L;status(d,j,now,"Real coal or charcoal is available to the Engineer and furnace.");return;}ResourceLocation fuel=builderFuel(crew);if(fuel!=null&&scheduleDelivery(s,crew.builder(),fuel,1,current)){status(d,j,now,"Builder is physically returning existing real furnace fuel to the stockpile.");deliver(level,d,j,crew.builder(),s,now);return;}ProcurementGatherSource coal=ForemanProcurementCatalogs.SURVIVAL_V1.gatherSourcesFor(new ResourceLocation("minecraft","coal")).stream().findFirst().orElse(null);if(coal!=null){ProcurementAction suspended=current;s.action=null;s.resumeAfterDelivery=suspended;ProcurementAction fuelAction=ProcurementAction.gather(coal,1);if(prepareGather(level,j,crew.builder(),s,fuelAction))runGather(level,d,j,crew,s,now);else if(s.waitingForZone)status(d,j,now,"Builder is walking to the resource zone to find real furnace fuel.");else{status(d,j,now,"Furnace needs coal, but no safe loaded coal source is in the selected zone.");s.action=suspended;s.resumeAfterDelivery=null;defer(s,now);}}}case NEED_INPUT->{s.action=null;s.processingMoveTicks=0;}case NEED_STATION,STORAGE_FULL,INVALID->{stop(crew.engineer());s.processingMoveTicks=0;defer(s,now);} default->{} }
    }

    /**
     * Stages the Builder on the resource zone and, once it is at the camp, fills s.request for the
     * first usable source. The tiers are a direct candidate of any source block in sorted order
     * that passes the reachable inspection, then a natural tree-access clearance, then a quarry
     * surface dig. Returns true only with a request ready. It returns false while the Builder
     * still travels (waitingForZone set, action kept) or when no source exists.
     */
    private static boolean prepareGather(ServerLevel level,BuildJob j,ForemanEntity w,Session s,ProcurementAction action) {
        ForemanGatheringExecutor.WorkArea area=workArea(j); w.stageForProject(j.resourceZone(),10); w.beginCoordinatorActivity(ForemanCitizenActivity.MINING,j.resourceZone(),level.m_46467_()+100L);
        if(!ForemanProcurementPolicy.hasReachedResourceCamp(area.home(),w.m_20183_())){resetZoneTravel(s);s.action=action;s.waitingForZone=true;w.setWorking(true);return false;}
        s.waitingForZone=false;
        Predicate<BlockPos> protectedVolume=protectedVolume(j);
        List<ResourceLocation>sources=action.candidateSourceBlocks().stream().sorted().toList();
        for(ResourceLocation source:sources){
            List<ForemanGatheringExecutor.Candidate> validCandidates = ForemanGatheringExecutor.scanLoaded(level, w, area, source, protectedVolume);
            if (validCandidates.isEmpty()) continue;
            for (ForemanGatheringExecutor.Candidate candidate : validCandidates) {
                ForemanGatheringExecutor.CandidateInspection inspection =
                        ForemanGatheringExecutor.inspectReachableLoadedCandidateForSurvey(
                                level, w, area, source, candidate.position(), protectedVolume);
                if (!inspection.valid()) continue;
                s.action = action;
                // The sixth argument, false here, is the flag runGather reads back as
                // clearanceOnly; the clearance and access requests below pass true.
                s.request = new ForemanGatheringExecutor.Request(action.outputItem(), action.outputCount(), source, candidate.position(), action.toolRuleId(), false, inspection.footing());
                s.progress = ForemanGatheringExecutor.Progress.fresh(s.request);
                s.waitingForZone = false;
                return true;
            }
        }
        for (ResourceLocation source : sources) {
            ForemanGatheringExecutor.CandidateInspection inspection =
                    ForemanGatheringExecutor.findNaturalTreeAccessClearanceForSurvey(
                            level, w, area, source, protectedVolume);
            if (inspection.valid() && inspection.candidate() != null) {
                ForemanGatheringExecutor.Candidate candidate = inspection.candidate();
                s.action = action;
                // A tree-clearance request asks for one of the obstructing block itself, with no
                // tool rule, and is clearance-only, so runGather handles it through its clearance
                // branch rather than as progress on the action.
                s.request = new ForemanGatheringExecutor.Request(
                        candidate.blockId(), 1, candidate.blockId(),
                        candidate.position(), java.util.Optional.empty(), true,
                        inspection.footing());
                s.progress = ForemanGatheringExecutor.Progress.fresh(s.request);
                s.waitingForZone = false;
                return true;
            }
        }
        AccessDig access=findAccessDig(level,j,w,area,action,protectedVolume,true);
        if(access!=null){s.action=action;s.request=new ForemanGatheringExecutor.Request(access.dropItem(),1,access.blockId(),access.position(),access.toolRule(),true,access.footing());s.progress=ForemanGatheringExecutor.Progress.fresh(s.request);s.waitingForZone=false;return true;}
        return false;
    }

    /**
     * Result of findAccessDig: the block to dig, its id, the item credited as its drop, an
     * optional tool rule, and the footing to dig from.
     */
    private record AccessDig(BlockPos position, ResourceLocation blockId, ResourceLocation dropItem, Optional<ResourceLocation> toolRule, BlockPos footing) {}

    /** Scans rings outward from the camp for a surface block whose removal opens quarry access. */
    private static AccessDig findAccessDig(ServerLevel level,BuildJob j,ForemanEntity w,ForemanGatheringExecutor.WorkArea area,ProcurementAction action,Predicate<BlockPos> protectedVolume,boolean requireReachable) {
        // Only GATHER actions whose sources look like stone or ore trigger a dig. Cells are
        // scanned ring by ring, ring r holding cells whose larger axis offset from home is r. For
        // radius 10, if every cell lies in the work area, rings 0 to 5 use 1+8+16+24+32+40 = 121
        // checks and the cap of 128 is reached during ring 6.
        if(!needsQuarryAccess(action))return null;
        BlockPos home=area.home(); int checked=0;
        for(int r=0;r<=area.radius();r++)for(int dx=-r;dx<=r;dx++)for(int dz=-r;dz<=r;dz++){
            if(Math.max(Math.abs(dx),Math.abs(dz))!=r)continue;
            // Cells rejected by insideWorkArea do not count toward the cap.
            BlockPos stand=home.m_7918_(dx,0,dz); if(!SurvivalGatheringPolicy.insideWorkArea(home,area.radius(),stand))continue;
            if(++checked>MAX_QUARRY_SURFACE_CHECKS)return null;
            // Unloaded chunks are skipped but still count toward the cap.
            if(!level.m_7726_().m_5563_(stand.m_123341_()>>4,stand.m_123343_()>>4))continue;
            // The MOTION_BLOCKING_NO_LEAVES height minus one picks the top surface block. Columns
            // more than 8 blocks from home's height are ignored, so home at 64 accepts ground from
            // 56 through 72.
            int ground=level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,stand.m_123341_(),stand.m_123343_())-1;
            if(ground<home.m_123342_()-8||ground>home.m_123342_()+8)continue;
            BlockPos target=new BlockPos(stand.m_123341_(),ground,stand.m_123343_());
            // quarryDrop both filters surface blocks worth digging and names the item credited for
            // them.
            BlockState state=level.m_8055_(target); ResourceLocation id=ForgeRegistries.BLOCKS.getKey(state.m_60734_());
            ResourceLocation drop=quarryDrop(id); if(drop==null)continue;
            // The survey path (requireReachable false) only needs the block visible, while live
            // gathering asks for a reachable one and passes the extra 8.
            ForemanGatheringExecutor.CandidateInspection reach=requireReachable
                    ? ForemanGatheringExecutor.inspectReachableLoadedCandidateForSurvey(
                            level, w, area, id, target, protectedVolume, 8)
                    : ForemanGatheringExecutor.inspectVisibleLoadedCandidateForSurvey(
                            level, w, area, id, target, protectedVolume);
            // The tool rule for the dig comes from the block state through requiredTool.
            if(reach.valid())return new AccessDig(target.m_7949_(),id,drop,requiredTool(state),reach.footing());
        }
        return null;
    }
    /**
     * Matches on the path only, so any namespace counts: a path containing "ore", such as
     * iron_ore, or exactly one of the listed stone variants. Null and non-GATHER actions return
     * false.
     */
    private static boolean needsQuarryAccess(ProcurementAction action){
        if(action==null||action.kind()!=ProcurementActionKind.GATHER)return false;
        return action.candidateSourceBlocks().stream().anyMatch(id->{String p=id.m_135815_();return p.contains("ore")||p.equals("stone")||p.equals("deepslate")||p.equals("andesite")||p.equals("granite")||p.equals("diorite");});
    }
    /**
     * Maps surface blocks in the minecraft namespace to the item credited for digging them. Grass,
     * dirt and rooted dirt give dirt, stone gives cobblestone, clay gives clay_ball, and andesite,
     * granite and diorite return their own id. Any other block or namespace returns null and the
     * column is skipped.
     */
    private static ResourceLocation quarryDrop(ResourceLocation id){
        if(id==null||!"minecraft".equals(id.m_135827_()))return null;
        return switch(id.m_135815_()){case "grass_block","dirt","rooted_dirt"->new ResourceLocation("minecraft","dirt");case "coarse_dirt"->new ResourceLocation("minecraft","coarse_dirt");case "sand"->new ResourceLocation("minecraft","sand");case "red_sand"->new ResourceLocation("minecraft","red_sand");case "gravel"->new ResourceLocation("minecraft","gravel");case "clay"->new ResourceLocation("minecraft","clay_ball");case "stone"->new ResourceLocation("minecraft","cobblestone");case "andesite","granite","diorite"->id;default->null;};
    }
    /**
     * Empty when the state's m_60834_ check fails. Otherwise the first of three BlockTags entries
     * the state carries yields "mineable/pickaxe", "mineable/shovel" or "mineable/axe", the rule
     * ids that replacementTool maps to wooden tools.
     */
    private static Optional<ResourceLocation> requiredTool(BlockState state){
        if(!state.m_60834_())return Optional.empty();
        if(state.m_204336_(BlockTags.f_144282_))return Optional.of(new ResourceLocation("minecraft","mineable/pickaxe"));
        if(state.m_204336_(BlockTags.f_144283_))return Optional.of(new ResourceLocation("minecraft","mineable/shovel"));
        if(state.m_204336_(BlockTags.f_144280_))return Optional.of(new ResourceLocation("minecraft","mineable/axe"));
        return Optional.empty();
    }

    /**
     * Steps the Builder's current gather request by one tick. While resumeAfterDelivery is set,
     * the fresh-plan check is skipped, since a fuel gather for the furnace need not appear in a
     * plan built from material demand. Otherwise any vanished action or changed count drops the
     * target so the next tick starts over.
     */
    private static void runGather(ServerLevel level,ForemenSavedData d,BuildJob j,Crew crew,Session s,long now) {
        ForemanEntity w=crew.builder(); if(s.resumeAfterDelivery==null){ProcurementAction current=refreshedAction(level,j,crew,s.action);if(current==null){clearGatheringTarget(level,w,s);s.retryAt=now+1L;status(d,j,now,"Material state changed before harvesting; the stale target was cancelled and will be replanned.");return;}if(!current.equals(s.action)){clearGatheringTarget(level,w,s);s.retryAt=now+1L;status(d,j,now,"The required gather count changed; Foremen will select a fresh target and plan.");return;}}
        // Still waiting for the zone, or standing outside the radius-10 area around it, hands the
        // tick to travelToResourceZone.
        if(s.waitingForZone||!SurvivalGatheringPolicy.insideWorkArea(j.resourceZone(),workArea(j).radius(),w.m_20183_())){w.stageForProject(j.resourceZone(),10);travelToResourceZone(level,d,j,w,s,now);return;}
        // A missing request is dropped so the action is replanned next tick.
        if(s.request==null){s.action=null;s.retryAt=now+1L;return;}
        // The same footing pair as in process, now for the active Builder.
        boolean candidateSafe=ForemanSafety.isSafeStandPosition(level,w.m_20183_());
        boolean candidateUnsafe=w.m_20072_()
                || !level.m_6425_(w.m_20183_()).m_76178_()
                || !level.m_6425_(w.m_20183_().m_7495_()).m_76178_()
                || !level.m_6425_(w.m_20183_().m_6625_(2)).m_76178_()
                || !level.m_6425_(w.m_20183_().m_6625_(3)).m_76178_();
        // The third argument is true when the request has spent path ticks while the navigation's
        // m_26571_ check is false. A positive verdict releases the block target, keeps the action,
        // and restarts zone travel from the water.
        if(ForemanProcurementPolicy.requiresShoreRecovery(
                candidateSafe,
                candidateUnsafe,
                s.progress!=null&&s.progress.pathTicks()>0&&!w.m_21573_().m_26571_())){
            ProcurementAction action=s.action;
            level.m_6801_(w.m_19879_(), s.request.sourcePosition(), -1);
            s.request=null;
            s.progress=null;
            resetZoneTravel(s);
            s.action=action;
            s.waitingForZone=true;
            travelToResourceZone(level,d,j,w,s,now);
            return;
        }
        ForemanGatheringExecutor.StepResult result=ForemanGatheringExecutor.step(level,w,workArea(j),s.request,s.progress,protectedVolume(j));
        w.beginCoordinatorActivity(ForemanCitizenActivity.MINING,s.request.sourcePosition(),now+100L); status(d,j,now,"Builder · "+result.detail());
        // MOVING and MINING continue next tick with the updated progress; any other outcome stops
        // navigation and working.
        if(result.status()==ForemanGatheringExecutor.Status.MOVING||result.status()==ForemanGatheringExecutor.Status.MINING){s.progress=result.progress();return;}
        w.m_21573_().m_26573_(); w.setWorking(false);
        // TARGET_CHANGED retries after 20 ticks without recording a failure. NEED_TOOL registers a
        // wooden replacement for the rule, which switches effectiveDemand to that tool. UNSAFE
        // records a survey failure. Every failure except TARGET_CHANGED clears the request and
        // defers.
        if(result.status()!=ForemanGatheringExecutor.Status.HARVESTED&&result.status()!=ForemanGatheringExecutor.Status.COMPLETE){
            if(result.status()==ForemanGatheringExecutor.Status.TARGET_CHANGED){s.request=null;s.progress=null;s.action=null;s.retryAt=now+20L;return;}
            if(result.status()==ForemanGatheringExecutor.Status.NEED_TOOL){ResourceLocation tool=replacementTool(s.request.toolRuleId());if(tool!=null){j.requireMaintenanceTool(tool);sourceFailure(d,j,now,"Builder's real tool is missing or worn out; the crew is gathering and crafting "+tool+" rather than spawning one.");}}
            s.request=null;s.progress=null;s.action=null;resetZoneTravel(s); if(result.status()==ForemanGatheringExecutor.Status.UNSAFE){sourceFailure(d,j,now,"Builder could not reach a legal visible source in the selected zone: "+result.detail());}defer(s,now);return;
        }
        // kept counts only the requested item. A clearance request hauls once
        // shouldDeliverClearanceSpoils accepts the carried amount, and a normal gather hauls when
        // shouldDeliverGatherBatch accepts carried against the action count. Otherwise the Builder
        // keeps collecting and yields the sticky slot. Hauls are capped at 32, so 40 carried gives
        // deliveryRemaining 32. With nothing kept, planning resumes after PLAN_INTERVAL_TICKS.
        int kept=result.harvestedRequestedCount();
        if(kept>0){j.clearResourceFailures();d.changed();ResourceLocation item=s.request.requestedItemId();int carried=MaterialAccess.countInventory(w,item);int target=s.action==null?kept:s.action.outputCount();boolean clearance=s.request.clearanceOnly()&&ForemanProcurementPolicy.shouldDeliverClearanceSpoils(carried);
            if(!clearance&&(s.request.clearanceOnly()||!ForemanProcurementPolicy.shouldDeliverGatherBatch(carried,target))){s.action=null;s.retryAt=now+1L;activeJobId=null;status(d,j,now,s.request.clearanceOnly()?"Builder opened the quarry face and will inspect the newly exposed source.":"Builder is carrying "+carried+"/"+Math.min(32,target)+" "+item+" before returning to the stockpile.");}
            else{s.deliveryItem=item;s.deliveryRemaining=Math.min(carried,32);s.deliveryWorkerId=w.m_20148_();s.deliveryTicks=0;status(d,j,now,clearance?"Builder opened a real quarry face and is hauling "+item+" spoil physically to the stockpile before continuing.":"Builder gathered a useful load of "+item+" and is returning it physically to the stockpile.");}}
        else{s.action=null;s.retryAt=now+PLAN_INTERVAL_TICKS;}
        // The request is consumed on every finished outcome; a scheduled delivery takes priority
        // in process on the next tick.
        s.request=null;s.progress=null;
    }

    /**
     * Outcome of a survey: whether gathering work exists, with a detail message.
     */
    record GatherWorkInspection(boolean valid, String detail) {}

    /** Read-only check that a selected work area contains a legal loaded route to a required source. */
    static GatherWorkInspection inspectLegalGatherWorkAt(
            ServerLevel level, BuildJob job, ForemanEntity builder, BlockPos newHome) {
        // Builds a radius-10 area around the candidate home and plans from stockpile plus Builder
        // items only, leaving out the Engineer. For each of the first four GATHER actions, a
        // visible direct source, a natural tree clearance or a visible quarry access returns valid
        // at once. Otherwise the problem text of the last source tried is kept, and the first
        // action with a problem supplies the final message.
        if (level == null || job == null || builder == null || newHome == null
                || !ForemanProcurementPolicy.validZone(job.anchor(), newHome)) {
            return new GatherWorkInspection(false, "candidate work-area inputs are invalid");
        }
        ForemanGatheringExecutor.WorkArea area = new ForemanGatheringExecutor.WorkArea(
                job.ownerId(), job.dimension(), newHome, 10);
        Map<ResourceLocation, Integer> inventory = new LinkedHashMap<>(
                MaterialAccess.availableItems(level, job.supply(), builder));
        ProcurementPlan plan = ProcurementPlanner.plan(
                effectiveDemand(job), inventory, ForemanProcurementCatalogs.SURVIVAL_V1);
        Predicate<BlockPos> protectedVolume = protectedVolume(job);
        int checked = 0;
        String firstProblem = null;
        for (ProcurementAction action : plan.actions()) {
            // Short-circuit evaluation keeps non-GATHER actions from using the budget; gather
            // actions past the fourth are skipped, but the loop still walks the list.
            if (action.kind() != ProcurementActionKind.GATHER || ++checked > 4) continue;
            String localProblem = null;
            for (ResourceLocation source : action.candidateSourceBlocks().stream().sorted().toList()) {
                ForemanGatheringExecutor.CandidateInspection visible =
                        ForemanGatheringExecutor.findVisibleLoadedCandidateForSurvey(
                                level, builder, area, source, protectedVolume);
                if (visible.valid()) return new GatherWorkInspection(true, visible.detail());
                localProblem = source + " direct source: " + visible.detail();
                ForemanGatheringExecutor.CandidateInspection access =
                        ForemanGatheringExecutor.findNaturalTreeAccessClearanceForSurvey(
                                level, builder, area, source, protectedVolume);
                if (access.valid()) return new GatherWorkInspection(true, access.detail());
                // A "No natural log eligible" detail leaves the direct-source message in place as
                // the reported problem.
                if (!access.detail().startsWith("No natural log eligible")) {
                    localProblem = source + " tree clearance: " + access.detail();
                }
            }
            if (findAccessDig(level, job, builder, area, action, protectedVolume, false) != null) {
                return new GatherWorkInspection(true, "safe loaded quarry access exists");
            }
            if (firstProblem == null && localProblem != null) firstProblem = localProblem;
        }
        return new GatherWorkInspection(false, firstProblem == null
                ? "the survival plan exposed no bounded gathering action" : firstProblem);
    }

    /** True when the candidate area offers legal gathering work. */
    static boolean hasLegalGatherWorkAt(
            ServerLevel level, BuildJob job, ForemanEntity builder, BlockPos newHome) {
        // Boolean shortcut over inspectLegalGatherWorkAt that discards the detail text.
        return inspectLegalGatherWorkAt(level, job, builder, newHome).valid();
    }

    /**
     * One tick of the Builder's walk to the resource zone. The steps come in order: the overall
     * timeout, shore handling when in water or already heading to a shoreline, arrival at the
     * camp, a footing check, an active egress stair, and then a planned surface route whose
     * waypoints are popped as they are reached.
     */
    private static void travelToResourceZone(
            ServerLevel level, ForemenSavedData data, BuildJob job,
            ForemanEntity builder, Session session, long now) {
        // zoneTravelTicks counts calls, one per travelling tick, against the 2400-tick budget;
        // resetZoneTravel zeroes it whenever travel restarts.
        if (++session.zoneTravelTicks > ZONE_TRAVEL_TIMEOUT_TICKS) {
            status(data, job, now, "Builder could not physically reach the selected zone in two minutes; retrying later.");
            stop(builder);
            resetZoneTravel(session);
            defer(session, now);
            return;
        }

        // crewFootingSupported is the negation of the unsafe test in process. The shore branch
        // runs while a shore target exists, or when neither test passes.
        boolean crewFootingSafe = ForemanSafety.isSafeStandPosition(level, builder);
        boolean crewFootingSupported = !builder.m_20072_()
                && level.m_6425_(builder.m_20183_()).m_76178_()
                && level.m_6425_(builder.m_20183_().m_7495_()).m_76178_()
                && level.m_6425_(builder.m_20183_().m_6625_(2)).m_76178_()
                && level.m_6425_(builder.m_20183_().m_6625_(3)).m_76178_();
        if (session.zoneShoreTarget != null || (!crewFootingSupported && !crewFootingSafe)) {
            // On accepted footing the Builder first centres on its current column. Only once it is
            // centred is the shoreline target cleared and the zone route emptied, so a land route
            // is planned from the landing point.
            if (crewFootingSafe) {
                BlockPos arrival = builder.m_20183_().m_7949_();
                double dx = builder.m_20185_() - (arrival.m_123341_() + 0.5);
                double dz = builder.m_20189_() - (arrival.m_123343_() + 0.5);
                if (!SettlementProgressionPolicy.hasReachedFootingCenter(
                        builder.m_20183_(), arrival, builder.m_20096_(), dx * dx + dz * dz)) {
                    builder.m_21573_().m_26573_();
                    if (!builder.walkTowardNearbyFooting(arrival, 1.0D)) {
                        status(data, job, now, "Builder touched shore but could not finish the physical landing.");
                        stop(builder);
                        resetZoneTravel(session);
                        defer(session, now);
                        return;
                    }
                    builder.setWorking(true);
                    builder.beginCoordinatorActivity(ForemanCitizenActivity.MINING, arrival, now + 100L);
                    status(data, job, now, "Builder is centering on loaded shoreline at "
                            + arrival.m_123344_() + " before beginning the land route.");
                    return;
                }

                // A final nudge onto the landing column before the shore state clears; its return
                // value is not needed.
                builder.walkTowardNearbyFooting(arrival, 1.0D);
                session.zoneShoreTarget = null;
                session.zoneShoreTicks = 0;
                session.zoneRoute.clear();
                builder.m_21573_().m_26573_();
                builder.setWorking(true);
                builder.beginCoordinatorActivity(ForemanCitizenActivity.MINING, arrival, now + 20L);
                status(data, job, now, "Builder physically landed on shoreline at "
                        + arrival.m_123344_() + "; preparing the land route.");
                return;
            }

            // A missing shoreline, or one that no longer passes isSafeStandPosition, is replaced
            // with one found toward the resource zone, and the swim counter restarts.
            if (session.zoneShoreTarget == null
                    || !ForemanSafety.isSafeStandPosition(level, session.zoneShoreTarget)) {
                session.zoneShoreTarget = SettlementProgressionCoordinator
                        .findLoadedShoreline(level, builder, job.resourceZone());
                session.zoneShoreTicks = 0;
            }
            BlockPos shoreline = session.zoneShoreTarget;
            // The swim has its own 2400-tick budget, counted in zoneShoreTicks.
            if (shoreline != null && ++session.zoneShoreTicks <= ZONE_TRAVEL_TIMEOUT_TICKS
                    && builder.swimTowardNearbyFooting(shoreline, 1.0D)) {
                builder.setWorking(true);
                builder.beginCoordinatorActivity(
                        ForemanCitizenActivity.MINING, shoreline, now + 100L);
                status(data, job, now, "Builder is physically swimming to loaded shoreline at "
                        + shoreline.m_123344_() + " before the resource trip.");
                return;
            }
            status(data, job, now, "Builder found no loaded physical shoreline toward the resource trip.");
            stop(builder);
            resetZoneTravel(session);
            defer(session, now);
            return;
        }

        // Arrival resets travel and immediately tries to pick a source for the saved action;
        // having no action or no source defers.
        if (ForemanProcurementPolicy.hasReachedResourceCamp(job.resourceZone(), builder.m_20183_())) {
            resetZoneTravel(session);
            ProcurementAction action = session.action;
            if (action != null && prepareGather(level, job, builder, session, action)) {
                status(data, job, now, "Builder reached the selected zone and found a safe source.");
            } else {
                status(data, job, now, "Builder reached the zone but no safe loaded source matched the plan.");
                defer(session, now);
            }
            return;
        }
        // Past this point land movement requires footing accepted by isSafeStandPosition.
        if (!crewFootingSafe) {
            status(data, job, now, "Builder is not on safe footing and no ordinary loaded shoreline step is available.");
            stop(builder);
            resetZoneTravel(session);
            defer(session, now);
            return;
        }
        // An egress stair already in progress gets the tick first; if it declines, normal routing
        // continues.
        if ((session.zoneEgressTarget != null || !session.zoneEgressRoute.isEmpty())
                && advanceResourceZoneEgress(level, data, job, builder, session, now)) return;
        // Routes are planned only when the queue is empty. A full route is accepted only if none
        // of its positions was rejected earlier; failing that, one adjacent surface step is tried.
        // Repath and stall counters reset with each new route, and with no route at all a fresh
        // egress stair is attempted before deferring.
        if (session.zoneRoute.isEmpty()) {
            ForemanSafety.findLoadedSurfaceRouteToArea(
                    level, builder, job.resourceZone(), 3, 12, 96, 16_384)
                    .filter(actual -> actual.stream().noneMatch(session.zoneRejectedWaypoints::contains))
                    .ifPresent(session.zoneRoute::addAll);
            if (session.zoneRoute.isEmpty()) {
                ForemanSafety.findLoadedAdjacentSurfaceStep(
                        level, builder, job.resourceZone(), session.zoneRejectedWaypoints)
                        .ifPresent(session.zoneRoute::addLast);
            }
            session.zoneNextRepathAt = 0L;
            session.zoneRepathAttempts = 0;
            session.zoneStalledTicks = 0;
            session.lastZonePosition = null;
            if (session.zoneRoute.isEmpty()) {
                if (advanceResourceZoneEgress(level, data, job, builder, session, now)) return;
                status(data, job, now, "No loaded physical route leg currently advances toward the selected resource zone.");
                stop(builder);
                resetZoneTravel(session);
                defer(session, now);
                return;
            }
        }
        // Drops every leading waypoint the Builder already stands centred on and resets repath
        // state for the next leg.
        while (!session.zoneRoute.isEmpty()) {
            BlockPos waypoint = session.zoneRoute.peekFirst();
            if (waypoint == null) break;
            double waypointDx = builder.m_20185_() - (waypoint.m_123341_() + 0.5D);
            double waypointDz = builder.m_20189_() - (waypoint.m_123343_() + 0.5D);
            if (!SettlementProgressionPolicy.hasReachedFootingCenter(
                    builder.m_20183_(), waypoint, builder.m_20096_(),
                    waypointDx * waypointDx + waypointDz * waypointDz)) break;
            session.zoneRoute.removeFirst();
            session.zoneRepathAttempts = 0;
            session.zoneStalledTicks = 0;
            session.zoneNextRepathAt = 0L;
        }
        BlockPos waypoint = session.zoneRoute.peekFirst();
        // Every waypoint was reached without arriving at the camp, so travel state resets and
        // waitingForZone stays true; the next tick plans a new route from the current position.
        if (waypoint == null) {
            resetZoneTravel(session);
            session.waitingForZone = true;
            return;
        }
        // Stall detection: staying in the same column on consecutive ticks increments
        // zoneStalledTicks.
        BlockPos currentColumn = builder.m_20183_();
        if (currentColumn.equals(session.lastZonePosition)) {
            session.zoneStalledTicks++;
        } else {
            session.lastZonePosition = currentColumn.m_7949_();
            session.zoneStalledTicks = 0;
        }
        // Waypoints that are the same column, adjacent, or a pinned approach are walked directly,
        // and a failed walk empties the route for replanning. Other waypoints use the navigator
        // only when it reports done or after 40 stalled ticks, and at most once per 40 ticks.
        // Attempts 1 and 2 issue paths; attempt 3 rejects the waypoint's column and clears the
        // route.
        if (currentColumn.equals(waypoint)
                || SettlementProgressionPolicy.isAdjacentPhysicalStep(currentColumn, waypoint)
                || SettlementProgressionPolicy.canContinuePinnedFootingApproach(currentColumn, waypoint)) {
            builder.m_21573_().m_26573_();
            if (!builder.walkTowardNearbyFooting(waypoint, 1.0D)) {
                session.zoneRoute.clear();
                session.zoneNextRepathAt = 0L;
            }
        } else if ((builder.m_21573_().m_26571_() || session.zoneStalledTicks >= 40)
                && now >= session.zoneNextRepathAt) {
            builder.m_21573_().m_26573_();
            if (++session.zoneRepathAttempts >= 3) {
                rememberRejectedZoneFootingColumn(session, waypoint);
                session.zoneRoute.clear();
                session.zoneRepathAttempts = 0;
                session.zoneStalledTicks = 0;
                session.zoneNextRepathAt = 0L;
                status(data, job, now, "A resource-route leg became unreachable; "
                        + "recalculating from the Builder's real position.");
                return;
            }
            boolean started = builder.m_21573_().m_26519_(
                    waypoint.m_123341_() + 0.5D, waypoint.m_123342_(), waypoint.m_123343_() + 0.5D, 1.0D);
            session.zoneNextRepathAt = now + 40L;
            if (!started) {
                session.zoneRoute.clear();
                session.zoneNextRepathAt = 0L;
            }
        }
        builder.setWorking(true);
        builder.beginCoordinatorActivity(ForemanCitizenActivity.MINING, waypoint, now + 100L);
        status(data, job, now, "Builder is walking a loaded physical route to the resource zone; "
                + session.zoneRoute.size() + " step(s) remain; next " + waypoint.m_123344_() + ".");
    }

    /**
     * Runs the bounded stair toward the resource camp, cutting through obstructions by real
     * mining. Returns true when it used the tick and false to let the caller fall back. The
     * Builder must be inside the egress work area, on footing accepted by isSafeStandPosition.
     */
    private static boolean advanceResourceZoneEgress(
            ServerLevel level, ForemenSavedData data, BuildJob job,
            ForemanEntity builder, Session session, long now) {
        ForemanGatheringExecutor.WorkArea work = resourceEgressWorkArea(job, builder);
        if (work == null || !ForemanSafety.isSafeStandPosition(level, builder)) return false;
        builder.stageForProject(job.resourceZone(), work.radius());
        Predicate<BlockPos> zone = protectedVolume(job);
        // While a cut is pending, the executor steps it. A finished cut counts one cut; any other
        // result abandons the whole stair and, on NEED_TOOL, registers a replacement tool on the
        // job.
        if (session.zoneEgressTarget != null && session.request != null) {
            ForemanGatheringExecutor.StepResult result = ForemanGatheringExecutor.step(
                    level, builder, work, session.request, session.progress, zone);
            builder.beginCoordinatorActivity(ForemanCitizenActivity.MINING, session.zoneEgressTarget, now + 100L);
            if (result.status() == ForemanGatheringExecutor.Status.MOVING
                    || result.status() == ForemanGatheringExecutor.Status.MINING) {
                session.progress = result.progress();
                status(data, job, now, "Builder is mining one real block from the bounded stair to the resource camp.");
                return true;
            }
            // The same m_6801_ call with -1 that is used wherever a block target is released.
            level.m_6801_(builder.m_19879_(), session.zoneEgressTarget, -1);
            builder.m_21573_().m_26573_();
            builder.setWorking(false);
            if (result.status() == ForemanGatheringExecutor.Status.HARVESTED
                    || result.status() == ForemanGatheringExecutor.Status.COMPLETE) {
                session.zoneEgressCuts++;
                session.request = null;
                session.progress = null;
                session.zoneEgressTarget = null;
                session.zoneEgressStandTicks = 0;
                status(data, job, now, "Builder mined one genuine stair obstruction and kept its real drops.");
                return true;
            }
            ResourceLocation replacementTool = result.status() == ForemanGatheringExecutor.Status.NEED_TOOL
                    ? replacementTool(session.request.toolRuleId()) : null;
            session.request = null;
            session.progress = null;
            session.zoneEgressTarget = null;
            session.zoneEgressRoute.clear();
            if (replacementTool != null) job.requireMaintenanceTool(replacementTool);
            status(data, job, now, "The bounded resource stair stopped safely: " + result.detail());
            return false;
        }

        // Reached stair footings are popped, each counting one step against the 96-step budget.
        while (!session.zoneEgressRoute.isEmpty()
                && handoffFootingReached(builder, session.zoneEgressRoute.peekFirst())) {
            session.zoneEgressRoute.removeFirst();
            session.zoneEgressSteps++;
            session.zoneEgressStandTicks = 0;
            builder.m_21573_().m_26573_();
        }
        // Hard limits of 96 steps or 48 cuts per travel session; resetZoneTravel restores both.
        if (session.zoneEgressSteps >= 96 || session.zoneEgressCuts >= 48) {
            status(data, job, now, "The bounded resource stair reached its survival limit; no blocks were invented.");
            session.zoneEgressRoute.clear();
            return false;
        }
        // A new stair is planned with the remaining budgets and skips rejected zone waypoints.
        // Example: 10 cuts and 30 steps already spent leave 38 cuts and 66 steps.
        if (session.zoneEgressRoute.isEmpty()) {
            List<BlockPos> destinations = resourceCampFootings(level, job.resourceZone(), work);
            CityQuarryEgressPlanner.Route route = CityQuarryEgressPlanner.planToFootings(
                    level, builder, work, destinations, zone,
                    48 - session.zoneEgressCuts, 96 - session.zoneEgressSteps,
                    session.zoneRejectedWaypoints::contains).orElse(null);
            if (route == null || route.footings().isEmpty()) return false;
            session.zoneEgressRoute.addAll(route.footings());
            session.zoneEgressStandTicks = 0;
            status(data, job, now, "Builder planned a bounded physical stair to the resource camp with at most "
                    + route.requiredClears() + " real cut(s).");
        }

        BlockPos current = builder.m_20183_().m_7949_();
        BlockPos next = session.zoneEgressRoute.peekFirst();
        if (next == null) return false;
        // An obstruction between the current and next footing is cut first. If there is none but
        // the move itself is impassable, the stair is dropped; otherwise the next footing's own
        // obstruction is checked. A block found either way becomes a clearance-only request for
        // one drop.
        Optional<CityQuarryEgressPlanner.Obstruction> crossing =
                CityQuarryEgressPlanner.firstTransitionObstruction(level, builder, current, next, zone);
        if (crossing.isEmpty() && !CityQuarryEgressPlanner.transitionPassable(level, current, next)) {
            session.zoneEgressRoute.clear();
            return false;
        }
        if (crossing.isEmpty()) {
            crossing = CityQuarryEgressPlanner.firstObstruction(level, builder, next, zone);
        }
        if (crossing.isPresent()) {
            CityQuarryEgressPlanner.Obstruction block = crossing.orElseThrow();
            session.zoneEgressTarget = block.position().m_7949_();
            session.request = new ForemanGatheringExecutor.Request(
                    block.dropItemId(), 1, block.blockId(), block.position(), block.toolRuleId(), true);
            session.progress = ForemanGatheringExecutor.Progress.fresh(session.request);
            status(data, job, now, "Builder is preparing one visible survival cut on the resource stair.");
            return true;
        }
        // A footing that no longer passes isSafeStandPosition, or more than 100 ticks spent on the
        // same step, abandons the stair.
        if (!ForemanSafety.isSafeStandPosition(level, next)) {
            session.zoneEgressRoute.clear();
            return false;
        }
        if (++session.zoneEgressStandTicks > 100) {
            session.zoneEgressRoute.clear();
            session.zoneEgressStandTicks = 0;
            builder.m_21573_().m_26573_();
            return false;
        }
        // Adjacent or pinned steps are walked directly; longer gaps use the navigator only when it
        // reports done.
        if (SettlementProgressionPolicy.isAdjacentPhysicalStep(current, next)
                || SettlementProgressionPolicy.canContinuePinnedFootingApproach(current, next)) {
            builder.m_21573_().m_26573_();
            builder.walkTowardNearbyFooting(next, 1.0D);
        } else if (builder.m_21573_().m_26571_()) {
            builder.m_21573_().m_26519_(
                    next.m_123341_() + 0.5D, next.m_123342_(), next.m_123343_() + 0.5D, 1.0D);
        }
        builder.setWorking(true);
        builder.beginCoordinatorActivity(ForemanCitizenActivity.MINING, next, now + 100L);
        status(data, job, now, "Builder is walking the bounded physical resource stair; "
                + session.zoneEgressRoute.size() + " step(s) remain.");
        return true;
    }

    /**
     * Work area centred on the resource zone, with radius ceil of the square root of m_123331_
     * plus 6, capped at 48. Example: 30 blocks away gives 36, while 50 blocks gives 56, capped to
     * 48, and the result is null if the Builder then falls outside the area.
     */
    private static ForemanGatheringExecutor.WorkArea resourceEgressWorkArea(
            BuildJob job, ForemanEntity builder) {
        if (job == null || builder == null) return null;
        int radius = Math.max(4, Math.min(48,
                (int) Math.ceil(Math.sqrt(builder.m_20183_().m_123331_(job.resourceZone()))) + 6));
        if (!SurvivalGatheringPolicy.insideWorkArea(
                job.resourceZone(), radius, builder.m_20183_())) return null;
        return new ForemanGatheringExecutor.WorkArea(
                job.ownerId(), job.dimension(), job.resourceZone(), radius);
    }

    /**
     * Candidate stair destinations near the camp. A disk of radius 3 (x² + z² ≤ 9, 29 columns per
     * layer) over seven layers from -3 to +3 gives up to 203 positions. Each is kept only if it is
     * inside the work area, chunk-loaded and accepted by isSafeStandPosition.
     */
    private static List<BlockPos> resourceCampFootings(
            ServerLevel level, BlockPos zone, ForemanGatheringExecutor.WorkArea work) {
        ArrayList<BlockPos> footings = new ArrayList<>();
        for (int y = -3; y <= 3; y++) {
            for (int x = -3; x <= 3; x++) {
                for (int z = -3; z <= 3; z++) {
                    if (x * x + z * z > 9) continue;
                    BlockPos footing = zone.m_7918_(x, y, z);
                    if (SurvivalGatheringPolicy.insideWorkArea(work.home(), work.radius(), footing)
                            && level.m_7726_().m_5563_(footing.m_123341_() >> 4, footing.m_123343_() >> 4)
                            && ForemanSafety.isSafeStandPosition(level, footing)) {
                        footings.add(footing.m_7949_());
                    }
                }
            }
        }
        // Sorted by m_123331_ to the zone, with BlockPos::m_121878_ as a tiebreaker so equal
        // distances keep a fixed order.
        footings.sort(Comparator.<BlockPos>comparingDouble(zone::m_123331_).thenComparingLong(BlockPos::m_121878_));
        return List.copyOf(footings);
    }

    /**
     * Moves the Builder off temporary support. Without a usable target, the current column and, if
     * within one block on each axis, the first zone waypoint are rejected for zone routing, and a
     * reachable stand is searched with its path cached. Gives up with no target or after 400
     * ticks.
     */
    private static void recoverDryFooting(
            ServerLevel level, ForemenSavedData data, BuildJob job,
            ForemanEntity builder, Session session, long now) {
        BlockPos target = session.zoneDryRecoveryTarget;
        if (target == null || !ForemanSafety.isSafeStandPosition(level, target)) {
            BlockPos current = builder.m_20183_().m_7949_();
            rememberRejectedZoneFootingColumn(session, current);
            BlockPos rejectedSupport = session.zoneRoute.peekFirst();
            if (rejectedSupport != null
                    && Math.abs(rejectedSupport.m_123341_() - current.m_123341_()) <= 1
                    && Math.abs(rejectedSupport.m_123342_() - current.m_123342_()) <= 1
                    && Math.abs(rejectedSupport.m_123343_() - current.m_123343_()) <= 1) {
                rememberRejectedZoneFootingColumn(session, rejectedSupport);
            }
            ForemanSafety.ReachableStand footing = ForemanSafety.findReachableSafeStandRoute(
                    level, builder, builder.m_20183_(), 4, 4, 32).orElse(null);
            target = footing == null ? null : footing.footing();
            session.zoneDryRecoveryTarget = target == null ? null : target.m_7949_();
            session.zoneDryRecoveryPath = footing == null ? null : footing.path();
            session.zoneDryRecoveryTicks = 0;
        }
        if (target == null || ++session.zoneDryRecoveryTicks > DRY_FOOTING_RECOVERY_TIMEOUT_TICKS) {
            status(data, job, now, "Builder is on temporary dry support but found no loaded path to permanent footing.");
            stop(builder);
            session.zoneDryRecoveryTarget = null;
            session.zoneDryRecoveryPath = null;
            session.zoneDryRecoveryTicks = 0;
            defer(session, now);
            return;
        }
        // Movement is issued only when the navigator reports done. Near targets are walked
        // directly; far ones reuse the cached path if its m_77403_ check passes, or request one
        // through m_7864_.
        if (builder.m_21573_().m_26571_()) {
            BlockPos current = builder.m_20183_();
            boolean started;
            if (current.equals(target)
                    || SettlementProgressionPolicy.isAdjacentPhysicalStep(current, target)
                    || SettlementProgressionPolicy.canContinuePinnedFootingApproach(current, target)) {
                builder.m_21573_().m_26573_();
                started = builder.walkTowardNearbyFooting(target, 1.0D);
            } else {
                Path route = session.zoneDryRecoveryPath;
                if (route == null || !route.m_77403_()) {
                    route = builder.m_21573_().m_7864_(target, 0);
                }
                started = route != null && route.m_77403_()
                        && builder.m_21573_().m_26536_(route, 1.0D);
            }
            if (!started) {
                status(data, job, now, "Builder could not begin the loaded path from temporary support to "
                        + target.m_123344_() + ".");
                stop(builder);
                session.zoneDryRecoveryTarget = null;
                session.zoneDryRecoveryPath = null;
                session.zoneDryRecoveryTicks = 0;
                defer(session, now);
                return;
            }
        }
        builder.setWorking(true);
        builder.beginCoordinatorActivity(ForemanCitizenActivity.MINING, target, now + 100L);
        status(data, job, now, "Builder is physically leaving temporary support for permanent footing at "
                + target.m_123344_() + ".");
    }

    /**
     * Moves a carrier to the stockpile and, on arrival, deposits or withdraws the scheduled item,
     * while handoffs go to deliverToWorker. While canInteract fails, the carrier goes through
     * shore handling, the DELIVERY_TIMEOUT_TICKS budget and a waypoint route to footings around
     * the stockpile. With no route, a Builder on a chartered plan may start a carried city batch
     * instead.
     */
    private static void deliver(ServerLevel level,ForemenSavedData d,BuildJob j,ForemanEntity w,Session s,long now) {
        if(s.handoffTargetWorkerId!=null){deliverToWorker(level,d,j,w,s,now);return;}
        w.beginCoordinatorActivity(ForemanCitizenActivity.HAULING,j.supply(),now+100L); w.stageForProject(j.supply(),12);
        if(!MaterialAccess.canInteract(level,w,j.supply())){
            boolean safeFooting=ForemanSafety.isSafeStandPosition(level,w.m_20183_());
            boolean unsafeFooting=w.m_20072_()||!level.m_6425_(w.m_20183_()).m_76178_()
                    ||!level.m_6425_(w.m_20183_().m_7495_()).m_76178_()
                    ||!level.m_6425_(w.m_20183_().m_6625_(2)).m_76178_()
                    ||!level.m_6425_(w.m_20183_().m_6625_(3)).m_76178_();
            // Water handling mirrors the zone trip. On accepted footing the shore state clears and
            // travel restarts; otherwise the carrier swims toward a loaded shoreline found near
            // itself for up to 600 ticks.
            if(s.deliveryShoreTarget!=null||(unsafeFooting&&!safeFooting)){
                if(safeFooting){s.deliveryShoreTarget=null;s.deliveryShoreTicks=0;s.deliveryTicks=0;s.deliveryRoute.clear();w.m_21573_().m_26573_();}
                else{if(s.deliveryShoreTarget==null||!ForemanSafety.isSafeStandPosition(level,s.deliveryShoreTarget)){
                    s.deliveryShoreTarget=SettlementProgressionCoordinator.findLoadedShoreline(level,w);s.deliveryShoreTicks=0;}
                    BlockPos shoreline=s.deliveryShoreTarget;
                    if(shoreline!=null&&++s.deliveryShoreTicks<=DELIVERY_TIMEOUT_TICKS&&w.swimTowardNearbyFooting(shoreline,1.0D)){
                        w.setWorking(true);
                        w.beginCoordinatorActivity(ForemanCitizenActivity.HAULING,shoreline,now+100L);
                        status(d,j,now,"The carrying Foreman is physically swimming to loaded shoreline before delivery.");
                        return;}
                    status(d,j,now,"The carrying Foreman found no loaded physical shoreline toward the stockpile.");
                    stop(w);
                    resetDeliveryTravel(s);
                    defer(s,now);
                    return;
                }
            }
            // deliveryTicks counts ticks without stockpile access, and resetDeliveryTravel zeroes
            // it.
            if(++s.deliveryTicks>DELIVERY_TIMEOUT_TICKS){status(d,j,now,"The carrying Foreman cannot physically access the stockpile; keep it visible outside barriers.");stop(w);resetDeliveryTravel(s);defer(s,now);return;}
            // Route building first takes interaction footings near the stockpile and a surface
            // route to any of them. Failing that, footings are tried in m_123331_ order from the
            // carrier, and the first that yields a progressing stand position becomes a single
            // step.
            if(s.deliveryRoute.isEmpty()){
                List<BlockPos>access=MaterialAccess.interactionFootings(level,w,j.supply(),4,6,16);
                ForemanSafety.findLoadedSurfaceRoute(level,w,access,96,16_384).ifPresent(s.deliveryRoute::addAll);
                if(s.deliveryRoute.isEmpty()&&!access.isEmpty())access.stream().sorted(Comparator.<BlockPos>comparingDouble(w.m_20183_()::m_123331_)).map(pos->ForemanSafety.findProgressingSafeStandPosition(level,w,pos,8,4,s.deliveryRejectedWaypoints,2).orElse(null)).filter(Objects::nonNull).findFirst().ifPresent(s.deliveryRoute::addLast);
                s.deliveryNextRepathAt=0L;
                s.deliveryRepathAttempts=0;
                s.deliveryStalledTicks=0;
                s.lastDeliveryPosition=null;
                // STARTED has already released the session, so the method returns without touching
                // it. BLOCKED defers without a new status, since startCarriedCityBatch wrote its
                // own.
                if(s.deliveryRoute.isEmpty()){
                    CarriedBatchAttempt carried=startCarriedCityBatch(level,d,j,w,s,now);
                    if(carried==CarriedBatchAttempt.STARTED)return;
                    if(carried==CarriedBatchAttempt.BLOCKED){stop(w);resetDeliveryTravel(s);defer(s,now);return;}
                    status(d,j,now,"No loaded physical walking route reaches any visible side of the stockpile.");
                    stop(w);
                    resetDeliveryTravel(s);
                    defer(s,now);
                    return;
                }
            }
            // Unlike zone travel, the last waypoint is never popped, so a target remains while
            // canInteract still fails.
            while(s.deliveryRoute.size()>1&&ForemanProcurementPolicy.routeWaypointArrived(w.m_20183_(),s.deliveryRoute.peekFirst())){
                s.deliveryRoute.removeFirst();
                s.deliveryRepathAttempts=0;
                s.deliveryStalledTicks=0;
                s.deliveryNextRepathAt=0L;
            }
            BlockPos waypoint=s.deliveryRoute.peekFirst();
            if(waypoint==null){resetDeliveryTravel(s);return;}
            BlockPos currentColumn=w.m_20183_();
            if(currentColumn.equals(s.lastDeliveryPosition))s.deliveryStalledTicks++;
            else{s.lastDeliveryPosition=currentColumn.m_7949_();s.deliveryStalledTicks=0;}
            // Repaths when the navigator is done or after 40 stalled ticks, at most every 40
            // ticks, and the third attempt rejects the waypoint. Rejected positions are capped at
            // 64 by removing whichever element the HashSet iterator returns first.
            if(w.m_21573_().m_26571_()||s.deliveryStalledTicks>=40)if(now>=s.deliveryNextRepathAt){
                w.m_21573_().m_26573_();
                if(++s.deliveryRepathAttempts>=3){s.deliveryRejectedWaypoints.add(waypoint.m_7949_());while(s.deliveryRejectedWaypoints.size()>64)s.deliveryRejectedWaypoints.remove(s.deliveryRejectedWaypoints.iterator().next());s.deliveryRoute.clear();s.deliveryRepathAttempts=0;s.deliveryStalledTicks=0;s.deliveryNextRepathAt=0L;status(d,j,now,"A hauling-route leg became unreachable; recalculating from the carrier's real position.");return;}
                boolean started=w.m_21573_().m_26519_(waypoint.m_123341_()+0.5,waypoint.m_123342_(),waypoint.m_123343_()+0.5,1.0);
                s.deliveryNextRepathAt=now+40L;
                if(!started){s.deliveryRoute.clear();s.deliveryNextRepathAt=0L;}
            }
            w.setWorking(true);status(d,j,now,"The carrying Foreman is walking real items back to the stockpile; "+s.deliveryRoute.size()+" loaded step(s) remain.");return;
        }
        // At the stockpile a withdrawal takes up to deliveryRemaining, which is 1 for tool
        // pickups, and a deposit puts back up to that many; moved is the count actually
        // transferred.
        boolean withdrawal=s.withdrawOnArrival;
        int moved=withdrawal?MaterialAccess.withdrawItemBatch(level,j.supply(),w,s.deliveryItem,s.deliveryRemaining):MaterialAccess.depositItem(level,j.supply(),w,s.deliveryItem,s.deliveryRemaining);
        // A deposit that moves nothing while the carrier still holds the item means the stockpile
        // is full, so the delivery state is kept and the job defers.
        if(!withdrawal&&moved<=0&&MaterialAccess.countInventory(w,s.deliveryItem)>0){status(d,j,now,"Stockpile is full; real materials remain in the carrying Foreman's inventory.");stop(w);defer(s,now);return;}
        // A failed pickup clears all delivery and gather state; the status only reports whether
        // the tool is still in the stockpile.
        if(withdrawal&&moved<=0){
            ResourceLocation expected=s.deliveryItem;
            boolean reserved=expected!=null&&MaterialAccess.countStockpile(level,j.supply(),w,expected)>0;
            stop(w);
            resetDeliveryTravel(s);
            s.deliveryItem=null;
            s.deliveryRemaining=0;
            s.deliveryWorkerId=null;
            s.withdrawOnArrival=false;
            s.handoffTargetWorkerId=null;
            s.request=null;
            s.progress=null;
            s.action=null;
            s.resumeAfterDelivery=null;
            activeJobId=null;
            status(d,j,now,reserved
                    ? "The real replacement tool remains in the stockpile, but this pickup could not complete; the crew will choose a fresh physical route."
                    : "The replacement tool is no longer in the stockpile; the crew will replan it without duplication.");
            defer(s,now);
            return;
        }
        // Success, or an item already gone, clears the delivery state and restores any action
        // parked in resumeAfterDelivery, with a 20-tick pause and the sticky slot freed. A
        // successful tool pickup also ends maintenance.
        stop(w);
        resetDeliveryTravel(s);
        ResourceLocation item=s.deliveryItem;
        ProcurementAction restored=s.resumeAfterDelivery;
        s.deliveryItem=null;
        s.deliveryRemaining=0;
        s.deliveryWorkerId=null;
        s.withdrawOnArrival=false;
        s.handoffTargetWorkerId=null;
        s.request=null;
        s.progress=null;
        s.action=restored;
        s.resumeAfterDelivery=null;
        s.retryAt=now+20L;
        activeJobId=null;
        if(withdrawal&&moved>0){
            j.clearMaintenanceTool();
            j.clearResourceFailures();
            d.changed();
        }
        status(d,j,now,moved>0?(withdrawal?"Builder collected the real replacement "+item+" from the stockpile.":"Delivered "+moved+"x "+item+" to the designated stockpile."):"The planned delivery was no longer in the Foreman inventory; replanning without duplication.");
    }

    /**
     * Carries one item from the Engineer to the Builder. The recipient must resolve to a Foreman
     * that passes its m_6084_ check and isOwnedBy the job owner. The transfer happens when
     * m_20280_ is at most 20.25 (4.5 squared) and both m_142582_ checks pass. Otherwise the pair
     * walk toward each other, falling back to a bounded cut route.
     */
    private static void deliverToWorker(
            ServerLevel level, ForemenSavedData data, BuildJob job,
            ForemanEntity engineer, Session session, long now) {
        Entity rawRecipient = level.m_8791_(session.handoffTargetWorkerId);
        if (!(rawRecipient instanceof ForemanEntity recipient)
                || !recipient.m_6084_() || !recipient.isOwnedBy(job.ownerId())) {
            status(data, job, now, "The Builder awaiting the real tool is not loaded; the tool remains with the Engineer.");
            stop(engineer);
            resetDeliveryTravel(session);
            defer(session, now);
            return;
        }
        engineer.stageForProject(recipient.m_20183_(), 16);
        engineer.beginCoordinatorActivity(
                ForemanCitizenActivity.HAULING, recipient.m_20183_(), now + 100L);
        boolean safeFooting = ForemanSafety.isSafeStandPosition(level, engineer.m_20183_());
        boolean unsafeFooting = engineer.m_20072_()
                || !level.m_6425_(engineer.m_20183_()).m_76178_()
                || !level.m_6425_(engineer.m_20183_().m_7495_()).m_76178_()
                || !level.m_6425_(engineer.m_20183_().m_6625_(2)).m_76178_()
                || !level.m_6425_(engineer.m_20183_().m_6625_(3)).m_76178_();
        if (session.deliveryShoreTarget != null || (unsafeFooting && !safeFooting)) {
            if (safeFooting) {
                session.deliveryShoreTarget = null;
                session.deliveryShoreTicks = 0;
                session.deliveryTicks = 0;
                engineer.m_21573_().m_26573_();
            } else {
                if (session.deliveryShoreTarget == null
                        || !ForemanSafety.isSafeStandPosition(level, session.deliveryShoreTarget)) {
                    session.deliveryShoreTarget = SettlementProgressionCoordinator
                            .findLoadedShoreline(level, engineer);
                    session.deliveryShoreTicks = 0;
                }
                BlockPos shoreline = session.deliveryShoreTarget;
                if (shoreline != null && ++session.deliveryShoreTicks <= DELIVERY_TIMEOUT_TICKS
                        && engineer.swimTowardNearbyFooting(shoreline, 1.0D)) {
                    engineer.setWorking(true);
                    engineer.beginCoordinatorActivity(
                            ForemanCitizenActivity.HAULING, shoreline, now + 100L);
                    status(data, job, now, "Engineer is physically swimming to loaded shoreline before the handoff.");
                    return;
                }
                status(data, job, now, "Engineer found no loaded physical shoreline for the handoff; the real tool remains in inventory.");
                stop(engineer);
                resetDeliveryTravel(session);
                defer(session, now);
                return;
            }
        }
        if (engineer.m_20280_(recipient) <= 20.25D && engineer.m_142582_(recipient)
                && recipient.m_142582_(engineer)) {
            int moved = MaterialAccess.transferInventoryItem(
                    engineer, recipient, session.deliveryItem, session.deliveryRemaining);
            // Zero moved while the Engineer still has the item means the Builder has no room.
            if (moved <= 0 && MaterialAccess.countInventory(engineer, session.deliveryItem) > 0) {
                status(data, job, now, "Builder inventory has no room for the replacement tool; it remains with the Engineer.");
                stop(engineer);
                resetDeliveryTravel(session);
                defer(session, now);
                return;
            }
            // After the transfer attempt both workers stop and the delivery resets; maintenance
            // ends only if something moved.
            ResourceLocation item = session.deliveryItem;
            stop(engineer);
            stop(recipient);
            resetDeliveryTravel(session);
            session.deliveryItem = null;
            session.deliveryRemaining = 0;
            session.deliveryWorkerId = null;
            session.handoffTargetWorkerId = null;
            session.withdrawOnArrival = false;
            session.action = null;
            session.resumeAfterDelivery = null;
            session.retryAt = now + 1L;
            activeJobId = null;
            if (moved > 0) {
                job.clearMaintenanceTool();
                job.clearResourceFailures();
                data.changed();
                status(data, job, now, "Engineer physically handed the real replacement " + item + " to the Builder.");
            } else {
                status(data, job, now, "The planned handoff item was no longer present; the crew will replan without duplication.");
            }
            return;
        }

        // A handoff route already under way gets the tick first. With none, or if it declines, the
        // workers follow each other under the 600-tick budget.
        if ((session.handoffEgressRoute.isEmpty() && session.handoffEgressTarget == null)
                || !advanceHandoffEgress(level, data, job, engineer, recipient, session, now)) {
            if (++session.deliveryTicks > DELIVERY_TIMEOUT_TICKS) {
                status(data, job, now, "Engineer could not physically reach the Builder; the genuine tool remains in its inventory.");
                stop(engineer);
                stop(recipient);
                resetDeliveryTravel(session);
                defer(session, now);
                return;
            }
            BlockPos current = engineer.m_20183_();
            if (current.equals(session.lastDeliveryPosition)) session.deliveryStalledTicks++;
            else {
                session.lastDeliveryPosition = current.m_7949_();
                session.deliveryStalledTicks = 0;
            }
            // Both workers are pointed at each other on the 40-tick repath cadence, the Builder at
            // speed 0.95. A failed start or a third attempt switches to the bounded route when one
            // can be planned.
            if ((engineer.m_21573_().m_26571_() || session.deliveryStalledTicks >= 40)
                    && now >= session.deliveryNextRepathAt) {
                engineer.m_21573_().m_26573_();
                boolean started = engineer.m_21573_().m_5624_(recipient, 1.0D);
                recipient.stageForProject(engineer.m_20183_(), 16);
                boolean recipientMoving = recipient.m_21573_()
                        .m_5624_(engineer, 0.95D);
                recipient.setWorking(recipientMoving);
                recipient.beginCoordinatorActivity(
                        ForemanCitizenActivity.HAULING, engineer.m_20183_(), now + 100L);
                session.deliveryNextRepathAt = now + 40L;
                session.deliveryStalledTicks = 0;
                session.deliveryRepathAttempts++;
                if ((!started || session.deliveryRepathAttempts >= 3)
                        && advanceHandoffEgress(level, data, job, engineer, recipient, session, now)) {
                    return;
                }
            }
            engineer.setWorking(true);
            status(data, job, now, "Engineer and Builder are walking through the loaded world to make a physical tool handoff.");
        }
    }

    /**
     * Handoff counterpart of advanceResourceZoneEgress, with the work area centred on the
     * recipient. Its planner call passes no rejected-waypoint filter, and a NEED_TOOL result only
     * ends the route.
     */
    private static boolean advanceHandoffEgress(
            ServerLevel level, ForemenSavedData data, BuildJob job, ForemanEntity engineer,
            ForemanEntity recipient, Session session, long now) {
        ForemanGatheringExecutor.WorkArea work = handoffWorkArea(level, job, engineer, recipient);
        if (work == null || !ForemanSafety.isSafeStandPosition(level, engineer.m_20183_())) return false;
        Predicate<BlockPos> zone = protectedVolume(job);
        if (session.handoffEgressTarget != null && session.request != null) {
            ForemanGatheringExecutor.StepResult result = ForemanGatheringExecutor.step(
                    level, engineer, work, session.request, session.progress, zone);
            engineer.beginCoordinatorActivity(
                    ForemanCitizenActivity.MINING, session.handoffEgressTarget, now + 100L);
            if (result.status() == ForemanGatheringExecutor.Status.MOVING
                    || result.status() == ForemanGatheringExecutor.Status.MINING) {
                session.progress = result.progress();
                status(data, job, now, "Engineer is cutting one real block from the bounded handoff route.");
                return true;
            }

            level.m_6801_(engineer.m_19879_(), session.handoffEgressTarget, -1);
            engineer.m_21573_().m_26573_();
            engineer.setWorking(false);
            if (result.status() == ForemanGatheringExecutor.Status.HARVESTED
                    || result.status() == ForemanGatheringExecutor.Status.COMPLETE) {
                session.handoffEgressCuts++;
                session.request = null;
                session.progress = null;
                session.handoffEgressTarget = null;
                session.handoffEgressStandTicks = 0;
                status(data, job, now, "Engineer mined one genuine obstruction and kept its real drops while continuing the handoff.");
                return true;
            }
            session.request = null;
            session.progress = null;
            session.handoffEgressTarget = null;
            session.handoffEgressRoute.clear();
            status(data, job, now, "The bounded handoff excavation stopped safely: " + result.detail());
            return false;
        }

        while (!session.handoffEgressRoute.isEmpty()
                && handoffFootingReached(engineer, session.handoffEgressRoute.peekFirst())) {
            session.handoffEgressRoute.removeFirst();
            session.handoffEgressSteps++;
            session.handoffEgressStandTicks = 0;
            engineer.m_21573_().m_26573_();
        }
        // The same 96-step and 48-cut limits, reset by resetDeliveryTravel.
        if (session.handoffEgressSteps >= 96 || session.handoffEgressCuts >= 48) {
            status(data, job, now, "The bounded handoff route reached its survival limit; the real tool remains with the Engineer.");
            session.handoffEgressRoute.clear();
            return false;
        }
        if (session.handoffEgressRoute.isEmpty()) {
            List<BlockPos> destinations = handoffFootings(level, recipient, work);
            CityQuarryEgressPlanner.Route route = CityQuarryEgressPlanner.planToFootings(
                    level, engineer, work, destinations, zone,
                    48 - session.handoffEgressCuts, 96 - session.handoffEgressSteps)
                    .orElse(null);
            if (route == null || route.footings().isEmpty()) return false;
            session.handoffEgressRoute.addAll(route.footings());
            session.handoffEgressStandTicks = 0;
            status(data, job, now, "Engineer planned a bounded physical handoff route with at most "
                    + route.requiredClears() + " real cut(s).");
        }

        BlockPos current = engineer.m_20183_().m_7949_();
        BlockPos next = session.handoffEgressRoute.peekFirst();
        if (next == null) return false;
        Optional<CityQuarryEgressPlanner.Obstruction> blocking =
                CityQuarryEgressPlanner.firstTransitionObstruction(level, engineer, current, next, zone);
        if (blocking.isEmpty() && !CityQuarryEgressPlanner.transitionPassable(level, current, next)) {
            session.handoffEgressRoute.clear();
            return false;
        }
        if (blocking.isEmpty()) {
            blocking = CityQuarryEgressPlanner.firstObstruction(level, engineer, next, zone);
        }
        if (blocking.isPresent()) {
            CityQuarryEgressPlanner.Obstruction block = blocking.orElseThrow();
            session.handoffEgressTarget = block.position().m_7949_();
            session.request = new ForemanGatheringExecutor.Request(
                    block.dropItemId(), 1, block.blockId(), block.position(), block.toolRuleId(), true);
            session.progress = ForemanGatheringExecutor.Progress.fresh(session.request);
            status(data, job, now, "Engineer is preparing one visible survival cut on the handoff route.");
            return true;
        }
        if (!ForemanSafety.isSafeStandPosition(level, next)) {
            session.handoffEgressRoute.clear();
            return false;
        }
        if (++session.handoffEgressStandTicks > 100) {
            session.handoffEgressRoute.clear();
            session.handoffEgressStandTicks = 0;
            engineer.m_21573_().m_26573_();
            return false;
        }
        if (SettlementProgressionPolicy.isAdjacentPhysicalStep(current, next)
                || SettlementProgressionPolicy.canContinuePinnedFootingApproach(current, next)) {
            engineer.m_21573_().m_26573_();
            engineer.walkTowardNearbyFooting(next, 1.0D);
        } else if (engineer.m_21573_().m_26571_()) {
            engineer.m_21573_().m_26519_(next.m_123341_() + 0.5D, next.m_123342_(), next.m_123343_() + 0.5D, 1.0D);
        }
        engineer.setWorking(true);
        engineer.beginCoordinatorActivity(ForemanCitizenActivity.HAULING, next, now + 100L);
        status(data, job, now, "Engineer is walking the bounded physical handoff route; "
                + session.handoffEgressRoute.size() + " step(s) remain.");
        return true;
    }

    /**
     * Area centred on the recipient, with radius ceil of distance plus 6, capped at 48; 10 blocks
     * apart gives 16. It is null when the Engineer lies outside it.
     */
    private static ForemanGatheringExecutor.WorkArea handoffWorkArea(
            ServerLevel level, BuildJob job, ForemanEntity engineer, ForemanEntity recipient) {
        if (level == null || job == null || engineer == null || recipient == null) return null;
        int distance = (int) Math.ceil(Math.sqrt(engineer.m_20183_().m_123331_(recipient.m_20183_())));
        int radius = Math.max(4, Math.min(48, distance + 6));
        if (!SurvivalGatheringPolicy.insideWorkArea(
                recipient.m_20183_(), radius, engineer.m_20183_())) return null;
        return new ForemanGatheringExecutor.WorkArea(
                job.ownerId(), level.m_46472_(), recipient.m_20183_(), radius);
    }

    /**
     * Footings around the recipient within squared distance 6.25 (2.5 blocks) over three layers,
     * sorted by distance and then m_121878_. Example: offset (2,1,1) has 6 and passes, while
     * (2,0,2) has 8 and fails.
     */
    private static List<BlockPos> handoffFootings(
            ServerLevel level, ForemanEntity recipient, ForemanGatheringExecutor.WorkArea work) {
        ArrayList<BlockPos> footings = new ArrayList<>();
        BlockPos center = recipient.m_20183_();
        for (int y = -1; y <= 1; y++) {
            for (int x = -2; x <= 2; x++) {
                for (int z = -2; z <= 2; z++) {
                    BlockPos footing = center.m_7918_(x, y, z);
                    if (footing.m_123331_(center) > 6.25D) continue;
                    if (!SurvivalGatheringPolicy.insideWorkArea(work.home(), work.radius(), footing)) continue;
                    if (!level.m_7726_().m_5563_(
                            footing.m_123341_() >> 4, footing.m_123343_() >> 4)) continue;
                    if (ForemanSafety.isSafeStandPosition(level, footing)) footings.add(footing.m_7949_());
                }
            }
        }
        footings.sort(Comparator.<BlockPos>comparingDouble(center::m_123331_)
                .thenComparingLong(BlockPos::m_121878_));
        return List.copyOf(footings);
    }

    /**
     * True only when the worker passes its m_20096_ check, occupies the waypoint block, and is
     * within 0.55 horizontally of its centre; offsets 0.3 and 0.4 give 0.25 ≤ 0.3025.
     */
    private static boolean handoffFootingReached(ForemanEntity worker, BlockPos waypoint) {
        if (worker == null || waypoint == null || !worker.m_20096_()) return false;
        double dx = worker.m_20185_() - (waypoint.m_123341_() + 0.5D);
        double dz = worker.m_20189_() - (waypoint.m_123343_() + 0.5D);
        return worker.m_20183_().equals(waypoint) && dx * dx + dz * dz <= 0.55D * 0.55D;
    }

    /**
     * Fallback when the stockpile cannot be walked to. It needs a next plan block that the Builder
     * carries at least one of, and the policy must accept it for a chartered plan. After
     * validation passes, the job becomes RUNNING and procurement ends for it; a failed validation
     * returns BLOCKED with a status.
     */
    private static CarriedBatchAttempt startCarriedCityBatch(
            ServerLevel level, ForemenSavedData data, BuildJob job,
            ForemanEntity builder, Session session, long time) {
        if (job.cursor() >= job.plan().size()) return CarriedBatchAttempt.NOT_APPLICABLE;
        PlannedBlock next = job.plan().get(job.cursor());
        Block block = ForgeRegistries.BLOCKS.getValue(next.blockId());
        boolean hasLoad = block != null && builder.hasItem(block.m_5456_(), 1);
        boolean autonomous = SettlementProgressionCoordinator.isCharteredPlan(
                level.m_7654_(), job);
        if (!ForemanProcurementPolicy.shouldBuildCarriedCityBatch(
                autonomous, false, hasLoad ? 1 : 0)) return CarriedBatchAttempt.NOT_APPLICABLE;
        ForemanDirector.Validation safety =
                ForemanDirector.validateAutonomousCityBatchStart(level.m_7654_(), job);
        if (!safety.valid()) {
            status(data, job, time, "Carried city batch is waiting for safety preflight: "
                    + safety.message());
            return CarriedBatchAttempt.BLOCKED;
        }
        job.setStatus(ForemanJobStatus.RUNNING);
        job.clearWait();
        status(data, job, time, "The depot has no walking route; Builder is carrying an accounted survival batch directly to the city site.");
        data.changed();
        releaseWorkers(level.m_7654_(), data, job, session);
        SESSIONS.remove(job.id());
        activeJobId = null;
        return CarriedBatchAttempt.STARTED;
    }

    /**
     * Outcome of startCarriedCityBatch, which deliver uses to choose between returning, a quiet
     * defer, or its own failure message.
     */
    private enum CarriedBatchAttempt {
        NOT_APPLICABLE,
        BLOCKED,
        STARTED
    }

    /**
     * Builder and Engineer for one tick; both may be the same entity.
     */
    private record Crew(ForemanEntity builder,ForemanEntity engineer){}

    /**
     * With a spawn-shield project, its Builder and Engineer ids are used, the Builder falling back
     * to the job foreman, and each must hold its specialty. Without a project, the job foreman is
     * the Builder whatever its specialty, and supportingEngineer picks the Engineer.
     */
    private static Crew crew(ServerLevel l,ForemenSavedData d,BuildJob j) {
        SpawnShieldProject p=d.spawnShieldProjectForJob(j.id()).orElse(null); Entity bRaw=l.m_8791_(p==null?j.foremanId():p.builderId().orElse(j.foremanId())); if(!(bRaw instanceof ForemanEntity b)||!valid(b,j.ownerId(),ForemanSpecialty.BUILDER,p!=null))return null;
        ForemanEntity e; if(p==null)e=supportingEngineer(l,d,j,b); else{Entity raw=l.m_8791_(p.engineerId().orElse(null)); if(!(raw instanceof ForemanEntity eng)||!valid(eng,j.ownerId(),ForemanSpecialty.ENGINEER,true))return null;e=eng;}
        return new Crew(b,e);
    }
    /**
     * Scans m_8583_ for a Foreman other than the Builder that no other busy job reserves and that
     * valid accepts as an owner-bound survival ENGINEER. It keeps the one with the smallest
     * m_20275_ value at the stockpile block centre, and returns the Builder when none qualify.
     */
    private static ForemanEntity supportingEngineer(ServerLevel l,ForemenSavedData d,BuildJob j,ForemanEntity b) {
        HashSet<UUID>busy=new HashSet<>(); for(BuildJob o:d.allJobs())if(!o.id().equals(j.id())&&o.workerBusy())busy.addAll(workerIds(d,o)); ForemanEntity best=null; for(Entity raw:l.m_8583_())if(raw instanceof ForemanEntity e&&e!=b&&!busy.contains(e.m_20148_())&&valid(e,j.ownerId(),ForemanSpecialty.ENGINEER,true)&&(best==null||e.m_20275_(j.supply().m_123341_()+0.5,j.supply().m_123342_(),j.supply().m_123343_()+0.5)<best.m_20275_(j.supply().m_123341_()+0.5,j.supply().m_123342_(),j.supply().m_123343_()+0.5)))best=e; return best==null?b:best;
    }
    /**
     * The job foreman plus the project's Builder and Engineer ids when present; the set merges
     * duplicates.
     */
    private static HashSet<UUID> workerIds(ForemenSavedData d,BuildJob j){HashSet<UUID>ids=new HashSet<>();ids.add(j.foremanId());d.spawnShieldProjectForJob(j.id()).ifPresent(p->{p.builderId().ifPresent(ids::add);p.engineerId().ifPresent(ids::add);});return ids;}
    /**
     * specialty is compared only when required is true.
     */
    private static boolean valid(ForemanEntity e,UUID owner,ForemanSpecialty specialty,boolean required){return e.m_6084_()&&e.isOwnedBy(owner)&&e.workMode()==ForemanWorkMode.SURVIVAL&&(!required||e.specialty()==specialty);}
    /**
     * Gathering area used for every resource-zone task: radius 10 around the zone anchor.
     */
    private static ForemanGatheringExecutor.WorkArea workArea(BuildJob j){return new ForemanGatheringExecutor.WorkArea(j.ownerId(),j.dimension(),j.resourceZone(),10);}
    /**
     * Bounding box of all planned block positions, passed with BUILD_PROTECTION_BUFFER to
     * insideProtectedBuildColumn. A null job or empty plan treats every position as protected.
     */
    private static Predicate<BlockPos> protectedVolume(BuildJob j){if(j==null||j.plan().isEmpty())return p->true;int x1=Integer.MAX_VALUE,y1=Integer.MAX_VALUE,z1=Integer.MAX_VALUE,x2=Integer.MIN_VALUE,y2=Integer.MIN_VALUE,z2=Integer.MIN_VALUE;for(PlannedBlock block:j.plan()){BlockPos p=block.position();x1=Math.min(x1,p.m_123341_());y1=Math.min(y1,p.m_123342_());z1=Math.min(z1,p.m_123343_());x2=Math.max(x2,p.m_123341_());y2=Math.max(y2,p.m_123342_());z2=Math.max(z2,p.m_123343_());}BlockPos min=new BlockPos(x1,y1,z1);BlockPos max=new BlockPos(x2,y2,z2);return p->ForemanProcurementPolicy.insideProtectedBuildColumn(min,max,p,ForemanProcurementPolicy.BUILD_PROTECTION_BUFFER);}
    /**
     * Writes only when the text changes, so repeating the same status each tick neither rewrites
     * the timestamp nor marks the saved data dirty.
     */
    private static void status(ForemenSavedData d,BuildJob j,long now,String message){if(!j.supplyStatus().equals(message)){j.updateSupplyStatus(message,now);d.changed();}}
    /**
     * Records the failure and appends the running count out of 3, e.g. "Survey failure 2/3.".
     */
    private static void sourceFailure(ForemenSavedData d,BuildJob j,long now,String message){j.recordResourceFailure();j.updateSupplyStatus(message+" Survey failure "+j.resourceFailureCount()+"/3.",now);d.changed();}
    /**
     * Sums counts for shared keys, so 5 planks available and 3 on the Engineer give 8.
     */
    private static void merge(Map<ResourceLocation,Integer>target,Map<ResourceLocation,Integer>extra){extra.forEach((k,v)->target.merge(k,v,Integer::sum));}
    /**
     * Rebuilds the plan from current materials and returns its first action with the same kind and
     * operation id, or null. runGather then compares the result by equals to spot a changed count.
     */
    private static ProcurementAction refreshedAction(ServerLevel level,BuildJob j,Crew crew,ProcurementAction action){
        if(action==null)return null;
        Map<ResourceLocation,Integer> inventory=new LinkedHashMap<>(MaterialAccess.availableItems(level,j.supply(),crew.builder())); if(crew.engineer()!=crew.builder())merge(inventory,MaterialAccess.inventoryItems(crew.engineer()));
        return ProcurementPlanner.plan(effectiveDemand(j),inventory,ForemanProcurementCatalogs.SURVIVAL_V1).actions().stream().filter(candidate->candidate.kind()==action.kind()&&candidate.operationId().equals(action.operationId())).findFirst().orElse(null);
    }
    /**
     * True if coal or charcoal counts above zero through countItem for the stockpile and the
     * Engineer.
     */
    private static boolean fuelAccessible(ServerLevel level,BuildJob j,Crew crew){for(ResourceLocation coal:List.of(new ResourceLocation("minecraft","coal"),new ResourceLocation("minecraft","charcoal")))if(MaterialAccess.countItem(level,j.supply(),crew.engineer(),coal)>0)return true;return false;}
    /**
     * Null when the Builder is also the Engineer; otherwise the first of coal or charcoal the
     * Builder carries.
     */
    private static ResourceLocation builderFuel(Crew crew){if(crew.builder()==crew.engineer())return null;for(ResourceLocation coal:List.of(new ResourceLocation("minecraft","coal"),new ResourceLocation("minecraft","charcoal")))if(MaterialAccess.countInventory(crew.builder(),coal)>0)return coal;return null;}
    /**
     * Clamps amount to what the worker carries, so asking for 20 while holding 12 schedules 12. On
     * success gather state is cleared and resume becomes the action that deliver restores.
     */
    private static boolean scheduleDelivery(Session s,ForemanEntity w,ResourceLocation item,int amount,ProcurementAction resume){if(s==null||w==null||item==null||amount<=0)return false;int available=MaterialAccess.countInventory(w,item);amount=Math.min(amount,available);if(amount<=0)return false;s.deliveryItem=item;s.deliveryRemaining=amount;s.deliveryWorkerId=w.m_20148_();s.withdrawOnArrival=false;s.handoffTargetWorkerId=null;resetDeliveryTravel(s);s.request=null;s.progress=null;s.action=null;s.resumeAfterDelivery=resume;return true;}
    /**
     * Schedules a one-item withdrawal from the stockpile with no resume action.
     */
    private static boolean schedulePickup(Session s,ForemanEntity w,ResourceLocation item){if(s==null||w==null||item==null)return false;s.deliveryItem=item;s.deliveryRemaining=1;s.deliveryWorkerId=w.m_20148_();s.withdrawOnArrival=true;s.handoffTargetWorkerId=null;resetDeliveryTravel(s);s.request=null;s.progress=null;s.action=null;s.resumeAfterDelivery=null;return true;}
    /**
     * Needs two distinct workers and an item the carrier holds; the recipient id makes deliver
     * route to deliverToWorker.
     */
    private static boolean scheduleHandoff(Session s,ForemanEntity carrier,ForemanEntity recipient,ResourceLocation item){if(s==null||carrier==null||recipient==null||carrier==recipient||item==null||MaterialAccess.countInventory(carrier,item)<=0)return false;s.deliveryItem=item;s.deliveryRemaining=1;s.deliveryWorkerId=carrier.m_20148_();s.handoffTargetWorkerId=recipient.m_20148_();s.withdrawOnArrival=false;resetDeliveryTravel(s);s.request=null;s.progress=null;s.action=null;s.resumeAfterDelivery=null;return true;}
    /**
     * A null id means the Builder, and an id matching neither crew member yields null.
     */
    private static ForemanEntity deliveryWorker(Crew crew,UUID id){if(crew==null)return null;if(id==null||crew.builder().m_20148_().equals(id))return crew.builder();return crew.engineer().m_20148_().equals(id)?crew.engineer():null;}
    /**
     * Releases the Builder's block target with the m_6801_ -1 call, clears request, action and
     * travel state, and stops the Builder.
     */
    private static void clearGatheringTarget(ServerLevel l,ForemanEntity w,Session s){if(s.request!=null)l.m_6801_(w.m_19879_(),s.request.sourcePosition(),-1);s.request=null;s.progress=null;s.action=null;s.waitingForZone=false;resetZoneTravel(s);stop(w);}
    /**
     * Restores all zone-travel and stair state, including the step and cut budgets; rejected
     * waypoints are kept so later routes still skip them.
     */
    private static void resetZoneTravel(Session s) {
        s.waitingForZone = false;
        s.zoneTravelTicks = 0;
        s.zoneRoute.clear();
        s.zoneShoreTarget = null;
        s.zoneShoreTicks = 0;
        s.lastZonePosition = null;
        s.zoneStalledTicks = 0;
        s.zoneRepathAttempts = 0;
        s.zoneNextRepathAt = 0L;
        s.zoneDryRecoveryTarget = null;
        s.zoneDryRecoveryPath = null;
        s.zoneDryRecoveryTicks = 0;
        s.zoneEgressRoute.clear();
        s.zoneEgressTarget = null;
        s.zoneEgressCuts = 0;
        s.zoneEgressSteps = 0;
        s.zoneEgressStandTicks = 0;
    }

    /**
     * Rejects five positions, from two below to two above the footing, so later zone routes skip
     * the same column at nearby heights.
     */
    private static void rememberRejectedZoneFootingColumn(Session s, BlockPos footing) {
        if (s == null || footing == null) return;
        for (int verticalOffset = -2; verticalOffset <= 2; verticalOffset++) {
            s.zoneRejectedWaypoints.add(footing.m_7918_(0, verticalOffset, 0).m_7949_());
        }
    }

    /**
     * Resets only route and stall fields, and keeps the egress stair unless it passes a rejected
     * position.
     */
    private static void invalidateZoneRouteAfterDryRecovery(Session s) {
        s.zoneTravelTicks = 0;
        s.zoneRoute.clear();
        s.lastZonePosition = null;
        s.zoneStalledTicks = 0;
        s.zoneRepathAttempts = 0;
        s.zoneNextRepathAt = 0L;
        if (s.zoneEgressRoute.stream().anyMatch(s.zoneRejectedWaypoints::contains)) {
            s.zoneEgressRoute.clear();
            s.zoneEgressStandTicks = 0;
        }
    }
    /**
     * Clears every delivery and handoff travel field, including rejected waypoints and the handoff
     * budgets; the scheduled item and recipient are left to the caller.
     */
    private static void resetDeliveryTravel(Session s){s.deliveryTicks=0;s.deliveryRoute.clear();s.deliveryRejectedWaypoints.clear();s.lastDeliveryPosition=null;s.deliveryStalledTicks=0;s.deliveryRepathAttempts=0;s.deliveryNextRepathAt=0L;s.deliveryShoreTarget=null;s.deliveryShoreTicks=0;s.handoffEgressRoute.clear();s.handoffEgressTarget=null;s.handoffEgressCuts=0;s.handoffEgressSteps=0;s.handoffEgressStandTicks=0;}
    /**
     * Never shortens an existing wait: retryAt 1500 with now 1000 stays 1500, while retryAt 0
     * becomes 1200. It also drops the sticky job.
     */
    private static void defer(Session s,long now){s.retryAt=Math.max(s.retryAt,now+BLOCKED_RETRY_TICKS);activeJobId=null;}
    /**
     * Iterates over a copy of the keys so sessions can be removed; the active job is kept even
     * when no longer eligible.
     */
    private static void clearStale(MinecraftServer server,ForemenSavedData d){for(UUID id:new ArrayList<>(SESSIONS.keySet())){BuildJob j=d.job(id).orElse(null);if(id.equals(activeJobId)||ForemanProcurementPolicy.eligible(j))continue;Session session=SESSIONS.remove(id);if(j!=null)releaseWorkers(server,d,j,session);}}
    /**
     * Does nothing when the job's level is unavailable. Otherwise it stops each worker id of the
     * job, clears staging, releases the Builder's gather target and resets both travel states. The
     * Engineer from supportingEngineer is also stopped if it differs from the Builder.
     */
    private static void releaseWorkers(MinecraftServer server,ForemenSavedData d,BuildJob j,Session session){ServerLevel level=server.m_129880_(j.dimension());if(level==null)return;SpawnShieldProject p=d.spawnShieldProjectForJob(j.id()).orElse(null);UUID builderId=p==null?j.foremanId():p.builderId().orElse(j.foremanId());ForemanEntity builder=null;for(UUID id:workerIds(d,j)){Entity raw=level.m_8791_(id);if(raw instanceof ForemanEntity e){stop(e);e.clearProjectStaging();if(id.equals(builderId))builder=e;}}if(session!=null&&session.request!=null&&builder!=null)level.m_6801_(builder.m_19879_(),session.request.sourcePosition(),-1);if(session!=null){resetZoneTravel(session);resetDeliveryTravel(session);}if(builder!=null){ForemanEntity e=supportingEngineer(level,d,j,builder);if(e!=builder){stop(e);e.clearProjectStaging();}}}
    /**
     * Ends working, the navigation m_26573_ call and the coordinator activity; null is ignored.
     */
    private static void stop(ForemanEntity e){if(e==null)return;e.setWorking(false);e.m_21573_().m_26573_();e.clearCoordinatorActivity();}
    /**
     * Uses the text after the last slash of the rule path, so "mineable/pickaxe" gives "pickaxe"
     * and a wooden_pickaxe. Singular and plural forms are accepted; other rules give null.
     */
    static ResourceLocation replacementTool(java.util.Optional<ResourceLocation> toolRule) {
        if (toolRule == null || toolRule.isEmpty()) return null;
        String path = toolRule.orElseThrow().m_135815_();
        return switch (path.substring(path.lastIndexOf('/') + 1)) {
            case "pickaxe", "pickaxes" -> new ResourceLocation("minecraft", "wooden_pickaxe");
            case "axe", "axes" -> new ResourceLocation("minecraft", "wooden_axe");
            case "shovel", "shovels" -> new ResourceLocation("minecraft", "wooden_shovel");
            default -> null;
        };
    }

    /** While a replacement tool is owed, that single tool is the whole demand. */
    static Map<ResourceLocation, Integer> effectiveDemand(BuildJob job) {
        // A null job gives an empty map, and an owed tool gives an immutable single-entry map.
        if (job == null) return Map.of();
        ResourceLocation tool = job.maintenanceTool().orElse(null);
        return tool == null ? job.remainingMaterials() : Map.of(tool, 1);
    }

    /**
     * Mutable per-job state shared by all tick helpers; none of it is saved.
     */
    private static final class Session {
        /**
         * Current action; for GATHER it pairs with request, otherwise runProcessing steps it.
         */
        private ProcurementAction action;
        /**
         * Action parked during a delivery or fuel gather, restored by deliver or by the fuel check
         * in process.
         */
        private ProcurementAction resumeAfterDelivery;
        /**
         * Current block target for the executor, used both for gathering and for single stair
         * cuts.
         */
        private ForemanGatheringExecutor.Request request;
        private ForemanGatheringExecutor.Progress progress;
        /**
         * Scheduled delivery item, with count and carrier below; a non-null value sends every
         * process tick to deliver.
         */
        private ResourceLocation deliveryItem;
        private UUID deliveryWorkerId;
        /**
         * Set only by scheduleHandoff, and routes deliver to deliverToWorker.
         */
        private UUID handoffTargetWorkerId;
        private int deliveryRemaining;
        /**
         * True for stockpile pickups, false for deposits and handoffs.
         */
        private boolean withdrawOnArrival;
        private int deliveryTicks;
        /**
         * Delivery waypoints, and positions rejected after three failed repaths, capped at 64.
         */
        private final ArrayDeque<BlockPos> deliveryRoute = new ArrayDeque<>();
        private final HashSet<BlockPos> deliveryRejectedWaypoints = new HashSet<>();
        private BlockPos lastDeliveryPosition;
        private int deliveryStalledTicks;
        private int deliveryRepathAttempts;
        private long deliveryNextRepathAt;
        private BlockPos deliveryShoreTarget;
        private int deliveryShoreTicks;
        /**
         * Cut route and budgets for the handoff fallback, reset by resetDeliveryTravel.
         */
        private final ArrayDeque<BlockPos> handoffEgressRoute = new ArrayDeque<>();
        private BlockPos handoffEgressTarget;
        private int handoffEgressCuts;
        private int handoffEgressSteps;
        private int handoffEgressStandTicks;
        /**
         * MOVING ticks spent on processing, compared with TRAVEL_TIMEOUT_TICKS.
         */
        private int processingMoveTicks;
        private int zoneTravelTicks;
        /**
         * Zone route and rejected positions; rejected ones outlive resetZoneTravel for the life of
         * the session.
         */
        private final ArrayDeque<BlockPos> zoneRoute = new ArrayDeque<>();
        private final HashSet<BlockPos> zoneRejectedWaypoints = new HashSet<>();
        private BlockPos zoneShoreTarget;
        private int zoneShoreTicks;
        private BlockPos lastZonePosition;
        private int zoneStalledTicks;
        private int zoneRepathAttempts;
        private long zoneNextRepathAt;
        /**
         * Dry-recovery target column, cached path, and elapsed ticks.
         */
        private BlockPos zoneDryRecoveryTarget;
        private Path zoneDryRecoveryPath;
        private int zoneDryRecoveryTicks;
        /**
         * Resource-stair route and budgets of 96 steps and 48 cuts.
         */
        private final ArrayDeque<BlockPos> zoneEgressRoute = new ArrayDeque<>();
        private BlockPos zoneEgressTarget;
        private int zoneEgressCuts;
        private int zoneEgressSteps;
        private int zoneEgressStandTicks;
        /**
         * Starts at Long.MIN_VALUE/2 so now - lastPlanAt stays positive on the first check. With
         * Long.MIN_VALUE, subtracting from a positive now would wrap negative and block planning.
         */
        private long lastPlanAt=Long.MIN_VALUE/2;
        /**
         * Earliest tick the job may act again; zero means due at once.
         */
        private long retryAt;
        /**
         * Set while the Builder travels to the resource zone; gathering steps give way to travel
         * while it is true.
         */
        private boolean waitingForZone;
    }
}
