/*
 * Checks the limits behind the NPC features: cartographer intents, who gets an atlas from a killed
 * cartographer, where and how often legends appear, legend chapter pacing, conversation refusals,
 * militia policy thresholds, militia friendly fire and roster cleanup. Most tests run in a
 * TestHost and press menu slots through the click and spawn helpers of WorldNpcJobsTest. The
 * policy test instead calls MilitiaSettlementPolicy's static checks directly, with tick counts
 * built from DAY_TICKS. Seeded behaviour is pinned by giving entities UUIDs whose most-significant
 * half is chosen by the test.
 */
package com.renvavel.tideforgeforemen;

import static com.renvavel.tideforgeforemen.WorldNpcJobsTest.click;
import static com.renvavel.tideforgeforemen.WorldNpcJobsTest.spawn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.WanderingTrader;

class WorldNpcRulesTest {
    /**
     * Dimension id shared by the culture and militia records built in these tests.
     */
    private static final ResourceLocation OVERWORLD = new ResourceLocation("minecraft:overworld");

    /** A wandering trader whose seeded intent is the one asked for. */
    private static WanderingTrader cartographer(TestHost host, CartographerIntent intent, double x) {
        // Counts the UUID's high half up from 0 until CartographerIntent.seeded yields the wanted
        // intent. The loop does not stop if no such value exists. The same intent always gives the
        // same UUID, so each test asks for each intent at most once.
        long most = 0L;
        while (CartographerIntent.seeded(new UUID(most, 0x5EEDL)) != intent) most++;
        return spawn(host, EntityType.WANDERING_TRADER, x, 0.5D, new UUID(most, 0x5EEDL));
    }

    @Test
    void generousCartographersShareOneFreeCopyAndSecretiveOnesRefuseStrangers() {
        try (TestHost host = new TestHost()) {
            host.player.setShiftKeyDown(true);
            host.player.interactOn(cartographer(host, CartographerIntent.GENEROUS, 2.5D), InteractionHand.MAIN_HAND);
            // Slot 11 is pressed twice: the first press receives the free copy, and the second
            // finds no free master copy left.
            click(host, 11);
            click(host, 11);
            // This fresh host has run no ticks, and the free atlas reports 0 capital routes.
            assertTrue(host.chat().contains("Received a copyable atlas with 0 capital route(s)."), host.chat());
            assertTrue(host.chat().endsWith("They have no free master copy left; negotiate a purchase or copy another atlas."));

            // The secretive trader stands on the other side of the player. Its slot 11 refusal
            // points to Ally trust, and slot 12 quotes a price of 12 emeralds.
            host.player.interactOn(cartographer(host, CartographerIntent.SECRETIVE, -1.5D), InteractionHand.MAIN_HAND);
            click(host, 11);
            assertTrue(host.chat().endsWith("They refuse. Earn Ally trust through conversation or buy a lesser route."));
            click(host, 12);
            assertTrue(host.chat().endsWith("The cartographer asks for 12 emeralds."));
        }
    }

    @Test
    void cartographerAtlasDropsOnlyForTheKillerWhoContestedTheRoute() {
        try (TestHost host = new TestHost()) {
            Villager farmer = spawn(host, EntityType.VILLAGER, -2.5D, 0.5D, null);
            // A plain villager is never made a cartographer, even with cartographers nearby.
            assertFalse(CartographerCoordinator.isCartographer(farmer));

            WanderingTrader uncontested = cartographer(host, CartographerIntent.MERCHANT, 2.5D);
            // Both traders stand at x 2.5. Their intents differ, so their UUIDs differ too, and
            // the drop search below also covers the uncontested trader.
            WanderingTrader contested = cartographer(host, CartographerIntent.RIVAL, 2.5D);
            // One tick passes before the contest clicks, matching the order in the cartographer
            // job test.
            host.tick(1);
            host.player.setShiftKeyDown(true);
            host.player.interactOn(contested, InteractionHand.MAIN_HAND);
            click(host, 14);
            click(host, 14);
            // A second player who never contested the route.
            ServerPlayer rival = host.server.login("Rival", false);

            uncontested.m_6469_(new DamageSource("player", host.player, host.player), 1000.0F);
            // The contested trader is killed by the rival, not by the player who contested. Both
            // traders must die, and no atlas may lie within 4 blocks.
            contested.m_6469_(new DamageSource("player", rival, rival), 1000.0F);
            assertFalse(uncontested.m_6084_());
            assertFalse(contested.m_6084_());
            assertTrue(host.level().m_6443_(ItemEntity.class, contested.m_20191_().m_82400_(4.0D),
                    item -> item.m_32055_().m_150930_(TideforgeForemen.CULTURE_ATLAS.get())).isEmpty());
        }
    }

    @Test
    void legendsEmergeOnlyInsideACapitalRadiusAndOncePerNpc() {
        try (TestHost host = new TestHost()) {
            // Both identities pass the one-in-four (and one-in-eight) odds; they join before any culture.
            Villager near = spawn(host, EntityType.VILLAGER, 2.5D, 0.5D, new UUID(0L, 0x5EEDL));
            Villager far = spawn(host, EntityType.VILLAGER, 200.5D, 0.5D, new UUID(8L, 0x5EEDL));
            // The id comes from a fixed name, so it is stable across runs. The capital sits at the
            // origin, and near is 2.5 blocks from it while far is 200.5 blocks away.
            CultureRecord culture = CultureRecord.create(UUID.nameUUIDFromBytes("test:capital".getBytes(StandardCharsets.UTF_8)),
                    "test:capital", "Test Commons", OVERWORLD, new BlockPos(0, -60, 0), CultureKind.COMMONS,
                    System.currentTimeMillis(), 0L);
            CultureSavedData.get(host.server).put(culture);

            // Before MajorCityPlanner.sync there is no capital, so even the near villager is
            // refused. After the sync, far is refused, near is accepted once, and a repeat is
            // refused.
            assertFalse(LegendaryNpcCoordinator.assignIfEligible(near, culture));
            MajorCityPlanner.sync(host.server);
            assertFalse(LegendaryNpcCoordinator.assignIfEligible(far, culture));
            assertTrue(LegendaryNpcCoordinator.assignIfEligible(near, culture));
            assertFalse(LegendaryNpcCoordinator.assignIfEligible(near, culture));
            String legend = LegendaryNpcState.snapshot(near).orElseThrow().entry().name();
            // A successful assignment adds a "<name> arrived: " line to the culture's reports.
            assertTrue(CultureSavedData.get(host.server).culture(culture.id()).orElseThrow().reports().stream()
                    .anyMatch(line -> line.contains(legend + " arrived: ")));
        }
    }

    @Test
    void legendChaptersAdvanceOnlyOnPlansAfterTheirDelayAndEndAtFour() {
        try (TestHost host = new TestHost()) {
            Villager villager = spawn(host, EntityType.VILLAGER, 2.5D, 0.5D, null);
            LegendaryNpcCatalog.Entry entry = LegendaryNpcCatalog.ENTRIES.get(0);
            // Assignment succeeds once per villager; the second call with a new id returns false.
            assertTrue(LegendaryNpcState.assign(villager, entry, UUID.randomUUID(), 0L));
            assertFalse(LegendaryNpcState.assign(villager, entry, UUID.randomUUID(), 0L));

            // Only ASK_PLANS moves a legend on; TALK gives an empty Optional.
            assertEquals(Optional.empty(), LegendaryNpcState.advanceFromConversation(villager, host.player, NpcSocialState.Action.TALK));
            // Assignment starts at the first beat, so the first ask reaches chapter 2 with beat
            // index 1. An immediate second ask hits the delay.
            assertEquals("Legend chapter 2/4 · " + entry.storyBeats().get(1), advance(villager, host));
            assertEquals("Their next chapter is still developing · about 15 minute(s).", advance(villager, host));
            for (int chapter = 3; chapter <= 4; chapter++) {
                // Zeroing NextChapter in the villager's legend tag clears the delay, so chapters 3
                // and 4 follow at once, with beat index chapter - 1.
                villager.getPersistentData().m_128469_("tideforge_foremen:legend").m_128356_("NextChapter", 0L);
                assertEquals("Legend chapter " + chapter + "/4 · " + entry.storyBeats().get(chapter - 1), advance(villager, host));
            }
            // A fifth ask reports completion, and the current beat stays the fourth, at index 3.
            assertEquals("Their four-part legend is complete.", advance(villager, host));
            assertEquals(entry.storyBeats().get(3), LegendaryNpcState.snapshot(villager).orElseThrow().currentBeat());
        }
    }

    private static String advance(Villager villager, TestHost host) {
        // orElseThrow fails the test whenever an ask gives no message.
        return LegendaryNpcState.advanceFromConversation(villager, host.player, NpcSocialState.Action.ASK_PLANS).orElseThrow();
    }

    @Test
    void conversationRefusesHastyRepeatsStrangersFocusAndFarAwayNpcs() {
        try (TestHost host = new TestHost(false)) {
            Villager villager = spawn(host, EntityType.VILLAGER, 2.5D, 0.5D, null);
            host.tick(1);
            host.player.setShiftKeyDown(true);
            host.player.interactOn(villager, InteractionHand.MAIN_HAND);
            // Slot 10 (talk) followed at once by slot 11 is refused as too hasty. Slot 16 (focus)
            // is refused for a non-Ally, and neither refusal counts as an interaction.
            click(host, 10);
            click(host, 11);
            assertTrue(host.chat().endsWith("Give them a moment before continuing the conversation."));
            click(host, 16);
            assertTrue(host.chat().endsWith("Earn Ally trust before suggesting a new focus, or manage an owned Foreman."));
            assertEquals(1, NpcSocialState.snapshot(villager, host.player).interactions());

            // The player moves to x 12.5, 10 blocks from the villager at 2.5. The next click is
            // refused, and the menu is closed.
            host.player.m_6021_(12.5D, -60.0D, 0.5D);
            click(host, 10);
            assertTrue(host.chat().endsWith("That NPC is no longer close enough to talk."));
            assertNull(host.player.f_36096_);
        }
    }

    @Test
    void militiaPolicyGatesNewSettlementsReinforcementsAndDefenseRange() {
        long day = MilitiaSettlementPolicy.DAY_TICKS;
        ResourceLocation nether = new ResourceLocation("minecraft:the_nether");
        MilitiaSettlementRecord outpost = new MilitiaSettlementRecord(UUID.randomUUID(), OVERWORLD, BlockPos.f_121853_,
                MilitiaFaction.HOSTILE_OUTPOST, "test", 0L, 0L, List.of(UUID.randomUUID(), UUID.randomUUID()));
        MilitiaSettlementRecord garrison = new MilitiaSettlementRecord(UUID.randomUUID(), OVERWORLD, new BlockPos(1000, 64, 0),
                MilitiaFaction.CIVIC_GARRISON, "test", 0L, 0L, List.of(UUID.randomUUID()));
        List<MilitiaSettlementRecord> one = List.of(outpost);
        BlockPos farAway = new BlockPos(500, 64, 0);

        // Refused at one tick short of three days, even with no settlements and the second
        // argument lying 13 days earlier.
        assertFalse(MilitiaSettlementPolicy.canCreate(3 * day - 1, -10 * day, List.of(), MilitiaFaction.CIVIC_GARRISON, OVERWORLD, farAway));
        // At day 10, a second argument of day 4 (6 days back) is refused, while day 3 (7 days
        // back) is accepted.
        assertFalse(MilitiaSettlementPolicy.canCreate(10 * day, 4 * day, one, MilitiaFaction.CIVIC_GARRISON, OVERWORLD, farAway));
        assertTrue(MilitiaSettlementPolicy.canCreate(10 * day, 3 * day, one, MilitiaFaction.CIVIC_GARRISON, OVERWORLD, farAway));
        // A site at x 191 in the outpost's dimension is refused. The same coordinates in the
        // nether, or x 500 in the overworld, pass.
        assertFalse(MilitiaSettlementPolicy.canCreate(10 * day, 0L, one, MilitiaFaction.CIVIC_GARRISON, OVERWORLD, new BlockPos(191, 0, 0)));
        assertTrue(MilitiaSettlementPolicy.canCreate(10 * day, 0L, one, MilitiaFaction.CIVIC_GARRISON, nether, new BlockPos(191, 0, 0)));
        List<MilitiaSettlementRecord> two = List.of(outpost, new MilitiaSettlementRecord(UUID.randomUUID(), OVERWORLD,
                new BlockPos(-1000, 64, 0), MilitiaFaction.HOSTILE_OUTPOST, "test", 0L, 0L, List.of()));
        // With two hostile outposts listed, a third hostile one is refused even far away in the
        // nether, while a civic garrison in the same place is accepted.
        assertFalse(MilitiaSettlementPolicy.canCreate(10 * day, 0L, two, MilitiaFaction.HOSTILE_OUTPOST, nether, farAway));
        assertTrue(MilitiaSettlementPolicy.canCreate(10 * day, 0L, two, MilitiaFaction.CIVIC_GARRISON, nether, farAway));

        // Hostile outposts are never reinforced, even at day 10. Garrisons are refused one tick
        // before two days and accepted exactly at two.
        assertFalse(MilitiaSettlementPolicy.canReinforce(outpost, 10 * day));
        assertFalse(MilitiaSettlementPolicy.canReinforce(garrison, 2 * day - 1));
        assertTrue(MilitiaSettlementPolicy.canReinforce(garrison, 2 * day));

        // The three points show a floor of 20 below zero, 29 at 75, and a cap of 32 at 150.
        assertEquals(20.0D, MilitiaSettlementPolicy.alliedDefenseRadius(-5));
        assertEquals(29.0D, MilitiaSettlementPolicy.alliedDefenseRadius(75));
        assertEquals(32.0D, MilitiaSettlementPolicy.alliedDefenseRadius(150));
    }

    @Test
    void militiaFireSparesProtectedPeopleAndHostileComradesAndDeadResidentsLeaveTheRoster() {
        try (TestHost host = new TestHost()) {
            UUID garrisonId = UUID.randomUUID();
            Pillager guard = spawn(host, EntityType.PILLAGER, 2.5D, 0.5D, null);
            // The guard's settlement id is registered later, so the roster check below applies to
            // this same guard.
            MilitiaSettlementAffiliation.assign(guard, garrisonId, MilitiaFaction.CIVIC_GARRISON);
            Pillager raider = spawn(host, EntityType.PILLAGER, 4.5D, 0.5D, null);
            Pillager comrade = spawn(host, EntityType.PILLAGER, 4.5D, 2.5D, null);
            MilitiaSettlementAffiliation.assign(raider, UUID.randomUUID(), MilitiaFaction.HOSTILE_OUTPOST);
            MilitiaSettlementAffiliation.assign(comrade, UUID.randomUUID(), MilitiaFaction.HOSTILE_OUTPOST);
            Villager villager = spawn(host, EntityType.VILLAGER, 0.5D, 2.5D, null);
            Zombie zombie = spawn(host, EntityType.ZOMBIE, 0.5D, 6.5D, null);

            // A garrison guard cannot hurt a villager, and a hostile raider cannot hurt another
            // hostile outpost member even from a different outpost. The raider can still hurt the
            // guard.
            assertFalse(villager.m_6469_(new DamageSource("mob", guard, guard), 2.0F));
            assertFalse(comrade.m_6469_(new DamageSource("mob", raider, raider), 2.0F));
            assertTrue(guard.m_6469_(new DamageSource("mob", raider, raider), 2.0F));
            // Targeting a villager is dropped at once, while a zombie target is kept.
            guard.m_6710_(villager);
            assertNull(guard.m_5448_());
            guard.m_6710_(zombie);
            assertEquals(zombie, guard.m_5448_());

            MilitiaSettlementSavedData data = MilitiaSettlementSavedData.get(host.server);
            data.register(new MilitiaSettlementRecord(garrisonId, OVERWORLD, BlockPos.f_121853_,
                    MilitiaFaction.CIVIC_GARRISON, "test", 0L, 0L, List.of(guard.m_20148_())), 0L);
            // Once the zombie kills the guard, the garrison's resident list must be empty.
            guard.m_6469_(new DamageSource("mob", zombie, zombie), 1000.0F);
            assertEquals(List.of(), data.settlement(garrisonId).orElseThrow().residents());
        }
    }
}
