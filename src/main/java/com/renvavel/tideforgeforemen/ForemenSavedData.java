/*
 * Server-wide persistent store for this mod. It keys guild residents by roster key, foremen by
 * entity UUID, build jobs by job id and spawn-shield projects by owner UUID. get fetches the
 * shared instance, load rebuilds it from NBT, and the save override writes it back. Mutators call
 * m_77762_ so changes reach the next save, and changed() does the same for records altered in
 * place. LinkedHashMap keeps insertion order for saved lists and queries.
 */
package com.renvavel.tideforgeforemen;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

import org.slf4j.Logger;

public final class ForemenSavedData extends SavedData {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String DATA_NAME = "tideforge_foremen";

    private int guildSeedVersion;
    private final Map<String, GuildResidentRecord> guildResidents = new LinkedHashMap<>();
    private final Map<UUID, ForemanRecord> foremen = new LinkedHashMap<>();
    private final Map<UUID, BuildJob> jobs = new LinkedHashMap<>();
    private final Map<UUID, SpawnShieldProject> spawnShieldProjects = new LinkedHashMap<>();

    public static ForemenSavedData get(MinecraftServer server) {
        // Passes load, the constructor and DATA_NAME to the overworld's data storage, so callers
        // in any level get the same instance.
        return server.m_129783_().m_8895_().m_164861_(ForemenSavedData::load, ForemenSavedData::new, DATA_NAME);
    }

    public static ForemenSavedData load(CompoundTag tag) {
        ForemenSavedData data = new ForemenSavedData();
        // Type 10 selects compound entries. A missing key yields an empty list, so an empty tag
        // loads as empty data.
        ListTag foremenTag = tag.m_128437_("Foremen", 10);
        for (int i = 0; i < foremenTag.size(); i++) {
            // Each entry is parsed on its own. A RuntimeException from one bad entry is logged,
            // that entry is dropped, and the rest still load.
            try {
                ForemanRecord record = ForemanRecord.load(foremenTag.m_128728_(i));
                // For duplicate ids, the later entry replaces the earlier one.
                data.foremen.put(record.entityId(), record);
            } catch (RuntimeException e) {
                LOGGER.error("Skipped invalid saved Tideforge foreman", e);
            }
        }
        // A missing key reads as 0, and a negative value is clamped to 0; onServerTick treats
        // either as a world that still needs seeding.
        data.guildSeedVersion = Math.max(0, tag.m_128451_("GuildSeedVersion"));
        ListTag guildResidentTag = tag.m_128437_("GuildResidents", 10);
        for (int i = 0; i < guildResidentTag.size(); i++) {
            try {
                GuildResidentRecord record = GuildResidentRecord.load(guildResidentTag.m_128728_(i));
                data.guildResidents.put(record.rosterKey(), record);
            } catch (RuntimeException e) {
                LOGGER.error("Skipped invalid saved Tideforge guild resident", e);
            }
        }
        ListTag jobsTag = tag.m_128437_("Jobs", 10);
        for (int i = 0; i < jobsTag.size(); i++) {
            try {
                BuildJob job = BuildJob.load(jobsTag.m_128728_(i));
                data.jobs.put(job.id(), job);
            } catch (RuntimeException e) {
                LOGGER.error("Skipped invalid saved Tideforge Foremen job", e);
            }
        }
        ListTag shieldProjectsTag = tag.m_128437_("SpawnShieldProjects", 10);
        for (int i = 0; i < shieldProjectsTag.size(); i++) {
            try {
                SpawnShieldProject project = SpawnShieldProject.load(shieldProjectsTag.m_128728_(i));
                // Projects are keyed by owner, so at most one project per owner survives loading.
                data.spawnShieldProjects.put(project.ownerId(), project);
            } catch (RuntimeException e) {
                LOGGER.error("Skipped invalid saved Spawn Shield project", e);
            }
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128405_("GuildSeedVersion", guildSeedVersion);
        ListTag guildResidentTag = new ListTag();
        for (GuildResidentRecord resident : guildResidents.values()) guildResidentTag.add(resident.save());
        tag.m_128365_("GuildResidents", guildResidentTag);
        ListTag foremenTag = new ListTag();
        for (ForemanRecord foreman : foremen.values()) foremenTag.add(foreman.save());
        tag.m_128365_("Foremen", foremenTag);
        ListTag jobsTag = new ListTag();
        for (BuildJob job : jobs.values()) jobsTag.add(job.save());
        tag.m_128365_("Jobs", jobsTag);
        ListTag shieldProjectsTag = new ListTag();
        for (SpawnShieldProject project : spawnShieldProjects.values()) shieldProjectsTag.add(project.save());
        tag.m_128365_("SpawnShieldProjects", shieldProjectsTag);
        return tag;
    }

    public void registerForeman(ForemanRecord record) {
        // Registering an entity id that already exists replaces its record.
        foremen.put(record.entityId(), record);
        m_77762_();
    }

    public int guildSeedVersion() { return guildSeedVersion; }

    public void setGuildSeedVersion(int version) {
        int normalized = Math.max(0, version);
        // As in load, negatives become 0. An unchanged value skips the dirty mark.
        if (this.guildSeedVersion == normalized) return;
        this.guildSeedVersion = normalized;
        m_77762_();
    }

    public Optional<GuildResidentRecord> guildResident(String rosterKey) {
        return Optional.ofNullable(guildResidents.get(rosterKey));
    }

    /**
     * A snapshot copy; later registrations don't show up in it.
     */
    public Collection<GuildResidentRecord> guildResidents() { return List.copyOf(guildResidents.values()); }

    public void registerGuildResident(GuildResidentRecord record) {
        guildResidents.put(record.rosterKey(), record);
        m_77762_();
    }

    public void unregisterGuildResident(UUID entityId) {
        // Matches by entity UUID, not by roster key, and marks dirty only when something was
        // removed.
        if (guildResidents.values().removeIf(resident -> resident.entityId().equals(entityId))) m_77762_();
    }

    public Optional<ForemanRecord> foreman(UUID uuid) { return Optional.ofNullable(foremen.get(uuid)); }

    public void unregisterForeman(UUID uuid) {
        if (foremen.remove(uuid) != null) m_77762_();
    }

    public Collection<ForemanRecord> foremenFor(UUID owner) {
        // Filters by owner in insertion order; an owner with no foremen gets an empty list.
        return foremen.values().stream().filter(record -> record.ownerId().equals(owner)).toList();
    }

    public int foremanCount() { return foremen.size(); }

    public void addJob(BuildJob job) {
        jobs.put(job.id(), job);
        m_77762_();
    }

    public Optional<BuildJob> job(UUID id) { return Optional.ofNullable(jobs.get(id)); }

    public Optional<BuildJob> findOwnedJob(UUID owner, String idPrefix) {
        // Trimming and lowercasing suit UUID.toString, which gives lowercase hex with hyphens.
        String prefix = idPrefix.trim().toLowerCase();
        List<BuildJob> matches = jobs.values().stream()
                .filter(job -> job.ownerId().equals(owner))
                .filter(job -> job.id().toString().startsWith(prefix))
                .toList();
        // Only a unique match counts. If "3f" matches two of the owner's jobs, the result is
        // empty. A blank prefix matches every owned job, so it returns one only when the owner has
        // exactly one.
        return matches.size() == 1 ? Optional.of(matches.get(0)) : Optional.empty();
    }

    public List<BuildJob> jobsFor(UUID owner) {
        return jobs.values().stream().filter(job -> job.ownerId().equals(owner)).toList();
    }

    /**
     * A mutable copy, so callers can iterate over it while jobs are added or removed.
     */
    public Collection<BuildJob> allJobs() { return new ArrayList<>(jobs.values()); }

    public Optional<SpawnShieldProject> spawnShieldProject(UUID ownerId) {
        return Optional.ofNullable(spawnShieldProjects.get(ownerId));
    }

    public Collection<SpawnShieldProject> spawnShieldProjects() { return List.copyOf(spawnShieldProjects.values()); }

    public Optional<SpawnShieldProject> spawnShieldProjectForJob(UUID jobId) {
        if (jobId == null) return Optional.empty();
        // Returns the first project, in insertion order, whose optional build job id equals jobId.
        return spawnShieldProjects.values().stream()
                .filter(project -> project.buildJobId().filter(jobId::equals).isPresent())
                .findFirst();
    }

    public SpawnShieldProject getOrCreateSpawnShieldProject(UUID ownerId, ResourceLocation dimension, BlockPos origin, long createdTick) {
        SpawnShieldProject existing = spawnShieldProjects.get(ownerId);
        // An existing project is returned unchanged, even if the dimension, origin or tick differ
        // from the arguments.
        if (existing != null) return existing;
        // New projects get a random id; the owner UUID stays the map key.
        SpawnShieldProject project = new SpawnShieldProject(UUID.randomUUID(), ownerId, dimension, origin, createdTick);
        spawnShieldProjects.put(ownerId, project);
        m_77762_();
        return project;
    }

    /**
     * Counts jobs whose workerBusy() is true, leaving none out.
     */
    public int activeJobCount() { return activeJobCountExcluding(null); }

    public int activeJobCountExcluding(UUID excludedJobId) {
        int active = 0;
        for (BuildJob job : jobs.values()) {
            // A null id leaves nothing out. Otherwise the job with that id is left out of the
            // count.
            if (excludedJobId != null && excludedJobId.equals(job.id())) continue;
            if (job.workerBusy()) active++;
        }
        return active;
    }

    /**
     * For callers that change a stored record in place, which the maps themselves cannot detect.
     */
    public void changed() { m_77762_(); }
}
