package com.renvavel.tideforgeforemen;

import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;

public final class SettlementProgressionCoordinator {
    /**
     * Survey sessions are kept per city id across calls. This is a plain HashMap, so every access
     * must stay on one thread.
     */
    private static final Map<UUID, SurveySession> SURVEYS = new HashMap<>();

    private record ResourceSnapshot(Map<ResourceLocation, Integer> blocks, Map<ResourceLocation, Integer> items,
            boolean complete) {}

    private record ResourceAssignment(BlockPos center, String message) {}

    private record SiteSurvey(BlockPos anchor, Map<BlockPos, TerrainSource> obstructions) {}

    private static boolean surveyNext(
            ServerLevel level,
            CivilizationSavedData civilization,
            SettlementProgressRecord record,
            MajorCityRecord city,
            long gameTime) {
        if (record.refreshSiteAccessPolicy(gameTime)) {
            civilization.changed();
        }
        List<ForemanEntity> workers = availableWorkers(level, record.sponsorId(), city.center());
        if (workers.isEmpty()) {
            record.update(SettlementProgressPhase.PAUSED, gameTime,
                    "No idle owner-bound survival Foreman is loaded within 64 blocks of the major city.");
            civilization.changed();
            return false;
        }
        Set<ForemanSpecialty> specialties = new LinkedHashSet<>();
        workers.forEach(worker -> specialties.add(worker.specialty()));
        List<BlueprintDefinition> candidates = ProceduralBuildingCatalog.generated().stream()
                .filter(BlueprintDefinition::autonomousSafe)
                .filter(definition -> specialties.contains(definition.specialty()))
                .filter(definition -> categoryWanted(record.completedBuildings()).includes(definition.category()))
                .toList();
        // If no design fits the wanted category, any autonomous-safe design the crew can build is
        // accepted.
        if (candidates.isEmpty()) {
            candidates = ProceduralBuildingCatalog.generated().stream()
                    .filter(BlueprintDefinition::autonomousSafe)
                    .filter(definition -> specialties.contains(definition.specialty()))
                    .toList();
        }
        if (candidates.isEmpty()) {
            return false;
        }
        // Offsets are ordered from the crew present when the session is created. Later passes
        // reuse them until releaseSurvey drops the session.
        SurveySession session = SURVEYS.computeIfAbsent(record.cityId(), key ->
                new SurveySession(orderedSurveyOffsets(level, record.depot(), record.resourceZone(), workers)));
        // Designs with equal material counts share one plan check per call. Map.copyOf gives
        // value-equal keys and rejects null keys or values, so materialCounts must hold none.
        Map<Map<ResourceLocation, Integer>, Boolean> surveyablePlans = new HashMap<>();
        List<BlueprintDefinition> surveyable = candidates.stream()
                .filter(definition -> surveyablePlans.computeIfAbsent(
                        Map.copyOf(definition.materialCounts()),
                        ignored -> hasCompleteSurvivalPlan(definition)))
                .toList();
        // If no design has a complete plan, every candidate is kept rather than stopping here.
        if (!surveyable.isEmpty()) {
            candidates = surveyable;
        }
        List<ForemanEntity> surveyCrew = List.copyOf(workers);
        ResourceSnapshot snapshot = session.observeResources(
                level, record.depot(), record.resourceZone(), surveyCrew, gameTime);
        Map<Map<ResourceLocation, Integer>, Boolean> readyPlans = new HashMap<>();
        List<BlueprintDefinition> materializable = candidates.stream()
                .filter(definition -> readyPlans.computeIfAbsent(
                        Map.copyOf(definition.materialCounts()),
                        ignored -> sourceReadiness(level, definition.materialCounts(), record.depot(), snapshot).ready()))
                .toList();
        if (materializable.isEmpty()) {
            record.update(SettlementProgressPhase.PAUSED, gameTime,
                    "No ordinary design has enough observed raw sources in the loaded resource zone; the crew refused to pretend an abstract recipe was obtainable.");
            civilization.changed();
            return false;
        }
        // The biome falls back to minecraft:plains when it has no key. The seed adds
        // completedBuildings, so recommendations change after each building.
        List<BlueprintDefinition> surveyCandidates = ProceduralBuildingCatalog.recommended(
                materializable,
                level.m_204166_(city.center()).m_203543_()
                        .map(ResourceKey::m_135782_)
                        .orElse(new ResourceLocation("minecraft", "plains")),
                city.center().m_123342_(),
                city.id().hashCode() + record.completedBuildings());
        // The first building is limited to the designs with the fewest blocks.
        if (record.completedBuildings() == 0) {
            int smallest = surveyCandidates.stream()
                    .mapToInt(definition -> definition.blocks().size())
                    .min().orElse(0);
            surveyCandidates = surveyCandidates.stream()
                    .filter(definition -> definition.blocks().size() == smallest)
                    .toList();
        }
        // floorMod keeps the start index non-negative when the hash code is negative. For example,
        // with 2 completed buildings, a hash of 5 and 4 candidates, (34 + 5) mod 4 = 3.
        // surveyCandidates must not be empty, since its size is the modulus.
        int rotation = Math.floorMod(
                record.completedBuildings() * 17 + city.id().hashCode(), surveyCandidates.size());
        // The first building tries one design per site offset. Later ones try up to 4 designs at
        // each offset before moving on.
        int candidateLimit = record.completedBuildings() == 0
                ? 1
                : Math.min(4, surveyCandidates.size());

        // A pinned route is resumed before any new site is inspected. Arrival counts only for the
        // worker recorded in workerId.
        if (session.routeTarget != null) {
            ForemanEntity routeWorker = session.workerId == null
                    ? null
                    : workers.stream()
                            .filter(worker -> worker.m_20148_().equals(session.workerId))
                            .findFirst().orElse(null);
            boolean arrived = routeWorker != null
                    && SettlementProgressionPolicy.surveyWaypointArrived(
                            routeWorker.m_20183_(), session.routeTarget);
            if (!arrived) {
                boolean routeActive = stageSurveyor(
                        level, session, workers, record.depot(), session.routeTarget, gameTime);
                // Each retained pass adds 100 to routeTravelTicks, which is checked against the
                // 1800 limit, so 18 retained passes reach it. 3 is the allowed count of
                // consecutive waypoint failures.
                boolean retained = SettlementProgressionPolicy.retainSurveyRoute(
                        routeActive,
                        session.consecutiveWaypointFailures,
                        session.routeTravelTicks,
                        3,
                        1800);
                if (retained) {
                    session.routeTravelTicks += 100;
                    record.update(SettlementProgressPhase.SURVEYING, gameTime,
                            (routeActive
                                    ? "A Builder is physically walking toward the pinned survey face "
                                    : "The Builder is retrying the pinned survey face ")
                                    + shortPos(session.routeTarget)
                                    + ". "
                                    + session.rejectionSummary());
                    civilization.changed();
                    return true;
                }
                abandonSurveyRoute(level, session, workers, candidateLimit,
                        routeActive ? "survey route timed out" : "no physical survey step");
            }
        }

        ForemanEntity lead = workers.stream()
                .filter(worker -> worker.specialty() == ForemanSpecialty.BUILDER)
                .min(Comparator.comparingDouble(worker -> worker.m_20275_(
                        record.depot().m_123341_() + 0.5,
                        record.depot().m_123342_(),
                        record.depot().m_123343_() + 0.5)))
                .orElse(null);
        // A lead on unsafe footing is walked back toward the depot first, and no sites are
        // inspected this pass.
        if (lead != null && !ForemanSafety.isSafeStandPosition(level, lead.m_20183_())) {
            session.workerId = lead.m_20148_();
            boolean active = stageSurveyor(level, session, workers, record.depot(), record.depot(), gameTime);
            record.update(SettlementProgressPhase.SURVEYING, gameTime, active
                    ? "A Builder is physically reaching safe shoreline before district route survey."
                    : "The city Builder is not on safe footing and no loaded shoreline route is available.");
            civilization.changed();
            return true;
        }

        int inspected = 0;
        int legalCandidates = 0;
        // A single call inspects at most 24 design/site combinations.
        while (session.siteOffset < session.offsets.size() && inspected < 24) {
            BlueprintDefinition baseDesign = surveyCandidates.get(
                    (rotation + session.candidateOffset) % surveyCandidates.size());
            List<ForemanEntity> specialistCrew = workers.stream()
                    .filter(worker -> worker.specialty() == baseDesign.specialty())
                    .toList();
            BlockPos offset = session.offsets.get(session.siteOffset);
            BlockPos candidateAnchor = record.depot().m_121955_(offset);
            // The cursor moves before the site is inspected, so a null or rejected combination is
            // not retried on the next pass.
            session.candidateOffset++;
            if (session.candidateOffset >= candidateLimit) {
                session.candidateOffset = 0;
                session.siteOffset++;
            }
            inspected++;
            SiteSurvey candidate = inspectSite(level, baseDesign, candidateAnchor, record.depot(), record.resourceZone(), session);
            if (candidate == null) {
                continue;
            }
            if (record.rejectedAnchors().contains(candidate.anchor())) {
                session.reject("previously rejected district");
                continue;
            }
            // This breaks rather than continues: no specialist on safe footing means every later
            // site would fail the same way.
            if (specialistCrew.stream().noneMatch(worker -> ForemanSafety.isSafeStandPosition(level, worker.m_20183_()))) {
                session.reject("surveyor reaching safe shoreline");
                break;
            }
            legalCandidates++;
            if (safeApproach(level, candidate, specialistCrew, record.sponsorId(), session.workerId) == null) {
                session.reject("no legal work face");
                continue;
            }
            session.routeTarget = null;
            session.routeTravelTicks = 0;
            session.clearNavigationRoute();
            BlueprintDefinition executableDesign = autonomousSiteBlueprint(level, baseDesign, candidate.anchor());
            ResourceAssignment resources = executableDesign == null ? null : chooseResourceAssignment(
                    level, executableDesign, candidate.anchor(), record.depot(),
                    record.resourceZone(), specialistCrew);
            if (resources == null) {
                session.reject("no reachable source-backed resource camp");
                // Once a site has passed the legality check, a resource failure ends the pass
                // instead of trying more sites.
                if (legalCandidates >= 1) {
                    break;
                }
                continue;
            }
            // The resource zone is relocated only when the chosen camp centre differs from the
            // current one.
            if (!resources.center().equals(record.resourceZone())) {
                record.relocate(record.depot(), resources.center(), gameTime);
            }
            // The session is dropped before the project is pending, so the next survey starts from
            // fresh offsets.
            releaseSurvey(level, record.cityId());
            record.pending(baseDesign.id(), candidate.anchor(), gameTime, candidate.obstructions().size());
            // The lead becomes the first crew member of the chosen design's specialty, which may
            // not be the Builder picked above.
            lead = specialistCrew.stream().findFirst().orElse(null);
            if (lead != null) {
                lead.beginCoordinatorActivity(ForemanCitizenActivity.SURVEYING, candidate.anchor(),
                        gameTime + 100L);
                lead.setWorking(true);
                lead.stageForProject(candidate.anchor(), 24);
            }
            civilization.changed();
            return true;
        }
        // When offsets remain, the call reports progress and returns true so the search continues
        // on a later pass.
        if (session.siteOffset < session.offsets.size()) {
            boolean active = session.routeTarget != null
                    && stageSurveyor(level, session, workers, record.depot(),
                            session.routeTarget, gameTime);
            boolean retained = false;
            if (session.routeTarget != null) {
                retained = SettlementProgressionPolicy.retainSurveyRoute(
                        active,
                        session.consecutiveWaypointFailures,
                        session.routeTravelTicks,
                        3,
                        1800);
                if (retained) {
                    session.routeTravelTicks += 100;
                } else {
                    abandonSurveyRoute(level, session, workers, candidateLimit,
                            active ? "survey route timed out" : "no physical survey step");
                    active = false;
                }
            }
            record.update(SettlementProgressPhase.SURVEYING, gameTime,
                    "Guild surveyors checked " + inspected + " design/site combinations this pass; "
                            + (active ? "a Builder is walking the live survey route. "
                            : retained ? "the Builder is retrying the same audited route after a transient path miss. "
                            : "no candidate in this pass had a reachable survey route. ")
                            + session.rejectionSummary());
            civilization.changed();
            return true;
        }

        // All offsets are spent, so the session is released and the next call builds a new
        // ordering.
        releaseSurvey(level, record.cityId());
        record.update(SettlementProgressPhase.PAUSED, gameTime,
                "No loaded, protected-structure-safe district site was found beside the depot. " + session.rejectionSummary());
        civilization.changed();
        return false;
    }

    /**
     * This skips the current cursor position, clears the route state and releases the worker found
     * by workerId, if that worker is still loaded.
     */
    private static void abandonSurveyRoute(
            ServerLevel level, SurveySession session, List<ForemanEntity> workers,
            int candidateLimit, String rejection) {
        advanceSurveyCursor(session, candidateLimit);
        session.reject(rejection);
        session.routeTarget = null;
        session.routeTravelTicks = 0;
        session.clearNavigationRoute();
        ForemanEntity worker = session.workerId == null
                ? null
                : workers.stream()
                        .filter(candidate -> candidate.m_20148_().equals(session.workerId))
                        .findFirst().orElse(null);
        if (worker != null) {
            worker.m_21573_().m_26573_();
            worker.setWorking(false);
            worker.clearCoordinatorActivity();
        }
    }
}
