/*
 * Builds a 27-slot chest-style ledger that lists the server player's own build jobs and turns
 * clicks on fixed slots into job lifecycle actions. open creates one JobSession that the menu
 * keeps for the rest of that opening; it holds the selected job, the page and any pending
 * confirmation. After each handled click, render rebuilds every icon from the saved job data, so
 * the display always reflects current server state. Start, cancel, revert and autonomous supply
 * need a second click on the same action within a ten-second window before they run. Ledger slots
 * refuse insertion, shift-click moves and direct pickup, so the icons cannot be removed.
 */
package com.renvavel.tideforgeforemen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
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

/**
 * The job-management ledger. It displays only owner-matching server jobs and
 * applies every lifecycle transition through the authoritative server path.
 */
public final class ForemanJobMenu {

    /**
     * Slot 0 holds the summary header, so job rows begin at slot 1.
     */
    private static final int JOB_FIRST_SLOT = 1;
    /**
     * Rows fill slots 1 through 7; slot 8 is never filled, and slots 9 and 10 are the paging
     * buttons.
     */
    private static final int JOBS_PER_PAGE = 7;
    /**
     * 200 ticks is ten seconds at the standard 20 ticks per second, which matches the wording of
     * the confirmation message.
     */
    private static final long CONFIRMATION_TICKS = 200L;

    private ForemanJobMenu() {}

    /**
     * With no initial job, the selection falls back to the first listed owned job, or to none when
     * the player owns nothing.
     */
    public static void open(ServerPlayer player) {
        open(player, null);
    }

    public static void open(ServerPlayer player, BuildJob initialSelection) {
        List<BuildJob> jobs = ownedJobs(player);
        // A requested job is honoured only when its owner id equals the player's id, so another
        // player's job can never start out selected.
        UUID selected = initialSelection != null
                && initialSelection.ownerId().equals(player.m_20148_())
                ? initialSelection.id()
                : jobs.isEmpty() ? null : jobs.get(0).id();
        // The lambda captures this single session, so the menu built from it reads and updates the
        // same selection, page and confirmation state.
        JobSession session = new JobSession(selected);
        player.m_5893_(new SimpleMenuProvider(
                (id, inventory, menuPlayer) -> new JobMenu(id, inventory, session),
                Component.m_237113_("Foreman Ledger · Build Jobs")));
    }

    /**
     * The list is copied into a new ArrayList before it is reversed, so the reversal never
     * reorders the saved data's own list. It is read again on every call, so row indices always
     * match the current saved jobs.
     */
    private static List<BuildJob> ownedJobs(ServerPlayer player) {
        List<BuildJob> result = new ArrayList<>(ForemenSavedData
                .get(player.m_20194_()).jobsFor(player.m_20148_()));
        Collections.reverse(result);
        return result;
    }

    /**
     * Returns null for a null id, an unknown id, or a job owned by someone else. Every action
     * handler goes through this lookup, so a stale or foreign selection leads to no action.
     */
    private static BuildJob ownedJob(ServerPlayer player, UUID id) {
        if (id == null) {
            return null;
        }
        return ForemenSavedData.get(player.m_20194_()).job(id)
                .filter(job -> job.ownerId().equals(player.m_20148_()))
                .orElse(null);
    }

    /**
     * Mutable state for one opening of the ledger. An empty pendingAction means nothing is waiting
     * for confirmation, and confirmationExpires is a game-time tick.
     */
    private static final class JobSession {
        private UUID selectedJobId;
        private int page;
        private String pendingAction = "";
        private long confirmationExpires;

        private JobSession(UUID selectedJobId) { this.selectedJobId = selectedJobId; }
    }

    /**
     * 27 slots match the three chest rows of nine that JobMenu asks for.
     */
    private static final class JobContainer extends SimpleContainer {
        private JobContainer() { super(27); }
        @Override public boolean m_6542_(Player player) { return player.m_6084_(); }
        /**
         * Refusing every stack keeps players from placing items into the ledger's icon slots.
         */
        @Override public boolean m_7013_(int slot, ItemStack stack) { return false; }
    }

    private static final class JobMenu extends ChestMenu {
        private final JobSession session;
        private final JobContainer jobs;

        private JobMenu(int id, Inventory playerInventory, JobSession session) {
            this(id, playerInventory, session, new JobContainer());
        }

        /**
         * render runs once in the constructor. On the client the player is not a ServerPlayer, so
         * render only clears the container.
         */
        private JobMenu(int id, Inventory playerInventory, JobSession session,
                JobContainer jobs) {
            super(MenuType.f_39959_, id, playerInventory, jobs, 3);
            this.session = session;
            this.jobs = jobs;
            render(playerInventory.f_35978_);
        }

        /**
         * Returning an empty stack makes shift-click quick-moves do nothing in this menu.
         */
        @Override public ItemStack m_7648_(Player player, int slot) {
            return ItemStack.f_41583_;
        }

        /**
         * Slots backed by the ledger container are excluded from this check, so their icons are
         * never gathered onto the cursor.
         */
        @Override public boolean m_5882_(ItemStack carried, Slot slot) {
            return slot.f_40218_ != jobs && super.m_5882_(carried, slot);
        }

        @Override public void m_150399_(int physicalSlot, int button, ClickType clickType,
                Player player) {
            // Indices outside 0..26, such as player-inventory slots or clicks outside the window,
            // keep the default chest behaviour. Ledger slot clicks never reach super, so icons
            // cannot be picked up.
            if (physicalSlot < 0 || physicalSlot >= jobs.m_6643_()) {
                super.m_150399_(physicalSlot, button, clickType, player);
                return;
            }
            // Actions run only for a server-side player. Other callers return without any change
            // to the slots.
            if (player instanceof ServerPlayer serverPlayer) {
                handle(physicalSlot, serverPlayer);
            }
        }

        /**
         * Dispatches by fixed slot position, and the layout here must match the slots that render
         * fills. Any click that does not close the menu falls through to a re-render, followed by
         * a push of the updated contents to the client.
         */
        private void handle(int slot, ServerPlayer player) {
            if (slot >= JOB_FIRST_SLOT && slot < JOB_FIRST_SLOT + JOBS_PER_PAGE) {
                List<BuildJob> owned = ownedJobs(player);
                // Converts the clicked row to a list index. For example, page 1 and slot 3 give
                // 1*7 + 3 - 1 = 9, the tenth owned job.
                int row = session.page * JOBS_PER_PAGE + slot - JOB_FIRST_SLOT;
                // Clicks on empty rows past the end of the list are ignored. Changing the
                // selection also drops any pending confirmation, so an armed action cannot carry
                // over to another job.
                if (row < owned.size()) {
                    session.selectedJobId = owned.get(row).id();
                    clearConfirmation();
                }
            } else if (slot == 9) {
                // Paging back stops at page 0. Paging forward is clamped to the last page that
                // holds jobs.
                session.page = Math.max(0, session.page - 1);
            } else if (slot == 10) {
                session.page = Math.min(maxPage(ownedJobs(player).size()), session.page + 1);
            } else if (slot == 11) {
                BuildJob job = ownedJob(player, session.selectedJobId);
                if (job != null) {
                    selectResourceZone(player, job);
                }
            } else if (slot == 12) {
                BuildJob job = ownedJob(player, session.selectedJobId);
                // The first click only arms the confirmation and reports false, and a second click
                // within the window performs the action.
                if (job != null && confirm(player, "autonomous supply")) {
                    enableAutonomousSupply(player, job);
                }
            } else if (slot == 13) {
                BuildJob job = ownedJob(player, session.selectedJobId);
                if (job != null) {
                    disableAutonomousSupply(player, job);
                }
            } else if (slot == 18) {
                BuildJob job = ownedJob(player, session.selectedJobId);
                if (job != null && confirm(player, "start")) {
                    start(player, job);
                }
            } else if (slot == 19) {
                BuildJob job = ownedJob(player, session.selectedJobId);
                if (job != null) {
                    pause(player, job);
                }
            } else if (slot == 20) {
                BuildJob job = ownedJob(player, session.selectedJobId);
                if (job != null) {
                    resume(player, job);
                }
            } else if (slot == 21) {
                BuildJob job = ownedJob(player, session.selectedJobId);
                if (job != null && confirm(player, "cancel")) {
                    cancel(player, job);
                }
            } else if (slot == 22) {
                BuildJob job = ownedJob(player, session.selectedJobId);
                if (job != null && confirm(player, "revert")) {
                    revert(player, job);
                }
            } else if (slot == 23) {
                // Rereading shared SavedData is inherent in every render.
            } else if (slot == 24) {
                // The ledger closes before the management menu opens. The return skips the
                // re-render of a menu that is already closed.
                player.m_6915_();
                ForemanManagementMenu.open(player);
                return;
            } else if (slot == 26) {
                player.m_6915_();
                return;
            }
            render(player);
            m_38946_();
        }

        /**
         * Arms or completes the two-click confirmation for a named action. For example, arming
         * start at tick 1000 sets the expiry to 1200; a second start click at 1200 succeeds
         * because the comparison uses <=, while a click at 1201 just arms it again. Clicking a
         * different confirmable action replaces the pending one.
         */
        private boolean confirm(ServerPlayer player, String action) {
            long now = player.m_284548_().m_46467_();
            if (action.equals(session.pendingAction)
                    && now <= session.confirmationExpires) {
                clearConfirmation();
                return true;
            }
            session.pendingAction = action;
            session.confirmationExpires = now + CONFIRMATION_TICKS;
            player.m_213846_(Component.m_237113_("Safety check: click "
                    + action + " again within 10 seconds to confirm."));
            return false;
        }

        private void clearConfirmation() {
            session.pendingAction = "";
            session.confirmationExpires = 0L;
        }

        /**
         * Checks run in order: status, the server-wide active-job cap, then site and material
         * validation. A start that fails only for missing materials still moves the job to
         * WAITING_MATERIALS and saves that change.
         */
        private void start(ServerPlayer player, BuildJob job) {
            ForemenSavedData data = ForemenSavedData.get(player.m_20194_());
            if (!job.status().canStart()) {
                message(player, "Job " + job.shortId() + " is " + job.status()
                        + ", not startable.");
                return;
            }
            // The job itself is excluded from the count, so a job that already counts as active
            // does not block itself.
            if (data.activeJobCountExcluding(job.id()) >= ForemanDirector.MAX_ACTIVE_JOBS) {
                message(player, "The server already has three active Foremen jobs.");
                return;
            }
            ForemanDirector.Validation validation =
                    ForemanDirector.validateStart(player.m_20194_(), job);
            if (!validation.valid()) {
                if (!validation.missing().isEmpty()) {
                    job.setStatus(ForemanJobStatus.WAITING_MATERIALS);
                    data.changed();
                    sendCounts(player, "Missing", validation.missing());
                    if (job.supplyMode() == ForemanSupplyMode.AUTONOMOUS) {
                        message(player, "Autonomous survival supply remains active in the selected resource zone.");
                    }
                }
                message(player, validation.message());
                return;
            }
            // Procurement reservations for the job are released before it switches to RUNNING.
            ForemanProcurementCoordinator.releaseJob(player.m_20194_(), job.id());
            job.clearWait();
            job.setStatus(ForemanJobStatus.RUNNING);
            data.changed();
            message(player, "Job " + job.shortId()
                    + " started. Machinery and hazardous systems remain inactive.");
        }

        /**
         * Sets the status first, then releases procurement and stops the job's foreman entity,
         * then marks the data dirty so the pause is saved.
         */
        private void pause(ServerPlayer player, BuildJob job) {
            if (!job.status().canPause()) {
                message(player, "Job " + job.shortId() + " is not currently pausable.");
                return;
            }
            job.setStatus(ForemanJobStatus.PAUSED);
            stopForeman(player, job);
            ForemenSavedData.get(player.m_20194_()).changed();
            message(player, "Job " + job.shortId() + " paused.");
        }

        /**
         * Unlike start, a failed validation here leaves the status unchanged and only reports the
         * problem and any missing materials.
         */
        private void resume(ServerPlayer player, BuildJob job) {
            if (!job.status().canResume()) {
                message(player, "Job " + job.shortId() + " is not resumable from "
                        + job.status() + ".");
                return;
            }
            ForemenSavedData data = ForemenSavedData.get(player.m_20194_());
            // The cap is checked only when the job is not already active, because an active job
            // already counts toward it.
            if (!job.status().isActive()
                    && data.activeJobCountExcluding(job.id()) >= ForemanDirector.MAX_ACTIVE_JOBS) {
                message(player, "The server already has three active Foremen jobs.");
                return;
            }
            ForemanDirector.Validation validation =
                    ForemanDirector.validateStart(player.m_20194_(), job);
            if (!validation.valid()) {
                message(player, validation.message());
                if (!validation.missing().isEmpty()) {
                    sendCounts(player, "Missing", validation.missing());
                }
                return;
            }
            job.clearWait();
            job.setStatus(ForemanJobStatus.RUNNING);
            data.changed();
            message(player, "Job " + job.shortId() + " resumed.");
        }

        /**
         * Allowed from any status except REVERTED and REVERTING, including jobs that are already
         * cancelled or completed.
         */
        private void cancel(ServerPlayer player, BuildJob job) {
            if (job.status() == ForemanJobStatus.REVERTED
                    || job.status() == ForemanJobStatus.REVERTING) {
                message(player, "A reverted job cannot be cancelled.");
                return;
            }
            job.setStatus(ForemanJobStatus.CANCELLED);
            stopForeman(player, job);
            ForemenSavedData.get(player.m_20194_()).changed();
            message(player, "Job " + job.shortId()
                    + " cancelled. Use the Revert button to remove unchanged work.");
        }

        /**
         * Needs permission level 2, then a revertable status and room under the active-job cap.
         */
        private void revert(ServerPlayer player, BuildJob job) {
            if (!player.m_20310_(2)) {
                message(player, "Foreman world mutation is operator-only until claim-aware placement and revert ship.");
                return;
            }
            if (!job.status().canRevert()) {
                message(player, "Job " + job.shortId() + " cannot revert from "
                        + job.status() + ".");
                return;
            }
            ForemenSavedData data = ForemenSavedData.get(player.m_20194_());
            if (data.activeJobCountExcluding(job.id()) >= ForemanDirector.MAX_ACTIVE_JOBS) {
                message(player, "The server already has three active Foremen jobs.");
                return;
            }
            ForemanProcurementCoordinator.releaseJob(player.m_20194_(), job.id());
            // Supply is forced back to MANUAL and reservations are released before the revert
            // begins, so gathering does not continue during removal.
            job.setSupplyMode(ForemanSupplyMode.MANUAL);
            job.beginRevert();
            data.changed();
            message(player, "Reverting job " + job.shortId()
                    + ". Player-changed blocks remain as conflicts.");
        }

        /**
         * The dimension lookup can return null, and the entity found by the foreman id is stopped
         * only if it is a ForemanEntity. Otherwise only the procurement release takes effect.
         */
        private void stopForeman(ServerPlayer player, BuildJob job) {
            ForemanProcurementCoordinator.releaseJob(player.m_20194_(), job.id());
            ServerLevel level = player.m_20194_().m_129880_(job.dimension());
            if (level != null
                    && level.m_8791_(job.foremanId()) instanceof ForemanEntity foreman) {
                // Clears the working flag and then stops the entity's current path.
                foreman.setWorking(false);
                foreman.m_21573_().m_26573_();
            }
        }

        /**
         * Uses the player's current block as the zone centre. The player must be in the job's
         * dimension, and the job must still be QUOTED or WAITING_MATERIALS.
         */
        private void selectResourceZone(ServerPlayer player, BuildJob job) {
            if (!player.m_284548_().m_46472_().equals(job.dimension())) {
                message(player, "Stand in the build dimension before selecting a resource zone.");
                return;
            }
            if (job.status() != ForemanJobStatus.QUOTED
                    && job.status() != ForemanJobStatus.WAITING_MATERIALS) {
                message(player, "Resource zones can only change before construction starts.");
                return;
            }
            BlockPos zone = player.m_20183_();
            if (!ForemanProcurementPolicy.validZone(job.anchor(), zone)) {
                message(player, "Choose a zone 24..256 horizontal blocks from the build anchor.");
                return;
            }
            // The zone spans 10 blocks on each side of the centre, a 21x21x21 cube. For example, a
            // centre of 100 64 200 gives corners 90 54 190 and 110 74 210, and both corners must
            // be inside build height and the world border.
            BlockPos pos1 = zone.m_7918_(-10, -10, -10);
            BlockPos pos2 = zone.m_7918_(10, 10, 10);
            if (player.m_284548_().m_151570_(pos1)
                    || player.m_284548_().m_151570_(pos2)
                    || !player.m_284548_().m_6857_().m_61937_(pos1)
                    || !player.m_284548_().m_6857_().m_61937_(pos2)) {
                message(player, "The full resource-zone projection must stay inside world bounds.");
                return;
            }
            // Picking a new zone drops any earlier authorization: reservations are released,
            // supply returns to MANUAL and any pending confirmation is cleared, so mining needs a
            // fresh confirmed enable.
            ForemanProcurementCoordinator.releaseJob(player.m_20194_(), job.id());
            job.setSupplyMode(ForemanSupplyMode.MANUAL);
            clearConfirmation();
            job.setResourceZone(zone);
            job.updateSupplyStatus("Resource zone selected at " + compact(zone)
                    + " · radius 10. Gathering remains off until confirmed.",
                    player.m_284548_().m_46467_());
            ForemenSavedData.get(player.m_20194_()).changed();
            BlueprintPreviewService.showBounds(player, pos1, pos2,
                    "Resource zone · job " + job.shortId());
            message(player, "Resource zone selected at " + compact(zone)
                    + ". Return to the job GUI and double-click autonomous supply to authorize mining.");
        }

        /**
         * Checks run in order: permission level 2, survival work mode, a pre-construction status,
         * a confirmed zone that is still valid for the anchor, the active-job cap, and procurement
         * reservation conflicts. An empty reservationProblem string means there is no conflict.
         */
        private void enableAutonomousSupply(ServerPlayer player, BuildJob job) {
            if (!player.m_20310_(2)) {
                message(player, "Autonomous stockpile mutation is operator-only until Foremen has a dedicated owner-bound stockpile block.");
                return;
            }
            if (job.workMode() != ForemanWorkMode.SURVIVAL) {
                message(player, "Autonomous supply is only available to survival-material jobs.");
                return;
            }
            if (job.status() != ForemanJobStatus.QUOTED
                    && job.status() != ForemanJobStatus.WAITING_MATERIALS) {
                message(player, "Autonomous supply can only begin before construction starts.");
                return;
            }
            if (!job.resourceZoneConfirmed()
                    || !ForemanProcurementPolicy.validZone(job.anchor(), job.resourceZone())) {
                message(player, "Select a valid resource zone first by standing there and clicking slot 11.");
                return;
            }
            ForemenSavedData data = ForemenSavedData.get(player.m_20194_());
            if (data.activeJobCountExcluding(job.id()) >= ForemanDirector.MAX_ACTIVE_JOBS) {
                message(player, "The server already has three active Foremen jobs.");
                return;
            }
            String reservationProblem =
                    ForemanProcurementCoordinator.reservationProblem(data, job);
            if (!reservationProblem.isEmpty()) {
                message(player, reservationProblem);
                return;
            }
            // On success the job is set to WAITING_MATERIALS whatever its earlier pre-construction
            // state was.
            job.setSupplyMode(ForemanSupplyMode.AUTONOMOUS);
            job.setStatus(ForemanJobStatus.WAITING_MATERIALS);
            job.updateSupplyStatus("Authorized: planning legitimate withdrawals, recipes, furnace work, and bounded gathering.",
                    player.m_284548_().m_46467_());
            data.changed();
            message(player, "Autonomous survival supply enabled. It will not force chunks, touch machines, protected structures, force fields, reactors, weapons, or unknown mod materials.");
        }

        /**
         * Applies without status or permission checks, so any owned job can be returned to manual
         * supply. It also clears the player's bounds preview.
         */
        private void disableAutonomousSupply(ServerPlayer player, BuildJob job) {
            job.setSupplyMode(ForemanSupplyMode.MANUAL);
            ForemenSavedData.get(player.m_20194_()).changed();
            ForemanProcurementCoordinator.releaseJob(player.m_20194_(), job.id());
            BlueprintPreviewService.clear(player);
            message(player, "Autonomous supply stopped; gathered items stay in real inventories.");
        }

        /**
         * The container is cleared first, so slots with nothing to show end up empty instead of
         * keeping old icons.
         */
        private void render(Player player) {
            jobs.m_6211_();
            if (!(player instanceof ServerPlayer serverPlayer)) {
                return;
            }
            List<BuildJob> owned = ownedJobs(serverPlayer);
            int maxPage = maxPage(owned.size());
            // Clamps the page when the job count shrinks. For example, with 8 jobs page 1 exists,
            // and if one is removed maxPage becomes 0 and the page drops back to 0.
            session.page = Math.max(0, Math.min(maxPage, session.page));
            BuildJob selected = ownedJob(serverPlayer, session.selectedJobId);
            jobs.m_6836_(0, icon(Items.f_42614_, "Owned Build Jobs",
                    ChatFormatting.GOLD, owned.size() + " total job"
                    + (owned.size() == 1 ? "" : "s") + ".",
                    selected == null ? "Select a job below."
                    : selected.shortId() + " · " + selected.status()
                    + " · " + selected.cursor() + "/" + selected.total()));
            int firstIndex = session.page * JOBS_PER_PAGE;
            for (int row = 0; row < JOBS_PER_PAGE; row++) {
                int jobIndex = firstIndex + row;
                if (jobIndex >= owned.size()) {
                    break;
                }
                BuildJob job = owned.get(jobIndex);
                // The comparison is by reference, so the highlight depends on both lookups
                // returning the same stored job object.
                boolean current = selected == job;
                jobs.m_6836_(JOB_FIRST_SLOT + row, icon(jobIcon(job),
                        (current ? "Selected · " : "Select · ") + job.blueprintName(),
                        current ? ChatFormatting.AQUA : statusColor(job.status()),
                        job.shortId() + " · " + job.status(),
                        job.cursor() + "/" + job.total() + " blocks · "
                        + job.workMode().id,
                        "Anchor: " + compact(job.anchor()),
                        job.lastError().isEmpty() ? "No current error" : job.lastError()));
            }
            // Page labels are shown one-based, for example "Page 1/2" while on page 0 with 8 jobs.
            // A button is drawn dark gray when there is no page in its direction.
            jobs.m_6836_(9, icon(Items.f_42737_, "Previous jobs",
                    session.page > 0 ? ChatFormatting.YELLOW : ChatFormatting.DARK_GRAY,
                    "Page " + (session.page + 1) + "/" + (maxPage + 1)));
            jobs.m_6836_(10, icon(Items.f_42737_, "Next jobs",
                    session.page < maxPage ? ChatFormatting.YELLOW : ChatFormatting.DARK_GRAY,
                    "Page " + (session.page + 1) + "/" + (maxPage + 1)));
            jobs.m_6836_(11, icon(Items.f_42522_, "Set resource zone here",
                    selected == null ? ChatFormatting.DARK_GRAY : ChatFormatting.AQUA,
                    selected == null ? "Select an owned job first." : "Stand or fly over the area the crew may gather from.",
                    selected != null && selected.resourceZoneConfirmed()
                    ? "Center: " + compact(selected.resourceZone()) + " · radius 10"
                    : "No zone selected.",
                    "The zone must stay away from the build and is loaded-only."));
            // The autonomous-supply button is worded and coloured from the same pendingAction
            // string that confirm stores.
            boolean autonomousPending = "autonomous supply".equals(session.pendingAction);
            jobs.m_6836_(12, icon(Items.f_42385_,
                    autonomousPending ? "Confirm autonomous supply · click again" : "Enable autonomous supply",
                    autonomousPending ? ChatFormatting.RED
                    : selected != null && selected.supplyMode() == ForemanSupplyMode.AUTONOMOUS
                    ? ChatFormatting.GREEN : ChatFormatting.YELLOW,
                    "Second click authorizes real tool use and terrain gathering in the selected zone.",
                    "Materials are withdrawn, harvested, crafted, or smelted—never spawned.",
                    "Advanced unsupported routes remain visibly blocked."));
            jobs.m_6836_(13, icon(Items.f_42127_, "Stop autonomous supply",
                    selected != null && selected.supplyMode() == ForemanSupplyMode.AUTONOMOUS
                    ? ChatFormatting.RED : ChatFormatting.DARK_GRAY,
                    "Stops movement/mining without deleting real items or job progress."));
            jobs.m_6836_(14, icon(Items.f_42155_,
                    selected == null ? "Supply status" : selected.supplyMode().displayName,
                    selected != null && selected.supplyMode() == ForemanSupplyMode.AUTONOMOUS
                    ? ChatFormatting.AQUA : ChatFormatting.GRAY,
                    selected == null ? "Select a job to inspect its survival logistics."
                    : selected.supplyStatus()));

            jobs.m_6836_(18, jobAction(Items.f_42304_, "start", selected,
                    selected != null && selected.status().canStart(),
                    "Validates the empty site and supplied materials before construction."));
            jobs.m_6836_(19, jobAction(Items.f_42303_, "pause", selected,
                    selected != null && selected.status().canPause(),
                    "Stops new construction actions while preserving progress."));
            jobs.m_6836_(20, jobAction(Items.f_42308_, "resume", selected,
                    selected != null && selected.status().canResume(),
                    "Revalidates the site and continues construction."));
            jobs.m_6836_(21, jobAction(Items.f_42247_, "cancel", selected,
                    selected != null && selected.status() != ForemanJobStatus.REVERTED
                    && selected.status() != ForemanJobStatus.REVERTING,
                    "Stops this job. Existing job-placed blocks remain until reverted."));
            jobs.m_6836_(22, jobAction(Items.f_42313_, "revert", selected,
                    selected != null && selected.status().canRevert(),
                    "Removes only unchanged blocks placed by this job."));
            jobs.m_6836_(23, icon(Items.f_42524_, "Refresh jobs", ChatFormatting.YELLOW,
                    "Reloads status and progress from server-owned job data."));
            jobs.m_6836_(24, icon(Items.f_42522_, "Back to guild", ChatFormatting.GOLD,
                    "Return to specialist selection, planner, inventory, and modes."));
            jobs.m_6836_(26, icon(Items.f_42127_, "Close job manager", ChatFormatting.RED,
                    "No action occurs without clicking its button."));
            // Marks the container as changed after all slots are written.
            jobs.m_6596_();
        }

        /**
         * Builds a lifecycle button. For example, "pause" becomes "Pause job". It is red while its
         * confirmation is pending, green when the status allows it, and dark gray otherwise. The
         * second-click note lists start, cancel and revert, the lifecycle actions that go through
         * confirm.
         */
        private ItemStack jobAction(Item item, String action, BuildJob selected,
                boolean available, String description) {
            boolean pending = action.equals(session.pendingAction);
            return icon(item, pending ? "Confirm " + action + " · click again"
                    : Character.toUpperCase(action.charAt(0)) + action.substring(1) + " job",
                    pending ? ChatFormatting.RED
                    : available ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY,
                    selected == null ? "Select an owned job first."
                    : available ? description
                    : "Unavailable while job is " + selected.status() + ".",
                    action.equals("start") || action.equals("cancel")
                            || action.equals("revert")
                    ? "Requires a second click within 10 seconds."
                    : "Applies immediately after server validation.");
        }

        /**
         * Each specialty maps to its own icon item. The switch expression must cover every
         * specialty case, or it will not compile.
         */
        private static Item jobIcon(BuildJob job) {
            return switch (job.specialty()) {
                case BUILDER -> Items.f_41995_;
                case ENGINEER -> Items.f_42451_;
                case DEFENSE -> Items.f_42740_;
                case NUCLEAR -> Items.f_42303_;
                case SPACE -> Items.f_42688_;
            };
        }

        /**
         * Statuses not listed here, such as QUOTED and REVERTING, are shown in white.
         */
        private static ChatFormatting statusColor(ForemanJobStatus status) {
            return switch (status) {
                case RUNNING, COMPLETED, REVERTED -> ChatFormatting.GREEN;
                case BLOCKED, FAILED, CANCELLED -> ChatFormatting.RED;
                case WAITING_MATERIALS, WAITING_CHUNK, WAITING_FOREMAN, PAUSED
                        -> ChatFormatting.YELLOW;
                default -> ChatFormatting.WHITE;
            };
        }

        /**
         * Returns the last zero-based page index. For example, 0 jobs gives (0-1)/7 = 0 because
         * integer division truncates toward zero, 7 jobs give 0, 8 give 1, and 15 give 2.
         */
        private static int maxPage(int jobs) {
            return Math.max(0, (jobs - 1) / JOBS_PER_PAGE);
        }

        /**
         * Formats a position as space-separated x y z, as used in job lore and chat messages.
         */
        private static String compact(BlockPos pos) {
            return pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_();
        }

        private static void message(ServerPlayer player, String text) {
            player.m_213846_(Component.m_237113_(text));
        }

        /**
         * Joins entries as "countx id" separated by commas, in the map's iteration order. An empty
         * map yields "none".
         */
        private static void sendCounts(ServerPlayer player, String prefix,
                Map<ResourceLocation, Integer> counts) {
            String summary = counts.entrySet().stream()
                    .map(e -> e.getValue() + "x " + e.getKey())
                    .reduce((a, b) -> a + ", " + b).orElse("none");
            message(player, prefix + ": " + summary);
        }

        /**
         * The title becomes the stack's coloured display name. Each lore line is stored as a gray
         * text component serialized to JSON inside the display tag's Lore list.
         */
        private static ItemStack icon(Item item, String title,
                ChatFormatting color, String... lore) {
            ItemStack stack = new ItemStack(item);
            stack.m_41714_(Component.m_237113_(title).m_130940_(color));
            ListTag tag = new ListTag();
            for (String line : lore) {
                tag.add(StringTag.m_129297_(Component.Serializer.m_130703_(
                        Component.m_237113_(line).m_130940_(ChatFormatting.GRAY))));
            }
            stack.m_41698_("display").m_128365_("Lore", tag);
            return stack;
        }
    }
}
