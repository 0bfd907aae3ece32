/*
 * Builds a 27-slot chest-style console where a player picks one of up to five discovered major
 * cities, selects a depot container and a resource-zone position, charters the city, and enables
 * or pauses its progression. open() seeds a per-menu Session with the first city by name and the
 * looked-at foreman. Menu renders icons into a read-only View and routes clicks in slots 0–26 to
 * handle() on the server. handle() changes the Session or calls CivilizationSavedData and
 * SettlementProgressionCoordinator, then re-renders. Charter and Enable need two clicks within 200
 * game ticks through confirmed(), and the world-changing actions pass operator() and
 * sameDimension() first.
 */
package com.renvavel.tideforgeforemen;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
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
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/** Charter console for persistent settlement progression. */
public final class SettlementProgressMenu {
    /**
     * Slots 9 to 13 list cities, and slot minus this value gives the position in the name-sorted
     * list; for example, slot 11 picks the third city.
     */
    private static final int FIRST_CITY_SLOT = 9;

    private SettlementProgressMenu() {
    }

    /**
     * The Session made here is shared by the Menu the provider builds, so selections survive
     * re-renders for as long as this menu is open. A null foreman leaves the Back button's foreman
     * lookup empty.
     */
    public static void open(ServerPlayer player, ForemanEntity looked) {
        List<MajorCityRecord> sorted = cities(player);
        // With no discovered cities the session starts with no city, so selected() and progress()
        // return null and most buttons report an error.
        Session session = new Session(sorted.isEmpty() ? null : sorted.get(0).id(),
                looked == null ? null : looked.m_20148_());
        player.m_5893_(new SimpleMenuProvider((id, inventory, ignored) ->
                new Menu(id, inventory, session), Component.m_237113_("Living City Progress")));
    }

    /**
     * Sorting by name gives one order that both render() and handle() use, so a slot maps to the
     * same city in both as long as the saved cities don't change between render and click.
     */
    private static List<MajorCityRecord> cities(ServerPlayer player) {
        return CivilizationSavedData.get(player.f_8924_).cities().stream()
                .sorted(Comparator.comparing(MajorCityRecord::name)).toList();
    }

    /**
     * Candidate positions here are not saved until charter() persists them; pendingAction and
     * confirmUntil drive the two-click confirmation.
     */
    private static final class Session {
        private UUID cityId;
        private final UUID foremanId;
        private BlockPos depotCandidate;
        private BlockPos resourceCandidate;
        private String pendingAction;
        /**
         * Game time up to which a repeat click of pendingAction counts as confirmation.
         */
        private long confirmUntil;

        private Session(UUID cityId, UUID foremanId) {
            this.cityId = cityId;
            this.foremanId = foremanId;
        }
    }

    /**
     * Display-only 27-slot container; m_7013_ returning false refuses placing any stack into it.
     */
    private static final class View extends SimpleContainer {
        private View() {
            super(27);
        }

        @Override public boolean m_6542_(Player player) {
            return player.m_6084_();
        }

        @Override public boolean m_7013_(int slot, ItemStack stack) {
            return false;
        }
    }

    private static final class Menu extends ChestMenu {
        private final Session session;
        private final View view;

        private Menu(int id, Inventory inventory, Session session) {
            this(id, inventory, session, new View());
        }

        /**
         * The view is built in the delegating constructor so the same instance reaches both the
         * ChestMenu super call and the field that m_5882_ compares against. Three rows match the
         * View's 27 slots, and render() fills icons only when the inventory's player is a
         * ServerPlayer.
         */
        private Menu(int id, Inventory inventory, Session session, View view) {
            super(MenuType.f_39959_, id, inventory, view, 3);
            this.session = session;
            this.view = view;
            render(inventory.f_35978_);
        }

        /**
         * Shift-clicking never moves any stack, so icons can't be pulled out and player items
         * can't be pushed in.
         */
        @Override public ItemStack m_7648_(Player player, int index) {
            return ItemStack.f_41583_;
        }

        /**
         * Returns false for every slot backed by the view; other slots defer to ChestMenu.
         */
        @Override public boolean m_5882_(ItemStack stack, Slot slot) {
            return slot.f_40218_ != view && super.m_5882_(stack, slot);
        }

        /**
         * Indices 0–26 are the view's slots: their clicks are swallowed and turned into button
         * actions on the server only, while negative ids and player-inventory slots keep default
         * ChestMenu handling.
         */
        @Override public void m_150399_(int slotId, int button, ClickType clickType, Player player) {
            if (slotId < 0 || slotId >= 27) {
                super.m_150399_(slotId, button, clickType, player);
                return;
            }
            if (player instanceof ServerPlayer serverPlayer) handle(slotId, serverPlayer);
        }

        /**
         * Closing clears any cyan projection that selectResourceZone() or preview() showed.
         */
        @Override public void m_6877_(Player player) {
            super.m_6877_(player);
            if (player instanceof ServerPlayer serverPlayer) BlueprintPreviewService.clear(serverPlayer);
        }

        /**
         * Slots with no branch, such as 0–8 and 24, only cause a re-render. Cities are re-sorted
         * on every click so the index lines up with what render() showed.
         */
        private void handle(int slot, ServerPlayer player) {
            List<MajorCityRecord> sorted = cities(player);
            // A city slot past the end of the list does nothing; a valid pick drops both
            // candidates and any pending confirmation, since those belonged to the previous city.
            if (slot >= FIRST_CITY_SLOT && slot < FIRST_CITY_SLOT + 5) {
                int index = slot - FIRST_CITY_SLOT;
                if (index < sorted.size()) {
                    session.cityId = sorted.get(index).id();
                    session.depotCandidate = null;
                    session.resourceCandidate = null;
                    session.pendingAction = null;
                }
            } else if (slot == 18) selectDepot(player);
            else if (slot == 19) selectResourceZone(player);
            else if (slot == 20) preview(player);
            else if (slot == 21) charter(player);
            else if (slot == 22) enable(player);
            else if (slot == 23) pause(player);
            else if (slot == 25) {
                // Back and Close return before render() because the menu is closing; Back passes
                // the foreman only if selectedForeman() still accepts it.
                player.m_6915_();
                ForemanWorldProgramsMenu.open(player, selectedForeman(player));
                return;
            } else if (slot == 26) {
                player.m_6915_();
                return;
            }
            // Rebuild icons, then call m_38946_ so the refreshed view follows every action.
            render(player);
            m_38946_();
        }

        /**
         * Looks the city up fresh on each call; a city missing from saved data yields null, which
         * sameDimension() reports.
         */
        private MajorCityRecord selected(ServerPlayer player) {
            return session.cityId == null ? null : CivilizationSavedData.get(player.f_8924_)
                    .city(session.cityId).orElse(null);
        }

        private SettlementProgressRecord progress(ServerPlayer player) {
            return session.cityId == null ? null : CivilizationSavedData.get(player.f_8924_)
                    .settlementProgress(session.cityId).orElse(null);
        }

        /**
         * Returns the foreman only if its id still resolves to a ForemanEntity in the player's
         * level, it passes m_6084_, and it is owned by the player or the player passes the same
         * level-2 check operator() uses; otherwise null.
         */
        private ForemanEntity selectedForeman(ServerPlayer player) {
            if (session.foremanId == null) return null;
            return player.m_284548_().m_8791_(session.foremanId) instanceof ForemanEntity foreman
                    && foreman.m_6084_() && (foreman.isOwnedBy(player.m_20148_())
                    || player.m_20310_(2)) ? foreman : null;
        }

        /**
         * Checks run in order: operator, same dimension, looked-at container, distance to the
         * capital, then no busy district.
         */
        private void selectDepot(ServerPlayer player) {
            MajorCityRecord city = selected(player);
            if (!operator(player) || !sameDimension(player, city)) return;
            // The ray cast reaches 64 blocks; anything but a block hit on a position where
            // MaterialAccess.container() returns a container is refused.
            HitResult result = player.m_19907_(64.0D, 0.0F, false);
            if (!(result instanceof BlockHitResult hit)
                    || MaterialAccess.container(player.m_284548_(), hit.m_82425_()) == null) {
                tell(player, "Look directly at an unlocked vanilla barrel or single chest.",
                        ChatFormatting.RED);
                return;
            }
            BlockPos pos = hit.m_82425_();
            // The bound is 64*64 = 4096, a squared value matching the 64-block limit the message
            // states.
            if (pos.m_123331_(city.center()) > 64.0D * 64.0D) {
                tell(player, "The depot must be within 64 blocks of the selected capital.",
                        ChatFormatting.RED);
                return;
            }
            SettlementProgressRecord current = progress(player);
            // Relocation is refused while the saved record has an active job or a pending anchor,
            // so logistics can't move under running work.
            if (current != null && (current.activeJobId().isPresent()
                    || current.pendingAnchor().isPresent())) {
                tell(player, "Pause and finish or cancel the current district before relocating logistics.",
                        ChatFormatting.RED);
                return;
            }
            // Stored only as a candidate until charter(). Clearing pendingAction cancels any
            // half-made confirmation, so any change forces a fresh double click.
            session.depotCandidate = pos.m_7949_();
            session.pendingAction = null;
            tell(player, "Depot candidate selected at " + compact(pos) + '.',
                    ChatFormatting.GREEN);
        }

        /**
         * The depot reference prefers the unsaved candidate and falls back to the chartered depot,
         * so the zone can be re-chosen for an existing charter without reselecting the depot.
         */
        private void selectResourceZone(ServerPlayer player) {
            MajorCityRecord city = selected(player);
            if (!operator(player) || !sameDimension(player, city)) return;
            BlockPos depot = session.depotCandidate;
            SettlementProgressRecord current = progress(player);
            if (depot == null && current != null) depot = current.depot();
            if (depot == null) {
                tell(player, "Select the city depot first.", ChatFormatting.RED);
                return;
            }
            if (current != null && (current.activeJobId().isPresent()
                    || current.pendingAnchor().isPresent())) {
                tell(player, "Pause and finish or cancel the current district before relocating logistics.",
                        ChatFormatting.RED);
                return;
            }
            BlockPos standing = player.m_20183_();
            long distanceSquared = horizontalDistanceSquared(depot, standing);
            // Horizontal distance must lie between 48 and 240 blocks, checked on squares (2304 to
            // 57600); for example, standing 100 east and 100 south gives 20000 and is accepted.
            // Height difference is capped at 96 on its own.
            if (distanceSquared < 48L * 48L || distanceSquared > 240L * 240L
                    || Math.abs(standing.m_123342_() - depot.m_123342_()) > 96) {
                tell(player, "Stand 48-240 horizontal blocks from the depot, within 96 vertical blocks.",
                        ChatFormatting.RED);
                return;
            }
            // Shifting block coordinates right by 4 gives the chunk; for example, x = 17 gives
            // chunk 1 and x = -1 gives chunk -1.
            int chunkX = standing.m_123341_() >> 4;
            int chunkZ = standing.m_123343_() >> 4;
            if (!player.m_284548_().m_7726_().m_5563_(chunkX, chunkZ)) {
                tell(player, "The selected resource-zone chunk is not loaded.", ChatFormatting.RED);
                return;
            }
            session.resourceCandidate = standing.m_7949_();
            session.pendingAction = null;
            // The projection spans 10 blocks each way around the standing position, a 21-block
            // cube, and is purely visual.
            BlueprintPreviewService.showBounds(player, standing.m_7918_(-10, -10, -10),
                    standing.m_7918_(10, 10, 10), "Loaded-only survival resource zone");
            tell(player, "Cyan projection marks the bounded resource zone; this changed no blocks.",
                    ChatFormatting.AQUA);
        }

        /**
         * Preview needs no operator rights, only a selected city in the player's dimension. The
         * envelope reaches 48 blocks horizontally each side of the center, 8 below and 24 above.
         */
        private void preview(ServerPlayer player) {
            MajorCityRecord city = selected(player);
            if (!sameDimension(player, city)) return;
            int radius = 48;
            BlueprintPreviewService.showBounds(player, city.center().m_7918_(-radius, -8, -radius),
                    city.center().m_7918_(radius, 24, radius), city.name() + " · chartered district envelope");
            tell(player, "Cyan projection marks the city work envelope; it is not a force field or placed structure.",
                    ChatFormatting.AQUA);
        }

        private void charter(ServerPlayer player) {
            MajorCityRecord city = selected(player);
            if (!operator(player) || !sameDimension(player, city)) return;
            CivilizationSavedData data = CivilizationSavedData.get(player.f_8924_);
            SettlementProgressRecord current = progress(player);
            // An existing record with another sponsor blocks this player even if they are an
            // operator.
            if (current != null && !current.sponsorId().equals(player.m_20148_())) {
                tell(player, "This city already has a different persistent sponsor.", ChatFormatting.RED);
                return;
            }
            // Each location falls back to the saved record, so updating only the depot or only the
            // zone keeps the other; with no charter, both candidates are required.
            BlockPos depot = session.depotCandidate != null ? session.depotCandidate
                    : current == null ? null : current.depot();
            BlockPos resource = session.resourceCandidate != null ? session.resourceCandidate
                    : current == null ? null : current.resourceZone();
            if (depot == null || resource == null) {
                tell(player, "Select a real depot and a projected resource zone first.",
                        ChatFormatting.RED);
                return;
            }
            // The first click only arms confirmation and returns; selecting a new candidate or
            // city in between resets it.
            if (!confirmed(player, "charter", "Click Charter again within 10 seconds to persist this city authority.")) {
                return;
            }
            SettlementProgressRecord charted = data.charter(city.id(), player.m_20148_(),
                    city.dimension(), depot, resource, player.m_284548_().m_46467_());
            // relocate() is skipped when the returned record has an active job or pending anchor,
            // so in-flight work keeps its current locations.
            if (charted.activeJobId().isEmpty() && charted.pendingAnchor().isEmpty()) {
                charted.relocate(depot, resource, player.m_284548_().m_46467_());
            }
            data.changed();
            tell(player, "City charter saved. It is still paused until Enable is confirmed.",
                    ChatFormatting.GREEN);
        }

        private void enable(ServerPlayer player) {
            SettlementProgressRecord current = progress(player);
            // The charter message is shown for any failed check here, in addition to operator()'s
            // own message when that check fails.
            if (!operator(player) || current == null || !current.sponsorId().equals(player.m_20148_())) {
                tell(player, "Create your city charter first.", ChatFormatting.RED);
                return;
            }
            if (!confirmed(player, "enable", "Click Enable again: ordinary districts may survey, mine, craft, carry, "
                    + "and build from real materials.")) return;
            SettlementProgressionCoordinator.enable(player.f_8924_, current);
            tell(player, "Living-city progression enabled. Every mutation will recheck authority and safety.",
                    ChatFormatting.GREEN);
        }

        private void pause(ServerPlayer player) {
            SettlementProgressRecord current = progress(player);
            // Same checks as enable() but with no confirmation and no message of its own on
            // failure.
            if (!operator(player) || current == null || !current.sponsorId().equals(player.m_20148_())) return;
            SettlementProgressionCoordinator.pause(player.f_8924_, current);
            tell(player, "City progression paused; navigation and current autonomous supply were stopped safely.",
                    ChatFormatting.YELLOW);
        }

        // A second click on the same action within 200 ticks confirms it.
        private boolean confirmed(ServerPlayer player, String action, String message) {
            // The window is inclusive: armed at tick 1000, a click through tick 1200 confirms,
            // while a click at 1201 re-arms and shows the prompt again.
            long now = player.m_284548_().m_46467_();
            if (action.equals(session.pendingAction) && now <= session.confirmUntil) {
                // Clearing both fields means a third click starts a new confirmation rather than
                // confirming again.
                session.pendingAction = null;
                session.confirmUntil = 0L;
                return true;
            }
            session.pendingAction = action;
            session.confirmUntil = now + 200L;
            tell(player, message, ChatFormatting.YELLOW);
            return false;
        }

        private void render(Player viewer) {
            // Clearing all 27 slots first removes stale city entries when fewer cities exist; a
            // viewer that isn't a ServerPlayer gets an empty view.
            view.m_6211_();
            if (!(viewer instanceof ServerPlayer player)) return;
            MajorCityRecord city = selected(player);
            SettlementProgressRecord current = progress(player);
            view.m_6836_(0, icon(Items.f_42065_, "Living City Progress", ChatFormatting.GOLD,
                    "576 procedural shells · 18 programs · 8 styles · 2 layouts · 2 palettes",
                    "Real tools, drops, stations, storage, carrying, and block placement only."));
            view.m_6836_(1, icon(Items.f_42385_, "Terrain preparation", ChatFormatting.AQUA,
                    "Loaded natural terrain only · max 192 blocks per district",
                    "Never machines, containers, structures, fluids, villages, reactors, weapons, or force fields."));
            view.m_6836_(2, icon(Items.f_41960_, "Survival progression", ChatFormatting.AQUA,
                    "Foremen chop, mine, craft, smelt, carry, and place through existing safety hooks."));
            // With no charter, empty strings are passed and icon() skips them.
            view.m_6836_(3, icon(Items.f_42009_, "Observed storage", ChatFormatting.AQUA,
                    current == null ? "No charter" : current.storageTier().displayName,
                    "Sophisticated backpack tiers count only when the real item exists.",
                    current == null ? "" : "Next gate · " + SettlementProgressionPolicy.nextStorageGoal(
                            current.completedBuildings()).displayName,
                    current == null ? "" : SettlementProgressionPolicy.nextStorageGoal(
                            current.completedBuildings()).upgradeBill()));
            view.m_6836_(4, icon(Items.f_42741_, "Space goal", ChatFormatting.LIGHT_PURPLE,
                    "Requires districts, real logistics upgrades, first contact, and a witnessed native space milestone.",
                    "Foremen never fabricate or auto-launch a rocket."));
            List<MajorCityRecord> sorted = cities(player);
            // At most five cities get slots 9–13, and the selected one is marked by comparing its
            // id with the session's.
            for (int i = 0; i < Math.min(5, sorted.size()); i++) {
                MajorCityRecord candidate = sorted.get(i);
                SettlementProgressRecord candidateProgress = CivilizationSavedData.get(player.f_8924_)
                        .settlementProgress(candidate.id()).orElse(null);
                view.m_6836_(FIRST_CITY_SLOT + i, choice(candidate.archetype()
                                == MajorCityArchetype.UNDERCITY ? Items.f_151020_ : Items.f_42777_,
                        candidate.name(), candidate.id().equals(session.cityId),
                        candidate.archetype().displayName,
                        candidateProgress == null ? "Unchartered"
                                : candidateProgress.phase().displayName + " · "
                                        + candidateProgress.completedBuildings() + "/18 districts"));
            }
            // The depot and zone buttons show the unsaved candidate first, then the chartered
            // position, then a hint when there is no charter.
            view.m_6836_(18, icon(Items.f_42768_, "1 · Select looked-at depot",
                    ChatFormatting.YELLOW, session.depotCandidate == null
                            ? current == null ? "Look at an unlocked vanilla barrel or single chest."
                                    : compact(current.depot())
                            : "Candidate · " + compact(session.depotCandidate)));
            view.m_6836_(19, icon(Items.f_42385_, "2 · Set resource zone here",
                    ChatFormatting.YELLOW, session.resourceCandidate == null
                            ? current == null ? "Stand 48-240 blocks from the depot."
                                    : compact(current.resourceZone())
                            : "Candidate · " + compact(session.resourceCandidate)));
            view.m_6836_(20, icon(Items.f_151059_, "Preview district envelope",
                    ChatFormatting.AQUA, "Owner-only cyan hologram; no blocks are changed."));
            view.m_6836_(21, icon(Items.f_42614_, "3 · Charter / update logistics",
                    ChatFormatting.GOLD, "Double-click confirmation · persistent sponsor and exact locations."));
            view.m_6836_(22, icon(Items.f_42540_, "4 · Enable progression",
                    ChatFormatting.GREEN, "Double-click confirmation · ordinary shells only.",
                    "Can continue with sponsor offline only while chunks remain naturally loaded."));
            view.m_6836_(23, icon(Items.f_42497_, "Pause safely", ChatFormatting.RED,
                    "Stops autonomous progression without deleting real jobs or carried items."));
            view.m_6836_(24, icon(Items.f_42516_, "Current status", ChatFormatting.WHITE,
                    city == null ? "No major city has been discovered." : city.name(),
                    current == null ? "No charter for this city." : current.phase().displayName
                            + " · " + current.note(),
                    current == null ? "" : "Storage · " + current.storageTier().displayName,
                    current == null ? "" : "Completed · " + current.completedBuildings()
                            + "/18 districts"));
            view.m_6836_(25, icon(Items.f_42522_, "Back to World Programs",
                    ChatFormatting.GREEN));
            view.m_6836_(26, icon(Items.f_42127_, "Close", ChatFormatting.RED));
            view.m_6596_();
        }
    }

    private static boolean operator(ServerPlayer player) {
        // Level-2 check; on failure the player is told and false is returned, so callers simply
        // return.
        if (player.m_20310_(2)) return true;
        tell(player, "Persistent world mutation remains operator-only in this release.",
                ChatFormatting.RED);
        return false;
    }

    private static boolean sameDimension(ServerPlayer player, MajorCityRecord city) {
        // Handles a null city, so callers can use city after a true result; the stored dimension
        // is compared with the player's level key.
        if (city != null && city.dimension().equals(player.m_284548_().m_46472_().m_135782_())) {
            return true;
        }
        tell(player, city == null ? "No major city is selected."
                : "Travel to " + city.dimension() + " first.", ChatFormatting.RED);
        return false;
    }

    private static long horizontalDistanceSquared(BlockPos left, BlockPos right) {
        // Casting to long before subtracting avoids int overflow for far-apart coordinates; y is
        // ignored.
        long dx = (long) left.m_123341_() - right.m_123341_();
        long dz = (long) left.m_123343_() - right.m_123343_();
        return dx * dx + dz * dz;
    }

    private static String compact(BlockPos pos) {
        return pos.m_123341_() + ", " + pos.m_123342_() + ", " + pos.m_123343_();
    }

    private static void tell(ServerPlayer player, String message, ChatFormatting color) {
        player.m_213846_(Component.m_237113_(message).m_130940_(color));
    }

    private static ItemStack choice(Item item, String name, boolean selected,
                                    String... lore) {
        // Selected entries get a green "Selected · " prefix, others a white "Choose · " prefix.
        return icon(item, (selected ? "Selected · " : "Choose · ") + name,
                selected ? ChatFormatting.GREEN : ChatFormatting.WHITE, lore);
    }

    private static ItemStack icon(Item item, String name, ChatFormatting color,
                                  String... lore) {
        // Names the stack and writes gray JSON text lines under display.Lore; null or blank lore
        // entries are skipped, and each entry is wrapped at 52 characters.
        ItemStack stack = new ItemStack(item);
        stack.m_41714_(Component.m_237113_(name).m_130940_(color));
        ListTag list = new ListTag();
        for (String text : lore) {
            if (text == null || text.isBlank()) continue;
            for (String line : wrap(text, 52)) {
                list.add(StringTag.m_129297_(Component.Serializer.m_130703_(
                        Component.m_237113_(line).m_130940_(ChatFormatting.GRAY))));
            }
        }
        stack.m_41698_("display").m_128365_("Lore", list);
        return stack;
    }

    /**
     * Greedy wrap on whitespace: a line is flushed when adding a space and the next word would
     * exceed width, and an overlong word stays whole on its own line. For example, width 10 and
     * "alpha beta gamma" give "alpha beta" (10) and "gamma".
     */
    private static List<String> wrap(String text, int width) {
        List<String> lines = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        for (String word : text.trim().split("\\s+")) {
            if (!current.isEmpty() && current.length() + word.length() + 1 > width) {
                lines.add(current.toString());
                current.setLength(0);
            }
            if (!current.isEmpty()) current.append(' ');
            current.append(word);
        }
        if (!current.isEmpty()) lines.add(current.toString());
        return lines;
    }
}
