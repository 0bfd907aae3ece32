/*
 * Exercises the culture rules: turn counting and stage gating in CultureSimulation, citizenship
 * and plot-purchase refusals, all-or-nothing currency charges, the placement prohibition check,
 * the two-click join in the culture menu, and radiation id matching. Host-backed tests open a
 * TestHost in try-with-resources so the server is closed after the assertions. They seed cultures
 * through put, which stores each CultureRecord in CultureSavedData before any service under test
 * reads it. The pure rule tests call static methods with literal arguments and need no host.
 */
package com.renvavel.tideforgeforemen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

class CultureRulesTest {
    /**
     * Every seeded record and every placement query uses this one dimension id, so the law check
     * finds the war clan's record in the same dimension.
     */
    private static final ResourceLocation OVERWORLD = new ResourceLocation("minecraft:overworld");

    /**
     * Builds a record with a random id, null for both name arguments and the current wall-clock
     * time, saves it, and returns the object that was stored.
     */
    private static CultureRecord put(TestHost host, CultureKind kind, BlockPos center, boolean contacted) {
        CultureRecord record = CultureRecord.create(UUID.randomUUID(), null, null, OVERWORLD, center, kind,
                System.currentTimeMillis(), 0L);
        // withContact returns a record rather than changing this one, so the result is assigned
        // back; otherwise the saved copy would lack contact.
        if (contacted) record = record.withContact(0L);
        CultureSavedData.get(host.server).put(record);
        return record;
    }

    @Test
    void simulationCountsWholeTurnsCapsCatchUpAndIgnoresABackwardClock() {
        // Starting at exactly 100 whole turns keeps every later timestamp aligned to turn
        // boundaries.
        long start = 100L * CultureSimulation.TURN_MILLIS;
        CultureRecord record = CultureRecord.create(UUID.randomUUID(), "test", "Test", OVERWORLD,
                BlockPos.f_121853_, CultureKind.COMMONS, start, 0L);

        // One millisecond short of a full turn counts zero turns, and assertSame shows the very
        // same record instance comes back unchanged.
        CultureSimulation.Outcome early = CultureSimulation.advance(record, start + CultureSimulation.TURN_MILLIS - 1, false, false);
        assertEquals(0, early.turns());
        assertSame(record, early.culture());

        // later is start plus 2.5 turns: two whole turns are counted and the half turn is dropped,
        // yet lastSimulationMillis becomes later itself rather than start plus two turns.
        long later = start + 5 * CultureSimulation.TURN_MILLIS / 2;
        CultureSimulation.Outcome two = CultureSimulation.advance(record, later, false, false);
        assertEquals(2, two.turns());
        assertEquals(later, two.culture().lastSimulationMillis());

        // A 1000-turn gap is clamped to MAX_CATCH_UP_TURNS instead of being simulated in full.
        assertEquals(CultureSimulation.MAX_CATCH_UP_TURNS, CultureSimulation.advance(record,
                start + 1_000 * CultureSimulation.TURN_MILLIS, false, false).turns());

        // A clock 5 ms before start counts zero turns and leaves lastSimulationMillis at start.
        CultureSimulation.Outcome backwards = CultureSimulation.advance(record, start - 5, false, false);
        assertEquals(0, backwards.turns());
        assertEquals(start, backwards.culture().lastSimulationMillis());
    }

    @Test
    void stagesNeedContactThresholdsAndDiscoveries() {
        // With the contact flag (third argument) false, STARFARER stays FOUNDING even though every
        // other input is at its maximum.
        assertEquals(CultureStage.FOUNDING, CultureSimulation.nextStage(CultureKind.STARFARER,
                CultureStage.FOUNDING, false, 100, 100, true, true));
        // COMMONS reaches SETTLED at 28 in the first number but stays FOUNDING at 27 even with 100
        // in the second, so 28 in the first number alone decides this step.
        assertEquals(CultureStage.SETTLED, CultureSimulation.nextStage(CultureKind.COMMONS,
                CultureStage.FOUNDING, true, 28, 0, false, false));
        assertEquals(CultureStage.FOUNDING, CultureSimulation.nextStage(CultureKind.COMMONS,
                CultureStage.FOUNDING, true, 27, 100, false, false));
        assertEquals(CultureStage.INDUSTRIAL, CultureSimulation.nextStage(CultureKind.COMMONS,
                CultureStage.INDUSTRIAL, true, 100, 100, true, true));
        // From INDUSTRIAL, STARFARER does not advance with the first flag false despite 100s, but
        // reaches AEROSPACE at 55/55 once that flag is true.
        assertEquals(CultureStage.INDUSTRIAL, CultureSimulation.nextStage(CultureKind.STARFARER,
                CultureStage.INDUSTRIAL, true, 100, 100, false, true));
        assertEquals(CultureStage.AEROSPACE, CultureSimulation.nextStage(CultureKind.STARFARER,
                CultureStage.INDUSTRIAL, true, 55, 55, true, false));
    }

    @Test
    void citizenshipRefusesWarClansDistanceMissingContactAndASecondCulture() {
        try (TestHost host = new TestHost()) {
            BlockPos here = host.player.m_20183_();
            CultureRecord clan = put(host, CultureKind.WAR_CLAN, here, true);
            // The culture 60 blocks away lies outside the 48-block radius quoted in the refusal,
            // while the 5-block offsets lie inside it.
            CultureRecord far = put(host, CultureKind.COMMONS, here.m_7918_(60, 0, 0), true);
            CultureRecord stranger = put(host, CultureKind.STARFARER, here.m_7918_(5, 0, 0), false);
            CultureRecord home = put(host, CultureKind.COMMONS, here.m_7918_(0, 0, 5), true);
            CultureRecord other = put(host, CultureKind.CIVIC_GARRISON, here.m_7918_(0, 0, -5), true);

            assertEquals("This hostile command does not accept civilian citizenship.",
                    CultureCitizenship.join(host.player, clan.id()).message());
            assertEquals("Stand within 48 blocks of the culture before requesting citizenship.",
                    CultureCitizenship.join(host.player, far.id()).message());
            assertEquals("First contact must be established before citizenship is offered.",
                    CultureCitizenship.join(host.player, stranger.id()).message());
            // This join must succeed before the CIVIC_GARRISON attempt, so that attempt is refused
            // for an existing membership and not for distance or contact.
            assertTrue(CultureCitizenship.join(host.player, home.id()).success());
            assertEquals("You already hold citizenship elsewhere; multi-culture citizenship is disabled.",
                    CultureCitizenship.join(host.player, other.id()).message());
            // The refused second join leaves the membership pointing at home.
            assertEquals(home.id(), CultureSavedData.get(host.server).membership(host.player.m_20148_())
                    .orElseThrow().cultureId());
        }
    }

    @Test
    void plotPurchaseRefusalsCollectNoPayment() {
        try (TestHost host = new TestHost()) {
            CultureRecord concord = put(host, CultureKind.STARFARER, host.player.m_20183_().m_7918_(0, 0, 8), true);
            // This stack counts as 20 Amethyst Credit (checked below), four short of the 24-credit
            // deed.
            host.player.m_150109_().m_36054_(new ItemStack(Items.f_151049_, 20));
            host.command("/foremen summon builder");
            ForemanEntity builder = host.level().m_6443_(ForemanEntity.class,
                    host.player.m_20191_().m_82400_(8), foreman -> foreman.isOwnedBy(host.player.m_20148_()))
                    .get(0);

            // Joining is checked before the builder, so the first refusal comes even though a
            // valid builder is passed.
            assertEquals("Join this culture before buying land.",
                    CulturePlotService.purchase(host.player, concord, builder).message());
            assertTrue(CultureCitizenship.join(host.player, concord.id()).success());
            assertEquals("Select your nearby Builder Foreman before buying or resurveying a plot.",
                    CulturePlotService.purchase(host.player, concord, null).message());
            // The war copy is passed straight to purchase without being saved, while the saved
            // record stays at peace.
            CultureRecord atWar = concord.withDiplomacy(CultureDiplomacy.WAR, UUID.randomUUID(), "War");
            assertEquals("Civilian land sales are paused while this culture is at war.",
                    CulturePlotService.purchase(host.player, atWar, builder).message());
            assertEquals("This deed costs 24 Amethyst Credit.",
                    CulturePlotService.purchase(host.player, concord, builder).message());
            // After the refusal on price, the balance is still 20 and no plot is recorded, so no
            // refusal collects payment.
            assertEquals(20, CultureEconomy.count(host.player, CultureCurrency.AMETHYST_CREDIT));
            assertTrue(CultureSavedData.get(host.server).plotsFor(host.player.m_20148_()).isEmpty());
        }
    }

    @Test
    void currencyChargeIsAllOrNothingAndIgnoresTaggedStacks() {
        try (TestHost host = new TestHost()) {
            // The 30-item stack is renamed, so only the 8 plain items count as GOLD_CROWN.
            ItemStack named = new ItemStack(Items.f_42417_, 30);
            named.m_41714_(net.minecraft.network.chat.Component.m_237113_("Heirloom"));
            host.player.m_150109_().m_36054_(named);
            host.player.m_150109_().m_36054_(new ItemStack(Items.f_42417_, 8));

            assertEquals(8, CultureEconomy.count(host.player, CultureCurrency.GOLD_CROWN));
            // A charge of 10 against 8 fails and removes nothing; the charge of 5 then leaves 3.
            assertFalse(CultureEconomy.charge(host.player, CultureCurrency.GOLD_CROWN, 10));
            assertEquals(8, CultureEconomy.count(host.player, CultureCurrency.GOLD_CROWN));
            assertTrue(CultureEconomy.charge(host.player, CultureCurrency.GOLD_CROWN, 5));
            assertEquals(3, CultureEconomy.count(host.player, CultureCurrency.GOLD_CROWN));
            int gold = 0;
            for (int slot = 0; slot < host.player.m_150109_().m_6643_(); slot++) {
                ItemStack stack = host.player.m_150109_().m_8020_(slot);
                if (stack.m_150930_(Items.f_42417_)) gold += stack.m_41613_();
            }
            // 30 in the named stack plus the 3 plain items left gives 33, so the charge never
            // touched the named stack.
            assertEquals(33, gold);
        }
    }

    @Test
    void equivalentExchangeConstructionIsRefusedOnlyInsideAProhibitingJurisdiction() {
        try (TestHost host = new TestHost()) {
            BlockPos center = new BlockPos(0, -60, 0);
            put(host, CultureKind.WAR_CLAN, center, true);
            ResourceLocation condenser = new ResourceLocation("projecte", "condenser_mk1");
            assertEquals("Equivalent Exchange construction is prohibited by the local culture",
                    CultureLawEnforcement.placementProblem(host.server, OVERWORLD, center.m_7918_(50, 0, 0), condenser));
            assertNull(CultureLawEnforcement.placementProblem(host.server, OVERWORLD, center.m_7918_(97, 0, 0), condenser));
            // A non-Equivalent-Exchange block at the very centre has no placement problem.
            assertNull(CultureLawEnforcement.placementProblem(host.server, OVERWORLD, center,
                    new ResourceLocation("minecraft", "stone")));
        }
    }

    @Test
    void joiningNeedsASecondClickWithinTenSeconds() {
        try (TestHost host = new TestHost()) {
            CultureRecord home = put(host, CultureKind.COMMONS, host.player.m_20183_().m_7918_(0, 0, 6), true);
            CultureMenu.open(host.player, null);
            var menu = host.player.f_36096_;
            // The first click on slot 20 only arms the join.
            menu.m_150399_(20, 0, ClickType.PICKUP, host.player);
            // 201 ticks is just over ten seconds at 20 ticks per second, so the armed click
            // expires.
            host.tick(201);
            // This click re-arms rather than confirms, so no membership exists yet.
            menu.m_150399_(20, 0, ClickType.PICKUP, host.player);
            assertTrue(CultureSavedData.get(host.server).membership(host.player.m_20148_()).isEmpty());
            // A second click inside the window confirms the join to the nearby COMMONS culture.
            menu.m_150399_(20, 0, ClickType.PICKUP, host.player);
            assertEquals(home.id(), CultureSavedData.get(host.server).membership(host.player.m_20148_())
                    .orElseThrow().cultureId());
        }
    }

    @Test
    void radiationEffectsAreRecognisedByIdButProtectionIsNot() {
        assertTrue(ForemanHazardPolicy.isRadiationId(new ResourceLocation("voltaic", "radiation")));
        assertTrue(ForemanHazardPolicy.isRadiationId(new ResourceLocation("alexscaves", "irradiated")));
        // radiation_resistance contains the word radiation, yet it is not treated as a radiation
        // id.
        assertFalse(ForemanHazardPolicy.isRadiationId(new ResourceLocation("nuclearscience", "radiation_resistance")));
        assertFalse(ForemanHazardPolicy.isRadiationId(new ResourceLocation("minecraft", "poison")));
    }
}
