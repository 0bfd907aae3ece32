package com.renvavel.tideforgeforemen;

import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.world.ForgeChunkManager;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Coordinates survey sessions, forced-chunk leases and resource-camp relocation for settlements.
 * All three maps live only in memory. AUTONOMY_TICKETS is rebuilt from Forge's persisted tickets
 * by validateAutonomyTickets.
 */
public final class SettlementProgressionCoordinator {
    private static final Map<UUID, SurveySession> SURVEYS = new HashMap<>();
    private static final Map<UUID, TicketLease> AUTONOMY_TICKETS = new HashMap<>();
    private static final Map<UUID, String> RELOCATION_DIAGNOSTICS = new HashMap<>();

    private record ResourceReadiness(boolean ready, String message) {}

    private record ResourceAssignment(BlockPos center, String message) {}

    /**
     * The dimension is kept with the chunk set so a lease can still be released in the right level
     * after the city's dimension changes.
     */
    private record TicketLease(ResourceLocation dimension, Set<Long> chunks) {}

    private static void releaseSurvey(ServerLevel level, UUID cityId) {
        // The session is removed before the worker lookup, so the survey is dropped even when the
        // worker is gone or the level is null.
        SurveySession session = SURVEYS.remove(cityId);
        if (session == null || session.workerId == null || level == null) return;
        if (level.m_8791_(session.workerId) instanceof ForemanEntity worker) {
            worker.setWorking(false);
            worker.m_21573_().m_26573_();
            worker.clearProjectStaging();
            worker.clearCoordinatorActivity();
        }
    }

    private static boolean loaded(ServerLevel level, BlockPos position) {
        // An arithmetic shift by 4 maps block to chunk coordinates and rounds negatives down. For
        // example, x = -1 gives chunk -1 and x = 17 gives chunk 1.
        return level.m_7726_().m_5563_(position.m_123341_() >> 4, position.m_123343_() >> 4);
    }

    /**
     * Drops persisted tickets that no longer match an enabled, operator-sponsored settlement in
     * this dimension. Surviving tickets are reloaded into AUTONOMY_TICKETS so later syncs can diff
     * against them.
     */
    public static void validateAutonomyTickets(
            ServerLevel level,
            ForgeChunkManager.TicketHelper tickets
    ) {
        CivilizationSavedData saved = CivilizationSavedData.get(level.m_7654_());
        ResourceLocation dimension = level.m_46472_().m_135782_();
        // The entries are copied first because removeAllTickets changes the helper's ticket map
        // during the loop.
        for (var ticket : new LinkedHashMap<>(tickets.getEntityTickets()).entrySet()) {
            var record = saved.settlementProgress(ticket.getKey()).orElse(null);
            if (record == null
                    || !record.enabled()
                    || !record.dimension().equals(dimension)
                    || !ForemanMutationAuthority.isOperator(
                            level.m_7654_(),
                            record.sponsorId()
                    )
                    || ticket.getValue().getSecond().size() > 48) {
                tickets.removeAllTickets(ticket.getKey());
                AUTONOMY_TICKETS.remove(ticket.getKey());
                continue;
            }
            LinkedHashSet<Long> loadedChunks = new LinkedHashSet<>();
            // Only the second set of each pair is kept; forceChunk below always registers with
            // ticking true.
            ticket.getValue().getSecond().forEach(loadedChunks::add);
            AUTONOMY_TICKETS.put(
                    ticket.getKey(),
                    new TicketLease(dimension, loadedChunks)
            );
        }
    }

    private static void syncAutonomyTickets(
            ServerLevel level,
            SettlementProgressRecord record,
            MajorCityRecord city
    ) {
        // Insertion order is priority order: city centre, depot, resource zone, pending anchor,
        // active job, then nearby foremen. Once the 48-chunk cap is reached, later sources are
        // dropped.
        LinkedHashSet<Long> desired = new LinkedHashSet<>();
        addChunkSquare(desired, city.center());
        addChunkSquare(desired, record.depot());
        addChunkSquare(desired, record.resourceZone());
        record.pendingAnchor().ifPresent(anchor -> addChunkSquare(desired, anchor));
        record.activeJobId()
                .flatMap(ForemenSavedData.get(level.m_7654_())::job)
                .ifPresent(active -> {
                    addActiveJobChunks(desired, active);
                    if (level.m_8791_(active.foremanId()) instanceof ForemanEntity activeForeman
                            && activeForeman.m_6084_()
                            && activeForeman.isOwnedBy(record.sponsorId())) {
                        addChunkSquare(desired, activeForeman.m_20183_());
                    }
                });
        // Foremen within 64 blocks of the city centre are sorted by UUID string so the same ones
        // survive truncation on every sync.
        level.m_6443_(
                        ForemanEntity.class,
                        new AABB(city.center()).m_82400_(64),
                        foreman -> foreman.m_6084_()
                                && foreman.isOwnedBy(record.sponsorId())
                )
                .stream()
                .sorted(Comparator.comparing(
                        foreman -> foreman.m_20148_().toString()
                ))
                .forEach(foreman -> addChunkSquare(
                        desired,
                        foreman.m_20183_()
                ));

        TicketLease existing = AUTONOMY_TICKETS.get(record.cityId());
        ResourceLocation dimension = level.m_46472_().m_135782_();
        // A lease from another dimension is released through its own level before diffing, so the
        // diff never compares chunks across dimensions.
        if (existing != null && !existing.dimension().equals(dimension)) {
            releaseAutonomyTickets(level.m_7654_(), record.cityId());
            existing = null;
        }
        Set<Long> current = existing == null
                ? Set.of()
                : existing.chunks();
        // Chunks no longer wanted are unforced before new ones are forced. The owner UUID and mod
        // id must match the ones used when forcing, or the ticket is not removed.
        for (Long encoded : current) {
            if (desired.contains(encoded)) continue;
            ChunkPos chunk = new ChunkPos(encoded);
            ForgeChunkManager.forceChunk(
                    level,
                    "tideforge_foremen",
                    record.cityId(),
                    chunk.f_45578_,
                    chunk.f_45579_,
                    false,
                    true
            );
        }
        for (Long encoded : desired) {
            if (current.contains(encoded)) continue;
            ChunkPos chunk = new ChunkPos(encoded);
            ForgeChunkManager.forceChunk(
                    level,
                    "tideforge_foremen",
                    record.cityId(),
                    chunk.f_45578_,
                    chunk.f_45579_,
                    true,
                    true
            );
        }
        AUTONOMY_TICKETS.put(
                record.cityId(),
                new TicketLease(dimension, Set.copyOf(desired))
        );
    }

    // Adds the 3x3 chunk square around a position; a city never forces more than 48 chunks.
    private static void addChunkSquare(LinkedHashSet<Long> target, BlockPos position) {
        if (position == null || target.size() >= 48) return;
        int centerX = position.m_123341_() >> 4;
        int centerZ = position.m_123343_() >> 4;
        for (int z = -1; z <= 1; z++) {
            for (int x = -1; x <= 1; x++) {
                if (target.size() >= 48) return;
                target.add(ChunkPos.m_45589_(centerX + x, centerZ + z));
            }
        }
    }

    private static void addActiveJobChunks(
            LinkedHashSet<Long> target,
            BuildJob active
    ) {
        // One 3x3 square is added around the anchor, then one chunk per planned block. The cap is
        // checked before every add, so the set never grows past 48.
        if (active == null || target.size() >= 48) return;
        addChunkSquare(target, active.anchor());
        for (PlannedBlock block : active.plan()) {
            if (target.size() >= 48) return;
            BlockPos position = block.position();
            target.add(ChunkPos.m_45589_(
                    position.m_123341_() >> 4,
                    position.m_123343_() >> 4
            ));
        }
    }

    private static void retainOnlyAutonomyTickets(
            MinecraftServer server,
            UUID retainedCityId
    ) {
        // The keys are copied because releaseAutonomyTickets removes entries from the map being
        // iterated.
        for (UUID cityId : List.copyOf(AUTONOMY_TICKETS.keySet())) {
            if (!cityId.equals(retainedCityId)) {
                releaseAutonomyTickets(server, cityId);
            }
        }
    }

    private static void releaseAllAutonomyTickets(MinecraftServer server) {
        for (UUID cityId : List.copyOf(AUTONOMY_TICKETS.keySet())) {
            releaseAutonomyTickets(server, cityId);
        }
    }

    private static void releaseAutonomyTickets(
            MinecraftServer server,
            UUID cityId
    ) {
        // The lease is removed before the server and level checks. If either is missing, the entry
        // is forgotten without any chunks being unforced.
        TicketLease lease = AUTONOMY_TICKETS.remove(cityId);
        if (lease == null || server == null) return;
        ServerLevel level = server.m_129880_(dimension(lease.dimension()));
        if (level == null) return;
        for (Long encoded : lease.chunks()) {
            ChunkPos chunk = new ChunkPos(encoded);
            ForgeChunkManager.forceChunk(
                    level,
                    "tideforge_foremen",
                    cityId,
                    chunk.f_45578_,
                    chunk.f_45579_,
                    false,
                    true
            );
        }
    }

    static boolean hasCompleteSurvivalPlan(BlueprintDefinition blueprint) {
        // An empty material list counts as incomplete. Planning with an empty inventory requires
        // every material to be obtainable through the survival catalog alone.
        return blueprint != null
                && !blueprint.materialCounts().isEmpty()
                && ProcurementPlanner.plan(
                blueprint.materialCounts(),
                Map.of(),
                ForemanProcurementCatalogs.SURVIVAL_V1
        ).complete();
    }

    private static ResourceAssignment chooseResourceAssignment(
            ServerLevel level,
            BlueprintDefinition blueprint,
            BlockPos selectedZone,
            BlockPos depot,
            BlockPos observedBlock,
            List<ForemanEntity> members
    ) {
        if (level == null
                || blueprint == null
                || selectedZone == null
                || depot == null
                || members == null
                || members.isEmpty()) {
            return null;
        }

        // The observed block is tried first. Each member adds its own position and points 4 to 24
        // blocks away along the four axes, which is 25 positions per member.
        LinkedHashSet<BlockPos> sources = new LinkedHashSet<>();
        if (observedBlock != null) sources.add(observedBlock.m_7949_());

        for (ForemanEntity member : members) {
            sources.add(member.m_20183_().m_7949_());

            for (
                    int distance = 4;
                    distance <= 24
                            && sources.size() < 48;
                    distance += 4
            ) {
                sources.add(member.m_20183_().m_7918_(distance, 0, 0));
                sources.add(member.m_20183_().m_7918_(-distance, 0, 0));
                sources.add(member.m_20183_().m_7918_(0, 0, distance));
                sources.add(member.m_20183_().m_7918_(0, 0, -distance));
            }
        }

        int checked = 0;
        for (BlockPos source : sources) {
            if (++checked > 48) {
                break;
            }
            if (!ForemanProcurementPolicy.validZone(selectedZone, source)
                    || !loaded(level, source)) {
                continue;
            }

            ResourceReadiness readiness = sourceReadiness(
                    level,
                    blueprint.materialCounts(),
                    depot,
                    source,
                    members
            );
            if (!readiness.ready()) continue;

            boolean physicallyReachable = false;
            // A source counts as reachable if any one member is already within 10 blocks of it or
            // has a loaded surface route.
            for (ForemanEntity member : members) {
                if (SurvivalGatheringPolicy.insideWorkArea(
                        source,
                        10,
                        member.m_20183_()
                ) || ForemanSafety.findLoadedSurfaceRouteToArea(
                        level,
                        member,
                        source,
                        10,
                        12,
                        96,
                        16_384
                ).isPresent()) {
                    physicallyReachable = true;
                    break;
                }
            }
            if (physicallyReachable) {
                return new ResourceAssignment(
                        source.m_7949_(),
                        readiness.message()
                );
            }
        }
        return null;
    }

    private static ResourceAssignment chooseRuntimeResourceRelocation(
            ServerLevel level,
            BuildJob job,
            BlockPos selectedZone,
            BlockPos depot,
            List<ForemanEntity> members
    ) {
        if (level == null
                || job == null
                || selectedZone == null
                || depot == null
                || members == null
                || members.isEmpty()) {
            return null;
        }

        // The chosen Builder is the live, owner-matched one nearest the depot block's centre,
        // hence the 0.5 offsets. Without one, nothing can be relocated.
        ForemanEntity builder = members.stream()
                .filter(member -> member.specialty() == ForemanSpecialty.BUILDER)
                .filter(member -> member.m_6084_() && member.isOwnedBy(job.ownerId()))
                .min(Comparator.comparingDouble(member -> member.m_20275_(
                        depot.m_123341_() + 0.5,
                        depot.m_123342_(),
                        depot.m_123343_() + 0.5
                )))
                .orElse(null);
        if (builder == null) return null;

        // Sensed candidates are ordered by three keys: first those already within the Builder's
        // work area, then by smaller height difference, then by distance.
        List<BlockPos> sensedCandidates = runtimeSourceCenteredCandidates(
                        level,
                        job,
                        selectedZone,
                        depot,
                        members,
                        builder
                ).stream()
                .sorted(Comparator.comparingInt((BlockPos position) ->
                                SurvivalGatheringPolicy.insideWorkArea(
                                        position,
                                        10,
                                        builder.m_20183_()
                                ) ? 0 : 1)
                        .thenComparingInt(position -> Math.abs(
                                position.m_123342_() - builder.m_20183_().m_123342_()
                        ))
                        .thenComparingDouble(position -> builder.m_20275_(
                                position.m_123341_() + 0.5,
                                position.m_123342_(),
                                position.m_123343_() + 0.5
                        ))
                )
                .toList();
        List<BlockPos> candidateSplits = runtimeResourceCandidates(
                level,
                job.anchor(),
                depot
        );
        LinkedHashSet<BlockPos> tested = new LinkedHashSet<>();
        // Repeated resource failures rotate through the remaining candidates.
        int offset = Math.max(0, job.resourceFailureCount() - 3);
        // At most three candidates are tested. The best sensed camp is always included, and a
        // second sensed one rotates through the rest once failures exceed 3. For example, 5
        // failures give offset 2, and with 4 sensed camps that picks index 3.
        if (!sensedCandidates.isEmpty()) {
            tested.add(sensedCandidates.get(0));
            if (sensedCandidates.size() > 1) {
                tested.add(sensedCandidates.get(
                        1 + Math.floorMod(offset, sensedCandidates.size() - 1)
                ));
            }
        }
        if (!candidateSplits.isEmpty()) {
            // The split start advances by 3 per failure, matching the three test slots. Duplicates
            // of sensed camps are absorbed by the set and do not use up a slot.
            int firstOffset = Math.floorMod(offset * 3, candidateSplits.size());
            for (
                    int index = 0;
                    tested.size() < 3 && index < candidateSplits.size();
                    index += 1
            ) {
                tested.add(candidateSplits.get(
                        (firstOffset + index) % candidateSplits.size()
                ));
            }
        }
        if (tested.isEmpty()) {
            RELOCATION_DIAGNOSTICS.put(
                    job.id(),
                    "no loaded candidate camp could be derived"
            );
            return null;
        }
        // Clearing here makes the first failure in this pass the one kept, because
        // recordRelocationDiagnostic never overwrites.
        RELOCATION_DIAGNOSTICS.remove(job.id());

        for (BlockPos candidate : tested) {
            boolean sensedByBuilder = sensedCandidates.contains(candidate);
            ResourceReadiness readiness = sourceReadiness(
                    level,
                    ForemanProcurementCoordinator.effectiveDemand(job),
                    selectedZone,
                    candidate,
                    members
            );
            if (!readiness.ready()) {
                recordRelocationDiagnostic(
                        job.id(),
                        sensedByBuilder,
                        candidate.m_123344_()
                                + " lacks a complete real bill: "
                                + readiness.message()
                );
                continue;
            }

            boolean physicallyReachable = SurvivalGatheringPolicy.insideWorkArea(
                    candidate,
                    10,
                    builder.m_20183_()
            ) || ForemanSafety.findLoadedSurfaceRouteToArea(
                    level,
                    builder,
                    candidate,
                    10,
                    12,
                    96,
                    16_384
            ).isPresent();
            if (!physicallyReachable) {
                recordRelocationDiagnostic(
                        job.id(),
                        sensedByBuilder,
                        candidate.m_123344_()
                                + " has no loaded physical route for the existing Builder"
                );
                continue;
            }

            ForemanProcurementCoordinator.GatherWorkInspection work =
                    ForemanProcurementCoordinator.inspectLegalGatherWorkAt(
                            level,
                            job,
                            builder,
                            candidate
                    );
            if (work.valid()) {
                // On success the diagnostic is cleared. If every candidate fails, the first
                // candidate's reason remains.
                RELOCATION_DIAGNOSTICS.remove(job.id());
                return new ResourceAssignment(
                        candidate.m_7949_(),
                        readiness.message()
                );
            }
            recordRelocationDiagnostic(
                    job.id(),
                    sensedByBuilder,
                    candidate.m_123344_()
                            + " has resources and a route but no safe visible mining face: "
                            + work.detail()
            );
        }
        return null;
    }

    // Keeps only the first diagnostic recorded for a job.
    private static void recordRelocationDiagnostic(
            UUID jobId,
            boolean representativeCandidate,
            String detail
    ) {
        if (!RELOCATION_DIAGNOSTICS.containsKey(jobId)) {
            RELOCATION_DIAGNOSTICS.put(jobId, detail);
        }
    }

    private static List<BlockPos> runtimeSourceCenteredCandidates(
            ServerLevel level,
            BuildJob job,
            BlockPos selectedZone,
            BlockPos depot,
            List<ForemanEntity> perceivedMembers,
            ForemanEntity builder
    ) {
        // The pool combines what is reachable from the zone with the inventories of other live
        // members. The Builder is skipped in the member loop.
        Map<ResourceLocation, Integer> availableResources =
                new LinkedHashMap<>(MaterialAccess.availableItems(
                        level,
                        selectedZone,
                        builder
                ));
        for (ForemanEntity member : perceivedMembers) {
            if (member == null || member == builder || !member.m_6084_()) {
                continue;
            }
            MaterialAccess.inventoryItems(member)
                    .forEach((item, quantity) -> availableResources.merge(
                            item,
                            quantity,
                            Integer::sum
                    ));
        }
        // Only the first GATHER action decides which block ids count as sources. With no such
        // action, or an empty source set, there are no candidates.
        ProcurementAction gather = ProcurementPlanner.plan(
                        ForemanProcurementCoordinator.effectiveDemand(job),
                        availableResources,
                        ForemanProcurementCatalogs.SURVIVAL_V1
                ).actions().stream()
                .filter(action -> action.kind() == ProcurementActionKind.GATHER)
                .findFirst()
                .orElse(null);
        if (gather == null || gather.candidateSourceBlocks().isEmpty()) {
            return List.of();
        }
        Set<ResourceLocation> acceptedBlocks = gather.candidateSourceBlocks();
        LinkedHashSet<BlockPos> candidates = new LinkedHashSet<>();
        int scannedBlocks = 0;
        // Scan square rings outward from the current zone, near the surface of each loaded column.
        for (int radius = 0; radius <= 20; radius += 1) {
            for (int dx = -radius; dx <= radius; dx += 1) {
                for (int dz = -radius; dz <= radius; dz += 1) {
                    // Only the perimeter of each square is kept, so every column is visited
                    // exactly once across all radii. Rings are centred on the depot column.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) {
                        continue;
                    }
                    int x = depot.m_123341_() + dx;
                    int z = depot.m_123343_() + dz;
                    // Unloaded columns are skipped before any block is read, and they do not count
                    // against the scan budget.
                    if (!loaded(level, new BlockPos(
                            x,
                            depot.m_123342_(),
                            z
                    ))) {
                        continue;
                    }

                    int surface = level.m_6924_(
                            Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                            x,
                            z
                    );
                    // Each column is scanned downward from 2 above the heightmap to 12 below it,
                    // which is 15 blocks.
                    for (
                            int y = surface + 2;
                            y >= surface - 12;
                            y -= 1
                    ) {
                        // The full 41x41 area would be 25,215 blocks. The 12,000 budget covers
                        // about 800 columns, so the scan stops partway through ring 14.
                        if (++scannedBlocks > 12_000) {
                            return List.copyOf(candidates);
                        }
                        BlockPos source = new BlockPos(x, y, z);
                        if (!acceptedBlocks.contains(ForgeRegistries.BLOCKS.getKey(
                                level.m_8055_(source).m_60734_()
                        ))) {
                            continue;
                        }
                        BlockPos campCurrent = ForemanProcurementPolicy.resourceCampForSource(
                                job.anchor(),
                                depot,
                                source
                        );
                        if (campCurrent == null || !level.m_7726_().m_5563_(
                                campCurrent.m_123341_() >> 4,
                                campCurrent.m_123343_() >> 4
                        )) {
                            continue;
                        }

                        // The camp's height is snapped to the surface heightmap at its own column,
                        // not taken from the source.
                        BlockPos camp = new BlockPos(
                                campCurrent.m_123341_(),
                                level.m_6924_(
                                        Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                                        campCurrent.m_123341_(),
                                        campCurrent.m_123343_()
                                ),
                                campCurrent.m_123343_()
                        );
                        if (ForemanProcurementPolicy.validZone(job.anchor(), camp)
                                && SurvivalGatheringPolicy.insideWorkArea(camp, 10, source)
                                && !camp.equals(depot)) {
                            candidates.add(camp.m_7949_());
                            // Returns early at 8 camps. The caller sorts the result and only uses
                            // a few of them.
                            if (candidates.size() >= 8) {
                                return List.copyOf(candidates);
                            }
                        }
                    }
                }
            }
        }
        return List.copyOf(candidates);
    }

}
