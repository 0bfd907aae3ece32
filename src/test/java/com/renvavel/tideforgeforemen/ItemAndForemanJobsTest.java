/*
 * Drives the mod's items, Foreman AI and Command Hall end to end on a TestHost, asserting on
 * entities, saved data, chat text and the client screen description. The static helpers are also
 * used by ItemAndForemanRulesTest through static imports, so both classes recruit, hold, use,
 * spawn and click the same way. A typical test summons or spawns entities, puts an item in the
 * hand, fires a use or interaction, and then compares the screen text returned by use or the chat
 * tail against fixed strings. Ticking the host is what lets AI goals, guild seeding and safety
 * checks run between steps.
 */
package com.renvavel.tideforgeforemen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.registries.ForgeRegistries;

class ItemAndForemanJobsTest {
    static List<ForemanEntity> foremen(TestHost host) {
        // Finds Foremen in the player's box inflated by 64 blocks, kept by the Entity::m_6084_
        // filter.
        return host.level().m_6443_(ForemanEntity.class, host.player.m_20191_().m_82400_(64.0D), Entity::m_6084_);
    }

    static ForemanEntity summon(TestHost host, String specialty) {
        host.command("/foremen summon " + specialty);
        // Guild residents are excluded so seeded guild masters are never returned, and the reduce
        // keeps the last match in list order; orElseThrow fails the test if the command produced
        // no Foreman.
        return foremen(host).stream().filter(f -> f.specialty().id.equals(specialty) && !f.isGuildResident())
                .reduce((first, second) -> second).orElseThrow();
    }

    static void hold(TestHost host, Item item) {
        Inventory inventory = host.player.m_150109_();
        // The field f_35977_ and the slot written below both use index 4, so later hold calls
        // overwrite the same slot; a null item writes ItemStack.f_41583_ into it.
        inventory.f_35977_ = 4;
        inventory.m_6836_(4, item == null ? ItemStack.f_41583_ : new ItemStack(item));
    }

    static String use(TestHost host) {
        // The InteractionResult is discarded; callers judge the outcome from the returned screen
        // text, the chat or game state.
        ServerPlayerGameMode.useItem(host.player, InteractionHand.MAIN_HAND);
        return Minecraft.m_91087_().describeScreen();
    }

    static Mob spawn(TestHost host, String id, double x, double y, double z) {
        // The type is looked up by registry id and the result is cast to Mob, so an id whose
        // entity is not a Mob throws ClassCastException.
        Entity entity = ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation(id)).m_20615_(host.level());
        entity.m_7678_(x, y, z, 0.0F, 0.0F);
        host.level().m_7967_(entity);
        return (Mob) entity;
    }

    static Item item(String id) {
        return ForgeRegistries.ITEMS.getValue(new ResourceLocation(id));
    }

    static Block block(String id) {
        return ForgeRegistries.BLOCKS.getValue(new ResourceLocation(id));
    }

    static void click(ServerPlayer player, int slot) {
        // Sends a PICKUP click with button 0 to whatever menu the player has open.
        player.f_36096_.m_150399_(slot, 0, ClickType.PICKUP, player);
    }

    // J5 Foreman Ledger
    @Test
    void ledgerRightClickOpensCommandHallListingNearbyForeman() {
        try (TestHost host = new TestHost()) {
            ForemanEntity foreman = summon(host, "builder");
            String screen = use(host);
            ForemanDashboardMenu menu = assertInstanceOf(ForemanDashboardMenu.class, host.player.f_36096_);
            assertEquals(1, menu.nearbyCount());
            assertEquals(foreman.m_19879_(), menu.rosterEntityId(0));
            assertEquals(foreman.m_19879_(), menu.selectedEntityId());
            assertTrue(screen.startsWith("screen: Foremen Command Hall [ForemanDashboardScreen]"), screen);
            // The roster row shortens the name to "Master Bu…" and the header counts one nearby
            // Foreman.
            assertTrue(screen.contains("] Master Bu…\n") && screen.contains("NEARBY CREW · 1"), screen);
        }
    }

    // J6 Culture Atlas
    @Test
    void atlasOpensWorldAtlasCopiesWithPaperAndCountsRoutesInTooltip() {
        try (TestHost host = new TestHost()) {
            host.tick(200);
            hold(host, TideforgeForemen.CULTURE_ATLAS.get());
            assertTrue(use(host).startsWith("screen: World Atlas · Major Cities"));
            host.player.m_6915_();
            ItemStack atlas = host.player.m_21205_();
            assertTrue(atlas.m_41651_(host.player, TooltipFlag.f_256752_).get(1).getString()
                    .startsWith("1 capital route(s) · "));

            host.player.m_21008_(InteractionHand.OFF_HAND, new ItemStack(Items.f_42516_, 3));
            host.player.setShiftKeyDown(true);
            use(host);
            // Sneaking with paper in the off hand copies instead of opening a menu; the paper goes
            // from 3 to 2, so one copy costs one sheet.
            assertNull(host.player.f_36096_);
            assertEquals(2, host.player.m_21206_().m_41613_());
            // The copy is looked for in slot 0 first and then in slot 1.
            ItemStack copy = host.player.m_150109_().m_8020_(0).m_150930_(TideforgeForemen.CULTURE_ATLAS.get())
                    ? host.player.m_150109_().m_8020_(0) : host.player.m_150109_().m_8020_(1);
            assertTrue(copy.m_150930_(TideforgeForemen.CULTURE_ATLAS.get()), host.chat());
            // The copy carries the same known cities as the source atlas.
            assertEquals(CultureAtlasData.knownCities(atlas), CultureAtlasData.knownCities(copy));
            assertTrue(host.chat().endsWith("Copied the atlas, including its known routes."));
        }
    }

    // J7 guild tools
    @Test
    void guildToolsSurveyManageAndReportOnNearbyForemen() {
        try (TestHost host = new TestHost()) {
            Minecraft client = Minecraft.m_91087_();
            hold(host, TideforgeForemen.SURVEYOR_STAFF.get());
            assertTrue(use(host).startsWith("screen: Foremen Command Hall"));
            // With no discovered capital within 192 blocks, the staff opens the Command Hall and
            // asks the player to pick a Builder.
            assertTrue(host.chat().endsWith("No discovered capital is within 192 blocks; select a Builder in the Command Hall."));
            host.player.m_6915_();
            // Using the staff on a block shows a 49×21×49 survey projection on the HUD.
            ServerPlayerGameMode.useItemOn(host.player, InteractionHand.MAIN_HAND, new BlockPos(3, -61, 3), Direction.UP);
            assertTrue(client.describeScreen().contains("hud: Foreman projection · Guild survey · 49×21×49"));

            hold(host, TideforgeForemen.ENGINEER_MULTITOOL.get());
            assertTrue(use(host).startsWith("screen: Living City Progress"));
            host.player.m_6915_();

            ForemanEntity defense = summon(host, "defense");
            hold(host, TideforgeForemen.MARSHAL_BATON.get());
            use(host);
            // A baton use moves the defense Foreman from its default to STANDBY; interacting with
            // it directly then moves it to COMMUNITY without opening a menu.
            assertEquals(ForemanDutyMode.STANDBY, defense.dutyMode());
            assertTrue(host.chat().endsWith("Master of Defense 1 duty: Standby"));
            host.player.interactOn(defense, InteractionHand.MAIN_HAND);
            assertNull(host.player.f_36096_);
            assertEquals(ForemanDutyMode.COMMUNITY, defense.dutyMode());

            hold(host, TideforgeForemen.RADIATION_METER.get());
            use(host);
            // The meter reports the player's dose first, then a line per nearby Foreman.
            assertTrue(host.chat().endsWith("Radiation meter: no meaningful accumulated dose detected on you.\n"
                    + "Master of Defense 1: clear"));

            hold(host, TideforgeForemen.ORBITAL_CHARTER.get());
            assertTrue(use(host).startsWith("screen: Cultures · Diplomacy & Space [CultureDashboardScreen]"));
        }
    }

    // J8 spawn eggs
    @Test
    void spawnEggsRecruitOwnedForemanOfTheirSpecialtyAtClickedBlock() {
        try (TestHost host = new TestHost()) {
            List<Item> eggs = List.of(TideforgeForemen.BUILDER_FOREMAN_SPAWN_EGG.get(),
                    TideforgeForemen.ENGINEER_FOREMAN_SPAWN_EGG.get(), TideforgeForemen.DEFENSE_FOREMAN_SPAWN_EGG.get(),
                    TideforgeForemen.NUCLEAR_FOREMAN_SPAWN_EGG.get(), TideforgeForemen.SPACE_FOREMAN_SPAWN_EGG.get());
            // The eggs are listed in ForemanSpecialty.values() order, so index i pairs each egg
            // with its specialty; the clicks land at x = -4, -2, 0, 2, 4 on the top face of y -61,
            // so each Foreman stands at y -60.
            for (int i = 0; i < eggs.size(); i++) {
                hold(host, eggs.get(i));
                ServerPlayerGameMode.useItemOn(host.player, InteractionHand.MAIN_HAND, new BlockPos(2 * i - 4, -61, 4), Direction.UP);
                assertTrue(host.player.m_21205_().m_41619_());
                BlockPos at = new BlockPos(2 * i - 4, -60, 4);
                ForemanEntity foreman = host.level().m_6443_(ForemanEntity.class, new net.minecraft.world.phys.AABB(at),
                        Entity::m_6084_).get(0);
                assertEquals(ForemanSpecialty.values()[i], foreman.specialty());
                assertTrue(foreman.isOwnedBy(host.player.m_20148_()));
                // The egg also registers the Foreman in ForemenSavedData with the same specialty.
                assertEquals(ForemanSpecialty.values()[i],
                        ForemenSavedData.get(host.server).foreman(foreman.m_20148_()).orElseThrow().specialty());
            }
        }
    }

    // J13 right-click a Foreman
    @Test
    void rightClickForemanOpensHallForOwnerInventoryWhenSneakingAndRefusesOthers() {
        try (TestHost host = new TestHost()) {
            ForemanEntity foreman = summon(host, "builder");
            // An empty hand opens the Command Hall with the clicked Foreman already selected.
            hold(host, null);
            host.player.interactOn(foreman, InteractionHand.MAIN_HAND);
            assertEquals(foreman.m_19879_(),
                    assertInstanceOf(ForemanDashboardMenu.class, host.player.f_36096_).selectedEntityId());
            host.player.m_6915_();

            hold(host, item("stick"));
            host.player.setShiftKeyDown(true);
            host.player.interactOn(foreman, InteractionHand.MAIN_HAND);
            ChestMenu chest = assertInstanceOf(ChestMenu.class, host.player.f_36096_);
            // Sneaking opens the Foreman's own 27-slot inventory, the same container object, not a
            // copy.
            assertSame(foreman.inventory(), chest.getContainer());
            assertEquals(27, chest.getContainer().m_6643_());
            assertTrue(Minecraft.m_91087_().describeScreen().startsWith("screen: Master Builder 1 Inventory"));
            host.player.m_6915_();

            // Spawned straight from its entity type, this Foreman has no owner; op status is then
            // removed so the player is refused.
            Mob stranger = spawn(host, "tideforge_foremen:foreman", 3.5, -60, -3.5);
            host.server.setOp(host.player.m_36316_(), false);
            host.player.interactOn(stranger, InteractionHand.MAIN_HAND);
            assertNull(host.player.f_36096_);
            assertTrue(host.chat().endsWith("This Foreman belongs to another operator."));
        }
    }

    // J14 AI: defense targeting and patrol melee
    @Test
    void defenseForemanTargetsAndStrikesZombieThreateningItsOwner() {
        try (TestHost host = new TestHost()) {
            ForemanEntity defense = summon(host, "defense");
            Mob zombie = spawn(host, "minecraft:zombie", 6.5, -60, 6.5);
            float full = zombie.getHealth();
            // Ticks for up to 200 ticks, stopping early as soon as the zombie loses health.
            for (int i = 0; i < 200 && zombie.getHealth() == full; i++) host.tick(1);
            assertSame(zombie, defense.m_5448_());
            assertTrue(zombie.getHealth() < full);
        }
    }

    // J14 AI: the social goal
    @Test
    void idleForemanTurnsToNeighbouringForemanThroughSocialGoal() {
        try (TestHost host = new TestHost()) {
            host.player.m_6021_(96.5D, -60.0D, 96.5D);
            ForemanEntity first = summon(host, "builder");
            ForemanEntity second = summon(host, "engineer");
            // Both have just finished a citizen activity and wait, idle, for the next one.
            first.finishCitizenActivity(Long.MAX_VALUE);
            second.finishCitizenActivity(Long.MAX_VALUE);
            int ticks = 0;
            // Waits up to 1500 ticks for either snapshot to list the other Foreman as a contact.
            while (ticks < 1500 && !met(host, first, second)) {
                host.tick(1);
                ticks++;
            }
            assertTrue(met(host, first, second));
            // Twelve more ticks give the head time to turn; either Foreman facing the other
            // passes.
            host.tick(12);
            assertTrue(faces(first, second) || faces(second, first));
        }
    }

    static boolean met(TestHost host, ForemanEntity foreman, ForemanEntity other) {
        // A meeting counts only when a contact's entityId equals the other Foreman's m_20148_
        // value.
        return NpcSocialState.snapshot(foreman, host.player).contacts().stream()
                .anyMatch(contact -> contact.entityId().equals(other.m_20148_()));
    }

    static boolean faces(ForemanEntity looker, ForemanEntity target) {
        // atan2(dz, dx) in degrees minus 90 turns the offset into a yaw; a target straight along
        // +z gives atan2(1, 0) = 90, so yaw 0.
        double yaw = Math.toDegrees(Math.atan2(target.m_20189_() - looker.m_20189_(), target.m_20185_() - looker.m_20185_())) - 90.0D;
        // Wraps the gap into -180..180 before taking its size: head 350 against yaw 0 gives (350 +
        // 540) % 360 - 180 = -10, so 10 degrees, which counts as facing.
        double difference = Math.abs(((looker.getYHeadRot() - yaw) % 360 + 540) % 360 - 180);
        return difference < 15.0D;
    }

    // J15 friendly damage and death clean-up
    @Test
    void friendlyDamageIgnoredAndDeathUnregistersAndDropsInventory() {
        try (TestHost host = new TestHost()) {
            ForemanEntity foreman = summon(host, "builder");
            ForemanEntity friend = summon(host, "engineer");
            // Damage from the owner and from another Foreman is refused, and health stays at its
            // maximum.
            assertFalse(foreman.m_6469_(new DamageSource("player", host.player, host.player), 5.0F));
            assertFalse(foreman.m_6469_(new DamageSource("mob", friend, friend), 5.0F));
            assertEquals(foreman.m_21233_(), foreman.getHealth());

            foreman.addItem(new ItemStack(item("oak_planks"), 16));
            // 100 lava damage kills the Foreman, which must drop its record and all 16 planks
            // within 2 blocks and leave its inventory empty.
            foreman.m_6469_(new DamageSource("lava", null, null), 100.0F);
            assertFalse(foreman.m_6084_());
            assertTrue(ForemenSavedData.get(host.server).foreman(foreman.m_20148_()).isEmpty());
            List<ItemEntity> drops = host.level().m_6443_(ItemEntity.class, foreman.m_20191_().m_82400_(2.0D),
                    item -> item.m_32055_().m_150930_(item("oak_planks")));
            assertEquals(16, drops.stream().mapToInt(item -> item.m_32055_().m_41613_()).sum());
            assertTrue(foreman.isInventoryEmpty());
        }
    }

    // J15 project fall safety
    @Test
    void projectForemanFallingFromItsSiteIsReturnedToSafeFooting() {
        try (TestHost host = new TestHost()) {
            for (int x = 8; x <= 12; x++)
                for (int z = 8; z <= 12; z++) host.level().m_7731_(new BlockPos(x, 0, z), block("stone").m_49966_(), 3);
            hold(host, TideforgeForemen.BUILDER_FOREMAN_SPAWN_EGG.get());
            ServerPlayerGameMode.useItemOn(host.player, InteractionHand.MAIN_HAND, new BlockPos(10, 0, 10), Direction.UP);
            ForemanEntity foreman = foremen(host).get(0);
            foreman.setDutyMode(ForemanDutyMode.STANDBY);
            host.tick(2);
            foreman.stageForProject(new BlockPos(10, 1, 10), 4);
            // The block under the project site is replaced after staging, so the Foreman loses its
            // footing.
            host.level().m_7731_(new BlockPos(10, 0, 10), Blocks.f_50016_.m_49966_(), 3);
            host.tick(60);
            // After 60 ticks it is back at y 1 with full health, so it was returned without taking
            // fall damage.
            assertEquals(1, foreman.m_20183_().m_123342_());
            assertEquals(foreman.m_21233_(), foreman.getHealth());
        }
    }

    // J16 guild masters
    @Test
    void guildMastersSeededNearSpawnHireAnOwnedSpecialist() {
        try (TestHost host = new TestHost()) {
            // 100 ticks let the guild masters be seeded near spawn; five residents are expected.
            host.tick(100);
            ForemenSavedData data = ForemenSavedData.get(host.server);
            assertEquals(5, data.guildResidents().size());
            GuildResidentRecord record = data.guildResident("engineer").orElseThrow();
            ForemanEntity master = (ForemanEntity) host.level().m_8791_(record.entityId());
            assertTrue(master.isGuildResident());
            hold(host, null);
            host.player.interactOn(master, InteractionHand.MAIN_HAND);
            // Slot 4 of the master's menu holds the hire button; clicking it closes the menu and
            // creates an owned ENGINEER.
            assertEquals("Hire a crew Foreman", host.player.f_36096_.m_38853_(4).m_7993_().m_41786_().getString());
            click(host.player, 4);
            assertNull(host.player.f_36096_);
            ForemanRecord hired = data.foremenFor(host.player.m_20148_()).iterator().next();
            assertEquals(ForemanSpecialty.ENGINEER, hired.specialty());
            assertTrue(((ForemanEntity) host.level().m_8791_(hired.entityId())).isOwnedBy(host.player.m_20148_()));
            // Hiring leaves the master alive and still a guild resident.
            assertTrue(master.m_6084_() && master.isGuildResident());
        }
    }

    // J19 Command Hall and its screen
    @Test
    void commandHallScreenButtonsRecruitSelectAndSwitchModes() {
        try (TestHost host = new TestHost()) {
            Minecraft client = Minecraft.m_91087_();
            use(host);
            client.pressWidget("+ Defense");
            // The Defense Foreman just recruited by the button is the only Foreman present, so
            // get(0) is that one.
            ForemanEntity defense = foremen(host).get(0);
            String screen = client.describeScreen();
            assertTrue(screen.contains("] Master of…\n") && screen.contains("] Autonomy: Militia patrol\n"), screen);
            client.pressWidget("Autonomy");
            client.pressWidget("Creative (Op)");
            // Choosing Creative (Op) also switches duty to STANDBY, and the screen ticks the
            // chosen option.
            assertEquals(ForemanDutyMode.STANDBY, defense.dutyMode());
            assertEquals(ForemanWorkMode.CREATIVE, defense.workMode());
            assertTrue(client.describeScreen().contains("] ✓ Creative (Op)\n"));
            assertEquals(26, client.f_91080_.widgets().size());
            client.pressWidget("Inventory");
            assertSame(defense.inventory(), assertInstanceOf(ChestMenu.class, host.player.f_36096_).getContainer());
        }
    }

    // J38 Foreman renderer
    @Test
    void foremanRendererBindsTheTextureOfEachSpecialty() {
        try (TestHost host = new TestHost()) {
            // One Foreman per specialty, each the first of its kind, so each name ends in " 1" in
            // the screen text.
            for (ForemanSpecialty specialty : ForemanSpecialty.values()) summon(host, specialty.id);
            String screen = Minecraft.m_91087_().describeScreen();
            for (ForemanSpecialty specialty : ForemanSpecialty.values()) {
                assertTrue(screen.contains("entity: " + specialty.displayName + " 1 · tideforge_foremen:textures/entity/foreman/"
                        + specialty.id + ".png\n"), screen);
            }
            assertFalse(screen.contains("missing texture"), screen);
        }
    }
}
