/*
 * Wires the mod into Forge. Static fields queue these entries on four deferred registers: the
 * Foreman entity, the ledger, the atlas, five guild tools, five specialty spawn eggs, a dashboard
 * menu and a creative tab. The constructor attaches those registers to the mod bus, hooks
 * attribute creation, creative-tab filling and reload listeners, and subscribes the coordinators'
 * server-tick handlers on the Forge bus. Two handlers live here. Entity joins give Foremen a
 * uniform and record owned ones in saved data, and player logins hand each player one Foreman
 * Ledger.
 */
package com.renvavel.tideforgeforemen;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.common.world.ForgeChunkManager;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.network.IContainerFactory;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

@Mod(TideforgeForemen.MOD_ID)
public final class TideforgeForemen {
    public static final String MOD_ID = "tideforge_foremen";
    /**
     * Flag kept in the player's "PlayerPersisted" sub-tag; once true the ledger is never granted
     * again, even if the player has since lost it.
     */
    private static final String LEDGER_GRANTED_KEY = "tideforgeForemenLedgerGranted";

    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, MOD_ID);
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, MOD_ID);
    public static final DeferredRegister<MenuType<?>> MENU_TYPES =
            DeferredRegister.create(ForgeRegistries.MENU_TYPES, MOD_ID);
    public static final DeferredRegister<CreativeModeTab> CREATIVE_TABS =
            DeferredRegister.create(Registries.f_279569_, MOD_ID);

    /**
     * Each supplier runs only when its register fires on the mod bus, so these fields are
     * RegistryObject handles whose get() is meaningful only after registration.
     */
    public static final RegistryObject<EntityType<ForemanEntity>> FOREMAN = ENTITY_TYPES.register("foreman",
            () -> EntityType.Builder.m_20704_(ForemanEntity::new, MobCategory.CREATURE)
                    .m_20699_(0.6F, 1.8F).m_20702_(10).m_20717_(3)
                    .m_20712_(MOD_ID + ":foreman"));
    public static final RegistryObject<Item> FOREMAN_LEDGER = ITEMS.register("foreman_ledger",
            () -> new ForemanLedgerItem(new Item.Properties().m_41487_(1).m_41497_(Rarity.UNCOMMON)));

    /**
     * The factory has two paths: create receives the buffer sent when the menu is opened, while
     * m_39994_ builds the menu with a null buffer, so ForemanDashboardMenu must cope with having
     * no buf.
     */
    public static final RegistryObject<MenuType<ForemanDashboardMenu>> FOREMAN_DASHBOARD_MENU =
            MENU_TYPES.register("foreman_dashboard",
                    () -> IForgeMenuType.create(new IContainerFactory<>() {
                        @Override public ForemanDashboardMenu create(int id, Inventory inv, FriendlyByteBuf buf) {
                            return new ForemanDashboardMenu(id, inv, buf);
                        }

                        @Override
                        public ForemanDashboardMenu m_39994_(int id, Inventory inv) {
                            return new ForemanDashboardMenu(id, inv, null);
                        }
                    }));
    public static final RegistryObject<Item> CULTURE_ATLAS = ITEMS.register("culture_atlas",
            () -> new CultureAtlasItem(new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE)));

    /**
     * Guild tools share one item class and differ only by Kind and rarity; guildTool builds all
     * five.
     */
    public static final RegistryObject<Item> SURVEYOR_STAFF = guildTool("surveyor_staff",
            ForemanGuildToolItem.Kind.SURVEYOR, Rarity.UNCOMMON);
    public static final RegistryObject<Item> ENGINEER_MULTITOOL = guildTool("engineer_multitool",
            ForemanGuildToolItem.Kind.ENGINEER, Rarity.UNCOMMON);
    public static final RegistryObject<Item> MARSHAL_BATON = guildTool("marshal_baton",
            ForemanGuildToolItem.Kind.MARSHAL, Rarity.UNCOMMON);
    public static final RegistryObject<Item> RADIATION_METER = guildTool("radiation_meter",
            ForemanGuildToolItem.Kind.RADIATION, Rarity.RARE);
    public static final RegistryObject<Item> ORBITAL_CHARTER = guildTool("orbital_charter",
            ForemanGuildToolItem.Kind.ORBITAL, Rarity.RARE);

    /**
     * Each egg receives the FOREMAN handle rather than the entity type, because the type does not
     * exist until registration, plus a specialty and its background and dots colors.
     */
    public static final RegistryObject<Item> BUILDER_FOREMAN_SPAWN_EGG = spawnEgg(
            "builder_foreman_spawn_egg", ForemanSpecialty.BUILDER, 0x5C3298, 0xF0A735);
    public static final RegistryObject<Item> ENGINEER_FOREMAN_SPAWN_EGG = spawnEgg(
            "engineer_foreman_spawn_egg", ForemanSpecialty.ENGINEER, 0x123B45, 0x31C4D9);
    public static final RegistryObject<Item> DEFENSE_FOREMAN_SPAWN_EGG = spawnEgg(
            "defense_foreman_spawn_egg", ForemanSpecialty.DEFENSE, 0x171D2B, 0xC73B43);
    public static final RegistryObject<Item> NUCLEAR_FOREMAN_SPAWN_EGG = spawnEgg(
            "nuclear_foreman_spawn_egg", ForemanSpecialty.NUCLEAR, 0xE7E04E, 0xEACB35);
    public static final RegistryObject<Item> SPACE_FOREMAN_SPAWN_EGG = spawnEgg(
            "space_foreman_spawn_egg", ForemanSpecialty.SPACE, 0xEEE8F7, 0x8B5358);

    /**
     * The guildworks tab lists all twelve mod items in this fixed order, and its m_257737_
     * supplier makes a ledger stack; the eggs also reach one vanilla tab through onCreativeTabs.
     */
    public static final RegistryObject<CreativeModeTab> GUILDWORKS_TAB = CREATIVE_TABS.register("guildworks",
            () -> CreativeModeTab.builder()
                    .m_257941_(Component.m_237115_("itemGroup." + MOD_ID + ".guildworks"))
                    .m_257737_(() -> new ItemStack(FOREMAN_LEDGER.get()))
                    .m_257501_((parameters, output) -> {
                        output.m_246326_(FOREMAN_LEDGER.get());
                        output.m_246326_(CULTURE_ATLAS.get());
                        output.m_246326_(SURVEYOR_STAFF.get());
                        output.m_246326_(ENGINEER_MULTITOOL.get());
                        output.m_246326_(MARSHAL_BATON.get());
                        output.m_246326_(RADIATION_METER.get());
                        output.m_246326_(ORBITAL_CHARTER.get());
                        output.m_246326_(BUILDER_FOREMAN_SPAWN_EGG.get());
                        output.m_246326_(ENGINEER_FOREMAN_SPAWN_EGG.get());
                        output.m_246326_(DEFENSE_FOREMAN_SPAWN_EGG.get());
                        output.m_246326_(NUCLEAR_FOREMAN_SPAWN_EGG.get());
                        output.m_246326_(SPACE_FOREMAN_SPAWN_EGG.get());
                    })
                    .m_257652_());

    /**
     * All static RegistryObject fields are initialized when the class loads, before this
     * constructor runs, so every entry is already queued when the registers are attached below.
     * ForemanNetwork is initialized before any listener is added.
     */
    public TideforgeForemen() {
        ForemanNetwork.initialize();
        // Forge hands saved forced-chunk tickets for MOD_ID to this callback when they are
        // reloaded, letting SettlementProgressionCoordinator decide which to keep.
        ForgeChunkManager.setForcedChunkLoadingCallback(MOD_ID,
                SettlementProgressionCoordinator::validateAutonomyTickets);
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        ENTITY_TYPES.register(modBus);
        ITEMS.register(modBus);
        MENU_TYPES.register(modBus);
        CREATIVE_TABS.register(modBus);
        modBus.addListener(TideforgeForemen::onCreativeTabs);
        HbmPaintingCompatibility.register(modBus);
        modBus.addListener(TideforgeForemen::onAttributes);

        // Game-side listeners go on the Forge bus, not the mod bus; seven coordinators get a
        // server-tick handler here, alongside the command, reload, join, login, dimension-change
        // and drop hooks.
        MinecraftForge.EVENT_BUS.addListener(ForemanCommands::register);
        MinecraftForge.EVENT_BUS.addListener(ForemanDirector::onServerTick);
        MinecraftForge.EVENT_BUS.addListener(SpawnShieldCoordinator::onServerTick);
        MinecraftForge.EVENT_BUS.addListener(ForemanProcurementCoordinator::onServerTick);
        MinecraftForge.EVENT_BUS.addListener(ForemanWorldCoordinator::onServerTick);
        MinecraftForge.EVENT_BUS.addListener(SpawnCityBootstrap::onServerTick);
        MinecraftForge.EVENT_BUS.addListener(CultureCoordinator::onServerTick);
        MinecraftForge.EVENT_BUS.addListener(SettlementProgressionCoordinator::onServerTick);
        MinecraftForge.EVENT_BUS.addListener(TideforgeForemen::onReloadListeners);
        MinecraftForge.EVENT_BUS.addListener(TideforgeForemen::onEntityJoin);
        MinecraftForge.EVENT_BUS.addListener(TideforgeForemen::onPlayerLogin);
        MinecraftForge.EVENT_BUS.addListener(CultureCoordinator::onPlayerChangedDimension);
        MinecraftForge.EVENT_BUS.addListener(CartographerCoordinator::onDrops);
    }

    /**
     * Attaches the attribute set from ForemanEntity.createAttributes to FOREMAN; the entity type
     * needs it registered before any Foreman can exist.
     */
    private static void onAttributes(EntityAttributeCreationEvent event) {
        event.put(FOREMAN.get(), ForemanEntity.createAttributes().m_22265_());
    }

    /**
     * Every guild tool is built with m_41487_(1) and the given rarity; the supplier captures kind
     * so the item itself is created only at registration time.
     */
    private static RegistryObject<Item> guildTool(String id, ForemanGuildToolItem.Kind kind, Rarity rarity) {
        return ITEMS.register(id, () -> new ForemanGuildToolItem(kind,
                new Item.Properties().m_41487_(1).m_41497_(rarity)));
    }

    /**
     * Eggs use m_41487_(64) and UNCOMMON rarity; the FOREMAN handle is passed through so the egg
     * resolves the entity type later.
     */
    private static RegistryObject<Item> spawnEgg(String id, ForemanSpecialty specialty,
                                                 int background, int dots) {
        return ITEMS.register(id, () -> new ForemanSpawnEggItem(FOREMAN, specialty, background, dots,
                new Item.Properties().m_41487_(64).m_41497_(Rarity.UNCOMMON)));
    }

    private static void onCreativeTabs(BuildCreativeModeTabContentsEvent event) {
        // Only the vanilla tab whose key is CreativeModeTabs.f_256731_ receives the five eggs;
        // every other tab build returns untouched.
        if (event.getTabKey() != CreativeModeTabs.f_256731_) return;
        event.accept(BUILDER_FOREMAN_SPAWN_EGG);
        event.accept(ENGINEER_FOREMAN_SPAWN_EGG);
        event.accept(DEFENSE_FOREMAN_SPAWN_EGG);
        event.accept(NUCLEAR_FOREMAN_SPAWN_EGG);
        event.accept(SPACE_FOREMAN_SPAWN_EGG);
    }

    /**
     * Both managers become reload listeners, so their data is read again on each resource reload.
     */
    private static void onReloadListeners(AddReloadListenerEvent event) {
        event.addListener(BlueprintManager.INSTANCE);
        event.addListener(KnowledgeManager.INSTANCE);
    }

    /**
     * Runs for every joining entity: CartographerCoordinator.ensure covers any Mob while f_46443_
     * is false, CultureCoordinator sees every join regardless of that flag, and the rest applies
     * only to ForemanEntity on levels where f_46443_ is false.
     */
    private static void onEntityJoin(EntityJoinLevelEvent event) {
        if (!event.getLevel().f_46443_ && event.getEntity() instanceof Mob mob) {
            CartographerCoordinator.ensure(mob);
        }
        CultureCoordinator.onEntityJoin(event);
        if (event.getLevel().f_46443_) return;
        if (!(event.getEntity() instanceof ForemanEntity foreman)) return;
        // The uniform is applied even to unowned Foremen, because it comes before the owner check
        // below.
        ForemanUniforms.applyIfMissing(foreman);
        // Unowned Foremen, or a level with no m_7654_ server, skip registration; the isEmpty test
        // is what keeps orElseThrow below from throwing.
        if (event.getLevel().m_7654_() == null || foreman.ownerId().isEmpty()) return;
        // Reached on every qualifying join, including when an existing Foreman loads again, so
        // registerForeman may receive the same UUID many times; the record holds UUID, owner,
        // specialty and the current name string.
        ForemenSavedData.get(event.getLevel().m_7654_()).registerForeman(new ForemanRecord(
                foreman.m_20148_(), foreman.ownerId().orElseThrow(), foreman.specialty(),
                foreman.m_7755_().getString()));
    }

    private static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Non-server players are ignored. Culture handling runs first and on every login, ahead of
        // the once-only ledger check.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        CultureCoordinator.onPlayerLogin(player);
        CompoundTag persisted = player.getPersistentData();
        CompoundTag modData = persisted.m_128469_("PlayerPersisted");
        if (modData.m_128471_(LEDGER_GRANTED_KEY)) return;
        // Example: a player whose inventory accepts the ledger through neither inventory call gets
        // it passed to m_36176_ instead. Either way the flag below is set, and the next login
        // returns at the check above.
        ItemStack ledger = new ItemStack(FOREMAN_LEDGER.get());
        if (!player.m_150109_().m_36063_(ledger) && !player.m_150109_().m_36054_(ledger)) {
            player.m_36176_(ledger, false);
        }
        modData.m_128379_(LEDGER_GRANTED_KEY, true);
        // Storing modData back under "PlayerPersisted" keeps the flag attached even when the read
        // produced a tag not yet stored in persisted, as for a first-time player.
        persisted.m_128365_("PlayerPersisted", modData);
        player.m_213846_(Component.m_237113_("Foreman Ledger added · right-click it to open the illustrated Command Hall"));
    }
}
