/*
 * Tests features that read state from other mods' content: a registered painting, the radiation
 * meter, radiation pauses of a build and of gathering, an infection HUD line, NPC conversation
 * menus and the Foreman renderer skin. Shared helpers come from the build-jobs and item tests.
 * setblock places a block by registry id, and slot joins a slot's tooltip lines so that name and
 * lore can be checked together. Assertions read chat text, menu slots and the client screen
 * description, and pass that text as the failure message.
 */
package com.renvavel.tideforgeforemen;

import static com.renvavel.tideforgeforemen.BuildJobsTest.SHIELD_QUOTE;
import static com.renvavel.tideforgeforemen.BuildJobsTest.X;
import static com.renvavel.tideforgeforemen.BuildJobsTest.Y;
import static com.renvavel.tideforgeforemen.BuildJobsTest.Z;
import static com.renvavel.tideforgeforemen.BuildJobsTest.onlyJob;
import static com.renvavel.tideforgeforemen.BuildJobsTest.site;
import static com.renvavel.tideforgeforemen.BuildJobsTest.tickUntil;
import static com.renvavel.tideforgeforemen.ItemAndForemanJobsTest.block;
import static com.renvavel.tideforgeforemen.ItemAndForemanJobsTest.click;
import static com.renvavel.tideforgeforemen.ItemAndForemanJobsTest.hold;
import static com.renvavel.tideforgeforemen.ItemAndForemanJobsTest.item;
import static com.renvavel.tideforgeforemen.ItemAndForemanJobsTest.spawn;
import static com.renvavel.tideforgeforemen.ItemAndForemanJobsTest.summon;
import static com.renvavel.tideforgeforemen.ItemAndForemanJobsTest.use;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.TooltipFlag;
import net.minecraftforge.registries.ForgeRegistries;

/** J41 with the readers' stand-ins named (hbm_m, hbm, infectionmod, tacz, taczsf, mca): J7, J17, J18, J28, J33, J37, J38. */
class ReadersWithModsTest {
    /**
     * Places the block with the given id at pos, using the same call and flag as the other tests.
     */
    static void setblock(TestHost host, BlockPos pos, String id) {
        host.level().m_7731_(pos, block(id).m_49966_(), 3);
    }

    /** The name and lore of a slot of the open menu, one line each. */
    static String slot(TestHost host, int slot) {
        return host.player.f_36096_.m_38853_(slot).m_7993_().m_41651_(host.player, TooltipFlag.f_256752_).stream()
                .map(Component::getString).collect(Collectors.joining("\n"));
    }

    // J41 HBM painting
    @Test
    void hbmPaintingIsRegisteredForTheSupportedVersion() {
        try (TestHost host = new TestHost()) {
            assertTrue(ForgeRegistries.PAINTING_VARIANTS.containsKey(new ResourceLocation("hbm_m", "bober1")));
        }
    }

    // J7 radiation meter, reading hbm_m's dose
    @Test
    void meterReportsAForemanNearARadiationSourceUnsafe() {
        try (TestHost host = new TestHost()) {
            // A nuclear Foreman is summoned, a source is placed 3 blocks off on x and z, and 5
            // ticks pass before the meter is used. Chat then reports the player's exposure
            // followed by the Foreman's.
            summon(host, "nuclear");
            setblock(host, new BlockPos(3, -60, 3), "hbm_m:radiation_source");
            host.tick(5);
            hold(host, TideforgeForemen.RADIATION_METER.get());
            use(host);
            assertTrue(host.chat().endsWith("Radiation meter: your accumulated exposure is unsafe.\n"
                    + "Nuclear Safety Master 1: unsafe exposure"), host.chat());
        }
    }

    // J17 radiation pause, J37 hazard HUD: hbm's effect while near the source, its dose after
    @Test
    void radiatedForemanPausesItsBuildAndMayNotResumeWhileTheDoseRemains() {
        try (TestHost host = new TestHost()) {
            // A 66-block site is prepared, the shield quote is started with confirm, and a source
            // is placed 3 blocks off the site on x and z until the job pauses.
            site(host, 66);
            host.command(SHIELD_QUOTE);
            BuildJob job = onlyJob(host);
            host.command("/foremen start " + job.shortId() + " confirm");
            BlockPos source = new BlockPos(X - 3, Y, Z - 3);
            setblock(host, source, "hbm:radiation_source");
            tickUntil(host, job, ForemanJobStatus.PAUSED, 8);
            assertTrue(host.chat().contains("Paused after radiation exposure"), host.chat());
            Minecraft client = Minecraft.m_91087_();
            assertTrue(client.describeScreen().contains("hud: Radiation · Hbm I"), client.describeScreen());

            // Removing the source and waiting 41 ticks clears the HUD line, yet resume still
            // returns 0 and asks for decontamination.
            setblock(host, source, "minecraft:air");
            host.tick(41);
            assertFalse(client.describeScreen().contains("hud: Radiation"));
            assertEquals(0, host.command("/foremen resume " + job.shortId()));
            assertTrue(host.chat().endsWith("decontaminate them before starting or resuming"), host.chat());
        }
    }

    // J18 radiation pause of the gathering crew
    @Test
    void radiatedCrewPausesAutonomousGathering() {
        try (TestHost host = new TestHost()) {
            site(host, 0);
            host.command("/foremen summon engineer");
            host.command(SHIELD_QUOTE);
            // Ledger -> Command Hall -> Build Jobs: select the job, set the zone 24 blocks away (on a pillar,
            // so that its projection 10 blocks down stays above the world bottom), authorize supply.
            ServerPlayerGameMode.useItem(host.player, InteractionHand.MAIN_HAND);
            host.player.f_36096_.m_6366_(host.player, 24);
            // Clicking 11 and then 12 twice from on top of the pillar sets the zone and authorizes
            // supply. The player then closes the menu and returns to the site, and 20 ticks after
            // a source appears 2 blocks away the job's supply status reports the pause.
            click(host.player, 0);
            setblock(host, new BlockPos(X + 30, Y + 5, Z + 6), "minecraft:stone");
            host.player.m_6021_(X + 30.5D, Y + 6, Z + 6.5D);
            for (int slot : new int[] { 11, 12, 12 }) click(host.player, slot);
            host.player.m_6915_();
            host.player.m_6021_(X + 0.5D, Y, Z + 0.5D);
            setblock(host, new BlockPos(X - 2, Y, Z - 2), "hbm:radiation_source");
            host.tick(20);
            assertEquals("Radiation safety paused gathering; decontaminate the crew before retrying.", onlyJob(host).supplyStatus());
        }
    }

    // J37 hazard HUD, infection
    @Test
    void hudShowsTheInfectionCaughtNearAZombie() {
        try (TestHost host = new TestHost()) {
            // A zombie 2 blocks away for 40 ticks is enough for the HUD to show 10% infection.
            spawn(host, "minecraft:zombie", 2.5D, -60.0D, 0.5D);
            host.tick(40);
            assertTrue(Minecraft.m_91087_().describeScreen().contains("hud: Infection 10%"), Minecraft.m_91087_().describeScreen());
        }
    }

    // J28 NPC conversation: TaCZ gun operator, MCA lineage
    @Test
    void conversationReadsTheTaczOperatorAndTheMcaLineage() {
        try (TestHost host = new TestHost()) {
            // Interacting with the agent opens a conversation menu whose slot 8 ends with its
            // faction, culture, training, XP and contract lines.
            Mob agent = spawn(host, "taczsf:agent", 2.5D, -60.0D, 0.5D);
            host.player.interactOn(agent, InteractionHand.MAIN_HAND);
            assertTrue(slot(host, 8).endsWith("TaCZ Special Forces · Culture military\nTraining 0/5 · XP 0\n"
                    + "TaCZ gun-operator aiming and ammunition contract"), slot(host, 8));
            host.player.m_6915_();

            // The villager is first interacted with while the player holds the ring. A second,
            // shift-held interaction with an empty hand opens the menu whose slot 25 shows ENGAGED
            // with the partner and one loaded family member.
            Mob villager = spawn(host, "mca:villager", 0.5D, -60.0D, 2.5D);
            hold(host, item("mca:engagement_ring"));
            host.player.interactOn(villager, InteractionHand.MAIN_HAND);
            hold(host, null);
            host.player.setShiftKeyDown(true);
            host.player.interactOn(villager, InteractionHand.MAIN_HAND);
            assertTrue(slot(host, 25).startsWith("MCA lineage · ENGAGED\nPartner: Dev · loaded family: 1"), slot(host, 25));
        }
    }

    // J33 militia start
    @Test
    void startTurnsOffSpecialForcesAgentSpawning() {
        try (TestHost host = new TestHost()) {
            // Querying the gamerule at world start returns 0 and reports it set to false.
            assertEquals(0, host.command("/gamerule doAgentsSpawning"));
            assertTrue(host.chat().endsWith("Gamerule doAgentsSpawning is currently set to: false"), host.chat());
        }
    }

    // J38 Foreman renderer
    @Test
    void rendererDrawsForemenInSpecialForcesSkins() {
        try (TestHost host = new TestHost()) {
            // A defense Foreman shows up in the screen description with the commander texture
            // path.
            summon(host, "defense");
            String screen = Minecraft.m_91087_().describeScreen();
            assertTrue(screen.contains("entity: Master of Defense 1 · taczsf:textures/entity/commander.png\n"), screen);
        }
    }
}
