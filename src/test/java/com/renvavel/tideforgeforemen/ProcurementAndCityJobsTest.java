package com.renvavel.tideforgeforemen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraftforge.common.world.ForgeChunkManager;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

class ProcurementAndCityJobsTest {
    static Block block(String id) {
        return ForgeRegistries.BLOCKS.getValue(new ResourceLocation(id));
    }

    static void set(ServerLevel level, int x, int y, int z, String id) {
        level.m_7731_(new BlockPos(x, y, z), block(id).m_49966_(), 3);
    }

    static int count(Container container, String item) {
        int total = 0;
        for (int slot = 0; slot < container.m_6643_(); slot++) {
            ItemStack stack = container.m_8020_(slot);
            if (!stack.m_41619_() && ForgeRegistries.ITEMS.getKey(stack.m_41720_()).toString().equals(item)) {
                total += stack.m_41613_();
            }
        }
        return total;
    }

    static void click(TestHost host, int slot) {
        host.player.f_36096_.m_150399_(slot, 0, ClickType.PICKUP, host.player);
    }

    static SettlementProgressRecord foundersCity(TestHost host) {
        return CivilizationSavedData.get(host.server).settlementProgress().stream().findFirst().orElseThrow();
    }

    /** The Founders City's first job, once its Builder mines the stone under its quarry's grass. */
    static BuildJob cityJobMiningItsQuarry(TestHost host) {
        host.tick(200);
        for (int x = 38; x <= 58; x++) {
            for (int z = -30; z <= -10; z++) set(host.level(), x, -62, z, "minecraft:stone");
        }
        BuildJob job = null;
        for (int i = 0; i < 3000 && (job == null || !job.supplyStatus().startsWith("Builder · Mining")); i++) {
            host.tick(1);
            job = foundersCity(host).activeJobId().flatMap(ForemenSavedData.get(host.server)::job).orElse(null);
        }
        return job;
    }

    /** Puts the stack in place of the Builder's stone pickaxe. */
    static void replaceStonePickaxe(ForemanEntity builder, ItemStack replacement) {
        for (int slot = 0; slot < builder.inventory().m_6643_(); slot++) {
            if (builder.inventory().m_8020_(slot).m_150930_(ForgeRegistries.ITEMS.getValue(new ResourceLocation("minecraft:stone_pickaxe")))) {
                builder.inventory().m_6836_(slot, replacement);
            }
        }
    }

    /** A townhouse quoted with its chest at 202 -54 0 holding 78 of its 82 planks, the crew beside it. */
    static Container townhouseFourPlanksShort(TestHost host) {
        ServerLevel level = host.level();
        // A raised floor far from spawn: the zone's 21-block projection must clear the world bottom,
        // and the crew must reach the zone within 3 blocks vertically.
        for (int x = 180; x <= 225; x++) {
            for (int z = -12; z <= 12; z++) set(level, x, -55, z, "minecraft:smooth_stone");
        }
        host.player.m_6021_(200, -54, 0);
        host.command("/foremen summon builder");
        host.command("/foremen summon engineer");
        set(level, 202, -54, 0, "minecraft:chest");
        set(level, 202, -54, 2, "minecraft:crafting_table");
        // The tree stands 8 blocks from the zone centre (212 -54 0), inside the work area of radius 10.
        set(level, 212, -54, 8, "minecraft:oak_log");
        set(level, 212, -53, 8, "minecraft:oak_leaves");
        assertEquals(1, host.command("/foremen quote tideforge_foremen:culture_townhouse 188 -54 -2 202 -54 0"));
        Container chest = (Container) level.m_7702_(new BlockPos(202, -54, 0));
        // 78 of the 82 planks are stocked: the crew must chop one log and craft it at the table.
        ItemStack planks = new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation("minecraft:oak_planks")), 64);
        chest.m_6836_(0, planks);
        chest.m_6836_(1, planks.m_255036_(14));
        return chest;
    }

    /** Ledger -> Command Hall -> Build Jobs: selects the job, sets the zone at 212 -54 0, authorizes supply. */
    static BuildJob authorizeSupply(TestHost host) {
        ServerPlayerGameMode.useItem(host.player, InteractionHand.MAIN_HAND);
        host.player.f_36096_.m_6366_(host.player, 24);
        click(host, 0);
        host.player.m_6021_(212, -54, 0);
        click(host, 11);
        click(host, 12);
        click(host, 12);
        host.player.m_6915_();
        host.player.m_6021_(205, -54, 0);
        BuildJob job = ForemenSavedData.get(host.server).jobsFor(host.player.m_20148_()).get(0);
        assertEquals(ForemanSupplyMode.AUTONOMOUS, job.supplyMode());
        return job;
    }

    // J18 procurement
    @Test
    void procurementGathersLogsCraftsPlanksAndDeliversToTheStockpile() {
        try (TestHost host = new TestHost()) {
            ServerLevel level = host.level();
            Container chest = townhouseFourPlanksShort(host);
            BuildJob job = authorizeSupply(host);

            for (int i = 0; i < 1200 && job.status() != ForemanJobStatus.QUOTED; i++) host.tick(1);

            assertEquals(82, count(chest, "minecraft:oak_planks"));
            assertEquals(0, count(chest, "minecraft:oak_log"));
            assertEquals(ForemanJobStatus.QUOTED, job.status());
            assertTrue(level.m_8055_(new BlockPos(212, -54, 8)).m_60795_());
            assertTrue(host.chat().contains("survival materials are complete"));
        }
    }

    // J18: a Builder that found no route to the zone tries the trip again at the retry; no survey failure is counted
    @Test
    void procurementRetriesATripThatFoundNoRouteWithoutASurveyFailure() {
        try (TestHost host = new TestHost()) {
            townhouseFourPlanksShort(host);
            ForemanRecord record = ForemenSavedData.get(host.server).foremenFor(host.player.m_20148_()).stream()
                    .filter(foreman -> foreman.specialty() == ForemanSpecialty.BUILDER).findFirst().orElseThrow();
            host.level().m_8791_(record.entityId()).m_6021_(194.5D, -54, 0.5D);
            wallInTheBuilder(host.level());
            BuildJob job = authorizeSupply(host);
            host.tick(100);
            assertEquals("No loaded physical route leg currently advances toward the selected resource zone.", job.supplyStatus());

            // The retry comes 200 ticks after the failed trip; the Builder, still walled in, finds no route again.
            host.tick(120);
            assertEquals("No loaded physical route leg currently advances toward the selected resource zone.", job.supplyStatus());
            assertEquals(0, job.resourceFailureCount());
        }
    }

    /** Bedrock walls and roof around the cell at 194 -54 0. */
    static void wallInTheBuilder(ServerLevel level) {
        for (int x = 193; x <= 195; x++) {
            for (int z = -1; z <= 1; z++) {
                for (int y = -54; y <= -52; y++) if (x != 194 || z != 0 || y == -52) set(level, x, y, z, "minecraft:bedrock");
            }
        }
    }

    // J29 spawn-city bootstrap
    @Test
    void spawnCityBootstrapFoundsTheFoundersCityNearSpawn() {
        try (TestHost host = new TestHost()) {
            host.tick(200);
            CivilizationSavedData civilization = CivilizationSavedData.get(host.server);
            MajorCityRecord city = civilization.cities().stream()
                    .filter(candidate -> candidate.name().equals(SpawnCityBootstrap.CITY_NAME)).findFirst().orElseThrow();
            SettlementProgressRecord progress = civilization.settlementProgress(city.id()).orElseThrow();
            assertTrue(progress.enabled());
            assertEquals(host.player.m_20148_(), progress.sponsorId());
            BlockPos depot = progress.depot();
            ServerLevel level = host.level();
            assertTrue(level.m_7702_(depot) instanceof BarrelBlockEntity barrel
                    && barrel.m_7770_().getString().equals("Foreman Founding Depot"));
            assertTrue(level.m_8055_(depot.m_122029_()).m_60713_(block("minecraft:crafting_table")));
            assertTrue(level.m_8055_(depot.m_122024_()).m_60713_(block("minecraft:furnace")));
            assertTrue(ForemanProcurementPolicy.validZone(depot, progress.resourceZone()));
            List<ForemanSpecialty> crew = ForemenSavedData.get(host.server).foremenFor(host.player.m_20148_()).stream()
                    .map(ForemanRecord::specialty).sorted().toList();
            assertEquals(List.of(ForemanSpecialty.BUILDER, ForemanSpecialty.ENGINEER), crew);
            assertTrue(host.chat().contains("Founders City is active"));
        }
    }

    // J30 settlement progression
    @Test
    void settlementProgressionClearsASurveyedDistrictAndStartsItsBuildJob() {
        try (TestHost host = new TestHost()) {
            ServerLevel level = host.level();
            // A meadow of poppies around spawn (the founders' camp plot at 0 -60 -20 stays clear),
            // with real stone under the turf where the founders' resource zone will be chosen.
            for (int x = -48; x <= 48; x++) {
                for (int z = -68; z <= 28; z++) {
                    boolean camp = Math.abs(x) < 6 && Math.abs(z + 20) < 6;
                    if (!camp && !(x >= 38 && z >= -30 && z <= -10)) set(level, x, -60, z, "minecraft:poppy");
                }
            }
            for (int x = 38; x <= 58; x++) {
                for (int z = -30; z <= -10; z++) {
                    set(level, x, -63, z, "minecraft:stone");
                    set(level, x, -62, z, "minecraft:stone");
                }
            }
            host.tick(201);
            SettlementProgressRecord progress = foundersCity(host);
            assertEquals(SettlementProgressPhase.CLEARING, progress.phase());
            // Unhindered the clearing takes 186 ticks; the guild masters' and the city Engineer's random
            // routines can stand them on the poppies, and the Builder waits (up to 598 ticks in 200 runs).
            for (int i = 0; i < 1000 && progress.activeJobId().isEmpty(); i++) host.tick(1);

            assertEquals(SettlementProgressPhase.PROCURING, progress.phase());
            BuildJob job = ForemenSavedData.get(host.server).job(progress.activeJobId().orElseThrow()).orElseThrow();
            for (PlannedBlock planned : job.plan()) {
                assertFalse(level.m_8055_(planned.position()).m_60713_(block("minecraft:poppy")));
            }
            assertTrue(count(MaterialAccess.container(level, progress.depot()), "minecraft:poppy") > 0);
            assertEquals(progress.depot(), job.supply());
            assertEquals(ForemanSupplyMode.AUTONOMOUS, job.supplyMode());
            assertTrue(SettlementProgressionCoordinator.isCharteredJob(host.server, job));
            BlockPos zone = progress.resourceZone();
            assertTrue(ForgeChunkManager.isForced(level, zone.m_123341_() >> 4, zone.m_123343_() >> 4));
            assertTrue(ForgeChunkManager.isForced(level, job.anchor().m_123341_() >> 4, job.anchor().m_123343_() >> 4));
        }
    }

    // J30: a poppy with a player standing on it is waited for; the half-cleared district is not given up
    @Test
    void cityClearingWaitsForAPlayerStandingOnTheDistrict() {
        try (TestHost host = new TestHost()) {
            ServerLevel level = host.level();
            for (int x = -3; x <= 3; x++) {
                for (int z = -11; z <= -5; z++) set(level, x, -60, z, "minecraft:poppy");
            }
            for (int x = 38; x <= 58; x++) {
                for (int z = -30; z <= -10; z++) set(level, x, -62, z, "minecraft:stone");
            }
            host.tick(201);
            SettlementProgressRecord progress = foundersCity(host);
            BlockPos anchor = progress.pendingAnchor().orElseThrow();
            host.player.m_6021_(0.5, -60, -7.5);
            host.tick(600);
            // It clears round the player and waits: the district is not given up for another site.
            assertEquals(Optional.of(anchor), progress.pendingAnchor());
            assertTrue(level.m_8055_(new BlockPos(0, -60, -8)).m_60713_(block("minecraft:poppy")));
            host.player.m_6021_(0.5, -60, 0.5);
            for (int i = 0; i < 1000 && progress.activeJobId().isEmpty(); i++) host.tick(1);
            BuildJob job = ForemenSavedData.get(host.server).job(progress.activeJobId().orElseThrow()).orElseThrow();
            assertEquals(anchor, job.anchor());
        }
    }

    // J30: a chartered Builder caught mid-jump up its quarry stair finishes the step
    @Test
    void cityBuilderClimbsItsQuarryStairWithoutBeingPulledBack() {
        try (TestHost host = new TestHost()) {
            ServerLevel level = host.level();
            host.tick(200);
            for (int x = 38; x <= 58; x++) {
                for (int z = -30; z <= -10; z++) {
                    set(level, x, -63, z, "minecraft:stone");
                    set(level, x, -62, z, "minecraft:stone");
                }
            }
            SettlementProgressRecord progress = foundersCity(host);
            for (int i = 0; i < 2000 && progress.activeJobId().isEmpty(); i++) host.tick(1);
            BuildJob job = ForemenSavedData.get(host.server).job(progress.activeJobId().orElseThrow()).orElseThrow();
            // The depot holds the whole bill (198 cobblestone); the Builder fetches a load for the build.
            ResourceLocation cobblestoneId = new ResourceLocation("minecraft:cobblestone");
            ItemStack cobblestone = new ItemStack(ForgeRegistries.ITEMS.getValue(cobblestoneId), 64);
            Container depot = MaterialAccess.container(level, progress.depot());
            for (int slot = 0; slot < 4; slot++) depot.m_6836_(slot, cobblestone.m_255036_(slot < 3 ? 64 : 6));
            ForemanEntity builder = (ForemanEntity) level.m_8791_(job.foremanId());
            for (int i = 0; i < 3000 && MaterialAccess.countInventory(builder, cobblestoneId) == 0; i++) host.tick(1);

            // Loaded, it stands in a pit two blocks deep in the quarry: it cuts a stair and jumps up two steps.
            set(level, 48, -61, -20, "minecraft:air");
            set(level, 48, -62, -20, "minecraft:air");
            builder.m_6021_(48.5, -62, -19.5);
            for (int i = 0; i < 100; i++) {
                host.tick(1);
                assertFalse(job.lastError().startsWith("Builder is physically returning"), job.lastError());
            }
            assertEquals(-60.0, builder.m_20186_());
            assertEquals(ForemanJobStatus.RUNNING, job.status());
        }
    }

    // J30: a city Builder whose centre passes the rim of its quarry pit still stands on the rim
    @Test
    void cityBuilderSteppingDownIntoItsPitIsNotWalkedBack() {
        try (TestHost host = new TestHost()) {
            ServerLevel level = host.level();
            BuildJob job = cityJobMiningItsQuarry(host);
            ForemanEntity builder = (ForemanEntity) level.m_8791_(job.foremanId());
            // A pit one block deep east of the rim at x = 47; the Builder's centre is over the pit.
            for (int z = -21; z <= -19; z++) set(level, 48, -61, z, "minecraft:air");
            builder.m_6021_(48.1, -60, -19.5);
            for (int i = 0; i < 20; i++) {
                host.tick(1);
                assertFalse(job.supplyStatus().startsWith("Builder is physically leaving temporary support"));
            }
        }
    }

    // J30: a city Builder leaves its pickaxe the uses that a stair out of its quarry takes
    @Test
    void cityBuilderStopsGatheringWithAPickaxeDownToItsEgressReserve() {
        try (TestHost host = new TestHost()) {
            ServerLevel level = host.level();
            BuildJob job = cityJobMiningItsQuarry(host);
            ForemanEntity builder = (ForemanEntity) level.m_8791_(job.foremanId());
            // Its pickaxe is a wooden one, the kind it would craft, one use above the reserve.
            ResourceLocation woodenPickaxe = new ResourceLocation("minecraft:wooden_pickaxe");
            ItemStack pickaxe = new ItemStack(ForgeRegistries.ITEMS.getValue(woodenPickaxe));
            pickaxe.m_41784_().m_128405_("Damage", pickaxe.m_41776_() - SurvivalGatheringPolicy.EGRESS_TOOL_RESERVE - 1);
            replaceStonePickaxe(builder, pickaxe);
            for (int i = 0; i < 2000 && job.maintenanceTool().isEmpty(); i++) host.tick(1);
            assertEquals(SurvivalGatheringPolicy.EGRESS_TOOL_RESERVE, pickaxe.m_41776_() - pickaxe.m_41773_());
            // The worn pickaxe does not count as the replacement that is owed, past the 200-tick retry.
            for (int i = 0; i < 250; i++) {
                host.tick(1);
                assertEquals(Optional.of(woodenPickaxe), job.maintenanceTool(), job.supplyStatus());
            }
        }
    }

    // J30: a camp moved to a tree for the logs of a replacement tool stands at the foot of its trunk
    @Test
    void cityCampMovedToATreeStandsAtTheFootOfItsTrunk() {
        try (TestHost host = new TestHost()) {
            ServerLevel level = host.level();
            BuildJob job = cityJobMiningItsQuarry(host);
            // The Builder loses its pickaxe; the only wood is a tree four logs tall outside the camp's reach.
            ForemanEntity builder = (ForemanEntity) level.m_8791_(job.foremanId());
            replaceStonePickaxe(builder, ItemStack.f_41583_);
            BlockPos zone = job.resourceZone();
            BlockPos tree = new BlockPos(zone.m_123341_() + 12, -60, zone.m_123343_());
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    for (int y = -58; y <= -57; y++) set(level, tree.m_123341_() + dx, y, tree.m_123343_() + dz, "minecraft:oak_leaves");
                }
            }
            set(level, tree.m_123341_(), -56, tree.m_123343_(), "minecraft:oak_leaves");
            for (int y = -60; y <= -57; y++) set(level, tree.m_123341_(), y, tree.m_123343_(), "minecraft:oak_log");
            for (int i = 0; i < 4000 && job.resourceZone().equals(zone); i++) host.tick(1);
            assertEquals(tree, job.resourceZone(), job.supplyStatus());
        }
    }

    // J25 Living City Progress
    @Test
    void livingCityProgressMenuPausesAndReEnablesTheCharter() {
        try (TestHost host = new TestHost()) {
            host.tick(200);
            host.player.m_150109_().m_36054_(new ItemStack(
                    ForgeRegistries.ITEMS.getValue(new ResourceLocation("tideforge_foremen:engineer_multitool"))));
            host.player.m_150109_().f_35977_ = 1;
            ServerPlayerGameMode.useItem(host.player, InteractionHand.MAIN_HAND);
            assertNotNull(host.player.f_36096_);
            assertEquals("Selected · " + SpawnCityBootstrap.CITY_NAME,
                    host.player.f_36096_.m_38853_(9).m_7993_().m_41786_().getString());

            click(host, 23);
            SettlementProgressRecord progress = foundersCity(host);
            assertFalse(progress.enabled());
            assertTrue(progress.note().startsWith("Sponsor paused the city program"));

            click(host, 22);
            assertFalse(progress.enabled());
            click(host, 22);
            assertTrue(progress.enabled());
            assertTrue(host.chat().contains("Living-city progression enabled."));
        }
    }
}
