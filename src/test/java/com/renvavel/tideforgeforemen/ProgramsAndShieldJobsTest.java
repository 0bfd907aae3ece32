/*
 * End-to-end tests drive a TestHost through chat commands, menu buttons and slot clicks, then
 * check chat text, menu slot titles, the client screen description and saved data. The static
 * helpers at the end read a slot title of the player's open container menu, click a slot, and
 * press a menu button; the rules test imports slotName and click from here. Each test opens its
 * own TestHost in try-with-resources, so world and saved state start fresh. Clicks only make sense
 * in the order written, because a click can replace the open menu with another.
 */
package com.renvavel.tideforgeforemen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class ProgramsAndShieldJobsTest {
    /** J12: the planner, spawn-shield and operator-run commands. */
    // J12 planner and spawnshield commands
    @Test
    void plannerAndSpawnShieldCommandsOpenMenusAndGateTheOperatorRun() {
        try (TestHost host = new TestHost()) {
            // Before any Foreman exists the planner returns 0 and says none is within 64 blocks;
            // after a builder is summoned it returns 1 and opens a menu whose slot 0 names that
            // builder.
            assertEquals(0, host.command("/foremen planner"));
            assertTrue(host.chat().contains("No accessible Foreman is within 64 blocks."));
            host.command("/foremen summon builder");
            assertEquals(1, host.command("/foremen planner"));
            assertEquals("Foreman: Master Builder 1", slotName(host, 0));

            // Opening the spawn-shield menu also stores a spawn-shield project for this player,
            // which the saved-data check confirms.
            assertEquals(1, host.command("/foremen spawnshield"));
            assertEquals("Spawn Shield · Survey", slotName(host, 0));
            assertTrue(ForemenSavedData.get(host.server).spawnShieldProject(host.player.m_20148_()).isPresent());

            // The execute subcommand takes coordinates and then a final word; without that word it
            // returns 0 and asks for it. With it, the run still returns 0 because the engineer
            // survey reports the shield mod not installed, and no job is left behind.
            assertEquals(0, host.command("/foremen spawnshield execute 0 -60 3"));
            assertTrue(host.chat().contains("type the final word exactly as: confirm"));
            assertEquals(0, host.command("/foremen spawnshield execute 0 -60 3 confirm"));
            assertTrue(host.chat().contains("Engineer survey: MFFS is not installed."));
            assertTrue(host.chat().contains("Spawn Shield operator workflow stopped safely"));
            assertTrue(ForemenSavedData.get(host.server).allJobs().isEmpty());
        }
    }

    /** J22: the City Library drafts a proposal, approves it to a quote, and shows research cards. */
    // J22 City Library
    @Test
    void cityLibraryDraftsApprovesProposalsAndShowsKnowledge() throws IOException {
        try (TestHost host = new TestHost()) {
            // Writes one knowledge card into a world datapack and reloads the server so the
            // library can list it.
            Path cards = host.world.resolve("datapacks/cards/data/tideforge_foremen/tideforge_foremen/knowledge");
            Files.createDirectories(cards);
            Files.writeString(cards.resolve("create.json"), "{\"mod_id\":\"create\",\"title\":\"Create kinetics\","
                    + "\"specialty\":\"engineer\",\"summary\":\"Shafts carry rotation.\",\"warnings\":[\"Stress stops networks.\"]}");
            host.server.reload();
            host.command("/foremen summon builder");
            // Using the held item opens the ledger; buttons 9 and 8 and then slot 8 lead to the
            // City Library, identified by its slot 0 title.
            ServerPlayerGameMode.useItem(host.player, InteractionHand.MAIN_HAND);
            button(host, 9);
            button(host, 8);
            click(host, 8);
            assertTrue(slotName(host, 0).startsWith("City Library"));

            // Slot 19 switches to the research cards, where slot 9 holds the card written above;
            // clicking it prints the summary followed by each warning, prefixed with Safety.
            click(host, 19);
            assertEquals("Create kinetics", slotName(host, 9));
            click(host, 9);
            assertTrue(host.chat().contains("Shafts carry rotation.\nSafety: Stress stops networks."));

            // This click sequence drafts one proposal through the menu. It is queued as manual
            // rather than automatic, and slot 9 now marks it as selected.
            click(host, 18);
            click(host, 2);
            click(host, 9);
            click(host, 21);
            SettlementPlansSavedData plans = SettlementPlansSavedData.get(host.server);
            List<SettlementProposal> queued = plans.forOwner(host.player.m_20148_());
            assertEquals(1, queued.size());
            assertFalse(queued.get(0).automatic());
            assertTrue(slotName(host, 9).startsWith("Selected · "));

            // Approving with slot 22 takes the proposal out of the queue and turns it into a
            // QUOTED build job with the same blueprint and anchor. The menu then switches to the
            // owned jobs list.
            click(host, 22);
            assertTrue(plans.forOwner(host.player.m_20148_()).isEmpty());
            BuildJob job = ForemenSavedData.get(host.server).jobsFor(host.player.m_20148_()).get(0);
            assertEquals(ForemanJobStatus.QUOTED, job.status());
            assertEquals(queued.get(0).blueprintId(), job.blueprintId());
            assertEquals(queued.get(0).anchor(), job.anchor());
            assertEquals("Owned Build Jobs", slotName(host, 0));
        }
    }

    /** J23: World Programs browses factions and their build ideas, and leads on to the library. */
    // J23 World Programs
    @Test
    void worldProgramsBrowsesFactionIdeasAndOpensTheLibrary() {
        try (TestHost host = new TestHost()) {
            // Button 8 on the ledger opens World Programs on its factions page with the first
            // faction preselected in slot 9; clicking slot 12 moves the selection there.
            ServerPlayerGameMode.useItem(host.player, InteractionHand.MAIN_HAND);
            button(host, 8);
            assertEquals("World Programs · Factions", slotName(host, 0));
            assertEquals("Selected · The Frontier Engineers", slotName(host, 9));
            click(host, 12);
            assertEquals("Selected · The Hazard Syndicate", slotName(host, 12));
            // Slot 45 switches to build ideas, slot 49 prints the catalog notice, and slot 8 leads
            // on to the City Library.
            click(host, 45);
            assertEquals("World Programs · Build ideas", slotName(host, 0));
            assertEquals("Selected · Create Big Cannons Fortress", slotName(host, 9));
            click(host, 49);
            assertTrue(host.chat().contains("Catalog entries never spawn loot"));
            click(host, 8);
            assertTrue(slotName(host, 0).startsWith("City Library"));
        }
    }

    /** J24: the Spawn Shield project previews the authored plan, its coordinator stages the crew, and with MFFS absent the quote stops. */
    // J24 Spawn Shield project
    @Test
    void spawnShieldProjectPreviewsConcealedPlanAndReportsMffsAbsent() {
        try (TestHost host = new TestHost()) {
            // A block is placed at 0,-59,3 before the project opens; the stockpile step later
            // records exactly that position as the supply.
            host.level().m_7731_(new BlockPos(0, -59, 3), Blocks.f_50087_.m_49966_(), 3);
            host.command("/foremen spawnshield");
            // Slots 9, 11 and 12 set the center, set the stockpile and show the preview. The
            // screen description then names the projection and reports all 66 of its blocks
            // loaded.
            click(host, 9);
            click(host, 11);
            click(host, 12);
            String hud = Minecraft.m_91087_().describeScreen();
            assertTrue(hud.contains("hud: Foreman projection · Concealed Spawn Shield"), hud);
            assertTrue(hud.contains("hud: 66/66 loaded"), hud);
            // Each of these slots is clicked twice. The rules test shows that slot 19 needs a
            // second click within 10 seconds to confirm the quote; here that quote fails the
            // engineer field check.
            for (int slot : new int[] {2, 2, 3, 3, 4, 4, 19, 19}) click(host, slot);
            assertTrue(host.chat().contains("Engineer field check failed: MFFS is not installed."));

            // The saved project keeps the center and supply set above, a reviewed preview and a
            // full crew. It has no build job because the quote failed, and slot 23 shows the field
            // readiness.
            SpawnShieldProject project = ForemenSavedData.get(host.server)
                    .spawnShieldProject(host.player.m_20148_()).orElseThrow();
            assertEquals(new BlockPos(0, -60, 0), project.center());
            assertEquals(new BlockPos(0, -59, 3), project.supply());
            assertTrue(project.previewReviewed() && project.hasCompleteCrew());
            assertTrue(project.buildJobId().isEmpty());
            assertEquals("Field · MFFS_NOT_INSTALLED", slotName(host, 23));
            // The builder is not restricted right after staging; only after 100 ticks does its
            // restriction center equal the project center.
            ForemanEntity builder = (ForemanEntity) host.level().m_8791_(project.builderId().orElseThrow());
            assertFalse(builder.hasRestriction());
            host.tick(100);
            assertEquals(project.center(), builder.restrictCenter());

            // A direct quote command for the same blueprint still returns 1 and lists all 66
            // blocks.
            assertEquals(1, host.command("/foremen quote tideforge_foremen:concealed_spawn_shield 0 -60 8 0 -59 3"));
            assertTrue(host.chat().contains("Concealed Spawn Shield · 66 blocks · defense · survival"));
        }
    }

    /** J31: every 12000 ticks an idle owned Foreman drafts one automatic, saved proposal. */
    // J31 settlement planning
    @Test
    void settlementPlanningDraftsAutomaticProposalEvery12000Ticks() {
        try (TestHost host = new TestHost()) {
            host.command("/foremen summon builder");
            // 11999 ticks leave the queue empty; the 12000th tick drafts one automatic proposal
            // stamped with game time 12000, from a blueprint marked autonomous-safe, on a volume
            // that passes the safety check.
            host.tick(11999);
            assertTrue(SettlementPlansSavedData.get(host.server).forOwner(host.player.m_20148_()).isEmpty());
            host.tick(1);
            List<SettlementProposal> drafted = SettlementPlansSavedData.get(host.server).forOwner(host.player.m_20148_());
            assertEquals(1, drafted.size());
            assertTrue(drafted.get(0).automatic());
            assertEquals(12000L, drafted.get(0).createdGameTime());
            assertTrue(host.chat().contains("drafted a settlement proposal"));
            BlueprintDefinition plan = BlueprintManager.INSTANCE.get(drafted.get(0).blueprintId()).orElseThrow();
            assertTrue(plan.autonomousSafe());
            assertTrue(SettlementPlanningCoordinator.safeTargetVolume(host.level(), plan, drafted.get(0).anchor(),
                    drafted.get(0).rotation()));

            // After a restart the saved queue still holds the proposal with the same id.
            host.restart();
            assertEquals(drafted.get(0).id(), SettlementPlansSavedData.get(host.server)
                    .forOwner(host.player.m_20148_()).get(0).id());
        }
    }

    /**
     * Returns the text the tests compare against slot titles, read from the given slot of the
     * player's open container menu.
     */
    static String slotName(TestHost host, int slot) {
        return host.player.f_36096_.m_38853_(slot).m_7993_().m_41786_().getString();
    }

    /**
     * Sends a PICKUP click with button 0. The open menu is read again afterwards because the click
     * may have replaced it or left none, which is why it is checked for null before m_38946_ is
     * called.
     */
    static void click(TestHost host, int slot) {
        AbstractContainerMenu menu = host.player.f_36096_;
        menu.m_150399_(slot, 0, ClickType.PICKUP, host.player);
        if (host.player.f_36096_ != null) host.player.f_36096_.m_38946_();
    }

    /**
     * Presses a button by id on the open menu; the ledger's navigation controls respond to this
     * path rather than to slot clicks.
     */
    static void button(TestHost host, int id) {
        host.player.f_36096_.m_6366_(host.player, id);
    }
}
