/*
 * Covers the culture layer through TestHost: the dashboard screen and its buttons, cultures
 * founded from a village and a militia outpost, turn simulation and war, offline turns after a
 * restart, deed rules against a second player, and the hazard HUD line. State is read from
 * CultureSavedData after ticking the server in 1200-tick blocks. The war test moves a culture's
 * last simulation time into the past so that turns measured in wall-clock time come due without
 * waiting.
 */
package com.renvavel.tideforgeforemen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.registries.ForgeRegistries;

class CultureJobsTest {
    /**
     * orElseThrow fails the test when no culture has that source key.
     */
    static CultureRecord culture(TestHost host, String source) {
        return CultureSavedData.get(host.server).bySource(source).orElseThrow();
    }

    // J26 Cultures menu and screen
    @Test
    void cultureDashboardShowsNamesThenContactsJoinsAndBuysTownhousePlot() {
        try (TestHost host = new TestHost()) {
            // The test relies on the guild:starfarer culture existing after these 1200 ticks.
            host.tick(1200);
            host.command("/foremen summon builder");
            host.player.m_150109_().m_36054_(new ItemStack(Items.f_151049_, 64));
            // Uses whatever the main hand holds. It must open a screen that offers a Cultures
            // widget.
            ServerPlayerGameMode.useItem(host.player, InteractionHand.MAIN_HAND);
            Minecraft client = Minecraft.m_91087_();
            client.pressWidget("Cultures");

            String screen = client.describeScreen();
            assertTrue(screen.contains("[CultureDashboardScreen]"), screen);
            // The first view shows names only, cut short with an ellipsis, and no Inspect line.
            assertTrue(screen.contains("✓ Astral Conc…"), screen);
            assertFalse(screen.contains("Inspect ·"), screen);

            // Join and Buy are each pressed twice, yet the result is one membership and exactly
            // one plot, so the repeated press does not buy a second plot.
            for (String label : List.of("Make Contact", "Join Culture", "Join Culture", "Buy City Plot", "Buy City Plot")) {
                client.pressWidget(label);
            }
            CultureSavedData data = CultureSavedData.get(host.server);
            UUID astral = culture(host, "guild:starfarer").id();
            assertEquals(astral, data.membership(host.player.m_20148_()).orElseThrow().cultureId());
            List<CulturePlot> plots = data.plotsFor(host.player.m_20148_());
            assertEquals(1, plots.size(), host.chat());
            assertEquals(CulturePlotService.TOWNHOUSE_BLUEPRINT, plots.get(0).blueprintId());
            // The price is taken from the player's inventory, leaving 40 credit after the
            // 24-credit purchase.
            assertEquals(40, CultureEconomy.count(host.player, CultureCurrency.AMETHYST_CREDIT));
            assertTrue(host.chat().contains("Plot purchased for 24 Amethyst Credit"), host.chat());
        }
    }

    // J32 cultures: founding, turns, diplomacy
    @Test
    void culturesAreFoundedAdvanceTurnsAndGoToWarWithNearbyWarClans() {
        try (TestHost host = new TestHost()) {
            // A village away from spawn: a bell and three villagers around the player.
            host.player.m_6021_(300.5D, -60.0D, 0.5D);
            // The bell at z 4 and the villagers along z -2.5 at x 297, 300 and 303 form a village
            // around the player at (300, -60, 0).
            host.level().m_7731_(new BlockPos(300, -60, 4), ForgeRegistries.BLOCKS.getValue(new ResourceLocation("minecraft:bell")).m_49966_(), 3);
            for (int x : new int[] {297, 300, 303}) {
                Villager villager = EntityType.VILLAGER.m_20615_(host.level());
                villager.m_7678_(x + 0.5D, -60.0D, -2.5D, 0.0F, 0.0F);
                host.level().m_7967_(villager);
            }
            host.tick(1200);
            CultureSavedData data = CultureSavedData.get(host.server);
            CultureRecord village = data.cultures().stream()
                    .filter(record -> record.sourceKey().startsWith("village:")).findFirst().orElseThrow();
            assertEquals(CultureKind.COMMONS, village.kind());
            // The village center only has to be within the 64.0 bound of (300, -60, -3), as
            // m_123331_ measures it.
            assertTrue(village.center().m_123331_(new BlockPos(300, -60, -3)) <= 64.0D, village.center().toString());
            CultureRecord astral = culture(host, "guild:starfarer");
            long gameTime = host.level().m_46467_();
            UUID outpost = UUID.randomUUID();
            // A hostile outpost at x 200, 100 blocks west of the village, is registered as the
            // source of a war clan.
            MilitiaSettlementSavedData.get(host.server).register(new MilitiaSettlementRecord(outpost,
                    new ResourceLocation("minecraft:overworld"), new BlockPos(200, -60, 0),
                    MilitiaFaction.HOSTILE_OUTPOST, "test", gameTime, gameTime, List.of()), gameTime);
            // Two and a half turns of wall-clock time have passed since the last simulation.
            long stamp = System.currentTimeMillis() - 5 * CultureSimulation.TURN_MILLIS / 2;
            // Only the timestamp changes; the other simulation values are written back as they
            // were, so the next 1200 ticks find turns overdue.
            data.put(astral.withSimulation(astral.stage(), astral.population(), astral.prosperity(),
                    astral.defense(), astral.research(), stamp, astral.reports()));

            host.tick(1200);
            CultureRecord clan = culture(host, "militia:" + outpost);
            // The outpost becomes a WAR_CLAN culture. Astral goes to WAR with it as rival, and the
            // village goes to WAR as well.
            assertEquals(CultureKind.WAR_CLAN, clan.kind());
            astral = culture(host, "guild:starfarer");
            assertEquals(CultureDiplomacy.WAR, astral.diplomacy());
            assertEquals(clan.id(), astral.rival().orElseThrow());
            assertEquals(CultureDiplomacy.WAR, data.culture(village.id()).orElseThrow().diplomacy());
            // A lastSimulationMillis later than the back-dated stamp shows that a turn was
            // actually simulated.
            assertTrue(astral.lastSimulationMillis() > stamp);

            // The save keeps the war; turns that came due while offline resolve at the next login.
            CultureRecord current = astral;
            // The stamp is moved back by three turns plus one minute, so three full turns are due
            // at the restart, matching the chat line.
            data.put(current.withSimulation(current.stage(), current.population(), current.prosperity(),
                    current.defense(), current.research(),
                    System.currentTimeMillis() - 3 * CultureSimulation.TURN_MILLIS - 60_000L, current.reports()));
            host.restart();
            assertTrue(host.chat().contains("3 capped offline turn(s) resolved"), host.chat());
            assertEquals(CultureDiplomacy.WAR, culture(host, "guild:starfarer").diplomacy());
        }
    }

    // J32 cultures: law enforcement and plots
    @Test
    void deedLawRefusesAnotherPlayersPlacingAndBreaking() {
        try (TestHost host = new TestHost()) {
            // The plot is RESERVED, owned by the host player, and spans x and z 10..20 and y
            // -61..-50.
            CultureSavedData.get(host.server).addPlot(new CulturePlot(UUID.randomUUID(), UUID.randomUUID(),
                    host.player.m_20148_(), new ResourceLocation("minecraft:overworld"),
                    new BlockPos(10, -61, 10), new BlockPos(20, -50, 20), new BlockPos(15, -60, 15),
                    CulturePlotService.TOWNHOUSE_BLUEPRINT, null, CulturePlotStatus.RESERVED,
                    CultureCurrency.AMETHYST_CREDIT, 24, 0L));
            ServerPlayer rival = host.server.login("Rival", false);
            rival.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ForgeRegistries.ITEMS.getValue(
                    new ResourceLocation("minecraft:dirt")), 4));

            // Placed from outside against the plot's edge: the placement itself is refused.
            host.level().m_7731_(new BlockPos(9, -60, 12), Blocks.f_50091_.m_49966_(), 3);
            // Using the item on the EAST face of the block at x 9, just outside the edge, would
            // put dirt at x 10 inside the plot, so that cell must stay empty.
            ServerPlayerGameMode.useItemOn(rival, InteractionHand.MAIN_HAND, new BlockPos(9, -60, 12), Direction.EAST);
            assertTrue(host.level().m_8055_(new BlockPos(10, -60, 12)).m_60795_());
            assertTrue(rival.chatLog.contains("This deed belongs to another citizen; the block was not placed."),
                    String.join("\n", rival.chatLog));
            host.tick(20);
            // Clicking a block inside the plot is refused before any placement.
            ServerPlayerGameMode.useItemOn(rival, InteractionHand.MAIN_HAND, new BlockPos(12, -61, 12), Direction.UP);
            // Clicking the UP face of (12, -61, 12) would place at (12, -60, 12). The refusal
            // leaves it empty and sends a different chat line.
            assertTrue(host.level().m_8055_(new BlockPos(12, -60, 12)).m_60795_());
            assertTrue(rival.chatLog.contains("This deed belongs to another citizen; interaction was refused."),
                    String.join("\n", rival.chatLog));
            // Breaking inside the plot returns false, and the block remains.
            assertFalse(ServerPlayerGameMode.destroyBlock(rival, new BlockPos(12, -61, 12)));
            assertFalse(host.level().m_8055_(new BlockPos(12, -61, 12)).m_60795_());

            // At (30, -61, 30), outside the plot, the same placing and breaking both succeed, so
            // the refusals come from the deed area.
            ServerPlayerGameMode.useItemOn(rival, InteractionHand.MAIN_HAND, new BlockPos(30, -61, 30), Direction.UP);
            assertFalse(host.level().m_8055_(new BlockPos(30, -60, 30)).m_60795_());
            assertTrue(ServerPlayerGameMode.destroyBlock(rival, new BlockPos(30, -61, 30)));
            assertTrue(host.level().m_8055_(new BlockPos(30, -61, 30)).m_60795_());
        }
    }

    /**
     * Id of the radiation effect that the HUD looks for. The test registers it when it is absent.
     */
    private static final ResourceLocation RADIATION = new ResourceLocation("nuclearscience", "radiation");

    // J37 hazard HUD
    @Test
    void hazardHudListsRadiationEffectsOnlyWithoutAScreen() {
        // A radiation effect as an installed optional mod would register it.
        synchronized (ForgeRegistries.MOB_EFFECTS) {
            // The check and the registration run under one lock on the registry, so concurrent
            // tests taking the same lock don't register the id twice.
            if (!ForgeRegistries.MOB_EFFECTS.containsKey(RADIATION)) ForgeRegistries.MOB_EFFECTS.register(RADIATION, new MobEffect());
        }
        try (TestHost host = new TestHost()) {
            Minecraft client = Minecraft.m_91087_();
            assertFalse(client.describeScreen().contains("hud: Radiation"));
            // Amplifier 1 shows as level II in the HUD line, and 200 ticks of duration outlast the
            // single tick below.
            host.player.m_7292_(new MobEffectInstance(ForgeRegistries.MOB_EFFECTS.getValue(RADIATION), 200, 1));
            host.tick(1);
            assertTrue(client.describeScreen().contains("hud: Radiation · Nuclear Science II"), client.describeScreen());

            // Using the main-hand item opens a screen, and with a screen open the radiation line
            // is hidden.
            ServerPlayerGameMode.useItem(host.player, InteractionHand.MAIN_HAND);
            assertFalse(client.describeScreen().contains("hud: Radiation"));
        }
    }
}
