/*
 * Sets up the Founders City on a server tick. onServerTick picks a sponsor player, online or else
 * offline, and bootstrap finds or recovers a site, places a three-block camp, then creates or
 * reuses the culture and city records. It then ensures a builder and an engineer, charters
 * settlement progress and enables progression. Progress that already exists for the city stops the
 * run early. Stable UUIDs and the named depot barrel let later runs find the same records and camp
 * again.
 */
package com.renvavel.tideforgeforemen;

import com.mojang.logging.LogUtils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;

import org.slf4j.Logger;

/**
 * Activates the Founders City near spawn into survival settlement progression.
 * The site is discovered from the surrounding terrain and only a small starter camp is placed.
 */
public final class SpawnCityBootstrap {
    /**
     * Key for looking up the culture with bySource, so a restart finds the culture created earlier
     * and does not create another.
     */
    static final String CULTURE_SOURCE = "guild:spawn_founders";
    static final String CITY_NAME = "Brightwater Founders City";
    /**
     * Custom barrel name; isFoundingDepot matches this exact text, so changing it stops existing
     * camps from being recognised on recovery.
     */
    private static final String DEPOT_NAME = "Foreman Founding Depot";

    /**
     * Ticks between bootstrap attempts.
     */
    private static final int INTERVAL = 200;
    private static final Logger LOGGER = LogUtils.getLogger();

    private SpawnCityBootstrap() {}

    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        ServerLevel level = server.m_129783_();
        long gameTime = level.m_46467_();
        // Goes on only when the game time is a nonzero multiple of 200, such as 200 or 400, so the
        // search cost is paid rarely.
        if (gameTime == 0L || gameTime % INTERVAL != 0L) return;

        // Among the players that pass the filters, the one with the smallest UUID string is
        // chosen, so the same sponsor is picked each time. With none, an offline sponsor is tried.
        Sponsor sponsor = server.m_6846_().m_11314_().stream()
                .filter(player -> player.m_284548_() == level)
                .filter(player -> !player.m_5833_() && player.m_20310_(2))
                .min(Comparator.comparing(player -> player.m_20148_().toString()))
                .map(player -> new Sponsor(player.m_20148_(), player.m_36316_().getName(), player))
                .orElseGet(() -> offlineSponsor(server));
        // No sponsor of either kind means there is no owner for the crew and charter, so the
        // attempt is skipped until a later interval.
        if (sponsor == null) return;

        // The server tick is the only place this bootstrap mutates world and saved data.
        bootstrap(server, level, sponsor, gameTime);
    }

    private static void bootstrap(MinecraftServer server, ServerLevel level, Sponsor sponsor, long gameTime) {
        CultureSavedData cultures = CultureSavedData.get(server);
        CivilizationSavedData civilization = CivilizationSavedData.get(server);

        CultureRecord culture = cultures.bySource(CULTURE_SOURCE).orElse(null);
        MajorCityRecord city = culture == null ? null : civilization.cityForCulture(culture.id()).orElse(null);
        // A city that already has settlement progress is active, so each later interval ends here
        // and does no world work.
        if (city != null && civilization.settlementProgress(city.id()).isPresent()) {
            return;
        }
        // No new Founders City is created once six cities already exist. An existing Founders City
        // is still resumed.
        if (city == null && civilization.cities().size() >= 6) {
            return;
        }

        // A new city searches around m_220360_() of the level. A known city reuses its recorded
        // center only if the named depot still stands there.
        FoundingSite site = city == null
                ? findFoundingSite(level, level.m_220360_()).orElse(null)
                : recoverFoundingSite(level, city.center()).orElse(null);
        if (site == null) return;
        // The camp is placed before any record is written, so a failed placement leaves no culture
        // or city behind.
        if (!placeFoundersCamp(level, site)) return;

        long now = System.currentTimeMillis();
        if (culture == null) {
            // stableId makes this UUID the same on every run, so a record rebuilt later keeps its
            // id.
            culture = CultureRecord.create(stableId("culture"), CULTURE_SOURCE,
                    "Founders Guild", level.m_46472_().m_135782_(), site.depot(),
                    CultureKind.COMMONS, now, gameTime);
            cultures.put(culture);
        }
        if (city == null) {
            city = new MajorCityRecord(stableId("city"), culture.id(), CITY_NAME,
                    MajorCityArchetype.CROWN_CAPITAL, level.m_46472_().m_135782_(), site.depot(), gameTime);
            // If the city can't be added, the run stops before any crew is recruited or progress
            // chartered.
            if (!civilization.addCity(city)) return;
        }

        ensureFoundingCrew(server, level, sponsor.ownerId(), site.depot());
        SettlementProgressRecord progress = civilization.charter(city.id(), sponsor.ownerId(),
                city.dimension(), site.depot(), site.resourceZone(), gameTime);
        // The progress record is given this site's depot and resource zone again after charter,
        // with the current game time.
        progress.relocate(site.depot(), site.resourceZone(), gameTime);

        SettlementProgressionCoordinator.enable(server, progress);
        civilization.changed();

        if (sponsor.online() != null) {
            sponsor.online().m_213846_(Component.m_237113_(
                    "Founders City is active: the guild established an empty depot and will mine, craft, carry, and build real districts around spawn."));
        }
        LOGGER.info("Activated survival Founders City for {} at {} with resource zone {}",
                sponsor.name(), site.depot(), site.resourceZone());
    }

    /**
     * Sorts the names from m_11307_() so the choice is the same each time. Each name is resolved
     * through m_129927_, names with no profile are dropped, and those failing m_11303_ are
     * filtered out. The first match wins, and the result is null when there is none or when
     * m_129927_ is null.
     */
    private static Sponsor offlineSponsor(MinecraftServer server) {
        if (server.m_129927_() == null) return null;
        return Arrays.stream(server.m_6846_().m_11307_().m_5875_())
                .sorted()
                .map(server.m_129927_()::m_10996_)
                .flatMap(Optional::stream)
                .filter(server.m_6846_()::m_11303_)
                .map(profile -> new Sponsor(profile.getId(), profile.getName(), null))
                .findFirst()
                .orElse(null);
    }

    private static Optional<FoundingSite> findFoundingSite(ServerLevel level, BlockPos center) {
        // Search rings of increasing radius in each horizontal direction.
        for (int radius = 20; radius <= 40; radius += 4) {
            for (Direction direction : Direction.Plane.HORIZONTAL) {
                BlockPos candidate = surface(level, center.m_5484_(direction, radius));
                if (candidate == null || !safeCamp(level, candidate)) continue;
                // The direction that found the camp is passed on as the preferred direction for
                // the resource zone.
                BlockPos zone = findResourceZone(level, candidate, direction);
                if (zone != null) return Optional.of(new FoundingSite(candidate, zone));
            }
        }
        return Optional.empty();
    }

    private static Optional<FoundingSite> recoverFoundingSite(ServerLevel level, BlockPos depot) {
        // Recovery works only while the named barrel and both side blocks still stand at the
        // recorded center. Otherwise bootstrap returns, and each later interval tries again.
        if (!isFoundingDepot(level, depot)) return Optional.empty();
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BlockPos zone = findResourceZone(level, depot, direction);
            if (zone != null) return Optional.of(new FoundingSite(depot, zone));
        }
        return Optional.empty();
    }

    private static BlockPos findResourceZone(ServerLevel level, BlockPos depot, Direction preferred) {
        // The preferred direction is tried first, then the three others derived from it. At
        // distances 48, 56, 64 and 72 that gives up to 16 candidates.
        for (Direction direction : new Direction[]{preferred, preferred.m_122427_(),
                preferred.m_122428_(), preferred.m_122424_()}) {
            for (int distance = 48; distance <= 72; distance += 8) {
                BlockPos candidate = surface(level, depot.m_5484_(direction, distance));
                // A candidate is skipped if ForemanProcurementPolicy rejects it as a zone for this
                // depot or if m_220522_ finds something there. It is returned only when the fluid
                // state below it passes m_76178_.
                if (candidate == null || !ForemanProcurementPolicy.validZone(depot, candidate)) continue;
                if (level.m_215010_().m_220522_(candidate).isPresent()) continue;
                if (level.m_6425_(candidate.m_7495_()).m_76178_()) return candidate;
            }
        }
        return null;
    }

    private static BlockPos surface(ServerLevel level, BlockPos near) {
        // `>> 4` turns block coordinates into chunk coordinates, rounding down (x = 35 gives 2, x
        // = -1 gives -1). The check uses that chunk, so a position in a chunk that fails it yields
        // null.
        if (!level.m_7726_().m_5563_(near.m_123341_() >> 4, near.m_123343_() >> 4)) return null;
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, near.m_123341_(), near.m_123343_());
        BlockPos stand = new BlockPos(near.m_123341_(), y, near.m_123343_());
        // The heightmap top is returned only if ForemanSafety accepts it as a place to stand, and
        // null otherwise.
        return ForemanSafety.isSafeStandPosition(level, stand) ? stand : null;
    }

    private static boolean safeCamp(ServerLevel level, BlockPos depot) {
        // Checks the depot and the two side positions the camp uses. Every one of them must pass
        // every check, or the site is rejected.
        for (BlockPos pos : List.of(depot, depot.m_122029_(), depot.m_122024_())) {
            if (!level.m_46805_(pos) || !level.m_8055_(pos).m_60795_() || level.m_7702_(pos) != null
                    || !level.m_6425_(pos).m_76178_()
                    || !level.m_8055_(pos.m_7495_()).m_60783_(level, pos.m_7495_(), Direction.UP)
                    || level.m_215010_().m_220522_(pos).isPresent()) {
                return false;
            }
        }
        return true;
    }

    private static boolean placeFoundersCamp(ServerLevel level, FoundingSite site) {
        BlockPos depot = site.depot();
        // A camp already standing counts as placed, so repeated runs place no duplicate blocks.
        if (isFoundingDepot(level, depot)) return true;
        if (!safeCamp(level, depot)) return false;

        // Blocks are placed individually; a partial placement is rolled back.
        if (!level.m_7731_(depot, Blocks.f_50618_.m_49966_(), 3)
                || !level.m_7731_(depot.m_122029_(), Blocks.f_50091_.m_49966_(), 3)
                || !level.m_7731_(depot.m_122024_(), Blocks.f_50094_.m_49966_(), 3)) {
            // Each position is reset only if it holds the block meant for it, so a block that
            // failed to place, or one already different, is left as it is.
            rollbackStarterBlock(level, depot, Blocks.f_50618_);
            rollbackStarterBlock(level, depot.m_122029_(), Blocks.f_50091_);
            rollbackStarterBlock(level, depot.m_122024_(), Blocks.f_50094_);
            return false;
        }
        // Naming the barrel is what later lets isFoundingDepot recognise this camp.
        if (level.m_7702_(depot) instanceof BarrelBlockEntity barrel) {
            barrel.m_58638_(Component.m_237113_(DEPOT_NAME));
            barrel.m_6596_();
        }
        return true;
    }

    private static boolean isFoundingDepot(ServerLevel level, BlockPos depot) {
        // The level's m_46805_ check on the depot comes first, so the block reads after it are
        // skipped when it fails.
        return level.m_46805_(depot)
                && level.m_8055_(depot).m_60713_(Blocks.f_50618_)
                && level.m_7702_(depot) instanceof BarrelBlockEntity barrel
                && barrel.m_8077_() && DEPOT_NAME.equals(barrel.m_7770_().getString())
                && level.m_8055_(depot.m_122029_()).m_60713_(Blocks.f_50091_)
                && level.m_8055_(depot.m_122024_()).m_60713_(Blocks.f_50094_);
    }

    private static void rollbackStarterBlock(ServerLevel level, BlockPos pos, Block expected) {
        // The position is set to the f_50016_ state only if it still holds the expected block.
        if (level.m_8055_(pos).m_60713_(expected)) {
            level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        }
    }

    private static void ensureFoundingCrew(MinecraftServer server, ServerLevel level, UUID owner, BlockPos depot) {
        ensureSpecialist(server, level, owner, depot, ForemanSpecialty.BUILDER);
        ensureSpecialist(server, level, owner, depot, ForemanSpecialty.ENGINEER);
    }

    private static void ensureSpecialist(MinecraftServer server, ServerLevel level, UUID owner,
                                         BlockPos depot, ForemanSpecialty specialty) {
        // Looks for live foremen of this owner and specialty within 64 blocks of the depot,
        // choosing the smallest UUID string so a repeated run reuses the same one.
        ForemanEntity existing = level.m_6443_(ForemanEntity.class, new AABB(depot).m_82400_(64.0),
                foreman -> foreman.m_6084_() && foreman.isOwnedBy(owner) && foreman.specialty() == specialty)
                .stream()
                .min(Comparator.comparing(foreman -> foreman.m_20148_().toString()))
                .orElse(null);
        ForemanEntity foreman = existing;
        if (foreman == null) {
            // Builders start the search at (0, 0, 3) from the depot and engineers at (2, 0, 3), so
            // the two start from different points.
            BlockPos spawn = ForemanSafety.findSafeStandPosition(level,
                    depot.m_7918_(specialty == ForemanSpecialty.BUILDER ? 0 : 2, 0, 3), 5, 5).orElse(null);
            if (spawn != null) foreman = ForemanRecruitment.recruitAt(server, level, owner, specialty, spawn, 180F);
        }
        if (foreman == null) return;
        foreman.setWorkMode(ForemanWorkMode.SURVIVAL);
        foreman.setDutyMode(ForemanDutyMode.COMMUNITY);
        // Builders get three items and engineers one. Both paths go through giveToolIfMissing, so
        // repeated runs don't stack copies.
        if (specialty == ForemanSpecialty.BUILDER) {
            giveToolIfMissing(foreman, Items.f_42428_);
            giveToolIfMissing(foreman, Items.f_42427_);
            giveToolIfMissing(foreman, Items.f_42426_);
        } else {
            giveToolIfMissing(foreman, Items.f_42427_);
        }
    }

    private static void giveToolIfMissing(ForemanEntity foreman, Item item) {
        // Adds one item only when the foreman holds none of it.
        if (!foreman.hasItem(item, 1)) foreman.addItem(new ItemStack(item));
    }

    /**
     * nameUUIDFromBytes gives a name-based (version 3) UUID, so the same purpose always gives the
     * same UUID on any server. "culture" and "city" give different ids.
     */
    static UUID stableId(String purpose) {
        return UUID.nameUUIDFromBytes(("tideforge_foremen:spawn-city:" + purpose)
                .getBytes(StandardCharsets.UTF_8));
    }

    private record FoundingSite(BlockPos depot, BlockPos resourceZone) {}
    private record Sponsor(UUID ownerId, String name, ServerPlayer online) {}
}
