/*
 * Shows a server-side, 54-slot chest screen for browsing three read-only catalogues: factions,
 * build ideas and architecture styles. Each viewer's choices live in a Session, keyed by player
 * UUID in SESSIONS and also held by the menu. A click in the view is sent to handle, which changes
 * the session, prints chat text or closes the screen and opens another Foremen menu. After each
 * change, render clears the container and redraws every slot from the session. The slot layout is
 * fixed: slot 0 is the header, 1–8 are controls, 9–35 are catalogue entries, 36–44 show details of
 * the current selection and 45–53 are actions.
 */
package com.renvavel.tideforgeforemen;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.fml.ModList;

/**
 * Read-only catalogue browser. Clicking its slots never places or breaks blocks; it only changes
 * what the menu shows, prints explanations, or opens other Foremen menus.
 */
public final class ForemanWorldProgramsMenu {
    /**
     * Entry slots run from 9 to 35: FIRST_ENTRY_SLOT plus ENTRIES_PER_PAGE (27) gives the first
     * detail slot, 36.
     */
    private static final int FIRST_ENTRY_SLOT = 9;
    private static final int ENTRIES_PER_PAGE = 27;
    /**
     * One session per player UUID, stored when the screen opens and removed when that same menu
     * closes.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();

    /**
     * The declaration order matters: handle maps slots 1, 2 and 3 to values()[slot - 1], so
     * FACTIONS is slot 1, IDEAS is slot 2 and STYLES is slot 3.
     */
    private enum Mode {
        FACTIONS("Factions"), IDEAS("Build ideas"), STYLES("Architecture");

        private final String displayName;

        Mode(String displayName) {
            this.displayName = displayName;
        }
    }

    private ForemanWorldProgramsMenu() {
    }

    /**
     * Starts a fresh session on the faction shelf with no category or faction filter, then opens
     * the chest screen. The first faction and the first style are preselected, so both catalogues
     * must hold at least one entry, because get(0) throws otherwise. A null foreman gives a null
     * foremanId, and selectedForeman then always returns null.
     */
    public static void open(ServerPlayer player, ForemanEntity foreman) {
        Session session = new Session(foreman == null ? null : foreman.m_20148_(), Mode.FACTIONS,
                BuildCategory.ALL, null, FactionProgramCatalog.ENTRIES.get(0).id(), null,
                ArchitectureStyleCatalog.ENTRIES.get(0).id(), 0);
        // This replaces any earlier session for the same player. The menu below is built with this
        // exact Session object.
        SESSIONS.put(player.m_20148_(), session);
        player.m_5893_(new SimpleMenuProvider(
                (id, inventory, contextual) -> new ProgramsMenu(id, inventory, session),
                Component.m_237113_("Foremen World Programs")));
    }

    /**
     * Mutable browsing state that handle changes and render reads. The page may go past the last
     * page for a moment, because render clamps it before drawing. A null factionFilter means every
     * faction is shown. A null selection leaves the detail slots empty.
     */
    private static final class Session {
        private final UUID foremanId;
        private Mode mode;
        private BuildCategory category;
        private String factionFilter;
        private String selectedFaction;
        private String selectedIdea;
        private String selectedStyle;
        private int page;

        private Session(UUID foremanId, Mode mode, BuildCategory category, String factionFilter,
                String selectedFaction, String selectedIdea, String selectedStyle, int page) {
            this.foremanId = foremanId;
            this.mode = mode;
            this.category = category;
            this.factionFilter = factionFilter;
            this.selectedFaction = selectedFaction;
            this.selectedIdea = selectedIdea;
            this.selectedStyle = selectedStyle;
            this.page = page;
        }
    }

    /**
     * A 54-slot backing container, which is six chest rows of nine.
     */
    private static final class ProgramsContainer extends SimpleContainer {
        private ProgramsContainer() {
            super(54);
        }

        /**
         * The view stays usable only while this player check holds.
         */
        @Override
        public boolean m_6542_(Player player) {
            return player.m_6084_();
        }

        /**
         * Answers false for every slot and every stack, so the view accepts no item.
         */
        @Override
        public boolean m_7013_(int slot, ItemStack stack) {
            return false;
        }
    }

    /**
     * Wraps ChestMenu so that the view slots act as buttons, not storage. The player's own
     * inventory slots keep the normal behaviour.
     */
    private static final class ProgramsMenu extends ChestMenu {
        private final Session session;
        private final ProgramsContainer view;

        private ProgramsMenu(int id, Inventory playerInventory, Session session) {
            this(id, playerInventory, session, new ProgramsContainer());
        }

        /**
         * The container is made in the first constructor so it can go to super and also be kept as
         * view. The first render happens here, so the screen is full as soon as it opens.
         */
        private ProgramsMenu(int id, Inventory playerInventory, Session session,
                ProgramsContainer view) {
            super(MenuType.f_39962_, id, playerInventory, view, 6);
            this.session = session;
            this.view = view;
            render(playerInventory.f_35978_);
        }

        /**
         * Shift-click moves nothing in either direction, so icons can't be pulled out and items
         * can't be pushed in.
         */
        @Override
        public ItemStack m_7648_(Player player, int slotIndex) {
            return ItemStack.f_41583_;
        }

        /**
         * Refuses any slot backed by the view, so collecting clicks can't gather the display
         * icons.
         */
        @Override
        public boolean m_5882_(ItemStack stack, Slot slot) {
            return slot.f_40218_ != view && super.m_5882_(stack, slot);
        }

        /**
         * Clicks on view indices (0–53) go to handle and never reach super, so an icon can't be
         * picked up. Only the server-side menu acts on them. Higher indices are the player's
         * inventory and get normal handling.
         */
        @Override
        public void m_150399_(int slotId, int button, ClickType clickType, Player player) {
            if (slotId >= 0 && slotId < view.m_6643_()) {
                if (player instanceof ServerPlayer serverPlayer) handle(slotId, serverPlayer);
                return;
            }
            super.m_150399_(slotId, button, clickType, player);
        }

        /**
         * The two-argument remove drops the map entry only if it still points to this menu's
         * session. A newer session opened for the same player is kept.
         */
        @Override
        public void m_6877_(Player player) {
            super.m_6877_(player);
            SESSIONS.remove(player.m_20148_(), session);
        }

        /**
         * Sends a clicked view slot to its action. Paths that close the screen return early,
         * because nothing is left to redraw. Every other path, including clicks on empty or
         * unknown slots, redraws and syncs.
         */
        private void handle(int slot, ServerPlayer player) {
            if (slot >= 1 && slot <= 3) {
                session.mode = Mode.values()[slot - 1];
                session.page = 0;
            } else if (slot == 4) {
                BuildCategory[] values = BuildCategory.values();
                // Steps to the next category and wraps from the last enum value back to the first.
                session.category = values[(session.category.ordinal() + 1) % values.length];
                session.page = 0;
            } else if (slot == 5) {
                session.factionFilter = null;
                session.page = 0;
            } else if (slot == 6) {
                session.page = Math.max(0, session.page - 1);
            } else if (slot == 7) {
                // The page is raised with no upper check. render clamps it to the last page, so
                // clicking on the last page changes nothing.
                session.page += 1;
            } else if (slot == 8 || slot == 51) {
                // The screen closes before the library menu opens. The library gets the foreman
                // only if selectedForeman still finds it valid.
                player.m_6915_();
                ForemanCityLibraryMenu.open(player, selectedForeman(player));
                return;
            } else if (slot >= FIRST_ENTRY_SLOT && slot < FIRST_ENTRY_SLOT + ENTRIES_PER_PAGE) selectEntry(slot - FIRST_ENTRY_SLOT);
            else if (slot == 45) openSelectedFactionIdeas();
            else if (slot == 46) explainStorage(player);
            else if (slot == 47) explainFoundations(player);
            else if (slot == 48) {
                player.m_6915_();
                SettlementProgressMenu.open(player, selectedForeman(player));
                return;
            } else if (slot == 49) explainSafety(player);
            else if (slot == 50) sendHelp(player);
            else if (slot == 52) {
                player.m_6915_();
                ForemanManagementMenu.open(player);
                return;
            } else if (slot == 53) {
                player.m_6915_();
                return;
            }
            render(player);
            // Pushes the slots that render just rewrote to the viewer.
            m_38946_();
        }

        /**
         * Turns a slot offset into a catalogue index. For example, on page 1 with relative slot 4,
         * the index is 1 * 27 + 4 = 31. Offsets past the end of the list, such as empty slots on
         * the last page, leave the selection unchanged.
         */
        private void selectEntry(int relative) {
            int absolute = session.page * ENTRIES_PER_PAGE + relative;
            switch (session.mode) {
                case FACTIONS -> {
                    if (absolute < FactionProgramCatalog.ENTRIES.size()) {
                        session.selectedFaction = FactionProgramCatalog.ENTRIES.get(absolute).id();
                    }
                }
                case IDEAS -> {
                    // Rebuilds the filtered, sorted list the same way renderEntries does, so the
                    // index points at the idea shown in that slot.
                    List<WorldBuildIdeaCatalog.Entry> ideas = ideas();
                    if (absolute < ideas.size()) session.selectedIdea = ideas.get(absolute).id();
                }
                case STYLES -> {
                    if (absolute < ArchitectureStyleCatalog.ENTRIES.size()) {
                        session.selectedStyle = ArchitectureStyleCatalog.ENTRIES.get(absolute).id();
                    }
                }
            }
        }

        /**
         * Filters ideas to the selected faction and switches to the ideas shelf. The current
         * category filter stays as it was. If no idea matches both filters, the selection becomes
         * null and the detail area stays empty.
         */
        private void openSelectedFactionIdeas() {
            if (session.selectedFaction == null) return;
            session.factionFilter = session.selectedFaction;
            session.mode = Mode.IDEAS;
            session.page = 0;
            List<WorldBuildIdeaCatalog.Entry> matches = ideas();
            session.selectedIdea = matches.isEmpty() ? null : matches.get(0).id();
        }

        /**
         * On the ideas shelf this prints the selected idea's delivery name and storage rule.
         * Nothing is printed if no idea is selected or the id isn't found. On other shelves a
         * fixed message is sent.
         */
        private void explainStorage(ServerPlayer player) {
            if (session.mode == Mode.IDEAS) {
                WorldBuildIdeaCatalog.byId(session.selectedIdea).ifPresent(entry -> {
                    player.m_213846_(Component.m_237113_(entry.delivery().displayName).m_130940_(ChatFormatting.GOLD));
                    player.m_213846_(Component.m_237113_(entry.delivery().storageRule));
                });
            } else {
                player.m_213846_(Component.m_237113_("Programs are stored in this catalog. Buildable geometry remains a reviewed Foremen blueprint, Create schematic, or Building Gadgets template."));
            }
        }

        private void explainFoundations(ServerPlayer player) {
            player.m_213846_(Component.m_237113_("Native foundations").m_130940_(ChatFormatting.GOLD));
            player.m_213846_(Component.m_237113_("Create and Building Gadgets keep their own schematics and holograms; the Civilization Atlas keeps routes and culture sites."));
            player.m_213846_(Component.m_237113_("The Foremen layer adds names, factions, proposals, material bills, safety gates, and long-term story context."));
        }

        private void explainScale(ServerPlayer player) {
            player.m_213846_(Component.m_237113_("Major-city scale").m_130940_(ChatFormatting.GOLD));
            player.m_213846_(Component.m_237113_("A city is a chain of reviewed districts, not one giant lag spike. Start with a civic anchor, then add transit, homes, food, industry, and landmarks."));
        }

        private void explainSafety(ServerPlayer player) {
            player.m_213846_(Component.m_237113_("World-program safety").m_130940_(ChatFormatting.YELLOW));
            player.m_213846_(Component.m_237113_("Catalog entries never spawn loot, animals, bosses, families, vehicles, ammunition, fuel, reactors, storms, or nukes."));
            player.m_213846_(Component.m_237113_("Hazardous entries authorize only an inert shell until a player uses the installed mod's native controls."));
        }

        private void sendHelp(ServerPlayer player) {
            player.m_213846_(Component.m_237113_("Factions define behavior, trade, settlements, and safety."));
            player.m_213846_(Component.m_237113_("Build Ideas show one-mod uses and larger cross-mod districts."));
            player.m_213846_(Component.m_237113_("Architecture provides palettes and layouts for culture variants."));
            player.m_213846_(Component.m_237113_("Click a faction, then 'Browse this faction' to filter its projects."));
        }

        /**
         * The view is cleared before anything else, so slots left over from a longer list or
         * another mode don't stay. On a non-server player, the cleared container is left empty.
         */
        private void render(Player target) {
            view.m_6211_();
            if (!(target instanceof ServerPlayer player)) return;
            int count = entryCount();
            // Page count from the entry count. For 30 entries, (30 - 1) / 27 = 1, so there are two
            // pages. For 27 entries, 26 / 27 = 0, so there is one page. For 0 entries, -1 / 27
            // truncates to 0, so page 0 still works.
            int maxPage = Math.max(0, (count - 1) / ENTRIES_PER_PAGE);
            // Keeps the page in 0..maxPage. This absorbs the unchecked increment from slot 7 and
            // any drop in entry count after a filter change.
            session.page = Math.max(0, Math.min(maxPage, session.page));
            view.m_6836_(0, icon(Items.f_42522_, "World Programs · " + session.mode.displayName, ChatFormatting.GOLD,
                    count + " entries", filterSummary(), "Planning only · clicking never changes the world"));
            view.m_6836_(1, mode(Items.f_42680_, "Nine factions", session.mode == Mode.FACTIONS));
            view.m_6836_(2, mode(Items.f_41960_, "Mod build ideas", session.mode == Mode.IDEAS));
            view.m_6836_(3, mode(Items.f_41995_, "Architecture styles", session.mode == Mode.STYLES));
            view.m_6836_(4, icon(categoryIcon(session.category),
                    "Category · " + session.category.displayName, ChatFormatting.AQUA, "Click to cycle the build-idea filter."));
            view.m_6836_(5, icon(Items.f_42455_, "Clear faction filter",
                    session.factionFilter == null ? ChatFormatting.DARK_GRAY : ChatFormatting.YELLOW,
                    session.factionFilter == null ? "All factions are visible." : "Filtered: " + factionName(session.factionFilter)));
            view.m_6836_(6, icon(Items.f_42737_, "Previous page", session.page > 0 ? ChatFormatting.YELLOW : ChatFormatting.DARK_GRAY,
                    "Page " + (session.page + 1) + "/" + (maxPage + 1)));
            view.m_6836_(7, icon(Items.f_42737_, "Next page", session.page < maxPage ? ChatFormatting.YELLOW : ChatFormatting.DARK_GRAY,
                    "Page " + (session.page + 1) + "/" + (maxPage + 1)));
            view.m_6836_(8, icon(Items.f_41997_, "Back to City Library", ChatFormatting.GREEN,
                    "Open buildable blueprints, research cards, and proposal queue."));
            // Entries and details are drawn before the bottom action row, so slots 45–53 are
            // written last.
            renderEntries();
            renderDetails();
            view.m_6836_(45, icon(Items.f_42573_, "Browse selected faction's projects",
                    session.selectedFaction == null ? ChatFormatting.DARK_GRAY : ChatFormatting.GREEN,
                    session.selectedFaction == null ? "Select a faction first." : factionName(session.selectedFaction)));
            view.m_6836_(46, icon(Items.f_42009_, "How this plan is stored", ChatFormatting.AQUA,
                    "Explains Foremen blueprints, native templates, atlas sites, and hazardous shells."));
            view.m_6836_(47, icon(Items.f_42351_, "Existing-mod foundations", ChatFormatting.AQUA,
                    "Shows what Foremen adds and what remains native to installed mods."));
            view.m_6836_(48, icon(Items.f_42065_, "Living City Progress", ChatFormatting.GOLD,
                    "Charter biome-aware districts that survey, prepare terrain, gather, craft, store, and build.",
                    "576 physical variants · real survival work only."));
            view.m_6836_(49, icon(Items.f_42740_, "Safety boundary", ChatFormatting.YELLOW,
                    "No automatic reactors, nukes, boss loot, storms, vehicles, families, or animal spawning."));
            view.m_6836_(50, icon(Items.f_42516_, "GUI help", ChatFormatting.YELLOW, "Short explanation in chat."));
            view.m_6836_(51, icon(Items.f_42676_, "City Library", ChatFormatting.GREEN,
                    "Return to buildable plans and proposals."));
            view.m_6836_(52, icon(Items.f_42614_, "Foreman Ledger", ChatFormatting.GREEN, "Return to your crew."));
            view.m_6836_(53, icon(Items.f_42127_, "Close", ChatFormatting.RED));
            view.m_6596_();
        }

        /**
         * Fills slots 9 onward from the current page. The loop stops at 27 entries or at the end
         * of the list, whichever comes first, and slots past that stay empty. Each entry shows as
         * Selected or Choose by comparing its id with the session's selection.
         */
        private void renderEntries() {
            int start = session.page * ENTRIES_PER_PAGE;
            switch (session.mode) {
                case FACTIONS -> {
                    List<FactionProgramCatalog.Entry> entries = FactionProgramCatalog.ENTRIES;
                    for (int i = 0; i < ENTRIES_PER_PAGE && start + i < entries.size(); i++) {
                        FactionProgramCatalog.Entry entry = entries.get(start + i);
                        // Counts how many of the entry's listed mod ids are loaded, which gives
                        // the "n/m foundations installed" line.
                        int installed = installedCount(entry.modIds());
                        view.m_6836_(FIRST_ENTRY_SLOT + i, choice(factionIcon(entry.id()), entry.name(),
                                entry.id().equals(session.selectedFaction), entry.temperament(), entry.motto(),
                                installed + "/" + entry.modIds().size() + " foundations installed",
                                "Click to inspect; use the bottom action to browse projects."));
                    }
                }
                case IDEAS -> {
                    List<WorldBuildIdeaCatalog.Entry> entries = ideas();
                    for (int i = 0; i < ENTRIES_PER_PAGE && start + i < entries.size(); i++) {
                        WorldBuildIdeaCatalog.Entry entry = entries.get(start + i);
                        int installed = installedCount(entry.modIds());
                        view.m_6836_(FIRST_ENTRY_SLOT + i, choice(
                                NativeModToolBridge.icon(entry.iconId(), categoryIcon(entry.category())),
                                entry.title(), entry.id().equals(session.selectedIdea),
                                entry.category().displayName + " · " + factionName(entry.factionId()),
                                installed + "/" + entry.modIds().size() + " foundations installed",
                                entry.delivery().displayName,
                                "Click for solo-mod and combined-city details."));
                    }
                }
                case STYLES -> {
                    List<ArchitectureStyleCatalog.Entry> entries = ArchitectureStyleCatalog.ENTRIES;
                    for (int i = 0; i < ENTRIES_PER_PAGE && start + i < entries.size(); i++) {
                        ArchitectureStyleCatalog.Entry entry = entries.get(start + i);
                        // The palette is cut to 72 characters in the list. The full text appears
                        // in the detail slot.
                        view.m_6836_(FIRST_ENTRY_SLOT + i, choice(styleIcon(entry.id()), entry.name(),
                                entry.id().equals(session.selectedStyle), entry.inspiration(),
                                entry.climateResponse(), trim(entry.palette(), 72),
                                "Click for the full design language."));
                    }
                }
            }
        }

        /**
         * Fills the detail slots 36 onward for the current selection. A null or unknown id draws
         * nothing, because byId returns an empty result. Faction signature builds are capped at
         * five, which is slots 40–44.
         */
        private void renderDetails() {
            switch (session.mode) {
                case FACTIONS -> FactionProgramCatalog.byId(session.selectedFaction).ifPresent(entry -> {
                    view.m_6836_(36, detail(Items.f_42522_, "Behavior", entry.behavior()));
                    view.m_6836_(37, detail(Items.f_42616_, "Interaction", entry.interaction()));
                    view.m_6836_(38, detail(Items.f_42417_, "Economy", entry.economy()));
                    view.m_6836_(39, detail(Items.f_42740_, "Safety charter", entry.safetyRule()));
                    for (int i = 0; i < Math.min(5, entry.signatureBuilds().size()); i++) {
                        view.m_6836_(40 + i, detail(Items.f_41995_,
                                "Signature build " + (i + 1), entry.signatureBuilds().get(i)));
                    }
                });
                case IDEAS -> WorldBuildIdeaCatalog.byId(session.selectedIdea).ifPresent(entry -> {
                    view.m_6836_(36, detail(Items.f_42438_, "This mod alone", entry.soloIdea()));
                    view.m_6836_(37, detail(Items.f_42026_, "Combined district", entry.combinedIdea()));
                    view.m_6836_(38, detail(Items.f_42009_, entry.delivery().displayName,
                            entry.delivery().storageRule));
                    view.m_6836_(39, detail(Items.f_42351_, "Foundations", String.join(", ", entry.modIds())));
                    for (int i = 0; i < entry.builds().size(); i++) {
                        view.m_6836_(40 + i, detail(categoryIcon(entry.category()),
                                "Build " + (i + 1), entry.builds().get(i)));
                    }
                });
                case STYLES -> ArchitectureStyleCatalog.byId(session.selectedStyle).ifPresent(entry -> {
                    view.m_6836_(36, detail(Items.f_42206_, "Climate response", entry.climateResponse()));
                    view.m_6836_(37, detail(Items.f_41995_, "Palette", entry.palette()));
                    view.m_6836_(38, detail(Items.f_42008_, "Roof and facade", entry.roofAndFacade()));
                    view.m_6836_(39, detail(Items.f_41832_, "Street pattern", entry.streetPattern()));
                    view.m_6836_(40, detail(Items.f_42777_, "Civic landmark", entry.civicLandmark()));
                    view.m_6836_(41, detail(Items.f_41904_, "Extreme adaptation", entry.extremeAdaptation()));
                    view.m_6836_(42, detail(Items.f_42614_, "Respect rule", entry.respectRule()));
                    view.m_6836_(43, detail(Items.f_42676_, "How to store it", "Save original district geometry as a reviewed Foremen blueprint, Create schematic, or Building Gadgets template."));
                    view.m_6836_(44, detail(Items.f_42540_, "Variation rule", "Keep massing and climate logic consistent while varying materials available in the actual biome."));
                });
            }
        }

        /**
         * Returns ideas that pass the category filter and the optional faction filter, sorted by
         * category ordinal and then by title. The list is built again on every call. Both
         * rendering and click handling use this order, so slot offsets match.
         */
        private List<WorldBuildIdeaCatalog.Entry> ideas() {
            return WorldBuildIdeaCatalog.ENTRIES.stream()
                    .filter(entry -> session.category.includes(entry.category()))
                    .filter(entry -> session.factionFilter == null || entry.factionId().equals(session.factionFilter))
                    .sorted(Comparator.comparing((WorldBuildIdeaCatalog.Entry entry) -> entry.category().ordinal())
                            .thenComparing(WorldBuildIdeaCatalog.Entry::title))
                    .toList();
        }

        /**
         * Counts the list the current mode shows. For ideas this is the filtered count, so paging
         * follows the filters.
         */
        private int entryCount() {
            return switch (session.mode) {
                case FACTIONS -> FactionProgramCatalog.ENTRIES.size();
                case IDEAS -> ideas().size();
                case STYLES -> ArchitectureStyleCatalog.ENTRIES.size();
            };
        }

        /**
         * Returns the session's foreman only if every check passes: it is found by UUID, the first
         * entity check holds, it shares the player's level, it is within the 4096.0 distance
         * limit, and it is owned by the player or the player passes the level-2 permission check.
         * Otherwise it returns null, which the opened menus receive.
         */
        private ForemanEntity selectedForeman(ServerPlayer player) {
            if (session.foremanId == null) return null;
            if (player.m_284548_().m_8791_(session.foremanId) instanceof ForemanEntity foreman
                    && foreman.m_6084_() && foreman.m_9236_() == player.m_9236_()
                    && !(player.m_20280_(foreman) > 4096.0D)
                    && (foreman.isOwnedBy(player.m_20148_()) || player.m_20310_(2))) return foreman;
            return null;
        }

        /**
         * Builds the header filter line, for example "all categories" with no filters, or "all
         * categories · " followed by a faction name when a faction filter is set.
         */
        private String filterSummary() {
            String category = session.category == BuildCategory.ALL ? "all categories" : session.category.displayName;
            return session.factionFilter == null ? category : category + " · " + factionName(session.factionFilter);
        }
    }

    /**
     * Counts the ids that ModList reports as loaded. Duplicate ids in the list are each counted.
     */
    private static int installedCount(List<String> modIds) {
        return (int) modIds.stream().filter(id -> ModList.get().isLoaded(id)).count();
    }

    /**
     * Uses the catalogue name when the id is known. An unknown id is shown as it stands. A null id
     * reads "All factions".
     */
    private static String factionName(String id) {
        return FactionProgramCatalog.byId(id).map(FactionProgramCatalog.Entry::name).orElse(id == null ? "All factions" : id);
    }

    /**
     * Each known faction id gives a tool id and a vanilla fallback item to
     * NativeModToolBridge.icon. Any other id gets one fixed item.
     */
    private static Item factionIcon(String factionId) {
        return switch (factionId) {
            case "tempest_observatory" -> NativeModToolBridge.icon("weather2:weather_forecast", Items.f_151041_);
            case "deepglass_assembly" -> NativeModToolBridge.icon("movingelevators:elevator_controller", Items.f_151022_);
            case "verdant_arkkeepers" -> NativeModToolBridge.icon("alexsmobs:animal_dictionary", Items.f_42799_);
            case "frontier_engineers" -> NativeModToolBridge.icon("create:wrench", Items.f_42385_);
            case "hazard_syndicate" -> NativeModToolBridge.icon("tacz:modern_kinetic_gun", Items.f_42717_);
            case "void_salvagers" -> NativeModToolBridge.icon("immersive_aircraft:biplane", Items.f_220211_);
            case "arcane_wardens" -> NativeModToolBridge.icon("irons_spellbooks:iron_spell_book", Items.f_42690_);
            case "hearthway_federation" -> NativeModToolBridge.icon("farmersdelight:cooking_pot", Items.f_42781_);
            case "astral_exchange" -> NativeModToolBridge.icon("ad_astra:tier_1_rocket", Items.f_42688_);
            default -> Items.f_42573_;
        };
    }

    /**
     * Tests substrings in order, and the first match wins. For example, an id holding both
     * "underwater" and "industrial" gets the underwater icon. An id that matches no substring gets
     * the last item.
     */
    private static Item styleIcon(String styleId) {
        if (styleId.contains("underwater")) return Items.f_42193_;
        if (styleId.contains("underground") || styleId.contains("forlorn")) return Items.f_151020_;
        if (styleId.contains("floating") || styleId.contains("atomic")) return Items.f_42215_;
        if (styleId.contains("solarpunk") || styleId.contains("garden")) return Items.f_151013_;
        if (styleId.contains("industrial") || styleId.contains("brutalist")) return Items.f_41995_;
        if (styleId.contains("japanese") || styleId.contains("korean") || styleId.contains("chinese")) return Items.f_42203_;
        if (styleId.contains("indian") || styleId.contains("desert") || styleId.contains("african")) return Items.f_42199_;
        return Items.f_42018_;
    }

    private static Item categoryIcon(BuildCategory category) {
        return switch (category) {
            case ALL -> Items.f_41997_;
            case CIVIC -> Items.f_41995_;
            case SURVIVAL -> Items.f_42799_;
            case INDUSTRY -> Items.f_42451_;
            case SECURITY -> Items.f_42740_;
            case SCIENCE -> Items.f_42543_;
            case SPACE -> Items.f_42688_;
        };
    }

    /**
     * A mode button is a choice with a single fixed lore line. active shows it as selected.
     */
    private static ItemStack mode(Item item, String title, boolean active) {
        return choice(item, title, active, "Switch the catalog shelf.");
    }

    /**
     * Detail text is word-wrapped at 52 characters and always coloured aqua.
     */
    private static ItemStack detail(Item item, String title, String body) {
        return iconLines(item, title, ChatFormatting.AQUA, wrap(body, 52));
    }

    /**
     * Adds a "Selected · " or "Choose · " prefix and colours selected items green and others
     * white.
     */
    private static ItemStack choice(Item item, String title, boolean selected, String... lines) {
        return icon(item, (selected ? "Selected · " : "Choose · ") + title,
                selected ? ChatFormatting.GREEN : ChatFormatting.WHITE, lines);
    }

    /**
     * Wraps each lore argument on its own, so one argument can become several lines, while
     * separate arguments never join.
     */
    private static ItemStack icon(Item item, String title, ChatFormatting color, String... lines) {
        List<String> wrapped = new ArrayList<>();
        for (String line : lines) wrapped.addAll(wrap(line, 52));
        return iconLines(item, title, color, wrapped);
    }

    /**
     * Sets the coloured hover name and writes the lore under the stack's "display" tag as a list
     * of serialized text components, each grey. Null or blank lines are skipped, so optional lore
     * lines can be passed as null.
     */
    private static ItemStack iconLines(Item item, String title, ChatFormatting color, List<String> lines) {
        ItemStack stack = new ItemStack(item);
        stack.m_41714_(Component.m_237113_(title).m_130940_(color));
        ListTag lore = new ListTag();
        for (String line : lines) {
            if (line == null || line.isBlank()) continue;
            lore.add(StringTag.m_129297_(Component.Serializer.m_130703_(Component.m_237113_(line).m_130940_(ChatFormatting.GRAY))));
        }
        stack.m_41698_("display").m_128365_("Lore", lore);
        return stack;
    }

    /**
     * Greedy word wrap. Newlines become spaces and runs of whitespace split words. A word starts a
     * new line when the current line plus a space plus the word would pass limit. A single word
     * longer than limit stays whole on its own line. Null or blank text returns an empty list.
     */
    private static List<String> wrap(String text, int limit) {
        if (text == null || text.isBlank()) return List.of();
        String[] words = text.replace('\n', ' ').trim().split("\\s+");
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : words) {
            if (!line.isEmpty() && line.length() + word.length() + 1 > limit) {
                lines.add(line.toString());
                line.setLength(0);
            }
            if (!line.isEmpty()) line.append(' ');
            line.append(word);
        }
        if (!line.isEmpty()) lines.add(line.toString());
        return lines;
    }

    private static String trim(String text, int limit) {
        if (text == null) return "";
        String clean = text.replace('\n', ' ').trim();
        // Text longer than limit keeps limit - 1 characters and adds an ellipsis, so the result is
        // exactly limit long. With limit 72, a 100-character palette becomes 71 characters plus
        // "…".
        return clean.length() <= limit ? clean : clean.substring(0, limit - 1) + "…";
    }
}
