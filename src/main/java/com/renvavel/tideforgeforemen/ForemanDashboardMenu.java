/*
 * Backs a dashboard menu where a player picks among nearby Foremen they may manage, pages through
 * them seven at a time, recruits specialists and opens other menus. Each incoming id is handled in
 * m_6366_, which changes the per-menu DashboardSession or the selected Foreman and then calls
 * refresh. refresh rewrites the thirty shared integer slots from the world and saved data. The
 * getters decode those slots, reading enums by ordinal and entity ids from split halves. Only a
 * menu built with a ServerPlayer runs refresh; the buffer-taking constructor leaves its slots to
 * whatever fills the shared data.
 */
package com.renvavel.tideforgeforemen;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;

public final class ForemanDashboardMenu extends AbstractContainerMenu {
    /**
     * Rows per page; the page arithmetic in refresh and the seven row ids 9 to 15 in m_6366_ both
     * depend on this value.
     */
    public static final int ROSTER_SIZE = 7;
    /**
     * Radius for the area search in nearbyManageable; canManage squares it to 4096 for its
     * distance check.
     */
    private static final int ACCESS_DISTANCE = 64;

    /**
     * Indices of the single-value slots in data, written by refresh and read by the getters below.
     */
    private static final int SELECTED_ENTITY = 0;
    private static final int PAGE = 1;
    private static final int MAX_PAGE = 2;
    private static final int NEARBY_COUNT = 3;
    private static final int SPECIALTY = 4;
    private static final int WORK_MODE = 5;
    private static final int DUTY_MODE = 6;
    private static final int ACTIVITY = 7;
    private static final int FLAGS = 8;
    private static final int JOB_STATUS = 9;
    private static final int JOB_CURSOR = 10;
    private static final int JOB_TOTAL = 11;
    private static final int CITY_PHASE = 12;
    private static final int CITY_COMPLETED = 13;
    private static final int CITY_FLAGS = 14;
    /**
     * Roster entity ids fill slots 15 to 21, one per visible row. A slot reaches the client as a
     * 16-bit value, so each entity id keeps its low half there and its high half in slot 22 (the
     * selection) or 23 to 29 (the rows), and DATA_COUNT must stay 23 + ROSTER_SIZE (30).
     */
    private static final int ROSTER_START = 15;
    private static final int SELECTED_ENTITY_HIGH = 22;
    private static final int ROSTER_HIGH_START = 23;
    static final int DATA_COUNT = 30;

    /**
     * Bits packed into the FLAGS slot; CITY_PRESENT and CITY_ENABLED share the CITY_FLAGS slot
     * instead.
     */
    private static final int FLAG_SELECTED = 1;
    private static final int FLAG_OPERATOR = 2;
    private static final int FLAG_BUSY = 4;
    private static final int CITY_PRESENT = 1;
    private static final int CITY_ENABLED = 2;

    /**
     * Shared slot storage; in this class only refresh writes it, directly or through setEntityId.
     */
    private final ContainerData data;
    /**
     * Per-menu mutable state holding the selection, page and recruit cooldown; m_6366_ and refresh
     * both change it.
     */
    private final DashboardSession session;
    /**
     * Null when built from the buffer-taking constructor; the constructor and m_38946_ check for
     * null before calling refresh.
     */
    private final ServerPlayer serverPlayer;

    /**
     * Starts with no selection, and every slot of the new SimpleContainerData is zero.
     * hasSelection and hasCity therefore read false, and selectedJobStatus reads null, until the
     * slots change.
     */
    public ForemanDashboardMenu(final int containerId, final Inventory inventory, final FriendlyByteBuf ignored) {
        this(containerId, inventory, new DashboardSession(null), new SimpleContainerData(DATA_COUNT), null);
    }

    /**
     * Runs refresh once when a ServerPlayer is given, so the slots hold the roster and selection
     * from the start.
     */
    ForemanDashboardMenu(final int containerId, final Inventory inventory, final DashboardSession session,
            final ContainerData data, final ServerPlayer serverPlayer) {
        super(TideforgeForemen.FOREMAN_DASHBOARD_MENU.get(), containerId);
        this.session = session;
        this.data = data;
        this.serverPlayer = serverPlayer;
        m_38886_(data, DATA_COUNT);
        m_38884_(data);
        if (serverPlayer != null) refresh();
    }

    @Override
    public boolean m_6875_(final Player player) {
        return player != null && player.m_6084_();
    }

    @Override
    public ItemStack m_7648_(final Player player, final int index) {
        return ItemStack.f_41583_;
    }

    @Override
    public boolean m_6366_(final Player player, final int id) {
        // Every branch relies on ServerPlayer calls, so any other Player gets false and nothing
        // changes.
        if (!(player instanceof ServerPlayer clicker)) return false;
        // Ids map to specialties as ordinal plus one, so id 1 recruits values()[0].
        if (id >= 1 && id <= ForemanSpecialty.values().length) {
            recruit(clicker, ForemanSpecialty.values()[id - 1]);
        } else if (id == 6) {
            final MajorCityRecord city = nearestCity(clicker);
            if (city == null) {
                message(clicker, "No discovered major city is close enough for a Building Gadgets survey.", false);
            } else {
                final NativeModToolBridge.Result result = NativeModToolBridge.bindBuildingGadget(clicker, city);
                message(clicker, result.message(), result.success());
            }
        } else if (id == 7) {
            // Branches like this return before refresh and m_38946_, so the dashboard's slots are
            // not rewritten after the player is handed to another menu.
            clicker.m_6915_();
            SettlementProgressMenu.open(clicker, selected(clicker));
            return true;
        } else if (id == 8) {
            clicker.m_6915_();
            ForemanWorldProgramsMenu.open(clicker, selected(clicker));
            return true;
        } else if (id >= 9 && id < 16) {
            final List<ForemanEntity> roster = nearbyManageable(clicker);
            // Turns the row id into an absolute roster position: on page 1, id 11 gives 1 * 7 + 11
            // - 9 = 9. The roster is rebuilt at click time, and an out-of-range position leaves
            // the selection as it was.
            final int absolute = session.page * ROSTER_SIZE + id - 9;
            if (absolute >= 0 && absolute < roster.size()) {
                session.selectedForemanId = roster.get(absolute).m_20148_();
            }
        } else if (id == 16) {
            // Paging back stops at 0; paging forward is capped by maxPage of the current roster
            // size.
            session.page = Math.max(0, session.page - 1);
        } else if (id == 17) {
            session.page = Math.min(maxPage(nearbyManageable(clicker).size()), session.page + 1);
        } else if (id == 18) {
            final ForemanEntity foreman = selected(clicker);
            if (foreman == null) {
                message(clicker, "Select a nearby Foreman first.", false);
            } else {
                clicker.m_6915_();
                ForemanPlanner.open(clicker, foreman);
                return true;
            }
        } else if (id == 19) {
            final ForemanEntity foreman = selected(clicker);
            if (foreman == null) {
                message(clicker, "Select a nearby Foreman first.", false);
            } else {
                clicker.m_6915_();
                foreman.openInventory(clicker);
                return true;
            }
        } else if (id == 20 || id == 21) {
            // Id 20 asks for SURVIVAL and 21 for CREATIVE; setWorkMode applies the permission and
            // active-job checks.
            setWorkMode(clicker, id == 20 ? ForemanWorkMode.SURVIVAL : ForemanWorkMode.CREATIVE);
        } else if (id == 22) {
            clicker.m_6915_();
            SpawnShieldProjectMenu.open(clicker);
            return true;
        } else if (id == 23) {
            clicker.m_6915_();
            CultureMenu.open(clicker, selected(clicker));
            return true;
        } else if (id == 24) {
            clicker.m_6915_();
            ForemanJobMenu.open(clicker);
            return true;
        } else if (id == 25) {
            final ForemanEntity foreman = selected(clicker);
            if (foreman == null) {
                message(clicker, "Select a nearby Foreman first.", false);
            } else {
                // The next mode depends on the Foreman's specialty, and it applies at once with a
                // green confirmation.
                final ForemanDutyMode next = foreman.dutyMode().nextFor(foreman.specialty());
                foreman.setDutyMode(next);
                message(clicker, foreman.m_7755_().getString() + " autonomy: " + next.displayName, true);
            }
        } else if (id == 26) {
            clicker.m_6915_();
            return true;
        } else {
            return false;
        }
        // Writes the updated session into the slots; the overridden m_38946_ below refreshes once
        // more before calling the superclass.
        refresh();
        m_38946_();
        return true;
    }

    @Override
    public void m_38946_() {
        if (serverPlayer != null) refresh();
        super.m_38946_();
    }

    /**
     * Rebuilt from the low and high halves; -1 means no selected Foreman, while slots never
     * written read 0.
     */
    public int selectedEntityId() { return entityId(SELECTED_ENTITY, SELECTED_ENTITY_HIGH); }
    public int page() { return data.m_6413_(PAGE); }
    public int maxPage() { return data.m_6413_(MAX_PAGE); }
    public int nearbyCount() { return data.m_6413_(NEARBY_COUNT); }
    public boolean hasSelection() { return (data.m_6413_(FLAGS) & FLAG_SELECTED) != 0; }
    public boolean operator() { return (data.m_6413_(FLAGS) & FLAG_OPERATOR) != 0; }
    public boolean selectedBusy() { return (data.m_6413_(FLAGS) & FLAG_BUSY) != 0; }
    /**
     * Returns -1 for slots outside 0 to 6, and also for rows past the end of the roster, which
     * refresh writes as -1.
     */
    public int rosterEntityId(final int slot) {
        return slot >= 0 && slot < ROSTER_SIZE ? entityId(ROSTER_START + slot, ROSTER_HIGH_START + slot) : -1;
    }
    /**
     * Each enum getter decodes a stored ordinal and uses the given fallback when the value is out
     * of range. Without a selection refresh stores 0, which decodes to each enum's first constant
     * rather than the fallback.
     */
    public ForemanSpecialty selectedSpecialty() { return enumAt(ForemanSpecialty.values(), data.m_6413_(SPECIALTY), ForemanSpecialty.BUILDER); }
    public ForemanWorkMode selectedWorkMode() { return enumAt(ForemanWorkMode.values(), data.m_6413_(WORK_MODE), ForemanWorkMode.SURVIVAL); }
    public ForemanDutyMode selectedDutyMode() { return enumAt(ForemanDutyMode.values(), data.m_6413_(DUTY_MODE), ForemanDutyMode.STANDBY); }
    public ForemanCitizenActivity selectedActivity() { return enumAt(ForemanCitizenActivity.values(), data.m_6413_(ACTIVITY), ForemanCitizenActivity.RESTING); }
    /**
     * JOB_STATUS holds ordinal plus one, so 0 becomes index -1 and yields null for no active job.
     */
    public ForemanJobStatus selectedJobStatus() { return enumAt(ForemanJobStatus.values(), data.m_6413_(JOB_STATUS) - 1, null); }
    public int jobCursor() { return data.m_6413_(JOB_CURSOR); }
    public int jobTotal() { return data.m_6413_(JOB_TOTAL); }
    public boolean hasCity() { return (data.m_6413_(CITY_FLAGS) & CITY_PRESENT) != 0; }
    public boolean cityEnabled() { return (data.m_6413_(CITY_FLAGS) & CITY_ENABLED) != 0; }
    public SettlementProgressPhase cityPhase() { return enumAt(SettlementProgressPhase.values(), data.m_6413_(CITY_PHASE), SettlementProgressPhase.PAUSED); }
    public int completedBuildings() { return data.m_6413_(CITY_COMPLETED); }

    /**
     * Rebuilds every slot for serverPlayer in order: it clamps the page to the roster, keeps a
     * still-manageable selection or falls back to the first sorted roster entry, then writes
     * Foreman, job, city and roster rows.
     */
    private void refresh() {
        final List<ForemanEntity> roster = nearbyManageable(serverPlayer);
        final int max = maxPage(roster.size());
        // Clamping comes before the rows are written because the first row index depends on the
        // page; with 8 Foremen maxPage is 1, so a stale page 3 becomes 1.
        session.page = Math.max(0, Math.min(session.page, max));
        ForemanEntity selected = selected(serverPlayer);
        // The fallback is stored in the session, so it stays selected even if the roster later
        // reorders.
        if (selected == null && !roster.isEmpty()) {
            selected = roster.get(0);
            session.selectedForemanId = selected.m_20148_();
        }
        final BuildJob job = selected == null ? null : activeJob(serverPlayer, selected);
        setEntityId(SELECTED_ENTITY, SELECTED_ENTITY_HIGH, selected == null ? -1 : selected.m_19879_());
        data.m_8050_(PAGE, session.page);
        data.m_8050_(MAX_PAGE, max);
        data.m_8050_(NEARBY_COUNT, roster.size());
        data.m_8050_(SPECIALTY, selected == null ? 0 : selected.specialty().ordinal());
        data.m_8050_(WORK_MODE, selected == null ? 0 : selected.workMode().ordinal());
        data.m_8050_(DUTY_MODE, selected == null ? 0 : selected.dutyMode().ordinal());
        data.m_8050_(ACTIVITY, selected == null ? 0 : selected.citizenActivity().ordinal());
        int flags = 0;
        // m_20310_(2) sets the operator bit; the same check gates CREATIVE mode and lets a player
        // manage Foremen they do not own.
        if (serverPlayer.m_20310_(2)) flags |= FLAG_OPERATOR;
        if (selected != null) flags |= FLAG_SELECTED;
        if (job != null) flags |= FLAG_BUSY;
        data.m_8050_(FLAGS, flags);
        data.m_8050_(JOB_STATUS, job == null ? 0 : job.status().ordinal() + 1);
        data.m_8050_(JOB_CURSOR, job == null ? 0 : job.cursor());
        data.m_8050_(JOB_TOTAL, job == null ? 0 : job.total());
        final SettlementProgressRecord city = nearestProgress(serverPlayer);
        data.m_8050_(CITY_PHASE, city == null ? 0 : city.phase().ordinal());
        data.m_8050_(CITY_COMPLETED, city == null ? 0 : city.completedBuildings());
        // Holds 0 without a record, otherwise CITY_PRESENT plus CITY_ENABLED when enabled, so an
        // enabled record stores 3.
        data.m_8050_(CITY_FLAGS, city == null ? 0 : CITY_PRESENT | (city.enabled() ? CITY_ENABLED : 0));
        // Rows past the end of the roster get -1, which rosterEntityId passes on as empty.
        final int first = session.page * ROSTER_SIZE;
        for (int slot = 0; slot < ROSTER_SIZE; slot++) {
            final int absolute = first + slot;
            setEntityId(ROSTER_START + slot, ROSTER_HIGH_START + slot, absolute < roster.size() ? roster.get(absolute).m_19879_() : -1);
        }
    }

    /** An entity id travels as its low and high 16 bits, one slot each. */
    private int entityId(final int low, final int high) { return data.m_6413_(low) & 0xFFFF | data.m_6413_(high) << 16; }

    /**
     * Splits id across two slots: 70000 (0x11170) stores 4464 low and 1 high. The arithmetic shift
     * stores -1's high half as -1, and the read gives 0xFFFF | -1 << 16 = -1, so -1 comes back
     * intact.
     */
    private void setEntityId(final int low, final int high, final int id) {
        data.m_8050_(low, id & 0xFFFF);
        data.m_8050_(high, id >> 16);
    }

    private void recruit(final ServerPlayer player, final ForemanSpecialty specialty) {
        // Recruits must be at least 20 apart on the m_46467_ value; lastRecruitTick starts at -20,
        // so a first recruit even at 0 passes (0 - (-20) = 20).
        final long now = player.m_284548_().m_46467_();
        if (now - session.lastRecruitTick < 20L) {
            message(player, "Wait a moment before recruiting another specialist.", false);
            return;
        }
        session.lastRecruitTick = now;
        final ForemanEntity recruited = ForemanRecruitment.recruit(player, specialty);
        // A recruited Foreman becomes the selection and the view returns to page 0; a null result
        // only updates the cooldown.
        if (recruited != null) {
            session.selectedForemanId = recruited.m_20148_();
            session.page = 0;
        }
    }

    /**
     * Checks run in order: a selection, then operator permission for CREATIVE only, then no busy
     * job; only the first failing check is reported.
     */
    private void setWorkMode(final ServerPlayer player, final ForemanWorkMode mode) {
        final ForemanEntity foreman = selected(player);
        if (foreman == null) {
            message(player, "Select a nearby Foreman first.", false);
        } else if (mode == ForemanWorkMode.CREATIVE && !player.m_20310_(2)) {
            message(player, "Creative-material Foremen are restricted to server operators.", false);
        } else if (hasActiveJob(player, foreman)) {
            message(player, "Pause or finish this Foreman's active job before changing material mode.", false);
        } else {
            foreman.setWorkMode(mode);
            message(player, foreman.m_7755_().getString() + " material mode: " + mode.id, true);
        }
    }

    private ForemanEntity selected(final ServerPlayer player) {
        // Looks up the stored UUID on each call and returns null, without clearing it, when the
        // entity is missing, is not a Foreman or is no longer manageable.
        if (session.selectedForemanId == null) return null;
        final Entity entity = player.m_284548_().m_8791_(session.selectedForemanId);
        if (entity instanceof ForemanEntity foreman) return canManage(player, foreman) ? foreman : null;
        return null;
    }

    static List<ForemanEntity> nearbyManageable(final ServerPlayer player) {
        // Searches the area from m_20191_().m_82400_(ACCESS_DISTANCE) and keeps live Foremen the
        // player owns, or all of them with permission level 2. It sorts by m_20280_ and then by
        // name, so ties keep a fixed order and row indices match between refresh and a click.
        return player.m_284548_().m_6443_(ForemanEntity.class, player.m_20191_().m_82400_(ACCESS_DISTANCE),
                        foreman -> foreman.m_6084_() && (foreman.isOwnedBy(player.m_20148_()) || player.m_20310_(2))).stream()
                .sorted(Comparator.comparingDouble((ForemanEntity foreman) -> player.m_20280_(foreman))
                        .thenComparing(foreman -> foreman.m_7755_().getString()))
                .toList();
    }

    private static boolean canManage(final ServerPlayer player, final ForemanEntity foreman) {
        // Stricter than nearbyManageable's filter: it also requires m_9236_ to match the player's
        // and caps m_20280_ at 64 * 64 = 4096.
        return foreman != null
                && foreman.m_6084_()
                && foreman.m_9236_() == player.m_9236_()
                && player.m_20280_(foreman) <= ACCESS_DISTANCE * ACCESS_DISTANCE
                && (foreman.isOwnedBy(player.m_20148_()) || player.m_20310_(2));
    }

    private static boolean hasActiveJob(final ServerPlayer player, final ForemanEntity foreman) {
        return activeJob(player, foreman) != null;
    }

    private static BuildJob activeJob(final ServerPlayer player, final ForemanEntity foreman) {
        // Scans every saved job for one with this Foreman's id whose worker is busy; the first
        // match wins, and null means none.
        return ForemenSavedData.get(player.m_20194_()).allJobs().stream()
                .filter(job -> job.foremanId().equals(foreman.m_20148_()) && job.workerBusy())
                .findFirst()
                .orElse(null);
    }

    private static SettlementProgressRecord nearestProgress(final ServerPlayer player) {
        // Keeps progress records whose dimension matches the player's, sponsored by the player
        // unless they have permission level 2. Returns the one whose depot is closest, or null.
        return CivilizationSavedData.get(player.f_8924_).settlementProgress().stream()
                .filter(record -> record.dimension().equals(player.m_284548_().m_46472_().m_135782_()))
                .filter(record -> record.sponsorId().equals(player.m_20148_()) || player.m_20310_(2))
                .min(Comparator.comparingDouble(record -> record.depot().m_123331_(player.m_20183_())))
                .orElse(null);
    }

    private static MajorCityRecord nearestCity(final ServerPlayer player) {
        // Works like nearestProgress but over cities, with no ownership filter. Only centers whose
        // m_123331_ value to the player is at most 36864.0 qualify, and null leads to the yellow
        // no-city message.
        return CivilizationSavedData.get(player.f_8924_).cities().stream()
                .filter(city -> city.dimension().equals(player.m_284548_().m_46472_().m_135782_()))
                .filter(city -> city.center().m_123331_(player.m_20183_()) <= 36864.0D)
                .min(Comparator.comparingDouble(city -> city.center().m_123331_(player.m_20183_())))
                .orElse(null);
    }

    private static int maxPage(final int size) {
        // Gives the zero-based last page: 0 Foremen gives (0 - 1) / 7 = 0 by truncation, 7 gives 0
        // and 8 gives 1; the max keeps the result from going negative.
        return Math.max(0, (size - 1) / ROSTER_SIZE);
    }

    private static void message(final ServerPlayer player, final String value, final boolean success) {
        // Success messages show green and refusals yellow.
        player.m_213846_(Component.m_237113_(value)
                .m_130940_(success ? ChatFormatting.GREEN : ChatFormatting.YELLOW));
    }

    private static <T> T enumAt(final T[] values, final int ordinal, final T fallback) {
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : fallback;
    }

    /**
     * Mutable state for one menu, changed by m_6366_, recruit and refresh; the selection starts
     * from the constructor argument.
     */
    static final class DashboardSession {
        private UUID selectedForemanId;
        private int page;
        private long lastRecruitTick = -20L;
        DashboardSession(final UUID initialSelection) { selectedForemanId = initialSelection; }
    }
}
