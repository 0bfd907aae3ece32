/*
 * Drives the spawn-shield project end to end through chat commands and menu clicks, on a world
 * where the projector mod's blocks can be placed. Both tests first build the same site with
 * site(). The J24 test walks the field report from a missing mode, through fortron and access
 * checks, to an active field, a finished build and the patrol phase. The J12 test configures the
 * projector up front and starts the job with the operator execute command instead. The small
 * helpers all work through inventory slot 4, so each one overwrites whatever the previous helper
 * left there.
 */
package com.renvavel.tideforgeforemen;

import static com.renvavel.tideforgeforemen.ProgramsAndShieldJobsTest.click;
import static com.renvavel.tideforgeforemen.ProgramsAndShieldJobsTest.slotName;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** The Spawn Shield with the MFFS stand-in installed (-Dmods=mffs). */
class ShieldWithModsTest {
    /**
     * Both the project centre and the job anchor are compared against PROJECTOR.m_6630_(4), so
     * moving the projector moves every expected position with it.
     */
    static final BlockPos PROJECTOR = new BlockPos(4, -60, 4);
    /**
     * Uses the same coordinates the J12 test passes to the execute command as "0 -59 3", so the
     * two must change together.
     */
    static final BlockPos SUPPLY = new BlockPos(0, -59, 3);

    /** J24: survey finds the projector, the field report walks its mistakes, two clicks switch it on, the crew builds the quoted job. */
    // J24 Spawn Shield project with MFFS
    @Test
    void spawnShieldFindsConfiguredProjectorSwitchesItOnAndStartsTheJob() {
        try (TestHost host = new TestHost()) {
            site(host);
            host.command("/foremen spawnshield");
            // The project must exist after clicking slot 18; otherwise orElseThrow fails the test.
            click(host, 18);
            SpawnShieldProject project = ForemenSavedData.get(host.server)
                    .spawnShieldProject(host.player.m_20148_()).orElseThrow();
            assertEquals(PROJECTOR.m_6630_(4), project.center());
            // With a bare projector, slot 23 must report MISSING_PROJECTOR_MODE together with a
            // readable hint.
            click(host, 23);
            assertTrue(host.chat().contains("MISSING_PROJECTOR_MODE"), host.chat());
            assertTrue(host.chat().contains("Projector needs a mode item"));

            configureProjector(host);
            // The menu is opened again with the command before slot 23 is clicked, since
            // configureProjector ends its own menu session.
            host.command("/foremen spawnshield");
            click(host, 23);
            // Once a mode is present, the first report is NEEDS_FORTRON; the 20 ticks that follow
            // run before the report is asked for again.
            assertTrue(host.chat().contains("Engineer field report: NEEDS_FORTRON"), host.chat());
            host.tick(20);
            // Other logs in with the same true flag that TestHost uses for operators, so the
            // ACCESS_DENIED report shows that this flag alone does not get past the field's access
            // check.
            ServerPlayer other = host.server.login("Other", true);
            host.server.m_129892_().m_230957_(other.m_20203_(), "/foremen spawnshield");
            // Other's own open menu is clicked directly, on slot 23 with button 0 and PICKUP,
            // because click() acts for the host player.
            other.f_36096_.m_150399_(23, 0, ClickType.PICKUP, other);
            assertTrue(String.join("\n", other.chatLog).contains("Engineer field report: ACCESS_DENIED"));

            click(host, 23);
            // The ready line names the projector position and reflects the identifier placed by
            // site() and the camouflage module added by configureProjector.
            assertTrue(host.chat().contains("READY_FOR_OWNER_CONFIRMATION · projector 4, -60, 4 · access "
                    + "BIOMETRIC_REMOTE_AUTHORIZED · camouflage configured"), host.chat());
            host.tick(1);
            // This second click, one tick after the ready report, must switch the field on, and
            // slot 23 then shows "Field · ACTIVE".
            click(host, 23);
            assertEquals("Field · ACTIVE", slotName(host, 23));
            // Twelve clicks, with slots 2, 3, 4, 19 and 20 clicked twice each and 11 and 12 once,
            // take the menu from the active field to a running job.
            for (int slot : new int[] {2, 2, 3, 3, 4, 4, 11, 12, 19, 19, 20, 20}) click(host, slot);
            BuildJob job = ForemenSavedData.get(host.server).job(project.buildJobId().orElseThrow()).orElseThrow();
            assertEquals(ForemanJobStatus.RUNNING, job.status(), host.chat());
            assertEquals(SpawnShieldPhase.BUILDING, project.phase());
            // Waits up to 3000 ticks for the crew to finish, then 100 more before reloading the
            // project from saved data and checking that it moved to PATROL.
            BuildJobsTest.tickUntil(host, job, ForemanJobStatus.COMPLETED, 3000);
            host.tick(100);
            assertEquals(SpawnShieldPhase.PATROL, ForemenSavedData.get(host.server)
                    .spawnShieldProject(host.player.m_20148_()).orElseThrow().phase());
        }
    }

    /** J12: with the field switched on, the operator run quotes and starts the same survival job. */
    // J12 spawnshield execute with MFFS
    @Test
    void operatorRunStartsTheShieldJobOnASwitchedOnField() {
        try (TestHost host = new TestHost()) {
            site(host);
            configureProjector(host);
            // The projector is configured before the first command here, so after 20 ticks the two
            // clicks on slot 23 go straight from the ready report to an active field.
            host.tick(20);
            host.command("/foremen spawnshield");
            click(host, 23);
            host.tick(1);
            click(host, 23);
            host.player.m_6915_();
            // The execute command takes the SUPPLY position and must return 1; the job it starts
            // is then looked up through the id the project recorded.
            assertEquals(1, host.command("/foremen spawnshield execute 0 -59 3 confirm"), host.chat());
            SpawnShieldProject project = ForemenSavedData.get(host.server)
                    .spawnShieldProject(host.player.m_20148_()).orElseThrow();
            BuildJob job = ForemenSavedData.get(host.server).job(project.buildJobId().orElseThrow()).orElseThrow();
            assertEquals(SpawnShieldProjectMenu.BLUEPRINT_ID, job.blueprintId());
            // The anchor matches the project centre checked in J24, which shows both paths quote
            // the same job.
            assertEquals(PROJECTOR.m_6630_(4), job.anchor());
            assertEquals(ForemanJobStatus.RUNNING, job.status());
        }
    }

    /** Places the projector, a capacitor and an identifier by hand near spawn, and a chest with the shell's 66 cobblestone. */
    static void site(TestHost host) {
        // The capacitor and the identifier are placed two blocks from the projector, one along x
        // and one along z.
        place(host, "mffs:projector", PROJECTOR);
        place(host, "mffs:fortron_capacitor", new BlockPos(6, -60, 4));
        place(host, "mffs:biometric_identifier", new BlockPos(4, -60, 6));
        // The block entity at SUPPLY is fetched twice and cast to Container; the cast fails if the
        // placed block has no container.
        host.level().m_7731_(SUPPLY, Blocks.f_50087_.m_49966_(), 3);
        ((Container) host.level().m_7702_(SUPPLY)).m_6836_(0, stack("minecraft:cobblestone", 64));
        ((Container) host.level().m_7702_(SUPPLY)).m_6836_(1, stack("minecraft:cobblestone", 2));
    }

    /** Right-clicks the projector and moves a mode, a camouflage module and a stone block into its slots. */
    static void configureProjector(TestHost host) {
        // Puts ItemStack.f_41583_ into slot 4 before using the projector, so the last item place()
        // left in that slot is not the one used on it.
        hold(host, ItemStack.f_41583_);
        ServerPlayerGameMode.useItemOn(host.player, InteractionHand.MAIN_HAND, PROJECTOR, Direction.UP);
        String[] items = {"mffs:cube_mode", "mffs:camouflage_module", "minecraft:stone"};
        int[] slots = {0, 1, 8};
        // For each item, it is put into slot 4, menu slot 40 is clicked and then the target slot;
        // items and slots are paired by index, so both arrays must keep three entries in step.
        for (int i = 0; i < items.length; i++) {
            host.player.m_150109_().m_6836_(4, stack(items[i], 1));
            click(host, 40);
            click(host, slots[i]);
        }
        host.player.m_6915_();
    }

    static void place(TestHost host, String item, BlockPos pos) {
        // The item is used on the UP face of pos.m_7495_(), not on pos itself.
        hold(host, stack(item, 1));
        ServerPlayerGameMode.useItemOn(host.player, InteractionHand.MAIN_HAND, pos.m_7495_(), Direction.UP);
    }

    static void hold(TestHost host, ItemStack stack) {
        // Writes 4 to f_35977_ and puts the stack in inventory slot 4, the one slot every helper
        // in this class uses.
        host.player.m_150109_().f_35977_ = 4;
        host.player.m_150109_().m_6836_(4, stack);
    }

    static ItemStack stack(String id, int count) {
        // Looks the item up by its id through ItemAndForemanJobsTest.item, so an unknown id fails
        // there rather than here.
        return new ItemStack(ItemAndForemanJobsTest.item(id), count);
    }
}
