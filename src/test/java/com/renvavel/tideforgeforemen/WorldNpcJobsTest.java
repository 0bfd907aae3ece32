/*
 * Drives the NPC-facing features end to end through a TestHost: the World Atlas and Legends menus,
 * the conversation screen, militia garrisons, legendary villagers and road cartographers. Menu
 * buttons are pressed by slot number through click, and labels are read with slotName, so each
 * test depends on a fixed slot layout. spawn, click and slotName are static and package-visible,
 * so other test classes reuse them. Results are checked on the client's described screen, in
 * host.chat(), and in the saved-data and state classes that the features write to.
 */
package com.renvavel.tideforgeforemen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.WanderingTrader;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

/** J27, J28, J33, J34 and J35: atlas and legend menus, conversations, militia, legends, cartographers. */
class WorldNpcJobsTest {
    /**
     * Creates an entity of the given type in the host's level and places it at y -60 with zero
     * rotation before adding it. This is the height used for every position in these tests. A null
     * id keeps the generated UUID. A fixed id makes identity-seeded outcomes, such as legend odds
     * and cartographer intent, the same on every run.
     */
    static <T extends Entity> T spawn(TestHost host, EntityType<T> type, double x, double z, UUID id) {
        T entity = type.m_20615_(host.level());
        if (id != null) entity.m_20084_(id);
        entity.m_7678_(x, -60.0D, z, 0.0F, 0.0F);
        host.level().m_7967_(entity);
        return entity;
    }

    static void click(TestHost host, int slot) {
        // Sends a PICKUP click with button 0 on the menu held in f_36096_. Every menu button in
        // these tests is pressed this way.
        host.player.f_36096_.m_150399_(slot, 0, ClickType.PICKUP, host.player);
    }

    static String slotName(TestHost host, int slot) {
        // Returns the display-name text of the item in a menu slot. Tests use it both to find list
        // rows and to read button labels, such as a price.
        return host.player.f_36096_.m_38853_(slot).m_7993_().m_41786_().getString();
    }

    // J27 World Atlas, Road Cartographer and Legends menus
    @Test
    void atlasListsCapitalsProjectsTheCharterAndOpensTheLegendRoster() {
        try (TestHost host = new TestHost()) {
            // After 1200 ticks a culture with source guild:starfarer and its major city must
            // exist; orElseThrow fails the test otherwise.
            host.tick(1200);
            CultureRecord astral = CultureSavedData.get(host.server).bySource("guild:starfarer").orElseThrow();
            MajorCityRecord starport = CivilizationSavedData.get(host.server).cityForCulture(astral.id()).orElseThrow();
            ItemStack atlas = new ItemStack(TideforgeForemen.CULTURE_ATLAS.get());
            host.player.m_21008_(InteractionHand.MAIN_HAND, atlas);

            // Using the atlas both opens the menu and records known cities on the stack, which is
            // read back from the main hand below.
            ServerPlayerGameMode.useItem(host.player, InteractionHand.MAIN_HAND);
            Minecraft client = Minecraft.m_91087_();
            String screen = client.describeScreen();
            assertTrue(screen.contains("screen: World Atlas · Major Cities"), screen);
            assertTrue(screen.contains("item: " + starport.name() + " x1"), screen);
            assertTrue(CultureAtlasData.knownCities(host.player.m_21120_(InteractionHand.MAIN_HAND)).contains(starport.id()));
            // City rows are scanned upward from slot 9 with no upper bound, so the test relies on
            // the starport being listed.
            int row = 9;
            while (!slotName(host, row).equals(starport.name())) row++;
            click(host, row);
            // Slot 22 reflects the current selection after a row click.
            assertEquals("Selected · " + starport.name(), slotName(host, 22));
            // Slot 47 projects the selected city's charter boundary. Slot 50 opens the Legends
            // roster, and slot 53 closes the screen.
            click(host, 47);
            assertTrue(host.chat().contains("Cyan charter boundary projected"), host.chat());

            click(host, 50);
            screen = client.describeScreen();
            assertTrue(screen.contains("screen: Legends · The Thirty"), screen);
            assertTrue(screen.contains("item: 30 · Veyra Nightglass"), screen);
            click(host, 53);
            assertTrue(client.describeScreen().startsWith("screen: none"));
        }
    }

    // J28 NPC conversation
    @Test
    void conversationScreenTalksEncouragesPraisesRefocusesAndOpensCultures() {
        try (TestHost host = new TestHost()) {
            Villager villager = spawn(host, EntityType.VILLAGER, 2.5D, 0.5D, null);
            // The interaction is made with the shift key down. The assertion below expects the
            // conversation screen from it.
            host.player.setShiftKeyDown(true);
            host.player.interactOn(villager, InteractionHand.MAIN_HAND);
            Minecraft client = Minecraft.m_91087_();
            assertTrue(client.describeScreen().contains("screen: Conversation · Villager [NpcConversationScreen]"));
            // The motivation is captured first, so Change Focus can be checked as exactly one step
            // to focus.next().
            NpcMotivation focus = NpcSocialState.snapshot(villager, host.player).motivation();
            assertEquals("Home and family boundary", slotName(host, 25));

            for (String button : List.of("Talk", "Encourage", "Praise")) {
                client.pressWidget(button);
                // Forty ticks separate the presses. Without a pause, a second action is refused
                // with "Give them a moment", as the rules test shows.
                host.tick(40);
            }
            NpcSocialState.Snapshot after = NpcSocialState.snapshot(villager, host.player);
            assertEquals(3, after.interactions());
            // Each expectation is a base plus one increment per button, in pressing order. Trust
            // is 25+2+3+4 = 34, and morale is 50+1+5+3 = 59, which matches the "Morale · 59/100"
            // text.
            assertEquals(25 + 2 + 3 + 4, after.trust());
            assertEquals(50 + 1 + 5 + 3, after.morale());
            assertTrue(client.describeScreen().contains("text: Morale · 59/100"));

            client.pressWidget("Change Focus");
            assertEquals(focus.next(), NpcSocialState.snapshot(villager, host.player).motivation());
            client.pressWidget("Story");
            // A plain spawned villager has no legend, so Story answers with the
            // not-one-of-the-Thirty line.
            assertTrue(host.chat().contains("This NPC is not one of the Thirty."), host.chat());
            client.pressWidget("Culture");
            assertTrue(client.describeScreen().contains("[CultureDashboardScreen]"));
        }
    }

    // J33 militia settlements
    @Test
    void civicGarrisonReinforcesWithASoldierThatDefendsAndTakesMotivation() {
        try (TestHost host = new TestHost()) {
            // The world has aged to one tick before the 48,000-tick reinforcement cooldown ends.
            host.restart(world -> setGameTime(world, 47_999L));
            // The player is moved beside the settlement registered at x 200 before the single tick
            // that should reinforce it.
            host.player.m_6021_(200.5D, -60.0D, 0.5D);
            UUID id = UUID.randomUUID();
            MilitiaSettlementSavedData data = MilitiaSettlementSavedData.get(host.server);
            // The settlement starts with no residents and zero timestamps, so any resident found
            // after the tick came from reinforcement.
            data.register(new MilitiaSettlementRecord(id, new ResourceLocation("minecraft:overworld"),
                    new BlockPos(200, -60, 6), MilitiaFaction.CIVIC_GARRISON, "existing_village", 0L, 0L, List.of()), 0L);

            // This one tick moves the game time from 47,999 to 48,000. That must produce exactly
            // one soldier.
            host.tick(1);
            List<UUID> residents = data.settlement(id).orElseThrow().residents();
            assertEquals(1, residents.size());
            Mob soldier = (Mob) host.level().m_8791_(residents.get(0));
            assertTrue(MilitiaSettlementCoordinator.isSettlementSoldier(soldier));
            assertTrue(MilitiaSettlementAffiliation.isAllied(soldier));

            // The zombie is placed 6 blocks along x from the soldier. Twenty ticks later the
            // soldier must be targeting it.
            Zombie zombie = spawn(host, EntityType.ZOMBIE, soldier.m_20185_() + 6.0D, soldier.m_20189_(), null);
            host.tick(20);
            assertEquals(zombie, soldier.m_5448_());

            host.player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42516_));
            host.player.interactOn(soldier, InteractionHand.MAIN_HAND);
            // The chat line names the soldier and shows morale 55/100 after it receives the held
            // item.
            assertTrue(host.chat().contains(soldier.m_7755_().getString() + " · morale 55/100 · motivation received"),
                    host.chat());
        }
    }

    /**
     * Rewrites the GameTime long in the world's world_state.dat before the host restarts on it.
     * The IOException is wrapped as unchecked because this runs inside the restart lambda.
     */
    static void setGameTime(Path world, long gameTime) {
        try {
            CompoundTag state = NbtUtils.readFile(world.resolve("world_state.dat"));
            state.m_128356_("GameTime", gameTime);
            NbtUtils.writeFile(state, world.resolve("world_state.dat"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // J34 legendary NPCs
    @Test
    void villagerInACapitalBecomesALegendWhoseStoryAdvancesWhenAskedAboutPlans() {
        try (TestHost host = new TestHost()) {
            // A village away from spawn: a bell and villagers with fixed identities.
            host.player.m_6021_(300.5D, -60.0D, 0.5D);
            // A bell at x 300 and four villagers with fixed UUIDs build a village 300 blocks from
            // spawn. Its capital and legend outcome are therefore the same on every run.
            host.level().m_7731_(new BlockPos(300, -60, 4), Blocks.byId("minecraft:bell").m_49966_(), 3);
            for (int i = 0; i < 4; i++) {
                spawn(host, EntityType.VILLAGER, 298.5D + i, -1.5D, new UUID(i, 0x5EEDL));
            }
            host.tick(1200);
            // Searches 16 blocks around the player's box for a villager with legend state; get(0)
            // fails the test if none was chosen.
            Villager legend = host.level().m_6443_(Villager.class, host.player.m_20191_().m_82400_(16.0D),
                    villager -> LegendaryNpcState.snapshot(villager).isPresent()).get(0);
            LegendaryNpcCatalog.Entry entry = LegendaryNpcState.snapshot(legend).orElseThrow().entry();
            assertEquals(entry.name() + " · " + entry.title(), legend.m_7755_().getString());
            assertTrue(CivilizationSavedData.get(host.server).isClaimed(entry.id()));

            host.player.setShiftKeyDown(true);
            host.player.interactOn(legend, InteractionHand.MAIN_HAND);
            // Slot 13 asks about plans. The first ask shows chapter 2/4 with storyBeats index 1,
            // and chapter() then reads 1 because it counts from 0.
            click(host, 13);
            assertTrue(host.chat().contains("Legend chapter 2/4 · " + entry.storyBeats().get(1)), host.chat());
            assertEquals(1, LegendaryNpcState.snapshot(legend).orElseThrow().chapter());
            host.tick(40);
            click(host, 13);
            // Forty ticks are far short of the chapter delay, so a second ask reports the wait and
            // leaves the chapter at 1.
            assertTrue(host.chat().contains("Their next chapter is still developing · about 15 minute(s)."), host.chat());
            assertEquals(1, LegendaryNpcState.snapshot(legend).orElseThrow().chapter());
        }
    }

    // J35 cartographers
    @Test
    void wanderingTraderBecomesARoadCartographerSellsAnAtlasAndDropsItWhenContested() {
        try (TestHost host = new TestHost()) {
            host.tick(1200);
            // An identity that the legend odds pass over, so the cartographer keeps its road name.
            WanderingTrader trader = spawn(host, EntityType.WANDERING_TRADER, 2.5D, 0.5D, new UUID(1L, 0x5EEDL));
            assertTrue(CartographerCoordinator.isCartographer(trader));
            assertTrue(trader.m_7755_().getString().startsWith("Road Cartographer "));
            // Sixteen of the currency item counted as emeralds below are given, so the price can
            // be checked by difference.
            host.player.m_150109_().m_36054_(new ItemStack(Items.f_42616_, 16));

            host.player.setShiftKeyDown(true);
            host.player.interactOn(trader, InteractionHand.MAIN_HAND);
            assertTrue(Minecraft.m_91087_().describeScreen().contains("screen: Road Cartographer · Road Cartographer "));
            // Every non-digit is stripped from the slot 12 label, so all its digits are joined
            // into one number. The label must therefore hold only the price's digits; "12
            // emeralds" gives 12.
            int cost = Integer.parseInt(slotName(host, 12).replaceAll("\\D", ""));
            click(host, 12);
            int emeralds = 0;
            ItemStack bought = ItemStack.f_41583_;
            // Every inventory slot is scanned: emerald counts are summed, and the last stack named
            // "Civilization Atlas · " is kept as the bought copy.
            for (int i = 0; i < host.player.m_150109_().m_6643_(); i++) {
                ItemStack stack = host.player.m_150109_().m_8020_(i);
                if (stack.m_150930_(Items.f_42616_)) emeralds += stack.m_41613_();
                if (stack.m_41786_().getString().startsWith("Civilization Atlas · ")) bought = stack;
            }
            assertEquals(16 - cost, emeralds);
            assertTrue(CultureAtlasData.knownCities(bought).size() >= 1);

            host.tick(1);
            // Two clicks on slot 14 are the contest step, the same pair the rules test uses before
            // killing a contested trader. The menu must be closed afterwards.
            click(host, 14);
            click(host, 14);
            assertNull(host.player.f_36096_);
            // A 1000-point hit from the player who contested kills the trader, so its atlas drop
            // can be searched for.
            trader.m_6469_(new DamageSource("player", host.player, host.player), 1000.0F);
            ItemEntity drop = host.level().m_6443_(ItemEntity.class, trader.m_20191_().m_82400_(2.0D),
                    item -> item.m_32055_().m_150930_(TideforgeForemen.CULTURE_ATLAS.get())).stream().findFirst().orElse(null);
            assertNotNull(drop);
            // The dropped atlas carries the trader's UUID under TideforgeAtlas/Cartographer, which
            // ties the copy to the cartographer it came from.
            assertEquals(trader.m_20148_(), drop.m_32055_().m_41783_().m_128469_("TideforgeAtlas").m_128342_("Cartographer"));
        }
    }
}
