/*
 * Tests the rules behind the spawn-shield operator run, the shield readiness checks, the
 * settlement proposal queue, site search, the City Library's refusals and the order of the
 * spawn-shield menu gates. The first three tests call the policy methods and saved-data class
 * directly with literal inputs; the rest run in a TestHost and drive menus with the click and
 * slotName helpers imported from the jobs test. Two private helpers find a nearby Foreman by
 * specialty and build a proposal at 12,-60,0 facing north.
 */
package com.renvavel.tideforgeforemen;

import static com.renvavel.tideforgeforemen.ProgramsAndShieldJobsTest.click;
import static com.renvavel.tideforgeforemen.ProgramsAndShieldJobsTest.slotName;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

import com.renvavel.tideforgeforemen.MffsSpawnShieldAdapter.AccessState;
import com.renvavel.tideforgeforemen.MffsSpawnShieldAdapter.Readiness;

class ProgramsAndShieldRulesTest {
    /**
     * Dimension id under which every test proposal is filed.
     */
    private static final ResourceLocation OVERWORLD = new ResourceLocation("minecraft", "overworld");

    @Test
    void operatorRunNeedsTheExactWordAndMapsJobStatusToResultCodes() {
        // The confirmation check ignores case but requires the whole word, so confirmed fails;
        // null returns false rather than throwing.
        assertTrue(SpawnShieldOperatorPolicy.isExplicitConfirmation("confirm"));
        assertTrue(SpawnShieldOperatorPolicy.isExplicitConfirmation("CONFIRM"));
        assertFalse(SpawnShieldOperatorPolicy.isExplicitConfirmation("confirmed"));
        assertFalse(SpawnShieldOperatorPolicy.isExplicitConfirmation(null));

        // Job status maps to the command result: RUNNING gives 1, WAITING_MATERIALS gives 2 and
        // QUOTED gives 0.
        assertEquals(1, SpawnShieldOperatorPolicy.resultFor(ForemanJobStatus.RUNNING));
        assertEquals(2, SpawnShieldOperatorPolicy.resultFor(ForemanJobStatus.WAITING_MATERIALS));
        assertEquals(0, SpawnShieldOperatorPolicy.resultFor(ForemanJobStatus.QUOTED));

        // A validation that failed only on materials, here 66 missing cobblestone, still counts as
        // reviewed geometry. A failure for occupied space does not, and neither does a null
        // validation.
        Map<ResourceLocation, Integer> missing = Map.of(new ResourceLocation("minecraft", "cobblestone"), 66);
        assertTrue(SpawnShieldOperatorPolicy.geometryWasAuthoritativelyReviewed(
                new ForemanDirector.Validation(false, "materials", missing)));
        assertFalse(SpawnShieldOperatorPolicy.geometryWasAuthoritativelyReviewed(
                new ForemanDirector.Validation(false, "occupied", Map.of())));
        assertFalse(SpawnShieldOperatorPolicy.geometryWasAuthoritativelyReviewed(null));
    }

    @Test
    void mffsReadinessReportsTheFirstFailureAndGatesQuoteAndStart() {
        // With 0 and only the last flag set, the access state is local unsecured confirmation.
        // With 3 and the third flag it is remote biometric authorization, and with 3 and the
        // second flag it is denied.
        AccessState local = MffsSpawnShieldPolicy.accessState(0, false, false, true);
        assertEquals(AccessState.UNSECURED_LOCAL_CONFIRMATION, local);
        assertEquals(AccessState.BIOMETRIC_REMOTE_AUTHORIZED, MffsSpawnShieldPolicy.accessState(3, false, true, false));
        assertEquals(AccessState.DENIED, MffsSpawnShieldPolicy.accessState(3, true, false, false));

        // Readiness reports the first failing check: not installed wins even with ample values,
        // and zero values give NEEDS_FORTRON. A true last flag gives ACTIVE even with denied
        // access; when that flag is false, denied access gives ACCESS_DENIED and local
        // confirmation gives READY_FOR_OWNER_CONFIRMATION.
        assertEquals(Readiness.MFFS_NOT_INSTALLED,
                MffsSpawnShieldPolicy.readiness(false, true, true, local, true, 100, 10, true));
        assertEquals(Readiness.NEEDS_FORTRON,
                MffsSpawnShieldPolicy.readiness(true, true, true, local, true, 0, 0, true));
        assertEquals(Readiness.ACTIVE,
                MffsSpawnShieldPolicy.readiness(true, true, true, AccessState.DENIED, true, 10, 10, true));
        assertEquals(Readiness.ACCESS_DENIED,
                MffsSpawnShieldPolicy.readiness(true, true, true, AccessState.DENIED, true, 10, 10, false));
        assertEquals(Readiness.READY_FOR_OWNER_CONFIRMATION,
                MffsSpawnShieldPolicy.readiness(true, true, true, local, true, 10, 10, false));

        // Quoting needs a readiness past the install check and a non-blank string: ready with abc
        // passes, not installed fails, and a blank string fails even when active.
        assertTrue(MffsSpawnShieldPolicy.mayQuote(Readiness.READY_FOR_OWNER_CONFIRMATION, local, "abc"));
        assertFalse(MffsSpawnShieldPolicy.mayQuote(Readiness.MFFS_NOT_INSTALLED, local, "abc"));
        assertFalse(MffsSpawnShieldPolicy.mayQuote(Readiness.ACTIVE, local, " "));
        // Starting needs ACTIVE readiness and two exactly matching strings, so ready is not enough
        // and abc against abd fails.
        assertFalse(MffsSpawnShieldPolicy.mayStart(Readiness.READY_FOR_OWNER_CONFIRMATION, local, "abc", "abc"));
        assertFalse(MffsSpawnShieldPolicy.mayStart(Readiness.ACTIVE, local, "abc", "abd"));
        assertTrue(MffsSpawnShieldPolicy.mayStart(Readiness.ACTIVE, local, "abc", "abc"));
    }

    @Test
    void proposalQueueCapsEachOwnerAndKeepsOnlyValidSavedEntries() {
        SettlementPlansSavedData plans = new SettlementPlansSavedData();
        UUID owner = UUID.randomUUID();
        UUID other = UUID.randomUUID();
        // An owner can queue twelve proposals and the thirteenth is refused; the cap is per owner,
        // so another owner can still add one.
        for (int i = 0; i < 12; i++) assertTrue(plans.add(proposal(owner, "plan_" + i, i, i % 2 == 0)));
        assertFalse(plans.add(proposal(owner, "plan_12", 12, false)));
        SettlementProposal others = proposal(other, "plan_0", 5, true);
        assertTrue(plans.add(others));
        // forOwner lists the newest first: with created times 0 to 11, index 0 holds 11.
        assertEquals(11L, plans.forOwner(owner).get(0).createdGameTime());
        assertTrue(plans.containsBlueprint(owner, new ResourceLocation("tideforge_foremen", "plan_3")));

        // Removal checks ownership, so another owner's proposal cannot be removed under the first
        // owner's id.
        assertFalse(plans.remove(owner, others.id()));
        assertTrue(plans.remove(other, others.id()));

        // The saved list's first entry gets an invalid blueprint id. Loading drops that entry,
        // keeps the other 11, and the newest entry still equals the original.
        CompoundTag saved = plans.m_7176_(new CompoundTag());
        ListTag entries = saved.m_128437_("Proposals", 10);
        entries.m_128728_(0).m_128359_("Blueprint", "Not A Valid Id!");
        SettlementPlansSavedData loaded = SettlementPlansSavedData.load(saved);
        assertEquals(11, loaded.forOwner(owner).size());
        assertEquals(plans.forOwner(owner).get(0), loaded.forOwner(owner).get(0));
    }

    @Test
    void automaticPlanningSkipsOwnersWithThreeAutomaticDraftsButNotManualOnes() {
        try (TestHost host = new TestHost()) {
            // A second player logs in and summons a builder too, so both owners have an idle
            // Foreman when planning runs.
            ServerPlayer other = host.server.login("Other", true);
            host.command("/foremen summon builder");
            host.server.m_129892_().m_230957_(other.m_20203_(), "/foremen summon builder");
            SettlementPlansSavedData plans = SettlementPlansSavedData.get(host.server);
            // The host gets three automatic drafts and the other player three manual ones, all at
            // time 1.
            for (int i = 0; i < 3; i++) {
                plans.add(proposal(host.player.m_20148_(), "auto_" + i, 1, true));
                plans.add(proposal(other.m_20148_(), "manual_" + i, 1, false));
            }
            // After 12000 ticks the host's queue stays at 3, because three automatic drafts block
            // further planning. The other player's manual drafts do not block it, so they get a
            // fourth entry, automatic and listed first as the newest.
            host.tick(12000);
            assertEquals(3, plans.forOwner(host.player.m_20148_()).size());
            List<SettlementProposal> drafted = plans.forOwner(other.m_20148_());
            assertEquals(4, drafted.size());
            assertTrue(drafted.get(0).automatic());
        }
    }

    @Test
    void siteSearchNeedsAnEmptyLoadedVolumeAtLeastTwelveBlocksOut() {
        try (TestHost host = new TestHost()) {
            // The spawn-shield blueprint is the footprint being searched for.
            BlueprintDefinition shell = BlueprintManager.INSTANCE.get(SpawnShieldProjectMenu.BLUEPRINT_ID).orElseThrow();
            BlockPos origin = host.player.m_20183_();
            // A search radius of 8 finds nothing. With 48 the first anchor lies exactly 12 blocks
            // out, measured as the larger of the x and z distances from the player.
            assertEquals(Optional.empty(), SettlementPlanningCoordinator.findSafeAnchor(
                    host.level(), shell, origin, BlueprintRotation.NORTH, 8));
            BlockPos first = SettlementPlanningCoordinator.findSafeAnchor(
                    host.level(), shell, origin, BlueprintRotation.NORTH, 48).orElseThrow();
            assertEquals(12, Math.max(Math.abs(first.m_123341_() - origin.m_123341_()),
                    Math.abs(first.m_123343_() - origin.m_123343_())));

            // Filling the first compiled position of the plan at that anchor makes its volume
            // unsafe, and the next search returns a different anchor.
            host.level().m_7731_(shell.compile(first, BlueprintRotation.NORTH).get(0).position(), Blocks.f_50087_.m_49966_(), 3);
            assertFalse(SettlementPlanningCoordinator.safeTargetVolume(host.level(), shell, first, BlueprintRotation.NORTH));
            assertNotEquals(first, SettlementPlanningCoordinator.findSafeAnchor(
                    host.level(), shell, origin, BlueprintRotation.NORTH, 48).orElseThrow());
        }
    }

    @Test
    void libraryRefusesMismatchedOrHazardousDraftsAndApprovalOfAChangedSite() {
        try (TestHost host = new TestHost()) {
            host.command("/foremen summon builder");
            host.command("/foremen summon space");
            ForemanEntity builder = foreman(host, ForemanSpecialty.BUILDER);
            ForemanEntity space = foreman(host, ForemanSpecialty.SPACE);

            // With no Foreman selected, drafting from slot 21 is refused with a prompt to pick one
            // in the ledger.
            ForemanCityLibraryMenu.open(host.player, null);
            click(host, 21);
            assertTrue(host.chat().endsWith("Select an owned nearby Foreman in the ledger first."));

            // The plan in slot 4 is refused for the builder because it needs an engineer. The plan
            // in slot 7, drafted for the space Foreman, is kept in the specialist planner.
            ForemanCityLibraryMenu.open(host.player, builder);
            click(host, 4);
            click(host, 9);
            click(host, 21);
            assertTrue(host.chat().endsWith("This plan needs a Master Engineer."));
            ForemanCityLibraryMenu.open(host.player, space);
            click(host, 7);
            click(host, 9);
            click(host, 21);
            assertTrue(host.chat().contains("stay in the specialist planner and require direct review"));

            // A valid draft is queued, then a block is placed inside its compiled footprint.
            // Approving with slot 22 checks the site again, refuses, and creates no job.
            ForemanCityLibraryMenu.open(host.player, builder);
            click(host, 2);
            click(host, 9);
            click(host, 21);
            SettlementPlansSavedData plans = SettlementPlansSavedData.get(host.server);
            SettlementProposal proposal = plans.forOwner(host.player.m_20148_()).get(0);
            BlockPos inside = BlueprintManager.INSTANCE.get(proposal.blueprintId()).orElseThrow()
                    .compile(proposal.anchor(), proposal.rotation()).get(0).position();
            host.level().m_7731_(inside, Blocks.f_50087_.m_49966_(), 3);
            click(host, 22);
            assertTrue(host.chat().endsWith("The proposed site changed or is no longer empty. Dismiss it and request a new survey."));
            assertTrue(ForemenSavedData.get(host.server).allJobs().isEmpty());
            // Slot 23 dismisses the proposal, which empties the queue and leaves the library open.
            click(host, 23);
            assertTrue(plans.forOwner(host.player.m_20148_()).isEmpty());
            assertTrue(slotName(host, 0).startsWith("City Library"));
        }
    }

    @Test
    void spawnShieldStockpileAndQuoteGatesRunInOrderAndConfirmationsExpire() {
        try (TestHost host = new TestHost()) {
            // The stockpile block at 0,-59,3 is placed before the menu opens.
            host.level().m_7731_(new BlockPos(0, -59, 3), Blocks.f_50087_.m_49966_(), 3);
            host.command("/foremen spawnshield");
            // Slot 11 is refused until slot 9 has set the center.
            click(host, 11);
            assertTrue(host.chat().endsWith("Choose the project center before the stockpile."));
            click(host, 9);
            // With the player moved to z 30.5 and a block at 0,-59,33, the stockpile is refused as
            // more than 16 blocks from the center. Back at the start it takes 0,-59,3.
            host.player.m_6021_(0.5, -60, 30.5);
            host.level().m_7731_(new BlockPos(0, -59, 33), Blocks.f_50087_.m_49966_(), 3);
            click(host, 11);
            assertTrue(host.chat().endsWith("The survival stockpile must be within 16 blocks of the center."));
            host.player.m_6021_(0.5, -60, 0.5);
            click(host, 11);
            assertTrue(host.chat().endsWith("Survival stockpile set to 0, -59, 3."));

            // The first click on 19 opens a 10-second confirmation window. After 201 ticks, just
            // past 10 seconds at 20 ticks per second, the next click only reopens it. The click
            // after that reaches the hologram gate and is refused because the preview was never
            // reviewed.
            click(host, 19);
            host.tick(201);
            click(host, 19);
            assertTrue(host.chat().endsWith("Safety check: click again within 10 seconds to create the survival quote."));
            click(host, 19);
            assertTrue(host.chat().endsWith("Review the owner-only hologram before creating a quote."));
        }
    }

    /**
     * Returns the first Foreman of the given specialty found within 16 blocks of the player's
     * bounding box.
     */
    private static ForemanEntity foreman(TestHost host, ForemanSpecialty specialty) {
        return host.level().m_6443_(ForemanEntity.class, host.player.m_20191_().m_82400_(16.0),
                foreman -> foreman.specialty() == specialty).get(0);
    }

    /**
     * Builds a proposal with fresh random ids, placed at 12,-60,0 facing north in the overworld.
     * The time argument becomes createdGameTime, which decides the order forOwner returns.
     */
    private static SettlementProposal proposal(UUID owner, String plan, long time, boolean automatic) {
        return new SettlementProposal(UUID.randomUUID(), owner, UUID.randomUUID(),
                new ResourceLocation("tideforge_foremen", plan), OVERWORLD, new BlockPos(12, -60, 0),
                BlueprintRotation.NORTH, time, automatic, "test");
    }
}
