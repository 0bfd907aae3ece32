/*
 * Places a fixed roster of five peaceful guild-master foremen near the overworld spawn and records
 * them in ForemenSavedData. Every 100 ticks, onServerTick checks whether the stored seed version
 * is current and whether each roster key has a resident record. If not, seed spawns only the
 * missing residents. A pass is all-or-nothing: any failure removes that pass's entities and
 * records nothing, so the next interval tries again.
 */
package com.renvavel.tideforgeforemen;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.TickEvent;

import org.slf4j.Logger;

public final class ForemanWorldCoordinator {
    /**
     * Roster entry. key is the id the saved record is stored under, and offsetX/offsetZ are block
     * offsets from the spawn position.
     */
    public record Resident(String key, ForemanSpecialty specialty, String name, int offsetX, int offsetZ) {}

    private static final Logger LOGGER = LogUtils.getLogger();
    static final int GUILD_SEED_VERSION = 1;
    private static final int SEED_INTERVAL_TICKS = 100;
    private static final int POSITION_SEARCH_RADIUS = 10;
    private static final List<Resident> ROSTER = List.of(
            new Resident("builder", ForemanSpecialty.BUILDER, "Rowan · Builder Guild Master", 4, 4),
            new Resident("engineer", ForemanSpecialty.ENGINEER, "Ada · Engineering Guild Master", -4, 4),
            new Resident("defense", ForemanSpecialty.DEFENSE, "Bastion · Defense Guild Master", 4, -4),
            new Resident("nuclear", ForemanSpecialty.NUCLEAR, "Curie · Nuclear Safety Guild Master", -4, -4),
            new Resident("space", ForemanSpecialty.SPACE, "Orion · Spaceflight Guild Master", 0, 7)
    );

    private ForemanWorldCoordinator() {}

    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        ServerLevel level = server.m_129783_();
        // Runs only when the overworld's time counter is a multiple of SEED_INTERVAL_TICKS, e.g.
        // at 100, 200 and 300.
        if (level.m_46467_() % SEED_INTERVAL_TICKS != 0) return;
        ForemenSavedData data = ForemenSavedData.get(server);
        // Seeding is skipped only when the version is current and all five keys have records. With
        // an old version but every resident present, seed still runs; it spawns nothing and just
        // stores the new version.
        if (data.guildSeedVersion() >= GUILD_SEED_VERSION && ROSTER.stream().allMatch(resident -> data.guildResident(resident.key()).isPresent())) return;
        seed(level, data);
    }

    /**
     * Exposes the roster, which List.of made unmodifiable.
     */
    static List<Resident> residentRoster() { return ROSTER; }

    private static void seed(ServerLevel level, ForemenSavedData data) {
        BlockPos center = level.m_220360_();
        List<ForemanEntity> spawnedThisPass = new ArrayList<>();
        List<GuildResidentRecord> residentRecords = new ArrayList<>();
        for (Resident resident : ROSTER) {
            if (data.guildResident(resident.key()).isPresent()) continue;
            // The search starts at spawn plus the resident's offset, e.g. Orion at x+0, z+7.
            Optional<BlockPos> safe = findSafePosition(level, center.m_7918_(resident.offsetX(), 0, resident.offsetZ()));
            if (safe.isEmpty()) {
                discard(spawnedThisPass);
                return;
            }
            // Every failure path below drops the entities from this pass, so no resident stays in
            // the world without a saved record.
            ForemanEntity entity = TideforgeForemen.FOREMAN.get().m_20615_(level);
            if (entity == null) {
                discard(spawnedThisPass);
                return;
            }
            BlockPos at = safe.get();
            entity.m_7678_(at.m_123341_() + 0.5D, at.m_123342_(), at.m_123343_() + 0.5D, 0f, 0f);
            if (!level.m_45786_(entity)) {
                discard(spawnedThisPass);
                return;
            }
            // Resident state is set after the collision check but before the entity is added to
            // the level.
            entity.initializeResident(resident.specialty(), resident.name(), at);
            if (!level.m_7967_(entity)) {
                discard(spawnedThisPass);
                return;
            }
            spawnedThisPass.add(entity);
            residentRecords.add(new GuildResidentRecord(resident.key(), entity.m_20148_(), resident.specialty(), resident.name(), at));
        }
        // Records are written only after every missing resident has been placed, which keeps saved
        // data and world in step.
        for (GuildResidentRecord record : residentRecords) data.registerGuildResident(record);
        data.setGuildSeedVersion(GUILD_SEED_VERSION);
        LOGGER.info("Seeded {} missing peaceful Tideforge guild masters near overworld spawn {}", spawnedThisPass.size(), center);
    }

    private static Optional<BlockPos> findSafePosition(ServerLevel level, BlockPos start) {
        // Scans square rings around start out to POSITION_SEARCH_RADIUS, nearest ring first. A
        // radius of 10 covers 21 by 21, or 441 columns.
        for (int ring = 0; ring <= POSITION_SEARCH_RADIUS; ring++) {
            for (int dx = -ring; dx <= ring; dx++) {
                for (int dz = -ring; dz <= ring; dz++) {
                    // Only the outer edge of each ring; inner cells were checked by smaller rings.
                    if (ring > 0 && Math.abs(dx) != ring && Math.abs(dz) != ring) continue;
                    int x = start.m_123341_() + dx;
                    int z = start.m_123343_() + dz;
                    // Height comes from the MOTION_BLOCKING_NO_LEAVES heightmap, which ignores
                    // leaves, so the candidate stands on the surface rather than in a canopy.
                    int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                    BlockPos candidate = new BlockPos(x, y, z);
                    if (isSafe(level, candidate)) return Optional.of(candidate);
                }
            }
        }
        return Optional.empty();
    }

    /**
     * All seven checks must pass. Feet and head must pass the level's bounds tests, and feet must
     * pass the border and load tests. The block below must offer a suitable face toward
     * Direction.UP, and the feet and head cells must both have empty shapes.
     */
    private static boolean isSafe(ServerLevel level, BlockPos feet) {
        BlockPos head = feet.m_7494_();
        BlockPos below = feet.m_7495_();
        return !level.m_151570_(feet)
                && !level.m_151570_(head)
                && level.m_6857_().m_61937_(feet)
                && level.m_46805_(feet)
                && level.m_8055_(below).m_60783_(level, below, Direction.UP)
                && level.m_8055_(feet).m_60812_(level, feet).m_83281_()
                && level.m_8055_(head).m_60812_(level, head).m_83281_();
    }

    private static void discard(List<ForemanEntity> entities) {
        // Removes entities already added in this pass; none of them has a saved record yet.
        for (ForemanEntity entity : entities) entity.m_146870_();
    }
}
