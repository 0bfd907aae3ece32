/*
 * Checks the procurement and city rules one at a time: pure calls on ForemanProcurementPolicy,
 * ProcurementPlanner and ForemanProcurementCoordinator, plus small in-world cases run through a
 * TestHost. The world cases borrow the block, click and Founders City helpers of
 * ProcurementAndCityJobsTest. Each of them opens its host in try-with-resources, so the world is
 * closed even when an assertion fails.
 */
package com.renvavel.tideforgeforemen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.world.ForgeChunkManager;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

class ProcurementAndCityRulesTest {
    /**
     * Prefix shared by the stop texts below; in these cases the text after it decides whether an
     * egress begins.
     */
    private static final String EGRESS = "City quarry egress stopped without bypassing safety: ";

    /**
     * Fixes the first argument to true, the status to BLOCKED, both counters to zero and the other
     * four flags to false, so only the survey flag and the stop text vary between cases.
     */
    private static boolean egressBegins(boolean entrySurveyReady, String failure) {
        return ForemanProcurementPolicy.shouldBeginCityQuarryEgress(true, ForemanJobStatus.BLOCKED, 0, 0,
                entrySurveyReady, false, false, false, false, failure);
    }

    @Test
    void cityQuarryEgressBeginsOnTheGatheringExecutorsHazardousNeighbourText() {
        // The text ForemanGatheringExecutor writes, as ForemanDirector blocks the job with it.
        String hazard = EGRESS + "Protected or hazardous block mffs:projector at 12 -61 40 is adjacent to the source";
        // The full hazard text with the survey not yet ready is the one case here that begins an
        // egress.
        assertTrue(egressBegins(false, hazard));
        // Only before the entry survey is ready does this stop start an egress.
        assertFalse(egressBegins(true, hazard));
        // Same prefix but a text that names no block and position, so no egress begins.
        assertFalse(egressBegins(false, EGRESS + "Protected or hazardous technology is adjacent to the source"));
        // Hazard text and survey not ready, yet a false first argument alone keeps the egress from
        // starting.
        assertFalse(ForemanProcurementPolicy.shouldBeginCityQuarryEgress(false, ForemanJobStatus.BLOCKED, 0, 0,
                false, false, false, false, false, hazard));
        // Likewise, the first counter at 1 instead of 0 is enough to refuse it.
        assertFalse(ForemanProcurementPolicy.shouldBeginCityQuarryEgress(true, ForemanJobStatus.BLOCKED, 1, 0,
                false, false, false, false, false, hazard));
    }

    @Test
    void aQuarryStairEndsOnlyWhereTheBuilderCanWalkOnToItsTarget() {
        try (TestHost host = new TestHost()) {
            ServerLevel level = host.level();
            // A hollow one block deep, three blocks east of the target, under a ledge at head
            // height: a Foreman has no headroom to step down into it, nor to jump back out.
            BlockPos hollow = new BlockPos(13, -61, 10);
            // Opens the hollow at 13 -61 10 and caps it with stone two blocks up at 13 -59 10.
            ProcurementAndCityJobsTest.set(level, 13, -61, 10, "minecraft:air");
            ProcurementAndCityJobsTest.set(level, 13, -59, 10, "minecraft:stone");
            BlockPos target = new BlockPos(10, -60, 10);
            var reachable = ForemanSafety.loadedSurfaceReachableFromArea(level, target, 1, 1, 8, 256);
            // 14 -60 10, one block east and one up from the hollow, is level ground past it, so
            // the search walks round the hollow rather than through it.
            assertTrue(reachable.contains(hollow.m_7918_(1, 1, 0)), "the ground beyond the hollow");
            // The hollow itself is never offered as an end point, since a Foreman could not reach
            // or leave it.
            assertFalse(reachable.contains(hollow));
        }
    }

    @Test
    void aForemanStandingOnARimWithItsCentreOverAPitRoutesFromTheRim() {
        try (TestHost host = new TestHost()) {
            ServerLevel level = host.level();
            host.command("/foremen summon builder");
            // Takes the first Foreman within 8 blocks of the player's box, the Builder just
            // summoned.
            ForemanEntity foreman = level.m_6443_(ForemanEntity.class, host.player.m_20191_().m_82400_(8.0D), f -> true).get(0);
            // Removes the floor of column x = 6 for z -1 to 1, leaving the block at x = 5 as the
            // rim.
            for (int z = -1; z <= 1; z++) ProcurementAndCityJobsTest.set(level, 6, -61, z, "minecraft:air");
            // At x = 6.1 the Foreman's centre is over the pit while its box still overlaps the rim
            // block.
            foreman.m_6021_(6.1D, -60.0D, 0.5D);
            host.tick(3);
            // A route to the area at 0 -60 6 must still be found from that position.
            assertTrue(ForemanSafety.findLoadedSurfaceRouteToArea(level, foreman, new BlockPos(0, -60, 6), 1, 1, 16, 1024).isPresent());
        }
    }

    @Test
    void resourceZoneLiesTwentyFourToTwoHundredFiftySixBlocksOutAndIsReachedWithinThree() {
        BlockPos anchor = new BlockPos(0, 64, 0);
        // Traced along x from the anchor: 23 is refused, 24 and 256 are accepted, 257 is refused.
        assertFalse(ForemanProcurementPolicy.validZone(anchor, new BlockPos(23, 64, 0)));
        assertTrue(ForemanProcurementPolicy.validZone(anchor, new BlockPos(24, 64, 0)));
        assertTrue(ForemanProcurementPolicy.validZone(anchor, new BlockPos(256, 64, 0)));
        assertFalse(ForemanProcurementPolicy.validZone(anchor, new BlockPos(257, 64, 0)));
        // With the camp at 100 70 100: offsets of 2, 3 down and 2 count as reached; 3 along x
        // alone does not, nor 4 straight down.
        BlockPos camp = new BlockPos(100, 70, 100);
        assertTrue(ForemanProcurementPolicy.hasReachedResourceCamp(new BlockPos(102, 67, 102), camp));
        assertFalse(ForemanProcurementPolicy.hasReachedResourceCamp(new BlockPos(103, 70, 101), camp));
        assertFalse(ForemanProcurementPolicy.hasReachedResourceCamp(new BlockPos(100, 66, 100), camp));
    }

    @Test
    void procurementPlanGathersLogsForPlanksUsesStockAndBlocksUnsourcedItems() {
        ResourceLocation planks = new ResourceLocation("minecraft:oak_planks");
        ResourceLocation logs = new ResourceLocation("minecraft:oak_log");
        // 18 planks with nothing stocked: at the vanilla four planks per log, 18 / 4 = 4.5 rounds
        // up to 5 logs gathered, and one craft at a table makes 20 planks.
        ProcurementPlan fromZone = ProcurementPlanner.plan(Map.of(planks, 18), Map.of(),
                ForemanProcurementCatalogs.SURVIVAL_V1);
        assertEquals(List.of(ProcurementActionKind.GATHER, ProcurementActionKind.CRAFT),
                fromZone.actions().stream().map(ProcurementAction::kind).toList());
        assertEquals(5, fromZone.actions().get(0).outputCount());
        assertEquals(Optional.of(new ResourceLocation("minecraft:crafting_table")),
                fromZone.actions().get(1).workstationId());
        // 20 crafted minus 18 needed leaves the 2 surplus planks.
        assertEquals(Map.of(planks, 2), fromZone.surplus());

        // With 5 logs already counted as stock, the first action is a withdrawal instead of a
        // gather.
        ProcurementPlan fromStock = ProcurementPlanner.plan(Map.of(planks, 18), Map.of(logs, 5),
                ForemanProcurementCatalogs.SURVIVAL_V1);
        assertEquals(ProcurementActionKind.WITHDRAW, fromStock.actions().get(0).kind());

        ResourceLocation diamond = new ResourceLocation("minecraft:diamond");
        // Diamond has no source in the survival catalog, so the plan is incomplete, holds no
        // actions and records why the item is blocked.
        ProcurementPlan blocked = ProcurementPlanner.plan(Map.of(diamond, 1), Map.of(),
                ForemanProcurementCatalogs.SURVIVAL_V1);
        assertFalse(blocked.complete());
        assertTrue(blocked.actions().isEmpty());
        assertTrue(blocked.blockedReasons().get(diamond).startsWith("no counted stock, executable recipe"));
    }

    @Test
    void aMissingToolIsReplacedByTheWoodenToolOfItsRule() {
        // Pickaxe and shovel tags map to the wooden tool; the hoe tag and an empty tag both give
        // null.
        assertEquals(new ResourceLocation("minecraft:wooden_pickaxe"), ForemanProcurementCoordinator.replacementTool(
                Optional.of(new ResourceLocation("minecraft:mineable/pickaxe"))));
        assertEquals(new ResourceLocation("minecraft:wooden_shovel"), ForemanProcurementCoordinator.replacementTool(
                Optional.of(new ResourceLocation("minecraft:mineable/shovel"))));
        assertNull(ForemanProcurementCoordinator.replacementTool(
                Optional.of(new ResourceLocation("minecraft:mineable/hoe"))));
        assertNull(ForemanProcurementCoordinator.replacementTool(Optional.empty()));
    }

    @Test
    void gatheringRefusesALogWithoutNearbyLeavesAsTimberConstruction() {
        try (TestHost host = new TestHost()) {
            ServerLevel level = host.level();
            host.command("/foremen summon builder");
            ForemanEntity builder = level.m_6443_(ForemanEntity.class, host.player.m_20191_().m_82400_(8.0),
                    foreman -> foreman.isOwnedBy(host.player.m_20148_())).get(0);
            // The log stands two blocks east of the Builder, inside the radius-10 work area
            // centred on the Builder.
            BlockPos log = builder.m_20183_().m_7918_(2, 0, 0);
            ProcurementAndCityJobsTest.set(level, log.m_123341_(), log.m_123342_(), log.m_123343_(), "minecraft:oak_log");
            ResourceLocation logId = new ResourceLocation("minecraft:oak_log");
            ForemanGatheringExecutor.Request request = new ForemanGatheringExecutor.Request(
                    logId, 1, logId, log, Optional.empty(), false);
            ForemanGatheringExecutor.WorkArea area = new ForemanGatheringExecutor.WorkArea(
                    host.player.m_20148_(), level.m_46472_(), builder.m_20183_(), 10);

            // With no leaves near it, the log is refused as unsafe timber construction rather than
            // mined.
            ForemanGatheringExecutor.StepResult bare = ForemanGatheringExecutor.step(level, builder, area, request,
                    ForemanGatheringExecutor.Progress.fresh(request), pos -> false);
            assertEquals(ForemanGatheringExecutor.Status.UNSAFE, bare.status());
            assertTrue(bare.detail().startsWith("Log source has no nearby loaded leaves"));

            // One block of leaves directly above the same log is enough for a fresh step of the
            // same request to start mining.
            ProcurementAndCityJobsTest.set(level, log.m_123341_(), log.m_123342_() + 1, log.m_123343_(), "minecraft:oak_leaves");
            ForemanGatheringExecutor.StepResult tree = ForemanGatheringExecutor.step(level, builder, area, request,
                    ForemanGatheringExecutor.Progress.fresh(request), pos -> false);
            assertEquals(ForemanGatheringExecutor.Status.MINING, tree.status());
        }
    }

    @Test
    void spawnCityBootstrapNeedsAnOperatorSponsor() {
        // With TestHost(false), 200 ticks pass and neither a city nor any foreman for the player
        // exists afterwards.
        try (TestHost host = new TestHost(false)) {
            host.tick(200);
            assertTrue(CivilizationSavedData.get(host.server).cities().isEmpty());
            assertTrue(ForemenSavedData.get(host.server).foremenFor(host.player.m_20148_()).isEmpty());
        }
    }

    @Test
    void deoppedSponsorPausesTheCityAndReleasesItsChunkTickets() {
        try (TestHost host = new TestHost()) {
            host.tick(200);
            SettlementProgressRecord progress = ProcurementAndCityJobsTest.foundersCity(host);
            BlockPos zone = progress.resourceZone();
            // Shifting block x and z right by 4 gives the chunk coordinates; the zone's chunk is
            // forced while the sponsor is an operator.
            assertTrue(ForgeChunkManager.isForced(host.level(), zone.m_123341_() >> 4, zone.m_123343_() >> 4));

            // A single tick after the operator status is removed is enough for the pause, its note
            // and the release of the chunk ticket.
            host.server.setOp(host.player.m_36316_(), false);
            host.tick(1);
            assertEquals(SettlementProgressPhase.PAUSED, progress.phase());
            assertEquals("The charter sponsor no longer has operator mutation authority.", progress.note());
            assertFalse(ForgeChunkManager.isForced(host.level(), zone.m_123341_() >> 4, zone.m_123343_() >> 4));
        }
    }

    @Test
    void livingCityProgressMenuRefusesAResourceZoneTooCloseToTheDepot() {
        try (TestHost host = new TestHost()) {
            host.tick(200);
            host.player.m_150109_().m_36054_(new ItemStack(
                    ForgeRegistries.ITEMS.getValue(new ResourceLocation("tideforge_foremen:engineer_multitool"))));
            host.player.m_150109_().f_35977_ = 1;
            // Uses the multitool to open the city progress menu for the Founders City founded by
            // the first 200 ticks.
            ServerPlayerGameMode.useItem(host.player, InteractionHand.MAIN_HAND);
            // Slot 19 is clicked with the player left where the host placed it, so the reply is
            // the range rule and the projection message never appears.
            ProcurementAndCityJobsTest.click(host, 19);
            assertTrue(host.chat().contains("Stand 48-240 horizontal blocks from the depot, within 96 vertical blocks."));
            assertFalse(host.chat().contains("Cyan projection marks the bounded resource zone"));
        }
    }
}
