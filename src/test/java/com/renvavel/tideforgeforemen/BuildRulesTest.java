/*
 * Checks the refusals and limits around build jobs, reusing the site setup, shield quote and tick
 * helpers from BuildJobsTest. Most tests send commands or click menu slots, then read both the
 * returned result and the chat text: a refused command returns 0 and explains the reason in chat.
 * One test calls the preview sampling and the packet codec directly, without a TestHost.
 */
package com.renvavel.tideforgeforemen;

import static com.renvavel.tideforgeforemen.BuildJobsTest.X;
import static com.renvavel.tideforgeforemen.BuildJobsTest.Y;
import static com.renvavel.tideforgeforemen.BuildJobsTest.Z;
import static com.renvavel.tideforgeforemen.BuildJobsTest.SHIELD_QUOTE;
import static com.renvavel.tideforgeforemen.BuildJobsTest.COBBLESTONE;
import static com.renvavel.tideforgeforemen.BuildJobsTest.onlyJob;
import static com.renvavel.tideforgeforemen.BuildJobsTest.site;
import static com.renvavel.tideforgeforemen.BuildJobsTest.tickUntil;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

/** Rules and refusals under the build-job commands, director, planner, ledger and preview. */
class BuildRulesTest {
    /**
     * Looks up a block by its path in the minecraft namespace.
     */
    static Block block(String id) {
        return ForgeRegistries.BLOCKS.getValue(new ResourceLocation("minecraft", id));
    }

    @Test
    void quotesAndStartsAreRefusedOnBadSitesWordsAndMissingMaterials() {
        try (TestHost host = new TestHost()) {
            // Ten cobblestone against a 66-block bill means a valid quote is 56 short.
            site(host, 10);
            // The stockpile at X+2 lies 28 blocks in x from the anchor at X+30, beyond the
            // 16-block limit.
            assertEquals(0, host.command("/foremen quote tideforge_foremen:concealed_spawn_shield "
                    + (X + 30) + " " + Y + " " + Z + " " + (X + 2) + " " + Y + " " + Z));
            assertTrue(host.chat().contains("Quote rejected: Survival stockpile marker must be within 16 blocks of the anchor"));
            // Dirt at this cell fills a target cell of the shell, so the quote is refused and
            // names the position.
            host.level().m_7731_(new BlockPos(X + 6, Y + 2, Z + 6), block("dirt").m_49966_(), 3);
            assertEquals(0, host.command(SHIELD_QUOTE));
            assertTrue(host.chat().contains("Quote rejected: Target is occupied at " + (X + 6) + " " + (Y + 2) + " " + (Z + 6)));
            host.level().m_7731_(new BlockPos(X + 6, Y + 2, Z + 6), block("air").m_49966_(), 3);

            // A quote short of materials is kept and lists them; starting it waits for them.
            assertEquals(1, host.command(SHIELD_QUOTE));
            assertTrue(host.chat().contains("Still missing: 56x minecraft:cobblestone"));
            BuildJob job = onlyJob(host);
            assertEquals(0, host.command("/foremen start zzzz confirm"));
            assertTrue(host.chat().contains("No unique owned job matches zzzz"));
            // Starting short of materials returns 0, but it still moves the job from QUOTED to
            // WAITING_MATERIALS.
            assertEquals(0, host.command("/foremen start " + job.shortId() + " confirm"));
            assertEquals(ForemanJobStatus.WAITING_MATERIALS, job.status());
            assertTrue(host.chat().contains("Missing: 56x minecraft:cobblestone"));
            // Resume refuses a job in WAITING_MATERIALS and names that status.
            assertEquals(0, host.command("/foremen resume " + job.shortId()));
            assertTrue(host.chat().contains("Job is not resumable from WAITING_MATERIALS"));
        }
    }

    @Test
    void noMoreThanThreeJobsRunAtOnce() {
        try (TestHost host = new TestHost()) {
            // Each job needs a Foreman of its own: recruit one beside each site.
            for (int i = 0; i < 4; i++) {
                // Sites are 12 blocks apart in x, with one Foreman each. Every job is creative, so
                // materials can't be why the fourth start is refused.
                host.player.m_6021_(X + 12 * i + 0.5D, Y, Z + 0.5D);
                host.tick(1);
                assertEquals(1, host.command("/foremen summon builder"));
                assertEquals(1, host.command("/foremen mode creative"));
                assertEquals(1, host.command("/foremen quote tideforge_foremen:concealed_spawn_shield "
                        + (X + 12 * i) + " " + Y + " " + (Z + 6) + " " + X + " " + Y + " " + Z));
            }
            List<BuildJob> jobs = ForemenSavedData.get(host.server).jobsFor(host.player.m_20148_());
            for (int i = 0; i < 3; i++) assertEquals(1, host.command("/foremen start " + jobs.get(i).shortId() + " confirm"));
            // The limit counts active jobs across the server, so the fourth job is refused even
            // though it has its own Foreman and a valid quote.
            assertEquals(0, host.command("/foremen start " + jobs.get(3).shortId() + " confirm"));
            assertTrue(host.chat().contains("Server already has three active Foremen jobs"));
            assertEquals(ForemanJobStatus.QUOTED, jobs.get(3).status());
        }
    }

    @Test
    void conflictsBlockTheBuildAndSurviveTheRevert() {
        try (TestHost host = new TestHost()) {
            site(host, 0);
            host.command("/foremen mode creative");
            host.command(SHIELD_QUOTE);
            BuildJob job = onlyJob(host);
            host.command("/foremen start " + job.shortId() + " confirm");
            while (job.cursor() < 3) host.tick(4);
            // The player fills the next planned cell and changes one already placed.
            BlockPos next = job.current().position();
            // With at least three cells built, plan index 0 is already placed, and next is the
            // cell the job would place now.
            BlockPos placed = job.plan().get(0).position();
            // The planned block placed into next from outside the job blocks the build there. The
            // dirt at index 0 changes a cell the job already placed.
            host.level().m_7731_(next, block("cobblestone").m_49966_(), 3);
            host.level().m_7731_(placed, block("dirt").m_49966_(), 3);
            tickUntil(host, job, ForemanJobStatus.BLOCKED, 40);
            assertTrue(host.chat().contains("Build conflict at " + next.m_123341_() + " " + next.m_123342_() + " " + next.m_123343_()
                    + ": the planned block was placed outside this job"));
            // built records how far the job got, so the loop below checks each placed cell except
            // index 0.
            int built = job.cursor();
            assertEquals(1, host.command("/foremen revert " + job.shortId() + " confirm"));
            tickUntil(host, job, ForemanJobStatus.REVERTED, 200);
            // Exactly one conflict is recorded. Revert leaves the dirt at index 0 and the outside
            // cobblestone at next in place.
            assertEquals(1, job.conflicts());
            assertTrue(host.level().m_8055_(placed).m_60713_(block("dirt")), "the changed block is preserved");
            assertTrue(host.level().m_8055_(next).m_60713_(block("cobblestone")), "the player's own block stays");
            for (int i = 1; i < built; i++) assertTrue(host.level().m_8055_(job.plan().get(i).position()).m_60795_());
        }
    }

    @Test
    void aJobPausesWhenItsOwnerIsNoLongerAnOperator() {
        try (TestHost host = new TestHost()) {
            site(host, 66);
            host.command(SHIELD_QUOTE);
            BuildJob job = onlyJob(host);
            host.command("/foremen start " + job.shortId() + " confirm");
            // Operator status is dropped after the start. Within two 4-tick steps the job must be
            // PAUSED with cursor 0, so nothing was placed.
            host.server.setOp(host.player.m_36316_(), false);
            tickUntil(host, job, ForemanJobStatus.PAUSED, 8);
            assertTrue(host.chat().contains("World mutation paused: the owner must be an operator"));
            assertEquals(0, job.cursor());
        }
    }

    @Test
    void plannerKeepsCreativeMaterialsAndStockpilesForOperators() {
        try (TestHost host = new TestHost()) {
            ForemanEntity foreman = site(host, 0);
            // Operator status is removed before the planner opens, so each privileged choice below
            // is refused.
            host.server.setOp(host.player.m_36316_(), false);
            BlockPos chestAhead = new BlockPos(X, Y + 1, Z + 3);
            host.level().m_7731_(chestAhead.m_7495_(), block("cobblestone").m_49966_(), 3);
            host.level().m_7731_(chestAhead, block("barrel").m_49966_(), 3);
            host.player.m_7678_(X + 0.5D, Y, Z + 0.5D, 0.0F, 0.0F);
            assertTrue(ForemanPlanner.openNearest(host.player));
            var menu = host.player.f_36096_;
            // Slot 2 asks for creative mode, and after the refusal the Foreman stays in SURVIVAL.
            menu.m_150399_(2, 0, ClickType.PICKUP, host.player);
            assertTrue(host.chat().contains("Creative-material Foremen are restricted to server operators."));
            assertEquals(ForemanWorkMode.SURVIVAL, foreman.workMode());
            // The stockpile choice in slot 21 is also refused, and its label keeps Choose instead
            // of Selected.
            menu.m_150399_(21, 0, ClickType.PICKUP, host.player);
            assertTrue(host.chat().contains("External stockpiles are operator-only"));
            assertEquals("Choose · Use targeted stockpile", menu.m_38853_(21).m_7993_().m_41786_().getString());
            // Icons never leave the planner.
            menu.m_150399_(9, 0, ClickType.PICKUP, host.player);
            assertTrue(menu.getCarried().m_41619_());
        }
    }

    @Test
    void previewSamplingAndPacketsStayWithinTheRenderCap() {
        // Thins 3000 indexes to exactly MAX_RENDERED_BLOCKS, keeping the first (0) and the last
        // (2999).
        int[] sampled = BlueprintPreviewPolicy.sampledIndexes(3000);
        assertEquals(BlueprintPreviewPolicy.MAX_RENDERED_BLOCKS, sampled.length);
        assertEquals(0, sampled[0]);
        assertEquals(2999, sampled[sampled.length - 1]);
        // A count within the cap gives back every index in order, and zero gives an empty array.
        assertArrayEquals(new int[] {0, 1, 2}, BlueprintPreviewPolicy.sampledIndexes(3));
        assertEquals(0, BlueprintPreviewPolicy.sampledIndexes(0).length);

        var block = new BlueprintPreviewPacket.PreviewBlock(new BlockPos(1, 2, 3), COBBLESTONE, true);
        var packet = new BlueprintPreviewPacket(false, new ResourceLocation("minecraft", "overworld"), "Shell",
                5, 4, 1, new BlockPos(0, 0, 0), new BlockPos(4, 2, 4), List.of(block));
        FriendlyByteBuf buffer = new FriendlyByteBuf();
        // Encoding and then decoding must give a packet equal to the original.
        BlueprintPreviewPacket.encode(packet, buffer);
        assertEquals(packet, BlueprintPreviewPacket.decode(buffer));
        // The constructor rejects a block list one over the render cap.
        assertThrows(IllegalArgumentException.class, () -> new BlueprintPreviewPacket(false,
                packet.dimension(), "Huge", 2000, 2000, 0, BlockPos.f_121853_, BlockPos.f_121853_,
                Collections.nCopies(BlueprintPreviewPolicy.MAX_RENDERED_BLOCKS + 1, block)));
        // The buffer repeats the packet's leading flag, dimension and name, then writes -1 in the
        // next number field, which decode rejects.
        FriendlyByteBuf negative = new FriendlyByteBuf();
        negative.writeBoolean(false);
        negative.m_130085_(packet.dimension());
        negative.m_130072_("Bad", 160);
        negative.m_130130_(-1);
        assertThrows(IllegalArgumentException.class, () -> BlueprintPreviewPacket.decode(negative));
    }

    @Test
    void ledgerResourceZoneMustLieAwayFromTheSiteBeforeAutonomousSupply() {
        try (TestHost host = new TestHost()) {
            site(host, 0);
            host.command(SHIELD_QUOTE);
            BuildJob job = onlyJob(host);
            ForemanJobMenu.open(host.player);
            var menu = host.player.f_36096_;
            // The first click on slot 11 uses the player's spot beside the site, which is too
            // close to the anchor, so it is refused.
            menu.m_150399_(11, 0, ClickType.PICKUP, host.player);
            assertTrue(host.chat().contains("Choose a zone 24..256 horizontal blocks from the build anchor."));
            // Flying 10 blocks up keeps the 21-block zone cube above the bottom of the world.
            host.player.m_6021_(X + 40.5D, Y + 10, Z + 3.5D);
            // From X+40.5, Z+3.5 the offset to the anchor at X+6, Z+6 is 34 in x and 3 in z, which
            // is inside 24..256. The zone becomes the player's block cell.
            menu.m_150399_(11, 0, ClickType.PICKUP, host.player);
            assertEquals(new BlockPos(X + 40, Y + 10, Z + 3), job.resourceZone());
            // Autonomous supply in slot 12 takes two clicks, and with no materials the job then
            // waits in WAITING_MATERIALS.
            menu.m_150399_(12, 0, ClickType.PICKUP, host.player);
            menu.m_150399_(12, 0, ClickType.PICKUP, host.player);
            assertEquals(ForemanSupplyMode.AUTONOMOUS, job.supplyMode());
            assertEquals(ForemanJobStatus.WAITING_MATERIALS, job.status());
            // A single click on slot 13 sets the job back to MANUAL supply.
            menu.m_150399_(13, 0, ClickType.PICKUP, host.player);
            assertEquals(ForemanSupplyMode.MANUAL, job.supplyMode());
        }
    }

}
