/*
 * Tests features that reach into items and dimensions from optional mods: building and copy-paste
 * gadgets, an explorer's compass, a tactical terminal, a backpack in a settlement depot, an Ad
 * Astra orbit dimension, and an Equivalent Exchange table. Each test opens its own TestHost in
 * try-with-resources, so the host is closed even when an assertion fails. Items are placed with
 * put, and their results are read back through tooltip as exact text. The use, hold and click
 * helpers come from other test classes, so these tests also depend on those classes' slot numbers
 * and behaviour.
 */
package com.renvavel.tideforgeforemen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraftforge.registries.ForgeRegistries;

/** The paths that hand work to an optional mod, run with the mods' stand-ins loaded. */
class ToolsWithModsTest {
    /**
     * Dimension id stored in the culture records built below, so they sit in the same dimension as
     * the player.
     */
    private static final ResourceLocation OVERWORLD = new ResourceLocation("minecraft:overworld");

    /** Puts a new stack of the item in the given slot and returns it. */
    static ItemStack put(TestHost host, int slot, String id) {
        // The id is looked up in the Forge item registry, and a fresh one-item stack of it is
        // built each call.
        ItemStack stack = new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation(id)));
        // The reference returned is the one that later assertSame checks compare with the item the
        // player ends up holding.
        host.player.m_150109_().m_6836_(slot, stack);
        return stack;
    }

    /** The tooltip lines after the name, as `inv` prints them. */
    static String tooltip(TestHost host, ItemStack stack) {
        // The first tooltip line is the item name and is skipped. The remaining lines are joined
        // with newlines, so expectations are multi-line strings without the name.
        return stack.m_41651_(host.player, TooltipFlag.f_256752_).stream().skip(1).map(Component::getString)
                .collect(Collectors.joining("\n"));
    }

    // J19 Command Hall and J7 Surveyor's Staff: a carried gadget is anchored or loaded on the capital
    @Test
    void commandHallAnchorsTheBuildingGadgetAndTheStaffLoadsTheCopyPasteGadget() {
        try (TestHost host = new TestHost()) {
            // The world runs 200 ticks before any item is placed, so every coordinate asserted
            // below comes from a world that has already ticked.
            host.tick(200);
            ItemStack building = put(host, 1, "buildinggadgets2:gadget_building");
            ItemAndForemanJobsTest.use(host);
            // The widget is found by its label, so the gadget must already be in slot 1 when the
            // button is pressed.
            Minecraft.m_91087_().pressWidget("Building Gadget");
            // The anchor line and the range line are compared as one exact string, in that order.
            assertEquals("Anchor: 0 -60 -20\nRange: 24", tooltip(host, building));
            assertSame(building, host.player.m_21205_());
            host.player.m_6915_();

            ItemStack copy = put(host, 2, "buildinggadgets2:gadget_copy_paste");
            ItemAndForemanJobsTest.hold(host, TideforgeForemen.SURVEYOR_STAFF.get());
            ItemAndForemanJobsTest.use(host);
            // The copy box is the anchor widened by the range 24 shown above, on x and z: z -20-24
            // = -44 and -20+24 = 4. The box runs from 4 below the anchor to 16 above it on y:
            // -60-4 = -64 and -60+16 = -44.
            assertEquals("Copy start: -24 -64 -44\nCopy end: 24 -44 4\nAnchor: 0 -60 -20", tooltip(host, copy));
            assertSame(copy, host.player.m_21205_());
        }
    }

    // J27 World Atlas: compass, gadget and terminal buttons
    @Test
    void atlasBindsTheCompassLoadsTheGadgetAndEquipsTheTerminal() {
        try (TestHost host = new TestHost()) {
            host.tick(200);
            ItemStack compass = put(host, 1, "explorerscompass:explorerscompass");
            ItemStack copy = put(host, 2, "buildinggadgets2:gadget_copy_paste");
            ItemStack terminal = put(host, 3, "superbwarfare:tactical_terminal");
            ItemAndForemanJobsTest.hold(host, TideforgeForemen.CULTURE_ATLAS.get());
            ItemAndForemanJobsTest.use(host);
            // Slots 45, 46 and 51 of the atlas menu are clicked in turn. The assertions below tie
            // them to the compass, the gadget and the terminal.
            WorldNpcJobsTest.click(host, 45);
            WorldNpcJobsTest.click(host, 46);
            WorldNpcJobsTest.click(host, 51);
            // The found position repeats the x and z of the anchor (0, -20) that the gadget tests
            // assert.
            assertEquals("Found towns_and_towers:village_classic at 0, -20", tooltip(host, compass));
            // Only the last line is pinned here, because the copy-region lines are already checked
            // exactly in the first test.
            assertTrue(tooltip(host, copy).endsWith("Anchor: 0 -60 -20"));
            assertSame(terminal, host.player.m_21205_());
        }
    }

    // J22 City Library: the gadget button recognizes a held Copy/Paste Gadget
    @Test
    void cityLibraryGadgetButtonRecognizesTheHeldGadget() {
        try (TestHost host = new TestHost()) {
            ForemanCityLibraryMenu.open(host.player, null);
            // The gadget is placed after the menu is open, so the button reads it at click time
            // rather than when the menu opens.
            put(host, host.player.m_150109_().f_35977_, "buildinggadgets2:gadget_copy_paste");
            WorldNpcJobsTest.click(host, 8);
            // The whole chat log is passed as the failure message, so a failed check shows what
            // was actually said.
            assertTrue(host.chat().contains("Recognized in hand: Copy/Paste Gadget"), host.chat());
        }
    }

    // J30 settlement progression: a backpack in the depot raises the storage tier
    @Test
    void backpackInTheDepotRaisesTheStorageTier() {
        try (TestHost host = new TestHost()) {
            host.tick(200);
            // foundersCity supplies the settlement record whose depot position and storage tier
            // are read below.
            SettlementProgressRecord progress = ProcurementAndCityJobsTest.foundersCity(host);
            // The backpack goes into depot slot 0. The tier is asserted only after another 200
            // ticks, so the change is expected on a later tick, not at insertion.
            MaterialAccess.container(host.level(), progress.depot()).m_6836_(0, new ItemStack(
                    ForgeRegistries.ITEMS.getValue(new ResourceLocation("sophisticatedbackpacks:iron_backpack"))));
            host.tick(200);
            assertEquals(SettlementStorageTier.IRON_BACKPACK, progress.storageTier());
        }
    }

    // J32 cultures: a visit to an Ad Astra dimension unlocks the space milestone
    @Test
    void visitToAnAdAstraDimensionLetsALaunchReadyStarfarerBecomeSpacefaring() {
        try (TestHost host = new TestHost()) {
            CultureSavedData data = CultureSavedData.get(host.server);
            // The Starfarer is placed 40 blocks along z from the origin, and withContact marks it
            // as already contacted.
            CultureRecord starfarer = CultureRecord.create(UUID.randomUUID(), null, null, OVERWORLD,
                    new BlockPos(0, -60, 40), CultureKind.STARFARER, 0L, 0L).withContact(0L);
            // The last-turn time is set one full TURN_MILLIS in the past, so a simulation turn is
            // already due when the host ticks. The stage starts at LAUNCH_READY.
            data.put(starfarer.withSimulation(CultureStage.LAUNCH_READY, starfarer.population(), 90,
                    starfarer.defense(), 95, System.currentTimeMillis() - CultureSimulation.TURN_MILLIS, starfarer.reports()));
            host.player.changeLevel(host.server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_,
                    new ResourceLocation("ad_astra:orbit"))), 0.5D, -60.0D, 0.5D);
            // The milestone message must be the last chat line right after the dimension change,
            // before any ticking.
            assertTrue(host.chat().endsWith("Culture milestone · your real spaceflight can now inspire a contacted Starfarer culture."));
            // The 1200 ticks give the due turn time to run and move the culture from LAUNCH_READY
            // to SPACEFARING.
            host.tick(1200);
            assertEquals(CultureStage.SPACEFARING, data.culture(starfarer.id()).orElseThrow().stage());
        }
    }

    // J32 cultures: law enforcement refuses an Equivalent Exchange item where the culture prohibits it
    @Test
    void equivalentExchangeItemIsRefusedInAProhibitingJurisdiction() {
        try (TestHost host = new TestHost(false)) {
            // The WAR_CLAN culture is centred on the player's own position, so the player stands
            // inside its jurisdiction when using the item.
            CultureSavedData.get(host.server).put(CultureRecord.create(UUID.randomUUID(), null, null, OVERWORLD,
                    host.player.m_20183_(), CultureKind.WAR_CLAN, 0L, 0L));
            put(host, host.player.m_150109_().f_35977_, "projecte:transmutation_table");
            // useItem must report FAIL, and the refusal message must be the last chat line.
            assertEquals(InteractionResult.FAIL, ServerPlayerGameMode.useItem(host.player, InteractionHand.MAIN_HAND));
            assertTrue(host.chat().endsWith("Equivalent Exchange items cannot be activated in this jurisdiction."));
        }
    }
}
