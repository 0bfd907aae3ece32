/*
 * Integration tests of startup and lifecycle: registrations at mod load, datapack reload, first
 * login, entity join, the basic commands, saved data across a restart, forced-chunk ticket checks,
 * and behaviour when optional mods are absent. Most tests open their own TestHost in
 * try-with-resources, so the server is stopped and the temporary world deleted even when an
 * assertion fails. restart() keeps the world folder, which lets a test compare state before and
 * after. Fixed numbers such as 12 items and 578 blueprints are expectations about the mod's
 * bundled content. The helpers at the end count ledgers and write or delete datapack files.
 */
package com.renvavel.tideforgeforemen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.npc.WanderingTrader;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.world.ForgeChunkManager;
import net.minecraftforge.fml.CreativeModeTabContents;
import net.minecraftforge.registries.ForgeRegistries;

class StartupJobsTest {
    private static final String MOD = TideforgeForemen.MOD_ID;

    // J1 mod loading
    @Test
    void modLoadingRegistersContentListenersAndSubscribers() {
        // Only keys in the mod's namespace are counted, so items from other mods cannot change the
        // 12.
        List<ResourceLocation> items = ForgeRegistries.ITEMS.getKeys().stream()
                .filter(id -> id.m_135827_().equals(MOD)).toList();
        assertEquals(12, items.size());
        assertNotNull(ForgeRegistries.MENU_TYPES.getValue(new ResourceLocation(MOD, "foreman_dashboard")));
        ResourceKey<CreativeModeTab> guildworks = ResourceKey.m_135785_(Registries.f_279569_, new ResourceLocation(MOD, "guildworks"));
        // The guildworks tab must hold the same count of 12 entries as the mod's registered items.
        assertEquals(12, CreativeModeTabContents.get(guildworks).size());
        // containsAll ignores order and other entries, so the tab only has to include both spawn
        // eggs.
        List<Item> eggTab = CreativeModeTabContents.get(CreativeModeTabs.f_256731_).stream().map(ItemStack::m_41720_).toList();
        assertTrue(eggTab.containsAll(List.of(TideforgeForemen.BUILDER_FOREMAN_SPAWN_EGG.get(),
                TideforgeForemen.SPACE_FOREMAN_SPAWN_EGG.get())));
        // The client renderer comes from an annotated MOD-bus subscriber.
        assertTrue(EntityRenderers.providers().containsKey(TideforgeForemen.FOREMAN.get()));
        // Without hbm_m (J41) its painting is not registered.
        assertFalse(ForgeRegistries.PAINTING_VARIANTS.containsKey(new ResourceLocation("hbm_m", "bober1")));
        // The registry checks above run before any server is started; the host is needed only from
        // here on.
        try (TestHost host = new TestHost()) {
            // Creating the entity through its registry id also checks that the type is registered
            // under "foreman".
            LivingEntity foreman = (LivingEntity) ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation(MOD, "foreman"))
                    .m_20615_(host.level());
            assertEquals(30.0F, foreman.m_21233_());
            assertEquals(1, host.command("/foremen help"));
            // The preview channel carries the packet to the client HUD (an annotated client subscriber).
            BlueprintPreviewService.showBounds(host.player, new BlockPos(0, -60, 0), new BlockPos(4, -58, 4), "Probe");
            // The HUD text must carry the label passed to showBounds, here "Probe".
            assertTrue(Minecraft.m_91087_().describeScreen().contains("hud: Foreman projection · Probe"));
        }
    }

    // J2 data reload
    @Test
    void dataReloadLoadsPlansAndCardsAndSkipsBadFiles() throws IOException {
        try (TestHost host = new TestHost()) {
            // The command returns the blueprint count, so 578 is the bundled total before the
            // datapack is added.
            assertEquals(578, host.command("/foremen blueprints"));
            assertTrue(host.chat().contains("tideforge_foremen:culture_townhouse · builder"));
            // Writes one valid blueprint, one truncated file, one with format 2, one valid
            // knowledge card and one card whose mod_id is only a space.
            Path data = host.world.resolve("datapacks/acme/data/acme");
            write(data.resolve("foreman_blueprints/pad.json"),
                    "{\"fills\":[{\"from\":[0,0,0],\"to\":[1,0,1],\"block\":\"minecraft:stone\"}]}");
            write(data.resolve("foreman_blueprints/broken.json"), "{\"fills\":[");
            write(data.resolve("foreman_blueprints/future.json"), "{\"format\":2}");
            write(data.resolve("tideforge_foremen/knowledge/press.json"), "{\"mod_id\":\"acme\",\"title\":\"Acme Press\"}");
            write(data.resolve("tideforge_foremen/knowledge/blank.json"), "{\"mod_id\":\" \"}");
            try {
                host.server.reload();
                // Only pad is added, 578 + 1 = 579, and reload goes on past the broken and future
                // files.
                assertEquals(579, BlueprintManager.INSTANCE.all().size());
                // The fill from [0,0,0] to [1,0,1] counts both ends, so it covers 2 × 1 × 2 = 4
                // positions.
                assertEquals(4, BlueprintManager.INSTANCE.get(new ResourceLocation("acme", "pad")).orElseThrow().blocks().size());
                assertTrue(BlueprintManager.INSTANCE.get(new ResourceLocation("acme", "future")).isEmpty());
                // The list is exactly ["Acme Press"], so the blank card was dropped.
                assertEquals(List.of("Acme Press"), KnowledgeManager.INSTANCE.all().stream().map(KnowledgeEntry::title).toList());
            } finally {
                // The managers are static INSTANCE objects that outlive this host, so without this
                // cleanup and reload the extra blueprint and card would remain loaded.
                deleteTree(host.world.resolve("datapacks/acme"));
                host.server.reload(); // later tests see the mod's own data only
            }
        }
    }

    // J3 player login
    @Test
    void loginGrantsLedgerOnceAndReportsCultures() {
        try (TestHost host = new TestHost()) {
            // The first login puts one ledger in the inventory and says so in chat.
            assertTrue(host.player.m_150109_().m_36063_(new ItemStack(TideforgeForemen.FOREMAN_LEDGER.get())));
            assertTrue(host.chat().contains("Foreman Ledger added"));
            // A culture is stored before the restart, so the login that follows has one to report.
            CultureSavedData.get(host.server).put(CultureRecord.create(UUID.randomUUID(), "test", "Riverfolk",
                    new ResourceLocation("minecraft", "overworld"), new BlockPos(0, -60, 0), CultureKind.COMMONS,
                    System.currentTimeMillis(), 0L));
            host.restart();
            // After restart() logs Dev in again on the same world, exactly one ledger slot must
            // exist, so the grant is not repeated.
            assertEquals(1, countLedgers(host));
            // The chat log belongs to the freshly logged-in player, so this check sees only
            // messages from the second login.
            assertFalse(host.chat().contains("Foreman Ledger added"));
            assertTrue(host.chat().contains("Culture report · 1 known culture(s)"));
        }
    }

    // J4 entity join
    @Test
    void joiningForemanGetsUniformAndOwnerRecordAndMobsGetHooks() {
        try (TestHost host = new TestHost()) {
            ServerLevel level = host.level();
            WanderingTrader trader = (WanderingTrader) ForgeRegistries.ENTITY_TYPES
                    .getValue(new ResourceLocation("minecraft", "wandering_trader")).m_20615_(level);
            // The trader is added before the culture and the foreman, so the join handling for
            // ordinary mobs runs first.
            trader.m_7678_(4.5, -60, 2.5, 0, 0);
            level.m_7967_(trader);
            CultureRecord culture = CultureRecord.create(UUID.randomUUID(), "test", "Riverfolk",
                    level.m_46472_().m_135782_(), new BlockPos(0, -60, 0), CultureKind.COMMONS, System.currentTimeMillis(), 0L);
            CultureSavedData.get(host.server).put(culture);
            ForemanEntity foreman = TideforgeForemen.FOREMAN.get().m_20615_(level);
            // The foreman gets its owner, specialty and name before it is added to the level,
            // because the checks below read what the join handling derived from them.
            foreman.initialize(host.player.m_20148_(), ForemanSpecialty.ENGINEER, "Ada");
            foreman.m_7678_(2.5, -60, 2.5, 0, 0);
            level.m_7967_(foreman);
            assertEquals(TideforgeForemen.ENGINEER_MULTITOOL.get(), foreman.m_6844_(EquipmentSlot.MAINHAND).m_41720_());
            assertEquals(host.player.m_20148_(), ForemenSavedData.get(host.server).foreman(foreman.m_20148_()).orElseThrow().ownerId());
            assertEquals(culture.id(), NpcCultureProfile.snapshot(foreman).cultureId().orElseThrow());
            // The trader's renaming is checked only by its "Road Cartographer " prefix.
            assertTrue(trader.m_7755_().getString().startsWith("Road Cartographer "));
        }
    }

    // J9 /foremen help, summon, list, mode, dismiss
    @Test
    void foremenCommandsSummonListSwitchModeAndDismiss() {
        try (TestHost host = new TestHost()) {
            assertEquals(1, host.command("/foremen summon builder"));
            assertEquals(1, host.command("/foremen list"));
            assertTrue(host.chat().contains("Master Builder 1 · builder · survival · idle"));
            assertEquals(1, host.command("/foremen mode creative"));
            // Finds the summoned foreman inside the player's box grown by m_82400_(8); get(0)
            // fails if none is there.
            ForemanEntity foreman = host.level().m_6443_(ForemanEntity.class, host.player.m_20191_().m_82400_(8), f -> true).get(0);
            assertEquals(ForemanWorkMode.CREATIVE, foreman.workMode());
            assertEquals(1, host.command("/foremen dismiss"));
            assertFalse(foreman.m_6084_());
            // Dismissing removes the foreman from saved data as well, so list afterwards returns
            // 0.
            assertEquals(0, ForemenSavedData.get(host.server).foremanCount());
            assertEquals(0, host.command("/foremen list"));
        }
    }

    // J10 /foremen blueprints, knowledge
    @Test
    void blueprintAndKnowledgeCommandsReportLoadedData() {
        try (TestHost host = new TestHost()) {
            // The command result must match the manager's own count, with 578 reported in chat for
            // the bundled data.
            assertEquals(BlueprintManager.INSTANCE.all().size(), host.command("/foremen blueprints"));
            assertTrue(host.chat().contains("Approved Foremen blueprints: 578"));
            assertEquals(1, host.command("/foremen knowledge minecraft"));
            // The expected recipe count is worked out the same way, from recipe ids in the
            // "minecraft" namespace; recipes > 0 keeps the check from passing on an empty index.
            long recipes = host.server.m_129894_().m_44073_().filter(id -> id.m_135827_().equals("minecraft")).count();
            assertTrue(recipes > 0);
            assertTrue(host.chat().contains("minecraft · installed · " + recipes + " indexed recipes · 0 curated cards"));
        }
    }

    // J39 saved data survives a restart
    @Test
    void savedDataSurvivesRestart() {
        try (TestHost host = new TestHost()) {
            host.command("/foremen summon builder");
            // The block at 3, -60, -3 is the supply position passed as the quote's last three
            // numbers, and 4 -60 4 is the anchor.
            host.level().m_7731_(new BlockPos(3, -60, -3), net.minecraft.world.level.block.Blocks.f_50087_.m_49966_(), 3);
            assertEquals(1, host.command("/foremen quote tideforge_foremen:culture_townhouse 4 -60 4 3 -60 -3"));
            host.tick(200); // the spawn-city bootstrap charters Founders City with its culture
            UUID owner = host.player.m_20148_();
            UUID militia = UUID.randomUUID();
            // The militia record is saved with centre 90, -60, 90, which is compared after the
            // restart.
            MilitiaSettlementSavedData.get(host.server).register(new MilitiaSettlementRecord(militia,
                    new ResourceLocation("minecraft", "overworld"), new BlockPos(90, -60, 90), MilitiaFaction.CIVIC_GARRISON,
                    "camp", 5L, 5L, List.of()), 5L);
            UUID plan = UUID.randomUUID();
            // add must return true, so a duplicate or refused proposal fails here rather than
            // after the restart.
            assertTrue(SettlementPlansSavedData.get(host.server).add(new SettlementProposal(plan, owner, UUID.randomUUID(),
                    new ResourceLocation(MOD, "culture_townhouse"), new ResourceLocation("minecraft", "overworld"),
                    new BlockPos(10, -60, 10), BlueprintRotation.EAST, 5L, false, "test")));
            // Counts are taken before the restart, and each one must come back unchanged.
            int foremen = ForemenSavedData.get(host.server).foremanCount();
            int cities = CivilizationSavedData.get(host.server).cities().size();
            int cultures = CultureSavedData.get(host.server).cultures().size();
            assertTrue(cities > 0 && cultures > 0);

            host.restart();
            assertEquals(foremen, ForemenSavedData.get(host.server).foremanCount());
            assertEquals(1, host.command("/foremen jobs"));
            // The quoted job keeps its status and its 0/82 progress across the restart.
            assertTrue(host.chat().contains("QUOTED · 0/82 · Culture Townhouse"));
            host.command("/foremen list");
            assertTrue(host.chat().contains(" · builder · survival · "));
            assertEquals(cities, CivilizationSavedData.get(host.server).cities().size());
            // The first charter's progress record must still be enabled after the restart.
            assertTrue(CivilizationSavedData.get(host.server).settlementProgress().iterator().next().enabled());
            assertEquals(cultures, CultureSavedData.get(host.server).cultures().size());
            assertEquals(new BlockPos(90, -60, 90), MilitiaSettlementSavedData.get(host.server).settlement(militia).orElseThrow().center());
            assertEquals(BlueprintRotation.EAST, SettlementPlansSavedData.get(host.server).proposal(plan).orElseThrow().rotation());
        }
    }

    // J40 forced-chunk tickets
    @Test
    void forcedChunkTicketsAreValidatedAtLoad() {
        try (TestHost host = new TestHost()) {
            host.tick(200); // Founders City is chartered and enabled; its work chunks get tickets
            SettlementProgressRecord city = CivilizationSavedData.get(host.server).settlementProgress().iterator().next();
            // Block coordinates become chunk coordinates by shifting right by 4, which rounds
            // toward negative infinity: x = -20 gives chunk -2, not -1.
            int cx = city.depot().m_123341_() >> 4, cz = city.depot().m_123343_() >> 4;
            assertTrue(ForgeChunkManager.isForced(host.level(), cx, cz));
            // Adds a ticket under the mod's id for an owner id that nothing knows about, at chunk
            // 40, 40.
            ForgeChunkManager.forceChunk(host.level(), MOD, UUID.randomUUID(), 40, 40, true, true);
            host.restart();
            assertTrue(ForgeChunkManager.isForced(host.level(), cx, cz));
            // After the restart the city's depot chunk is forced again while the unknown owner's
            // chunk is not, so tickets are checked against known owners when the world loads.
            assertFalse(ForgeChunkManager.isForced(host.level(), 40, 40));
        }
    }

    // J41 optional-mod adapters
    @Test
    void optionalModAdaptersReportAbsenceAndGoOn() {
        try (TestHost host = new TestHost()) {
            // The command returns 0 and says the mod is not installed, rather than failing.
            assertEquals(0, host.command("/foremen knowledge mffs"));
            assertTrue(host.chat().contains("mffs · not installed"));
            host.command("/foremen spawnshield");
            // Slot 23 is clicked directly on the player's open menu, with button 0 and PICKUP.
            host.player.f_36096_.m_150399_(23, 0, net.minecraft.world.inventory.ClickType.PICKUP, host.player);
            assertTrue(host.chat().contains("MFFS_NOT_INSTALLED"));
            host.player.m_6915_();
            host.tick(200); // Founders City: the capital that the gadget and compass paths look for
            ItemAndForemanJobsTest.hold(host, TideforgeForemen.SURVEYOR_STAFF.get());
            ItemAndForemanJobsTest.use(host);
            assertTrue(host.chat().contains("Building Gadgets 2 integration is unavailable for this installed version."));
            ItemAndForemanJobsTest.hold(host, TideforgeForemen.CULTURE_ATLAS.get());
            ItemAndForemanJobsTest.use(host);
            // Atlas slots 45 and 51 each answer with the item that is needed from a mod that is
            // missing.
            WorldNpcJobsTest.click(host, 45);
            assertTrue(host.chat().contains("Carry an Explorer's Compass to bind this capital route."));
            WorldNpcJobsTest.click(host, 51);
            assertTrue(host.chat().contains("Carry Superb Warfare's Personal Tactical Terminal first."));
            // The city library is opened with null as its second argument, and slot 8 must end the
            // chat with the not-installed line.
            ForemanCityLibraryMenu.open(host.player, null);
            WorldNpcJobsTest.click(host, 8);
            assertTrue(host.chat().endsWith("Building Gadgets 2 is not installed."));
            host.tick(20); // the server goes on ticking with every optional mod absent
        }
    }

    /**
     * Counts slots, not items, so a stack of two ledgers counts as 1; every slot up to m_6643_()
     * is checked.
     */
    private static int countLedgers(TestHost host) {
        int count = 0;
        for (int slot = 0; slot < host.player.m_150109_().m_6643_(); slot++) {
            if (host.player.m_150109_().m_8020_(slot).m_150930_(TideforgeForemen.FOREMAN_LEDGER.get())) count++;
        }
        return count;
    }

    private static void deleteTree(Path root) throws IOException {
        try (var files = Files.walk(root)) {
            // Reverse order visits children before their parent folders, so each folder is already
            // empty when it is deleted; failed deletes are ignored.
            files.sorted(java.util.Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
    }

    private static void write(Path file, String text) throws IOException {
        // Datapack folders do not exist yet, so they are created before the file is written.
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }
}
