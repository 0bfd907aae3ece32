/*
 * Every SYNC_INTERVAL_TICKS server ticks, this code walks each saved Spawn Shield project, reads
 * the status of its linked build job and turns that status into a project phase. When an active
 * build fails its safety check, it pauses the job itself. When a project newly enters BLOCKED or
 * PAUSED, the assigned foremen are released, and on completion only the Defense foreman stays on
 * duty. After the phase is settled, bindCrew points each loaded, owner-bound specialist at a
 * staging area and a duty mode. The same link and field checks are exposed for starting and
 * quoting jobs, and transition writes to saved data only when the phase or note actually changes.
 */
package com.renvavel.tideforgeforemen;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.TickEvent;

/**
 * Observes the linked build job of each Spawn Shield project and moves the
 * project and its crew through its phases, switching to the Defense patrol once
 * the build job has completed.
 */
public final class SpawnShieldCoordinator {
    /**
     * Sync happens only on ticks whose time value is an exact multiple of 100, such as 100, 200 or
     * 300; every other tick returns early.
     */
    private static final int SYNC_INTERVAL_TICKS = 100;
    /**
     * Staging radius around the project center, used whenever a foreman is not sent to a
     * procurement zone.
     */
    private static final int PROJECT_RADIUS = 24;

    private SpawnShieldCoordinator() {
    }

    /**
     * Only the END phase is handled, so each server tick is processed at most once even though the
     * event fires twice per tick.
     */
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        MinecraftServer server = event.getServer();
        if (server.m_129783_().m_46467_() % SYNC_INTERVAL_TICKS != 0) {
            return;
        }
        ForemenSavedData data = ForemenSavedData.get(server);
        for (SpawnShieldProject project : data.spawnShieldProjects()) {
            syncProject(server, data, project);
        }
    }

    /**
     * The order of steps matters: the dimension and the job are resolved first, then the job
     * status decides the phase, and bindCrew runs last so the crew follows the phase just set.
     * When the project has no job id, the switch is skipped and only bindCrew runs on the current
     * phase.
     */
    public static void syncProject(MinecraftServer server, ForemenSavedData data, SpawnShieldProject project) {
        ServerLevel level = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, project.dimension()));
        long now = server.m_129783_().m_46467_();
        // A null level means the project's dimension cannot be resolved on this server. Crew
        // binding is skipped here because there is no level to find the foremen in.
        if (level == null) {
            transition(data, project, SpawnShieldPhase.BLOCKED, now, "Project dimension is unavailable.");
            return;
        }
        // A missing id and an id whose job no longer exists both give null here; the next check
        // tells the two cases apart.
        BuildJob job = project.buildJobId().flatMap(data::job).orElse(null);
        if (project.buildJobId().isPresent() && job == null) {
            // This is captured before the transition, so the crew is released only on the first
            // sync that enters BLOCKED and not on every later sync.
            boolean changedOutsideBlocked = project.phase() != SpawnShieldPhase.BLOCKED;
            transition(data, project, SpawnShieldPhase.BLOCKED, now, "The linked build job is missing.");
            if (changedOutsideBlocked) {
                releaseCrew(server, project);
            }
        } else if (job != null) {
            switch (job.status()) {
                case QUOTED, WAITING_MATERIALS -> refreshQuote(server, data, project, job, now);
                case RUNNING, WAITING_CHUNK, WAITING_FOREMAN -> {
                    // An active build is rechecked on every sync, and a failure pauses the job
                    // itself as well as the project.
                    ForemanDirector.Validation safety = validateLinkedProjectStart(server, job);
                    if (!safety.valid()) {
                        job.setStatus(ForemanJobStatus.PAUSED);
                        // Changing the job status is not covered by transition's own dirty
                        // marking, so the saved data is flagged here.
                        data.changed();
                        transition(data, project, SpawnShieldPhase.PAUSED, now,
                                "Safety pause: " + safety.message());
                        releaseCrew(server, project);
                    } else {
                        // The note carries live progress, for example "40/200 blocks", so each
                        // sync where the cursor moves counts as a change and is saved.
                        transition(data, project, SpawnShieldPhase.BUILDING, now,
                                "Survival construction is active: " + job.cursor() + "/" + job.total() + " blocks.");
                    }
                }
                case PAUSED -> transition(data, project, SpawnShieldPhase.PAUSED, now,
                        "Owner paused construction at " + job.cursor() + "/" + job.total() + " blocks.");
                case COMPLETED -> {
                    // Only the first sync that reaches PATROL releases the Builder and Engineer;
                    // later syncs leave the crew to bindCrew.
                    boolean firstCompletion = project.phase() != SpawnShieldPhase.PATROL;
                    transition(data, project, SpawnShieldPhase.PATROL, now,
                            "Concealed shell complete; Defense Foreman patrol is active.");
                    if (firstCompletion) {
                        releaseNonDefense(level, project);
                    }
                }
                // These terminal or error states send the project to BLOCKED. The job's own error
                // is used as the note when there is one; otherwise the note names the status.
                case BLOCKED, FAILED, CANCELLED, REVERTED -> {
                    boolean firstBlock = project.phase() != SpawnShieldPhase.BLOCKED;
                    transition(data, project, SpawnShieldPhase.BLOCKED, now,
                            job.lastError().isEmpty()
                                    ? ("Build job requires owner review: " + job.status())
                                    : job.lastError());
                    if (firstBlock) {
                        releaseCrew(server, project);
                    }
                }
                case REVERTING -> {
                    boolean firstBlock = project.phase() != SpawnShieldPhase.BLOCKED;
                    transition(data, project, SpawnShieldPhase.BLOCKED, now,
                            "The reversible build job is removing unchanged project blocks.");
                    if (firstBlock) {
                        releaseCrew(server, project);
                    }
                }
            }
        }
        // This also runs after a BLOCKED transition, but bindCrew returns at once for that phase.
        bindCrew(level, project, job);
    }

    /**
     * The field check comes first and stops the quote on failure. Otherwise missing materials lead
     * to WAITING_MATERIALS and MATERIALS, a valid quote leads to QUOTED and MATERIALS-free review,
     * and any other failure blocks the project. The job status is written only when it differs, so
     * a repeated sync does not dirty the data.
     */
    private static void refreshQuote(MinecraftServer server,
                                     ForemenSavedData data,
                                     SpawnShieldProject project,
                                     BuildJob job,
                                     long now) {
        ForemanDirector.Validation fieldSafety = validateLinkedProjectQuote(server, job);
        if (!fieldSafety.valid()) {
            // Here the job status is left unchanged; only the project phase records the field
            // problem.
            transition(data, project, SpawnShieldPhase.BLOCKED, now, fieldSafety.message());
            return;
        }
        ForemanDirector.Validation quote = ForemanDirector.validateQuote(server, job);
        // Missing materials are checked before validity, so a quote that lists missing entries
        // always goes to MATERIALS, however its valid flag is set.
        if (!quote.missing().isEmpty()) {
            if (job.status() != ForemanJobStatus.WAITING_MATERIALS) {
                job.setStatus(ForemanJobStatus.WAITING_MATERIALS);
                data.changed();
            }
            transition(data, project, SpawnShieldPhase.MATERIALS, now,
                    "Survival stockpile is missing " + quote.missing().size() + " material type(s).");
        } else if (quote.valid()) {
            if (job.status() != ForemanJobStatus.QUOTED) {
                job.setStatus(ForemanJobStatus.QUOTED);
                data.changed();
            }
            transition(data, project, SpawnShieldPhase.QUOTED, now,
                    "Survival quote is ready; owner confirmation is still required to start.");
        } else {
            transition(data, project, SpawnShieldPhase.BLOCKED, now, quote.message());
        }
    }

    /**
     * Binding happens only in the pre-build, building and patrol phases, and only once the center
     * is confirmed. Each assigned id must resolve in this level to a foreman that passes m_6084_,
     * belongs to the project owner and has the matching specialty; any other entity is ignored.
     */
    private static void bindCrew(ServerLevel level, SpawnShieldProject project, BuildJob job) {
        boolean building = project.phase() == SpawnShieldPhase.BUILDING;
        boolean patrol = project.phase() == SpawnShieldPhase.PATROL;
        boolean preBuild = project.phase() == SpawnShieldPhase.SURVEY
                || project.phase() == SpawnShieldPhase.MATERIALS
                || project.phase() == SpawnShieldPhase.QUOTED
                || project.phase() == SpawnShieldPhase.PAUSED;
        // Procurement staging is considered only before building, and only when
        // ForemanProcurementPolicy accepts the linked job.
        boolean procurementEligible = preBuild && ForemanProcurementPolicy.eligible(job);
        if ((!preBuild && !building && !patrol) || !project.centerConfirmed()) {
            return;
        }
        for (var specialty : new ForemanSpecialty[] {
                ForemanSpecialty.BUILDER,
                ForemanSpecialty.ENGINEER,
                ForemanSpecialty.DEFENSE
        }) {
            project.assigned(specialty).ifPresent(id -> {
                if (level.m_8791_(id) instanceof ForemanEntity foreman
                        && foreman.m_6084_()
                        && foreman.isOwnedBy(project.ownerId())
                        && foreman.specialty() == specialty) {
                    foreman.setWorkMode(ForemanWorkMode.SURVIVAL);
                    // Staging applies to every specialist, with one exception: during patrol, the
                    // Builder and Engineer lose their staging instead.
                    boolean stage = preBuild || building || (patrol && specialty == ForemanSpecialty.DEFENSE);
                    if (stage) {
                        if (procurementEligible && specialty == ForemanSpecialty.BUILDER) {
                            // Procurement staging sends the Builder to the job's resource zone
                            // with radius 10 and the Engineer to its supply point with radius 12;
                            // everyone else stages on the center with PROJECT_RADIUS.
                            foreman.stageForProject(job.resourceZone(), 10);
                        } else if (procurementEligible && specialty == ForemanSpecialty.ENGINEER) {
                            foreman.stageForProject(job.supply(), 12);
                        } else {
                            foreman.stageForProject(project.center(), PROJECT_RADIUS);
                        }
                    } else if (patrol) {
                        foreman.clearProjectStaging();
                    }
                    // The Defense foreman patrols during both building and patrol. Other staged
                    // foremen are switched to COMMUNITY only when idle, so work already in
                    // progress is not interrupted.
                    if (specialty == ForemanSpecialty.DEFENSE && (building || patrol)) {
                        foreman.setDutyMode(ForemanDutyMode.PATROL);
                    } else if (stage && !foreman.isWorking()) {
                        foreman.setDutyMode(ForemanDutyMode.COMMUNITY);
                    }
                }
            });
        }
    }

    /**
     * This is the strict start check; it hands the stored fingerprint to
     * MffsSpawnShieldPolicy.mayStart.
     */
    public static ForemanDirector.Validation validateLinkedProjectStart(MinecraftServer server, BuildJob job) {
        return validateLinkedProject(server, job, true);
    }

    /**
     * This is the quote check; it requires the stored fingerprint to equal the one the projector
     * reports now.
     */
    public static ForemanDirector.Validation validateLinkedProjectQuote(MinecraftServer server, BuildJob job) {
        return validateLinkedProject(server, job, false);
    }

    /**
     * The checks run in a fixed order and the first failure is returned. A job with no linked
     * project passes, so jobs outside Spawn Shield are not affected.
     */
    private static ForemanDirector.Validation validateLinkedProject(MinecraftServer server,
                                                                    BuildJob job,
                                                                    boolean starting) {
        SpawnShieldProject project = ForemenSavedData.get(server).spawnShieldProjectForJob(job.id()).orElse(null);
        if (project == null) {
            return new ForemanDirector.Validation(true, "No linked Spawn Shield project", java.util.Map.of());
        }
        // The job must still match the project on owner, dimension, center, supply, blueprint and
        // survival mode. Any mismatch means the link is stale.
        if (!project.ownerId().equals(job.ownerId())
                || !project.dimension().equals(job.dimension().m_135782_())
                || !project.center().equals(job.anchor())
                || !project.supply().equals(job.supply())
                || !SpawnShieldProjectMenu.BLUEPRINT_ID.equals(job.blueprintId())
                || job.workMode() != ForemanWorkMode.SURVIVAL) {
            return new ForemanDirector.Validation(
                    false,
                    "Spawn Shield project/job link changed; reset and quote again",
                    java.util.Map.of()
            );
        }
        // A null result means the owner is not online; an owner in another dimension fails the
        // same way.
        ServerPlayer owner = server.m_6846_().m_11259_(project.ownerId());
        if (owner == null || !owner.m_284548_().m_46472_().equals(job.dimension())) {
            return new ForemanDirector.Validation(
                    false,
                    "The project owner must be online in the project dimension",
                    java.util.Map.of()
            );
        }
        // Three things are required: all three roles must be assigned, each must resolve to a
        // valid foreman, and the Builder must be the foreman the job itself names.
        if (!project.hasCompleteCrew()
                || !validCrew(owner, project, ForemanSpecialty.BUILDER)
                || !validCrew(owner, project, ForemanSpecialty.ENGINEER)
                || !validCrew(owner, project, ForemanSpecialty.DEFENSE)
                || project.builderId().filter(job.foremanId()::equals).isEmpty()) {
            return new ForemanDirector.Validation(
                    false,
                    "All three assigned project specialists must be loaded and owner-bound",
                    java.util.Map.of()
            );
        }
        BlockPos projector = project.fieldProjector().orElse(null);
        // The stored center must equal the position the projector yields with offset 4, which ties
        // the surveyed projector to this exact site.
        if (projector == null || !project.center().equals(projector.m_6630_(4))) {
            return new ForemanDirector.Validation(
                    false,
                    "Engineer field anchor is missing; reset and survey again",
                    java.util.Map.of()
            );
        }
        MffsSpawnShieldAdapter.Inspection inspection =
                MffsSpawnShieldAdapter.inspectProjectorState(owner, projector);
        // The conditional operator binds more loosely than &&, so the fingerprint equality check
        // belongs to the quote branch only. The start branch passes both fingerprints into
        // mayStart instead.
        boolean fieldSafe = starting
                ? MffsSpawnShieldPolicy.mayStart(inspection.readiness(), inspection.access(),
                project.fieldFingerprint(), inspection.configurationFingerprint())
                : MffsSpawnShieldPolicy.mayQuote(inspection.readiness(), inspection.access(),
                inspection.configurationFingerprint())
                && project.fieldFingerprint().equals(inspection.configurationFingerprint());
        if (!fieldSafe) {
            return new ForemanDirector.Validation(
                    false,
                    starting
                            ? "The owner-authorized MFFS field must be active, powered, accessible, and unchanged before construction"
                            : "The quoted MFFS field must remain powered, accessible, configured, and unchanged",
                    java.util.Map.of()
            );
        }
        return new ForemanDirector.Validation(
                true,
                starting ? "Spawn Shield field and crew preflight passed" : "Spawn Shield quote remains valid",
                java.util.Map.of()
        );
    }

    /**
     * Release checks only ownership, not specialty or the m_6084_ state. Each owned foreman stops
     * working, loses its staging and returns to COMMUNITY duty. An unresolvable dimension releases
     * nobody.
     */
    public static void releaseCrew(MinecraftServer server, SpawnShieldProject project) {
        ServerLevel level = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, project.dimension()));
        if (level == null) {
            return;
        }
        for (ForemanSpecialty specialty : new ForemanSpecialty[] {
                ForemanSpecialty.BUILDER,
                ForemanSpecialty.ENGINEER,
                ForemanSpecialty.DEFENSE
        }) {
            project.assigned(specialty).ifPresent(id -> {
                if (level.m_8791_(id) instanceof ForemanEntity foreman
                        && foreman.isOwnedBy(project.ownerId())) {
                    foreman.setWorking(false);
                    foreman.m_21573_().m_26573_();
                    foreman.clearProjectStaging();
                    foreman.setDutyMode(ForemanDutyMode.COMMUNITY);
                }
            });
        }
    }

    /**
     * The Defense foreman is left out here so it can keep patrolling. A Builder or Engineer that
     * is still working keeps its current duty mode and only loses its staging.
     */
    private static void releaseNonDefense(ServerLevel level, SpawnShieldProject project) {
        for (ForemanSpecialty specialty : new ForemanSpecialty[] {
                ForemanSpecialty.BUILDER,
                ForemanSpecialty.ENGINEER
        }) {
            project.assigned(specialty).ifPresent(id -> {
                if (level.m_8791_(id) instanceof ForemanEntity foreman
                        && foreman.isOwnedBy(project.ownerId())) {
                    foreman.clearProjectStaging();
                    if (!foreman.isWorking()) {
                        foreman.setDutyMode(ForemanDutyMode.COMMUNITY);
                    }
                }
            });
        }
    }

    /**
     * The entity is looked up in the owner's current level. This matches the project level only
     * because validateLinkedProject has already required the owner to be in the job's dimension.
     */
    private static boolean validCrew(ServerPlayer owner, SpawnShieldProject project, ForemanSpecialty specialty) {
        return project.assigned(specialty)
                .map(owner.m_284548_()::m_8791_)
                .filter(ForemanEntity.class::isInstance)
                .map(ForemanEntity.class::cast)
                .filter(LivingEntity::m_6084_)
                .filter(foreman -> foreman.specialty() == specialty)
                .filter(foreman -> foreman.isOwnedBy(project.ownerId()))
                .isPresent();
    }

    private static void transition(ForemenSavedData data,
                                   SpawnShieldProject project,
                                   SpawnShieldPhase phase,
                                   long now,
                                   String note) {
        // An identical phase and note is treated as no change, so repeated syncs with a steady
        // state do not mark the saved data dirty.
        if (project.phase() == phase && project.note().equals(note)) {
            return;
        }
        project.transition(phase, now, note);
        data.changed();
    }
}
