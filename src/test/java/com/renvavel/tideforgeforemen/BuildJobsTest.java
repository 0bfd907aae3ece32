/*
 * Runs build jobs end to end inside a TestHost. site() moves the player off spawn, recruits a
 * builder and stocks a chest, and each test then quotes a blueprint, starts it and ticks until the
 * job reaches a target status. Jobs are read back from ForemenSavedData by the player's UUID.
 * Commands, planner slot clicks and ledger slot clicks all change that same BuildJob, so the test
 * can check status and cursor after each of them.
 */
package com.renvavel.tideforgeforemen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

/** J11 job commands, J17 build work on server ticks, J20 planner, J21 job ledger, J36 preview. */
class BuildJobsTest {
    /**
     * The same id is looked up as an item to stock the chest and as a block to check placed cells.
     */
    static final ResourceLocation COBBLESTONE = new ResourceLocation("minecraft", "cobblestone");
    // Away from spawn (and its guild seeding) on the flat world; the Foreman is recruited beside the player.
    static final int X = 100, Y = -60, Z = 100;
    /**
     * The chest sits on the stockpile coordinates used in SHIELD_QUOTE, three blocks east and two
     * north of the player.
     */
    static final BlockPos CHEST = new BlockPos(X + 3, Y, Z - 2);
    // concealed_spawn_shield: a 5x3x5 cobblestone shell (66 blocks) around this anchor.
    static final String SHIELD_QUOTE = "/foremen quote tideforge_foremen:concealed_spawn_shield "
            + (X + 6) + " " + Y + " " + (Z + 6) + " " + (X + 3) + " " + Y + " " + (Z - 2);

    /** Moves the player off spawn, recruits a builder and stocks a chest beside it with cobblestone. */
    static ForemanEntity site(TestHost host, int cobblestone) {
        // A tick runs between the move and the summon, so the builder is recruited at this spot.
        host.player.m_6021_(X + 0.5D, Y, Z + 0.5D);
        host.tick(1);
        assertEquals(1, host.command("/foremen summon builder"));
        host.level().m_7731_(CHEST, Blocks.f_50087_.m_49966_(), 3);
        Container chest = (Container) host.level().m_7702_(CHEST);
        // Fills consecutive slots with stacks of at most 64. For 66, slot 0 gets 64 and slot 1
        // gets 2. For 0 the loop never runs and the chest stays empty.
        for (int slot = 0; cobblestone > 0; slot++, cobblestone -= 64) {
            chest.m_6836_(slot, new ItemStack(ForgeRegistries.ITEMS.getValue(COBBLESTONE), Math.min(64, cobblestone)));
        }
        // Takes the first ForemanEntity in a box built from the player's bounds and 8.0D. The
        // predicate accepts any match, and get(0) throws if none is found nearby.
        return host.level().m_6443_(ForemanEntity.class, host.player.m_20191_().m_82400_(8.0D), f -> true).get(0);
    }

    /**
     * Fails unless the player owns exactly one job, so each caller must have made exactly one
     * successful quote.
     */
    static BuildJob onlyJob(TestHost host) {
        List<BuildJob> jobs = ForemenSavedData.get(host.server).jobsFor(host.player.m_20148_());
        assertEquals(1, jobs.size());
        return jobs.get(0);
    }

    static int count(Container container) {
        int total = 0;
        // Adds the stack sizes of every slot whatever the item, so stray items would count too.
        for (int i = 0; i < container.m_6643_(); i++) total += container.m_8020_(i).m_41613_();
        return total;
    }

    /**
     * Counts plan steps whose cell now holds cobblestone. Cells outside the plan are never read,
     * so for the shield this gives 66 when the build is complete and 0 after a full revert.
     */
    static long cobblestoneIn(TestHost host, BuildJob job) {
        return job.plan().stream().filter(step -> host.level().m_8055_(step.position()).m_60713_(
                ForgeRegistries.BLOCKS.getValue(COBBLESTONE))).count();
    }

    static void tickUntil(TestHost host, BuildJob job, ForemanJobStatus status, int maxTicks) {
        // Advances four ticks at a time and stops once the status matches, so maxTicks 40 allows
        // at most ten steps. On failure the message is job.lastError().
        for (int t = 0; t < maxTicks && job.status() != status; t += 4) host.tick(4);
        assertEquals(status, job.status(), job.lastError());
    }

    // J11 job commands
    @Test
    void jobCommandsQuoteStartPauseResumeReassignCancelAndRevert() {
        try (TestHost host = new TestHost()) {
            // A stock of 66 exactly covers the shield's 66-block bill, so the quote is accepted
            // with nothing missing.
            site(host, 66);
            assertEquals(1, host.command(SHIELD_QUOTE));
            BuildJob job = onlyJob(host);
            assertEquals(ForemanJobStatus.QUOTED, job.status());
            assertTrue(host.chat().contains("Quote " + job.shortId() + " · Concealed Spawn Shield · 66 blocks"));
            String id = job.shortId();
            assertEquals(1, host.command("/foremen jobs"));
            assertTrue(host.chat().contains(id + " · QUOTED · 0/66 · Concealed Spawn Shield · survival"));

            // A final word other than confirm is refused with a hint, and the job stays QUOTED.
            assertEquals(0, host.command("/foremen start " + id + " yes"));
            assertTrue(host.chat().contains("Type the final word exactly as: confirm"));
            assertEquals(ForemanJobStatus.QUOTED, job.status());
            assertEquals(1, host.command("/foremen start " + id + " confirm"));
            assertEquals(ForemanJobStatus.RUNNING, job.status());
            // Reassigning is refused while the job is RUNNING. The same command succeeds below
            // once the job is PAUSED.
            assertEquals(0, host.command("/foremen reassign " + id));
            assertTrue(host.chat().contains("Pause or cancel the job before reassigning it"));
            host.tick(40);
            assertEquals(1, host.command("/foremen pause " + id));
            assertEquals(ForemanJobStatus.PAUSED, job.status());
            // The cursor counts finished plan steps, so the same value twenty ticks later shows
            // the pause stopped placing.
            int placed = job.cursor();
            assertTrue(placed > 0, "the Foreman placed blocks before the pause");
            host.tick(20);
            assertEquals(placed, job.cursor(), "a paused job places nothing");
            assertEquals(1, host.command("/foremen reassign " + id));
            assertEquals(1, host.command("/foremen resume " + id));
            assertEquals(ForemanJobStatus.RUNNING, job.status());
            assertEquals(1, host.command("/foremen cancel " + id));
            assertEquals(ForemanJobStatus.CANCELLED, job.status());

            // Revert also needs the confirm word. It is accepted for a CANCELLED job and moves it
            // to REVERTING until later ticks undo the cells.
            assertEquals(1, host.command("/foremen revert " + id + " confirm"));
            assertEquals(ForemanJobStatus.REVERTING, job.status());
            tickUntil(host, job, ForemanJobStatus.REVERTED, 400);
            assertEquals(0, cobblestoneIn(host, job));
            // The job had pulled some of the 66 out of the chest before cancelling, so the total
            // returns to 66 only if revert puts back every removed block.
            assertEquals(66, count((Container) host.level().m_7702_(CHEST)), "the removed blocks are back in the chest");
            assertTrue(host.chat().contains("Foremen job " + id + " · Revert finished with 0 preserved conflict(s)"));
        }
    }

    // J17 build jobs (survival)
    @Test
    void survivalBuildJobPlacesThePlanFromTheStockpileChest() {
        try (TestHost host = new TestHost()) {
            ForemanEntity foreman = site(host, 66);
            host.command(SHIELD_QUOTE);
            BuildJob job = onlyJob(host);
            host.command("/foremen start " + job.shortId() + " confirm");
            tickUntil(host, job, ForemanJobStatus.COMPLETED, 800);
            assertEquals(66, cobblestoneIn(host, job));
            // With 66 cells placed and both the chest and the Foreman empty, every block went from
            // the chest into the world and none is left over.
            assertEquals(0, count((Container) host.level().m_7702_(CHEST)), "every block came from the chest");
            assertEquals(0, count(foreman.inventory()));
            assertTrue(host.chat().contains("Foremen job " + job.shortId() + " · Construction completed"));
            assertFalse(foreman.isWorking());
        }
    }

    // J17 build jobs (creative)
    @Test
    void creativeBuildJobPlacesThePlanWithoutMaterials() {
        try (TestHost host = new TestHost()) {
            // Nothing is stocked, so the build can complete only because creative mode skips
            // materials.
            site(host, 0);
            // The mode is set before quoting, and the quote already carries CREATIVE, as the next
            // assertion checks.
            assertEquals(1, host.command("/foremen mode creative"));
            host.command(SHIELD_QUOTE);
            BuildJob job = onlyJob(host);
            assertEquals(ForemanWorkMode.CREATIVE, job.workMode());
            assertTrue(host.chat().contains("Blueprint bill (creative mode ignores): 66x minecraft:cobblestone"));
            assertEquals(1, host.command("/foremen start " + job.shortId() + " confirm"));
            tickUntil(host, job, ForemanJobStatus.COMPLETED, 800);
            assertEquals(66, cobblestoneIn(host, job));
        }
    }

    // J17: the Foreman reaches from its eyes, so the cottage ridge, 7 above its feet on the floor, is placed
    // and reverted
    @Test
    void creativeCottageJobPlacesAndRevertsItsRoofRidge() {
        try (TestHost host = new TestHost()) {
            site(host, 0);
            host.command("/foremen mode creative");
            host.command("/foremen quote tideforge_foremen:generated/cottage/mediterranean/layout_1/palette_2 "
                    + (X + 8) + " " + Y + " " + (Z + 8) + " " + (X + 3) + " " + Y + " " + (Z - 2));
            BuildJob job = onlyJob(host);
            host.command("/foremen start " + job.shortId() + " confirm");
            // The bound is 4000 ticks, ten times the shield's revert bound, because the plan holds
            // 198 cobblestone cells.
            tickUntil(host, job, ForemanJobStatus.COMPLETED, 4000);
            assertEquals(198, cobblestoneIn(host, job));
            host.command("/foremen revert " + job.shortId() + " confirm");
            tickUntil(host, job, ForemanJobStatus.REVERTED, 4000);
            assertEquals(0, cobblestoneIn(host, job));
        }
    }

    // J20 Foreman Planner
    @Test
    void plannerQuotesTheChosenBlueprintSiteRotationAndStockpile() {
        try (TestHost host = new TestHost()) {
            site(host, 0);
            // A barrel at eye height straight ahead (south) is the targeted stockpile.
            BlockPos barrel = new BlockPos(X, Y + 1, Z + 3);
            host.level().m_7731_(barrel.m_7495_(), ForgeRegistries.BLOCKS.getValue(COBBLESTONE).m_49966_(), 3);
            host.level().m_7731_(barrel, Blocks.f_50618_.m_49966_(), 3);
            host.player.m_7678_(X + 0.5D, Y, Z + 0.5D, 0.0F, 0.0F);
            assertEquals(1, host.command("/foremen planner"));
            var menu = host.player.f_36096_;
            assertEquals("Selected · Concealed Spawn Shield", menu.m_38853_(9).m_7993_().m_41786_().getString());
            // The stockpile is chosen in slot 21 while the player still faces the barrel, so the
            // barrel stays the supply after the player moves.
            menu.m_150399_(21, 0, ClickType.PICKUP, host.player);
            menu.m_150399_(10, 0, ClickType.PICKUP, host.player);
            menu.m_150399_(6, 0, ClickType.PICKUP, host.player);
            // The player moves before the site click in slot 18, so the site comes from this spot.
            // With Z = 100, the feet z of 93.5 lies in block 93, which is the asserted anchor Z -
            // 7.
            host.player.m_6021_(X + 0.5D, Y, Z - 6.5D);
            menu.m_150399_(18, 0, ClickType.PICKUP, host.player);
            assertEquals("Selected · Use targeted stockpile", menu.m_38853_(21).m_7993_().m_41786_().getString());
            assertEquals("Selected · Culture Townhouse", menu.m_38853_(10).m_7993_().m_41786_().getString());
            // Slot 24 issues the quote from the selections. The empty barrel leaves 82 oak planks
            // missing, and the client then shows the Build Jobs ledger.
            menu.m_150399_(24, 0, ClickType.PICKUP, host.player);

            BuildJob job = onlyJob(host);
            assertEquals(new ResourceLocation("tideforge_foremen", "culture_townhouse"), job.blueprintId());
            assertEquals(BlueprintRotation.EAST, job.rotation());
            assertEquals(new BlockPos(X, Y, Z - 7), job.anchor());
            assertEquals(barrel, job.supply());
            assertTrue(host.chat().contains("Still missing: 82x minecraft:oak_planks"));
            assertEquals("Foreman Ledger · Build Jobs", menuTitle(host));
        }
    }

    /**
     * Returns an empty string when no client screen is open, so a missing screen fails the
     * comparison instead of throwing.
     */
    static String menuTitle(TestHost host) {
        return Minecraft.m_91087_().f_91080_ == null ? "" : Minecraft.m_91087_().f_91080_.m_96636_().getString();
    }

    // J21 Build Jobs ledger
    @Test
    void jobLedgerStartsPausesResumesCancelsAndRevertsTheSelectedJob() {
        try (TestHost host = new TestHost()) {
            site(host, 66);
            host.command(SHIELD_QUOTE);
            BuildJob job = onlyJob(host);
            ForemanJobMenu.open(host.player);
            var menu = host.player.f_36096_;
            assertTrue(menu.m_38853_(1).m_7993_().m_41786_().getString().startsWith("Selected · Concealed Spawn Shield"));
            // Start in slot 18 takes two clicks: the first only relabels the slot, and the second
            // starts the job.
            menu.m_150399_(18, 0, ClickType.PICKUP, host.player);
            assertEquals(ForemanJobStatus.QUOTED, job.status(), "the first click only asks for confirmation");
            assertEquals("Confirm start · click again", menu.m_38853_(18).m_7993_().m_41786_().getString());
            menu.m_150399_(18, 0, ClickType.PICKUP, host.player);
            assertEquals(ForemanJobStatus.RUNNING, job.status());
            host.tick(40);
            menu.m_150399_(19, 0, ClickType.PICKUP, host.player);
            assertEquals(ForemanJobStatus.PAUSED, job.status());
            menu.m_150399_(20, 0, ClickType.PICKUP, host.player);
            assertEquals(ForemanJobStatus.RUNNING, job.status());
            // Cancel in slot 21 and revert in slot 22 use the same two-click confirmation, so each
            // is clicked twice.
            menu.m_150399_(21, 0, ClickType.PICKUP, host.player);
            menu.m_150399_(21, 0, ClickType.PICKUP, host.player);
            assertEquals(ForemanJobStatus.CANCELLED, job.status());
            int placed = job.cursor();
            assertTrue(placed > 0);
            menu.m_150399_(22, 0, ClickType.PICKUP, host.player);
            menu.m_150399_(22, 0, ClickType.PICKUP, host.player);
            assertEquals(ForemanJobStatus.REVERTING, job.status());
            tickUntil(host, job, ForemanJobStatus.REVERTED, 400);
            assertEquals(0, cobblestoneIn(host, job));
            // After a click on slot 23, the second lore line of the summary in slot 0 carries the
            // REVERTED status.
            menu.m_150399_(23, 0, ClickType.PICKUP, host.player);
            assertTrue(menu.m_38853_(0).m_7993_().loreLines().get(1).getString().contains("REVERTED"));
        }
    }

    // J36 blueprint preview
    @Test
    void plannerPreviewReachesTheClientHud() {
        try (TestHost host = new TestHost()) {
            // Opening the planner alone sends the preview, with no click, for the blueprint it
            // opens on.
            site(host, 0);
            host.command("/foremen planner");
            String hud = Minecraft.m_91087_().describeScreen();
            assertTrue(hud.contains("hud: Foreman projection · Concealed Spawn Shield"), hud);
            assertTrue(hud.contains("hud: 66/66 loaded"), hud);
            assertTrue(hud.contains("hud: Green · site clear"), hud);
            // After the player's m_6915_ call, the projection line must be gone from the HUD.
            host.player.m_6915_();
            assertFalse(Minecraft.m_91087_().describeScreen().contains("Foreman projection"));
        }
    }
}
