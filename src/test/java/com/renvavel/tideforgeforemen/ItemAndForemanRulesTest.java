/*
 * Checks Foreman rules at their boundaries: duty-mode cycling and parsing, the citizen routine by
 * time of day, the emergency-return predicate, defense targeting, and the refusal paths of spawn
 * eggs, guild masters and the Command Hall, plus a roster entry whose entity id exceeds
 * Short.MAX_VALUE. The policy tests call static methods with literals and need no host. The host
 * tests reuse the helpers imported from ItemAndForemanJobsTest, so recruiting, holding, using and
 * clicking behave the same in both classes.
 */
package com.renvavel.tideforgeforemen;

import static com.renvavel.tideforgeforemen.ItemAndForemanJobsTest.click;
import static com.renvavel.tideforgeforemen.ItemAndForemanJobsTest.hold;
import static com.renvavel.tideforgeforemen.ItemAndForemanJobsTest.spawn;
import static com.renvavel.tideforgeforemen.ItemAndForemanJobsTest.summon;
import static com.renvavel.tideforgeforemen.ItemAndForemanJobsTest.use;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

class ItemAndForemanRulesTest {
    @Test
    void dutyModesCycleBySpecialtyAndUnknownIdsStandBy() {
        assertEquals(ForemanDutyMode.PATROL, ForemanDutyMode.defaultFor(ForemanSpecialty.DEFENSE));
        assertEquals(ForemanDutyMode.COMMUNITY, ForemanDutyMode.defaultFor(ForemanSpecialty.SPACE));
        // DEFENSE cycles PATROL to STANDBY and COMMUNITY to PATROL; BUILDER cycles COMMUNITY and
        // STANDBY into each other, and PATROL falls back to STANDBY.
        assertEquals(ForemanDutyMode.STANDBY, ForemanDutyMode.PATROL.nextFor(ForemanSpecialty.DEFENSE));
        assertEquals(ForemanDutyMode.PATROL, ForemanDutyMode.COMMUNITY.nextFor(ForemanSpecialty.DEFENSE));
        assertEquals(ForemanDutyMode.STANDBY, ForemanDutyMode.COMMUNITY.nextFor(ForemanSpecialty.BUILDER));
        assertEquals(ForemanDutyMode.STANDBY, ForemanDutyMode.PATROL.nextFor(ForemanSpecialty.BUILDER));
        assertEquals(ForemanDutyMode.COMMUNITY, ForemanDutyMode.STANDBY.nextFor(ForemanSpecialty.BUILDER));
        // Parsing ignores surrounding spaces and case, and an unknown id yields STANDBY.
        assertEquals(ForemanDutyMode.PATROL, ForemanDutyMode.fromId(" Patrol "));
        assertEquals(ForemanDutyMode.STANDBY, ForemanDutyMode.fromId("riot"));
    }

    @Test
    void citizenRoutineFollowsTheTimeOfDay() {
        ForemanSpecialty builder = ForemanSpecialty.BUILDER;
        // STANDBY gives RESTING at time 1000, where COMMUNITY would give WORKSITE.
        assertEquals(ForemanCitizenActivity.RESTING, ForemanCitizenRoutinePolicy.choose(builder, ForemanDutyMode.STANDBY, 1000, 1));
        assertEquals(ForemanCitizenActivity.PATROLLING,
                ForemanCitizenRoutinePolicy.choose(ForemanSpecialty.DEFENSE, ForemanDutyMode.PATROL, 13000, 1));
        assertEquals(ForemanCitizenActivity.WORKSITE, ForemanCitizenRoutinePolicy.choose(builder, ForemanDutyMode.COMMUNITY, 1000, 1));
        // The same builder at the same time turns from WORKSITE to SOCIALIZING when the last
        // argument is 10 instead of 1.
        assertEquals(ForemanCitizenActivity.SOCIALIZING, ForemanCitizenRoutinePolicy.choose(builder, ForemanDutyMode.COMMUNITY, 1000, 10));
        assertEquals(ForemanCitizenActivity.EXPLORING,
                ForemanCitizenRoutinePolicy.choose(ForemanSpecialty.SPACE, ForemanDutyMode.COMMUNITY, 8999, 1));
        // For COMMUNITY builders, 9000 already gives SOCIALIZING and 12000 gives RESTING, and the
        // SPACE case shows 8999 still falls in the earlier daytime slot.
        assertEquals(ForemanCitizenActivity.SOCIALIZING, ForemanCitizenRoutinePolicy.choose(builder, ForemanDutyMode.COMMUNITY, 9000, 1));
        assertEquals(ForemanCitizenActivity.RESTING, ForemanCitizenRoutinePolicy.choose(builder, ForemanDutyMode.COMMUNITY, 12000, 1));
        // A negative time of -1000 gives SOCIALIZING.
        assertEquals(ForemanCitizenActivity.SOCIALIZING, ForemanCitizenRoutinePolicy.choose(builder, ForemanDutyMode.COMMUNITY, -1000, 1));
        int rest = ForemanCitizenRoutinePolicy.durationTicks(ForemanCitizenActivity.RESTING, -7L);
        // A RESTING duration with the value -7 falls between 300 and 420 ticks.
        assertTrue(rest >= 300 && rest <= 420, "rest " + rest);
    }

    @Test
    void emergencyReturnOnlyForStalledOrLongFastFalls() {
        // working, onGround, water, lava, climbable, vertical speed, fall distance, airborne ticks, drop, drift²
        assertTrue(ForemanSafety.shouldEmergencyReturn(true, false, false, false, false, -1.0, 24F, 20, 12, 0));
        // A drop of only 2 still triggers when drift² is 576 (24 squared).
        assertTrue(ForemanSafety.shouldEmergencyReturn(true, false, false, false, false, -1.0, 30F, 25, 2, 576));
        // With zero vertical speed, 160 airborne ticks counts as stalled, but 159 does not.
        assertTrue(ForemanSafety.shouldEmergencyReturn(true, false, false, false, false, 0.0, 0F, 160, 0, 0));
        assertFalse(ForemanSafety.shouldEmergencyReturn(true, false, false, false, false, 0.0, 0F, 159, 0, 0));
        // The cases that follow each miss one limit of the first case: fall distance 23, airborne
        // ticks 19, or a drop of 11 with drift² 575.
        assertFalse(ForemanSafety.shouldEmergencyReturn(true, false, false, false, false, -1.0, 23F, 40, 20, 0));
        assertFalse(ForemanSafety.shouldEmergencyReturn(true, false, false, false, false, -1.0, 30F, 19, 20, 0));
        assertFalse(ForemanSafety.shouldEmergencyReturn(true, false, false, false, false, -1.0, 30F, 25, 11, 575));
        // Being in water or on the ground blocks the return even when every other limit is met.
        assertFalse(ForemanSafety.shouldEmergencyReturn(true, false, true, false, false, -1.0, 30F, 25, 20, 0));
        assertFalse(ForemanSafety.shouldEmergencyReturn(true, true, false, false, false, -1.0, 30F, 25, 20, 0));
    }

    @Test
    void defenseTargetsOnlyHostileMobsAndProtectsTheOwner() {
        try (TestHost host = new TestHost()) {
            ForemanEntity defense = summon(host, "defense");
            ForemanEntity builder = summon(host, "builder");
            LivingEntity zombie = spawn(host, "minecraft:zombie", 6.5, -60, 6.5);
            LivingEntity villager = spawn(host, "minecraft:villager", -6.5, -60, 6.5);
            assertTrue(ForemanNpcRelations.isValidDefenseTarget(defense, zombie));
            assertFalse(ForemanNpcRelations.isValidDefenseTarget(defense, villager));
            // A fellow Foreman and the owner are never valid targets, and the owner counts as a
            // protected party.
            assertFalse(ForemanNpcRelations.isValidDefenseTarget(defense, builder));
            assertFalse(ForemanNpcRelations.isValidDefenseTarget(defense, host.player));
            assertTrue(ForemanNpcRelations.isProtectedParty(defense, host.player));
            defense.m_6710_(villager);
            // Setting a villager as the target is refused, so the target stays null, while a
            // zombie is accepted.
            assertNull(defense.m_5448_());
            defense.m_6710_(zombie);
            assertEquals(zombie, defense.m_5448_());
            defense.setDutyMode(ForemanDutyMode.STANDBY);
            // Switching to STANDBY clears the current target and disables patrol.
            assertNull(defense.m_5448_());
            assertFalse(defense.canPerformPatrol());
        }
    }

    @Test
    void spawnEggRefusedOnBlockedSpotOnWaterAndForNonOperators() {
        try (TestHost host = new TestHost()) {
            hold(host, TideforgeForemen.BUILDER_FOREMAN_SPAWN_EGG.get());
            // Stone at y -59 fills the second block of the two-block space above the clicked top
            // face at y -61.
            host.level().m_7731_(new BlockPos(3, -59, 3), ItemAndForemanJobsTest.block("stone").m_49966_(), 3);
            assertEquals(InteractionResult.FAIL, ServerPlayerGameMode.useItemOn(host.player, InteractionHand.MAIN_HAND,
                    new BlockPos(3, -61, 3), Direction.UP));
            assertTrue(host.chat().endsWith("That recruitment position needs solid footing and two blocks of clear space."));
            host.level().m_7731_(new BlockPos(0, -59, 2), ItemAndForemanJobsTest.block("water").m_49966_(), 3);
            // With water placed at (0, -59, 2), a plain use passes without spawning any Foreman
            // within 8 blocks.
            assertEquals(InteractionResult.PASS, ServerPlayerGameMode.useItem(host.player, InteractionHand.MAIN_HAND));
            assertTrue(host.level().m_6443_(ForemanEntity.class, host.player.m_20191_().m_82400_(8), f -> true).isEmpty());

            host.server.setOp(host.player.m_36316_(), false);
            assertEquals(InteractionResult.FAIL, ServerPlayerGameMode.useItemOn(host.player, InteractionHand.MAIN_HAND,
                    new BlockPos(5, -61, 3), Direction.UP));
            assertTrue(host.chat().endsWith("The guild could not safely place that specialist."));
            // The non-operator keeps the egg, and a count of 0 shows that none of the attempts
            // registered a Foreman.
            assertEquals(1, host.player.m_21205_().m_41613_());
            assertEquals(0, ForemenSavedData.get(host.server).foremanCount());
        }
    }

    @Test
    void guildMasterRefusesASecondHireOfTheSameSpecialtyAndDistantPlayers() {
        try (TestHost host = new TestHost()) {
            host.tick(100);
            ForemanEntity master = (ForemanEntity) host.level().m_8791_(
                    ForemenSavedData.get(host.server).guildResident("builder").orElseThrow().entityId());
            hold(host, null);
            summon(host, "builder");
            host.player.interactOn(master, InteractionHand.MAIN_HAND);
            // The player already owns a Builder, so the Builder master refuses a second one and
            // the count stays 1.
            click(host.player, 4);
            assertTrue(host.chat().endsWith("You already have a Master Builder."));
            assertEquals(1, ForemenSavedData.get(host.server).foremenFor(host.player.m_20148_()).size());

            // Standing 8.5 blocks off along x, the player is refused with no menu opened.
            host.player.m_6021_(master.m_20185_() + 8.5D, master.m_20186_(), master.m_20189_());
            host.player.interactOn(master, InteractionHand.MAIN_HAND);
            assertNull(host.player.f_36096_);
            assertTrue(host.chat().endsWith("That guild master is no longer available."));
        }
    }

    @Test
    void commandHallPagesItsRosterAndKeepsCreativeModeAndRecruitingInCheck() {
        try (TestHost host = new TestHost()) {
            for (int i = 0; i < 8; i++) summon(host, "builder");
            ServerPlayerGameMode.useItem(host.player, InteractionHand.MAIN_HAND);
            ForemanDashboardMenu menu = (ForemanDashboardMenu) host.player.f_36096_;
            assertEquals(8, menu.nearbyCount());
            // Eight entries give pages 0 and 1; page 1 holds only row 0, which fits seven rows per
            // page.
            assertEquals(1, menu.maxPage());
            menu.m_6366_(host.player, 17);
            // Button 17 is pressed twice but the page stays at 1, so paging stops at maxPage.
            menu.m_6366_(host.player, 17);
            assertEquals(1, menu.page());
            assertEquals(-1, menu.rosterEntityId(1));
            int last = menu.rosterEntityId(0);
            // Button 9 selects row 0 of the current page, the last Foreman in the roster.
            menu.m_6366_(host.player, 9);
            assertEquals(last, menu.selectedEntityId());
            ForemanEntity selected = (ForemanEntity) host.level().m_6815_(last);

            menu.m_6366_(host.player, 1);
            menu.m_6366_(host.player, 1);
            assertTrue(host.chat().endsWith("Wait a moment before recruiting another specialist."));
            // Two quick presses of button 1 recruit once; the cooldown refuses the second, leaving
            // 8 + 1 = 9 Foremen.
            assertEquals(9, ForemenSavedData.get(host.server).foremanCount());

            host.server.setOp(host.player.m_36316_(), false);
            menu.m_6366_(host.player, 21);
            assertTrue(host.chat().endsWith("Creative-material Foremen are restricted to server operators."));
            // A non-operator asking for creative mode is refused, and the selected Foreman stays
            // in SURVIVAL.
            assertEquals(ForemanWorkMode.SURVIVAL, selected.workMode());
        }
    }

    @Test
    void commandHallListsAForemanWhoseEntityIdNeedsMoreThanSixteenBits() {
        try (TestHost host = new TestHost()) {
            // Builds throwaway ItemEntity objects until one reports an id above Short.MAX_VALUE
            // (32767), so the Builder summoned next gets an id that needs more than 16 bits.
            while (new ItemEntity(host.level(), 0, 0, 0, ItemStack.f_41583_).m_19879_() <= Short.MAX_VALUE) {
            }
            summon(host, "builder");
            String screen = use(host);
            // Both the shortened roster row and the full name line must appear for that large id.
            assertTrue(screen.contains("] Master Bu…\n") && screen.contains("text: Master Builder 1\n"), screen);
        }
    }
}
