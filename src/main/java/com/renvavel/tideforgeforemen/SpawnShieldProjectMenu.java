/*
 * Runs a 27-slot chest screen that serves as the control panel for one player's Spawn Shield
 * construction project, with most slots mapped to an action on the saved project and its build
 * job. Opening the screen gets or creates the project in ForemenSavedData and binds a Session that
 * holds the project id, any pending two-click confirmation and the latest field inspection. A
 * click in the project area goes to handle, which reads the project from saved data again, runs
 * the action and then redraws every icon. The operator entry point reuses the same private action
 * methods in a fixed order: survey, stockpile, crew, blueprint and mod checks, field check,
 * projection validation, quote and start. It returns a numeric outcome instead of keeping a screen
 * open.
 */
package com.renvavel.tideforgeforemen;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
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
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

/** Single persistent owner interface for the concealed Spawn Shield construction project. */
public final class SpawnShieldProjectMenu {
    /**
     * Blueprint key looked up through BlueprintManager by preview, quote and the operator path.
     * When no definition is registered under it, each of those stops with a chat message.
     */
    public static final ResourceLocation BLUEPRINT_ID =
            new ResourceLocation("tideforge_foremen", "concealed_spawn_shield");
    /**
     * Confirmation window, in the same time units as the value confirm reads from the player's
     * level. At the standard 20 ticks per second, 200 gives the 10 seconds named in confirm's
     * prompt.
     */
    private static final int CONFIRMATION_TICKS = 200;
    /**
     * Open sessions keyed by player UUID. open overwrites any earlier entry for the player.
     * Closing removes the entry only while it still maps to that menu's own session, so a session
     * from a later open survives an older menu closing.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    private SpawnShieldProjectMenu() {}

    /**
     * Gets or creates the player's project, seeded from the player's UUID, current dimension,
     * position and current time, then opens a titled chest screen. A new Session is made on each
     * open, so an armed confirmation or a stored inspection from an earlier screen never carries
     * over.
     */
    public static void open(ServerPlayer player) {
        SpawnShieldProject project = ForemenSavedData.get(player.m_20194_())
                .getOrCreateSpawnShieldProject(player.m_20148_(), player.m_9236_().m_46472_().m_135782_(),
                        player.m_20183_(), player.m_284548_().m_46467_());
        Session session = new Session(project.id());
        SESSIONS.put(player.m_20148_(), session);
        // The provider lambda builds a fresh ProjectContainer for the menu but captures the
        // session created above, so the map entry and the menu share one Session object.
        player.m_5893_(new SimpleMenuProvider((id, inventory, actor) ->
                new ProjectMenu(id, inventory, session, new ProjectContainer()),
                Component.m_237113_("Foremen · Spawn Shield Project")));
    }

    /** Runs the operator workflow for permission level 2 players who typed the explicit confirmation word. */
    public static int executeOperator(ServerPlayer player, BlockPos expectedSupply, String confirmation) {
        // Rejects a null player, a player without permission level 2, or a confirmation word the
        // policy does not accept, and returns 0. The explanatory message is sent only when there
        // is a player to receive it.
        if (player == null || !player.m_20310_(2)
                || !SpawnShieldOperatorPolicy.isExplicitConfirmation(confirmation)) {
            if (player != null) player.m_213846_(Component.m_237113_(
                    "Spawn Shield operator recovery requires permission level 2 and the final word confirm."));
            return 0;
        }
        // Same get-or-create call as open, so a player with no project yet gets one anchored at
        // their current dimension and position before the workflow runs.
        SpawnShieldProject project = ForemenSavedData.get(player.m_20194_())
                .getOrCreateSpawnShieldProject(player.m_20148_(), player.m_9236_().m_46472_().m_135782_(),
                        player.m_20183_(), player.m_284548_().m_46467_());
        // This session is never put in SESSIONS and dies with the call. The operator flow
        // therefore gets no double-click state and instead passes confirmed=true where a
        // confirmation would be needed.
        Session session = new Session(project.id());
        // Window id 0 and the player's own inventory. Constructing the menu also renders its
        // icons, although no client ever sees this instance. The result is whatever the instance
        // method returns: 0 on refusal, 1 when a job is confirmed running, or a policy-mapped
        // status code.
        ProjectMenu menu = new ProjectMenu(0, player.m_150109_(), session, new ProjectContainer());
        return menu.executeOperator(player, expectedSupply);
    }

    /**
     * Per-screen state kept between clicks of one menu. It holds only the project id to act on;
     * the project itself is always read from saved data again.
     */
    private static final class Session {
        private final UUID projectId;
        /**
         * Name of the action armed by the first click of a two-click confirmation. It is compared
         * by string equality with the action text passed to confirm.
         */
        private String pendingAction = "";
        /**
         * Deadline for the pending action; a second click counts only while the current time is at
         * or before this value.
         */
        private long confirmationExpires;
        /**
         * Most recent field inspection from survey, quote, field controls or the operator path. It
         * drives the slot 23 icon and is set back to null when the center changes or the project
         * resets.
         */
        private MffsSpawnShieldAdapter.Inspection fieldInspection;
        /**
         * Set when the adapter prepared an activation challenge. While it is non-null, the next
         * Field controls click confirms that challenge instead of inspecting again.
         */
        private UUID fieldActivationChallengeId;

        private Session(UUID projectId) {
            this.projectId = projectId;
        }
    }

    /**
     * Display-only inventory behind the menu. Its 27 slots match the three chest rows of nine
     * passed to ChestMenu.
     */
    private static final class ProjectContainer extends SimpleContainer {
        private ProjectContainer() {
            super(27);
        }

        /**
         * Returns false for every slot and stack, so the container never reports a stack as
         * acceptable.
         */
        @Override
        public boolean m_7013_(int slot, ItemStack stack) {
            return false;
        }

        /**
         * Validity follows the player's own m_6084_ result, the same check used below to filter
         * live foremen.
         */
        @Override
        public boolean m_6542_(Player player) {
            return player.m_6084_();
        }
    }

    /**
     * Chest menu whose first 27 slot indices belong to the project container, followed by the
     * player's inventory. Clicks on the first 27 are turned into project actions.
     */
    private static final class ProjectMenu extends ChestMenu {
        private final Session session;
        private final ProjectContainer projectSlots;

        private ProjectMenu(int id, Inventory inventory, Session session, ProjectContainer projectSlots) {
            // Three rows here must stay in step with the 27-slot container; the click handler
            // takes its range from the container size.
            super(MenuType.f_39959_, id, inventory, projectSlots, 3);
            this.session = session;
            this.projectSlots = projectSlots;
            // First draw happens during construction, using the inventory's player. A non-server
            // player leaves the grid empty, because render clears the grid before it checks the
            // player type.
            render(inventory.f_35978_);
        }

        /**
         * Returns the empty stack for every slot index, so this override never moves items on a
         * quick-move.
         */
        @Override
        public ItemStack m_7648_(Player player, int slot) {
            return ItemStack.f_41583_;
        }

        /**
         * Any slot backed by the project container is refused outright; other slots fall back to
         * the ChestMenu rule.
         */
        @Override
        public boolean m_5882_(ItemStack stack, Slot slot) {
            return slot.f_40218_ != projectSlots && super.m_5882_(stack, slot);
        }

        /**
         * Indices 0 to 26 are project buttons. They never reach super, so icons cannot be picked
         * up, and calls from a non-server player are dropped. Negative indices and the
         * player-inventory range go to the normal chest handling.
         */
        @Override
        public void m_150399_(int slot, int button, ClickType type, Player player) {
            if (slot >= 0 && slot < projectSlots.m_6643_()) {
                if (player instanceof ServerPlayer actor) handle(slot, actor);
                return;
            }
            super.m_150399_(slot, button, type, player);
        }

        /**
         * Runs the parent close logic first. It then unregisters this session only if it is still
         * the mapped one, and clears any hologram that is showing.
         */
        @Override
        public void m_6877_(Player player) {
            super.m_6877_(player);
            SESSIONS.remove(player.m_20148_(), session);
            if (player instanceof ServerPlayer actor) BlueprintPreviewService.clear(actor);
        }

        /**
         * Each click reads the project from saved data again. If the player no longer has a
         * project whose id matches session.projectId, the screen closes. Slots 0, 1, 5 to 8 and 14
         * to 16 have no branch and only trigger a redraw.
         */
        private void handle(int slot, ServerPlayer player) {
            ForemenSavedData data = ForemenSavedData.get(player.m_20194_());
            SpawnShieldProject project = project(data, player);
            if (project == null) { player.m_6915_(); return; }

            if (slot == 2) assignOrRecruit(player, data, project, ForemanSpecialty.BUILDER);
            else if (slot == 3) assignOrRecruit(player, data, project, ForemanSpecialty.ENGINEER);
            else if (slot == 4) assignOrRecruit(player, data, project, ForemanSpecialty.DEFENSE);
            else if (slot == 9) chooseCenter(player, data, project, player.m_20183_());
            else if (slot == 10) {
                // Raycast up to 64 blocks. When the hit block is an MFFS projector, the center
                // becomes m_6630_(4) of it, which is the same offset fieldReadyForProject later
                // requires between projector and center. Any other block is used as the center
                // directly.
                Optional<BlockPos> target = targetedBlock(player);
                if (target.isEmpty()) message(player, "Look directly at the field core or chosen center block.");
                else chooseCenter(player, data, project, isMffsProjector(player, target.get())
                        ? target.get().m_6630_(4) : target.get());
            } else if (slot == 11) chooseSupply(player, data, project);
            else if (slot == 12) preview(player, data, project);
            else if (slot == 13) autoAssign(player, data, project);
            else if (slot == 17) resetProject(player, data, project);
            else if (slot == 18) survey(player, data, project);
            else if (slot == 19 && confirm(player, "create the survival quote")) quote(player, data, project);
            else if (slot == 20 && confirm(player, "start construction")) start(player, data, project);
            else if (slot == 21) pauseOrResume(player, data, project);
            else if (slot == 22) {
                // Lets the coordinator reconcile the project with its build job; render below then
                // shows whatever phase and status result.
                SpawnShieldCoordinator.syncProject(player.m_20194_(), data, project);
                message(player, "Spawn Shield status refreshed from the build job.");
            } else if (slot == 23) fieldControls(player, project);
            else if (slot == 24) { player.m_6915_(); ForemanJobMenu.open(player); return; }
            else if (slot == 25) { player.m_6915_(); ForemanManagementMenu.open(player); return; }
            else if (slot == 26) { BlueprintPreviewService.clear(player); player.m_6915_(); return; }
            // Icons are rebuilt after every action that keeps the menu open. The branches for
            // slots 24 to 26 close the menu and return before reaching this point.
            render(player);
            m_38946_();
        }

        /**
         * Has two paths. If a job is already linked, it only verifies or starts it, and only when
         * the stockpile matches expectedSupply. Otherwise it builds the whole project from survey
         * to start, stopping with 0 at the first failed check.
         */
        private int executeOperator(ServerPlayer player, BlockPos expectedSupply) {
            ForemenSavedData data = ForemenSavedData.get(player.m_20194_());
            SpawnShieldProject project = project(data, player);
            if (project == null) { message(player, "The owned Spawn Shield project is unavailable."); return 0; }
            BuildJob existing = job(data, project);
            // A quoted job locks the stockpile, so an operator who names a different supply
            // position gets 0 and a report of the locked position instead of a second job.
            if (existing != null) {
                if (project.supplyConfirmed() && project.supply().equals(expectedSupply)) {
                    // A running job is synced before it is reported, because the sync can stop the
                    // job. The status is then read a second time, giving 1 if it is still running
                    // and 0 if it was stopped.
                    if (existing.status() == ForemanJobStatus.RUNNING) {
                        SpawnShieldCoordinator.syncProject(player.m_20194_(), data, project);
                        if (existing.status() == ForemanJobStatus.RUNNING) {
                            message(player, "Construction " + existing.shortId()
                                    + " is already running and its current safety recheck passed.");
                            return 1;
                        }
                        message(player, "The running job failed its current project safety recheck and was stopped.");
                        return 0;
                    }
                    // A job that is linked but not running goes through the normal start checks;
                    // start itself refuses statuses that cannot start. The outcome then comes from
                    // the job's resulting status.
                    start(player, data, project);
                    int outcome = synchronizeOperatorOutcome(player, data, project, existing);
                    if (outcome == 2) message(player, "Quote " + existing.shortId()
                            + " remains safely queued for survival materials.");
                    return outcome;
                }
                message(player, "The quoted stockpile is locked at "
                        + compact(project.supply()) + ".");
                return 0;
            }
            // The survey runs first because, with no confirmed center, it can set one from a
            // projector within 64 blocks of the player. It also auto-assigns available crew.
            survey(player, data, project);
            // Ends quietly when the survey left no center or the player is in another dimension;
            // the survey has already sent its own explanation.
            if (!project.centerConfirmed() || !sameDimension(player, project)) return 0;
            // Applies the full stockpile rules: permission, container, confirmed center and the
            // 16-block distance. Any failure ends the workflow with 0.
            if (!chooseSupplyAt(player, data, project, expectedSupply)) return 0;
            // Recruits only roles that lack a valid loaded specialist. Passing confirmed=true
            // skips the double click and allows one replacement when a saved record for that
            // specialty has no loaded entity.
            for (ForemanSpecialty specialty : List.of(ForemanSpecialty.BUILDER,
                    ForemanSpecialty.ENGINEER, ForemanSpecialty.DEFENSE)) {
                if (validAssigned(player, project, specialty) == null
                        && !assignOrRecruit(player, data, project, specialty, true)) return 0;
            }
            // A second silent assignment pass, followed by a strict recheck, so that all three
            // roles resolve to live, loaded, owned foremen in this level before anything is
            // quoted.
            autoAssignSilently(player, data, project);
            if (validAssigned(player, project, ForemanSpecialty.BUILDER) == null
                    || validAssigned(player, project, ForemanSpecialty.ENGINEER) == null
                    || validAssigned(player, project, ForemanSpecialty.DEFENSE) == null) {
                message(player, "Operator workflow stopped: loaded owned Builder, Engineer, and Defense Foremen are required.");
                return 0;
            }
            // Same blueprint and required-mod gates as quote, checked here so the trial job below
            // can be built from a real definition.
            BlueprintDefinition definition = BlueprintManager.INSTANCE.get(BLUEPRINT_ID).orElse(null);
            if (definition == null) {
                message(player, "The concealed Spawn Shield blueprint is not loaded."); return 0;
            }
            List<String> missingMods = definition.requiredMods().stream()
                    .filter(mod -> !ModList.get().isLoaded(mod)).toList();
            if (!missingMods.isEmpty()) {
                message(player, "Missing required mods: " + String.join(", ", missingMods)); return 0;
            }
            // Inspects within 32 blocks of the center. The result is stored so it is reused for
            // display and so quote's own inspection starts from the same state.
            MffsSpawnShieldAdapter.Inspection field =
                    MffsSpawnShieldAdapter.inspectNearest(player, project.center(), 32);
            session.fieldInspection = field;
            if (!fieldReadyForProject(project, field)) {
                message(player, "Engineer field check failed: " + field.detail() + "."); return 0;
            }
            ForemanEntity builder = validAssigned(player, project, ForemanSpecialty.BUILDER);
            builder.setWorkMode(ForemanWorkMode.SURVIVAL);
            // Trial job with a fresh random id that is never added to saved data. It exists only
            // so validateStart can check the projection before a quote is made.
            BuildJob proofJob = new BuildJob(UUID.randomUUID(), player.m_20148_(), builder.m_20148_(),
                    ForemanWorkMode.SURVIVAL, definition, player.m_9236_().m_46472_(), project.center(),
                    project.supply(), BlueprintRotation.NORTH);
            ForemanDirector.Validation translation = ForemanDirector.validateStart(player.m_20194_(), proofJob);
            // The operator path goes on only when the policy accepts the validation result as
            // proof that the geometry was checked; any other outcome returns 0 with the
            // validator's message.
            if (!SpawnShieldOperatorPolicy.geometryWasAuthoritativelyReviewed(translation)) {
                message(player, "Projection review rejected: " + translation.message()); return 0;
            }
            // Shows the hologram and sets the previewReviewed flag, which quote requires. Without
            // this step, the quote call below would refuse.
            BlueprintPreviewService.show(player, definition, project.center(), BlueprintRotation.NORTH);
            project.reviewedPreview(player.m_284548_().m_46467_());
            data.changed();
            message(player, "Authoritative projection review passed; no occupied block will be overwritten.");
            // quote can still refuse, for example on changed field or materials. When it does, no
            // job is linked and the lookup below returns null, which gives 0.
            quote(player, data, project);
            BuildJob created = job(data, project);
            if (created == null) return 0;
            start(player, data, project);
            // After start, the outcome comes from the new job's status. A result of 2 means the
            // quote stays saved while waiting for survival materials.
            int outcome = synchronizeOperatorOutcome(player, data, project, created);
            if (outcome == 2) {
                message(player, "Quote " + created.shortId()
                        + " is saved and waiting for the listed survival materials.");
            }
            return outcome;
        }

        /** Re-syncs the project before reporting a running or queued result. */
        private int synchronizeOperatorOutcome(ServerPlayer player, ForemenSavedData data,
                SpawnShieldProject project, BuildJob job) {
            // Maps the job status to a result code. Only codes 1 and 2 trigger a project sync and
            // a second mapping, because syncing can change the status. Any other code is returned
            // at once without touching the coordinator.
            int immediate = SpawnShieldOperatorPolicy.resultFor(job.status());
            if (immediate != 1 && immediate != 2) return immediate;
            SpawnShieldCoordinator.syncProject(player.m_20194_(), data, project);
            return SpawnShieldOperatorPolicy.resultFor(job.status());
        }

        /**
         * Returns null when the player has no saved project or when its id is not the one this
         * session was opened for, so actions never act on a different project than the one on
         * screen.
         */
        private SpawnShieldProject project(ForemenSavedData data, ServerPlayer player) {
            return data.spawnShieldProject(player.m_20148_())
                    .filter(project -> project.id().equals(session.projectId)).orElse(null);
        }

        /**
         * Two-click guard shared by recruitment, quote, start and reset. Example: a first click at
         * time 1000 arms the action until 1200. The same action clicked at 1200 or earlier returns
         * true and disarms. A later click, or a click on a different action, re-arms with a new
         * deadline and returns false.
         */
        private boolean confirm(ServerPlayer player, String action) {
            long now = player.m_284548_().m_46467_();
            if (action.equals(session.pendingAction) && now <= session.confirmationExpires) {
                session.pendingAction = "";
                session.confirmationExpires = 0L;
                return true;
            }
            session.pendingAction = action;
            session.confirmationExpires = now + CONFIRMATION_TICKS;
            message(player, "Safety check: click again within 10 seconds to " + action + ".");
            return false;
        }

        /**
         * The center cannot move once a job is linked. The hologram and the field inspection or
         * challenge are cleared because they describe the old center.
         */
        private void chooseCenter(ServerPlayer player, ForemenSavedData data, SpawnShieldProject project,
                BlockPos center) {
            if (project.buildJobId().isPresent()) {
                message(player, "The center is locked after a quote. Manage or revert that job first."); return;
            }
            BlueprintPreviewService.clear(player);
            session.fieldInspection = null;
            session.fieldActivationChallengeId = null;
            project.setCenter(player.m_9236_().m_46472_().m_135782_(), center, player.m_284548_().m_46467_());
            data.changed();
            message(player, "Spawn Shield center set to " + compact(center) + ".");
        }

        /**
         * Uses the block under the crosshair within 64 blocks. A miss only sends guidance; a hit
         * goes through the same rules as the operator path.
         */
        private void chooseSupply(ServerPlayer player, ForemenSavedData data, SpawnShieldProject project) {
            Optional<BlockPos> target = targetedBlock(player);
            if (target.isEmpty()) { message(player, "Look directly at a loaded, unlocked vanilla barrel or single chest."); return; }
            chooseSupplyAt(player, data, project, target.get());
        }

        /**
         * Checks run in order: job lock, permission level 2, a container MaterialAccess accepts, a
         * confirmed center, then distance. Only when all pass is the supply saved and true
         * returned.
         */
        private boolean chooseSupplyAt(ServerPlayer player, ForemenSavedData data, SpawnShieldProject project,
                BlockPos supply) {
            if (project.buildJobId().isPresent()) {
                message(player, "The stockpile is locked after a quote."); return false;
            }
            if (!player.m_20310_(2)) {
                message(player, "External stockpiles and world construction are operator-only until claim-aware ownership ships."); return false;
            }
            if (MaterialAccess.container(player.m_284548_(), supply) == null) {
                message(player, "The explicit stockpile must be a loaded, unlocked vanilla barrel or single chest."); return false;
            }
            if (!project.centerConfirmed()) {
                message(player, "Choose the project center before the stockpile."); return false;
            }
            // The 256 limit is 16 squared, matching the 16-block message, so the comparison is
            // against a squared distance. Example: a supply 12 blocks off on each of two axes
            // gives 144 + 144 = 288 and is refused, even though neither axis reaches 16.
            if (project.center().m_123331_(supply) > 256.0D) {
                message(player, "The survival stockpile must be within 16 blocks of the center."); return false;
            }
            project.setSupply(supply, player.m_284548_().m_46467_());
            data.changed();
            message(player, "Survival stockpile set to " + compact(supply) + ".");
            return true;
        }

        /**
         * Needs a confirmed center in the player's current dimension. Showing the hologram sets
         * the previewReviewed flag that quote checks before it creates a job.
         */
        private void preview(ServerPlayer player, ForemenSavedData data, SpawnShieldProject project) {
            if (!sameDimension(player, project) || !project.centerConfirmed()) {
                message(player, "Choose a center in this dimension first."); return;
            }
            BlueprintDefinition definition = BlueprintManager.INSTANCE.get(BLUEPRINT_ID).orElse(null);
            if (definition == null) {
                message(player, "The concealed Spawn Shield blueprint is not loaded."); return;
            }
            BlueprintPreviewService.show(player, definition, project.center(), BlueprintRotation.NORTH);
            project.reviewedPreview(player.m_284548_().m_46467_());
            data.changed();
            message(player, "Projection shown: green is clear, red is occupied, cyan marks the bounds.");
        }

        /**
         * Without a confirmed center, it first looks for a projector within 64 blocks of the
         * player. A hit sets the center at m_6630_(4) of that projector and the survey continues;
         * a miss reports the detail and stops before crew or phase changes.
         */
        private void survey(ServerPlayer player, ForemenSavedData data, SpawnShieldProject project) {
            if (!project.centerConfirmed()) {
                MffsSpawnShieldAdapter.Inspection nearby =
                        MffsSpawnShieldAdapter.inspectNearest(player, player.m_20183_(), 64);
                session.fieldInspection = nearby;
                if (nearby.projectorPosition().isEmpty()) {
                    message(player, "Engineer survey: " + nearby.detail() + ".");
                    return;
                }
                BlockPos projector = nearby.projectorPosition().orElseThrow();
                project.setCenter(player.m_9236_().m_46472_().m_135782_(), projector.m_6630_(4),
                        player.m_284548_().m_46467_());
                data.changed();
                message(player, "Engineer found the projector and set the elevated lodge anchor to "
                        + compact(project.center()) + ".");
            }
            if (!sameDimension(player, project)) {
                message(player, "Return to the project dimension before surveying."); return;
            }
            // Auto-assignment runs before the crew check below, so any loaded owned specialists it
            // finds count toward the complete-crew test in the same survey.
            autoAssign(player, data, project);
            MffsSpawnShieldAdapter.Inspection inspection =
                    MffsSpawnShieldAdapter.inspectNearest(player, project.center(), 32);
            session.fieldInspection = inspection;
            ForemanEntity engineer = validAssigned(player, project, ForemanSpecialty.ENGINEER);
            // Only a present projector gives the Engineer a walk target. A missing or unloaded
            // Engineer is skipped.
            inspection.projectorPosition().ifPresent(projector -> {
                // Walk the Engineer toward the projector when it is more than six blocks away.
                if (engineer != null && engineer.m_20275_(projector.m_123341_() + 0.5D,
                        projector.m_123342_() + 0.5D, projector.m_123343_() + 0.5D) > 36.0D) {
                    // The walk target uses the projector's block-center x and z but its plain y,
                    // at speed 0.9.
                    engineer.m_21573_().m_26519_(projector.m_123341_() + 0.5D,
                            projector.m_123342_(), projector.m_123343_() + 0.5D, 0.9D);
                }
            });

            // The note favors missing crew first, then a missing projector, then the readiness
            // report. Whichever applies is stored with the SURVEY phase and also sent to the
            // player.
            String note;
            if (!project.hasCompleteCrew()) {
                note = "Survey found missing crew; use the three role buttons to assign or recruit.";
            } else if (inspection.projectorPosition().isEmpty()) {
                note = "Crew ready, but the Engineer found no loaded MFFS projector near the center.";
            } else {
                note = "Engineer inspected the field: " + inspection.readiness()
                        + "; select a stockpile and review the projection.";
            }
            project.transition(SpawnShieldPhase.SURVEY, player.m_284548_().m_46467_(), note);
            data.changed();
            message(player, note);
        }

        /**
         * Refused while crew is locked. Otherwise each of the three roles without a valid loaded
         * specialist takes the nearest loaded owned one of that specialty. It never recruits, and
         * it reports how many roles were filled.
         */
        private void autoAssign(ServerPlayer player, ForemenSavedData data, SpawnShieldProject project) {
            if (crewAssignmentsLocked(data, project)) {
                message(player, "Crew assignments are locked while this build is active or terminal."); return;
            }
            int assigned = 0;
            for (ForemanSpecialty specialty : List.of(ForemanSpecialty.BUILDER,
                    ForemanSpecialty.ENGINEER, ForemanSpecialty.DEFENSE)) {
                if (validAssigned(player, project, specialty) != null) continue;
                ForemanEntity foreman = nearestLoadedOwned(player, data, specialty);
                if (foreman == null) continue;
                assignProjectForeman(player, data, project, specialty, foreman);
                assigned++;
            }
            message(player, assigned == 0
                    ? "No additional loaded owned specialists were available."
                    : "Assigned " + assigned + " existing specialist" + (assigned == 1 ? "." : "s."));
        }

        private void assignOrRecruit(ServerPlayer player, ForemenSavedData data, SpawnShieldProject project,
                ForemanSpecialty specialty) {
            assignOrRecruit(player, data, project, specialty, false);
        }

        /**
         * Outcome order: locked gives false; already valid gives true; nearest loaded record in
         * this level is assigned and gives true. A specialist loaded anywhere else blocks
         * recruitment to avoid duplicates. A saved but unloaded record blocks unless confirmed.
         * Otherwise a player click needs a double click, and a recruit that comes back null gives
         * false.
         */
        private boolean assignOrRecruit(ServerPlayer player, ForemenSavedData data, SpawnShieldProject project,
                ForemanSpecialty specialty, boolean confirmed) {
            if (crewAssignmentsLocked(data, project)) {
                message(player, "Crew assignments are locked while this build is active or terminal."); return false;
            }
            ForemanEntity current = validAssigned(player, project, specialty);
            if (current != null) {
                message(player, current.m_7755_().getString() + " is already assigned."); return true;
            }
            ForemanEntity loaded = nearestLoadedOwned(player, data, specialty);
            if (loaded != null) {
                assignProjectForeman(player, data, project, specialty, loaded);
                message(player, loaded.m_7755_().getString() + " assigned from your existing guild."); return true;
            }
            // Scans every level, not only the saved records, so this also catches specialists in
            // other dimensions that nearestLoadedOwned could not see.
            ForemanEntity anywhere = loadedOwnedAnywhere(player, specialty);
            if (anywhere != null) {
                message(player, anywhere.m_7755_().getString() + " is already alive and loaded; use or repair that specialist instead of recruiting a duplicate.");
                return false;
            }
            // True when the player's saved records include this specialty at all, even though none
            // of them resolved to a live entity above.
            boolean savedMissing = data.foremenFor(player.m_20148_()).stream()
                    .anyMatch(record -> record.specialty() == specialty);
            if (savedMissing && !confirmed) {
                message(player, "Your " + specialty.displayName + " exists but is not loaded in this dimension.");
                return false;
            }
            if (!confirmed && !confirm(player, "recruit a " + specialty.displayName)) return false;
            if (savedMissing) {
                message(player, "Operator recovery: the saved " + specialty.displayName
                        + " record has no live loaded entity; recruiting one capped replacement without reusing it.");
            }
            ForemanEntity recruited = ForemanRecruitment.recruit(player, specialty);
            if (recruited == null) return false;
            assignProjectForeman(player, data, project, specialty, recruited);
            return true;
        }

        /**
         * Guards run in order: no existing job, same dimension with a confirmed center,
         * previewReviewed flag set, permission level 2, a valid stockpile within 16 blocks, full
         * loaded crew, blueprint, mods, then field. Each failure only messages, so nothing is
         * saved before the validation step.
         */
        private void quote(ServerPlayer player, ForemenSavedData data, SpawnShieldProject project) {
            if (project.buildJobId().isPresent()) {
                message(player, "This project already has a build job."); return;
            }
            if (!sameDimension(player, project) || !project.centerConfirmed()) {
                message(player, "Choose and survey a center in this dimension first."); return;
            }
            if (!project.previewReviewed()) {
                message(player, "Review the owner-only hologram before creating a quote."); return;
            }
            if (!player.m_20310_(2)) {
                message(player, "Spawn Shield storage and construction are operator-only until claim-aware ownership ships."); return;
            }
            if (!project.supplyConfirmed() || MaterialAccess.container(player.m_284548_(), project.supply()) == null) {
                message(player, "Select a loaded, unlocked vanilla barrel or single chest first."); return;
            }
            if (project.center().m_123331_(project.supply()) > 256.0D) {
                message(player, "The survival stockpile must remain within 16 blocks of the center."); return;
            }
            // Fills empty roles without messages before checking the crew, so a quote can succeed
            // without a separate Auto-assign click.
            autoAssignSilently(player, data, project);
            if (!project.hasCompleteCrew()) {
                message(player, "Builder, Engineer, and Defense Foremen must all be assigned."); return;
            }
            ForemanEntity builder = validAssigned(player, project, ForemanSpecialty.BUILDER);
            ForemanEntity engineer = validAssigned(player, project, ForemanSpecialty.ENGINEER);
            ForemanEntity defense = validAssigned(player, project, ForemanSpecialty.DEFENSE);
            if (builder == null || engineer == null || defense == null) {
                message(player, "All three assigned specialists must be loaded in this dimension."); return;
            }
            BlueprintDefinition definition = BlueprintManager.INSTANCE.get(BLUEPRINT_ID).orElse(null);
            if (definition == null) {
                message(player, "The concealed Spawn Shield blueprint is not loaded."); return;
            }
            List<String> missingMods = definition.requiredMods().stream()
                    .filter(mod -> !ModList.get().isLoaded(mod)).toList();
            if (!missingMods.isEmpty()) {
                message(player, "Missing required mods: " + String.join(", ", missingMods)); return;
            }
            MffsSpawnShieldAdapter.Inspection field = MffsSpawnShieldAdapter.inspectNearest(
                    player, project.center(), 32);
            session.fieldInspection = field;
            if (!fieldReadyForProject(project, field)) {
                message(player, "Engineer field check failed: " + field.detail() + "."); return;
            }
            builder.setWorkMode(ForemanWorkMode.SURVIVAL);
            BuildJob job = new BuildJob(UUID.randomUUID(), player.m_20148_(), builder.m_20148_(),
                    ForemanWorkMode.SURVIVAL, definition, player.m_9236_().m_46472_(),
                    project.center(), project.supply(), BlueprintRotation.NORTH);
            // An invalid result with nothing missing is a hard block: the phase becomes BLOCKED
            // and no job is saved. An invalid result caused only by missing materials still saves
            // the job, in the MATERIALS phase.
            ForemanDirector.Validation validation = ForemanDirector.validateStart(player.m_20194_(), job);
            if (!validation.valid() && validation.missing().isEmpty()) {
                project.transition(SpawnShieldPhase.BLOCKED, player.m_284548_().m_46467_(), validation.message());
                data.changed();
                message(player, "Quote rejected: " + validation.message()); return;
            }
            // projectorPosition is present here because fieldReadyForProject already required it.
            // The projector and configuration fingerprint are recorded with the project before the
            // job is stored.
            project.confirmField(field.projectorPosition().orElseThrow(),
                    field.configurationFingerprint(), player.m_284548_().m_46467_());
            data.addJob(job);
            SpawnShieldPhase phase = validation.missing().isEmpty() ? SpawnShieldPhase.QUOTED : SpawnShieldPhase.MATERIALS;
            project.attachJob(job.id(), phase, player.m_284548_().m_46467_(), validation.missing().isEmpty()
                    ? "Survival quote ready; starting still requires confirmation."
                    : "Quote saved; stockpile is missing survival materials.");
            data.changed();
            // Always lists the blueprint's full material counts. The missing list is added only
            // when validation found shortfalls.
            sendCounts(player, "Required", definition.materialCounts());
            if (!validation.missing().isEmpty()) sendCounts(player, "Still missing", validation.missing());
            message(player, "Quote " + job.shortId() + " created for " + job.total() + " blocks.");
        }

        /**
         * Requires a linked job, all three specialists loaded in this level, a startable status
         * and room under MAX_ACTIVE_JOBS. The count excludes this job's own id, so the job is not
         * counted against itself.
         */
        private void start(ServerPlayer player, ForemenSavedData data, SpawnShieldProject project) {
            BuildJob job = job(data, project);
            if (job == null) { message(player, "Create the survival quote first."); return; }
            if (validAssigned(player, project, ForemanSpecialty.BUILDER) == null
                    || validAssigned(player, project, ForemanSpecialty.ENGINEER) == null
                    || validAssigned(player, project, ForemanSpecialty.DEFENSE) == null) {
                message(player, "Bring the assigned Builder, Engineer, and Defense Foremen into this dimension first."); return;
            }
            if (!job.status().canStart()) { message(player, "The project job is " + job.status() + ", not startable."); return; }
            if (data.activeJobCountExcluding(job.id()) >= ForemanDirector.MAX_ACTIVE_JOBS) {
                message(player, "The server already has three active Foremen jobs."); return;
            }
            ForemanDirector.Validation validation = ForemanDirector.validateStart(player.m_20194_(), job);
            // Missing materials move the job to WAITING_MATERIALS and the project to MATERIALS.
            // Any other failure marks the project BLOCKED and leaves the job status unchanged.
            if (!validation.valid()) {
                if (!validation.missing().isEmpty()) {
                    job.setStatus(ForemanJobStatus.WAITING_MATERIALS);
                    project.transition(SpawnShieldPhase.MATERIALS, player.m_284548_().m_46467_(), "Restock the survival chest before starting.");
                    sendCounts(player, "Missing", validation.missing());
                } else project.transition(SpawnShieldPhase.BLOCKED, player.m_284548_().m_46467_(), validation.message());
                data.changed(); message(player, validation.message()); return;
            }
            // On success it releases the job in the procurement coordinator, clears any wait, and
            // sets RUNNING and BUILDING before a final sync with the coordinator.
            ForemanProcurementCoordinator.releaseJob(player.m_20194_(), job.id());
            job.clearWait();
            job.setStatus(ForemanJobStatus.RUNNING);
            project.transition(SpawnShieldPhase.BUILDING, player.m_284548_().m_46467_(), "Builder is walking, collecting supplied blocks, and placing the shell.");
            data.changed();
            SpawnShieldCoordinator.syncProject(player.m_20194_(), data, project);
            message(player, "Construction started. No field, machine, reactor, or weapon was activated.");
        }

        /**
         * Two-step field activation. When a challenge is pending, this click confirms it and
         * clears the id whatever the outcome. Otherwise it inspects, reports, and arms a new
         * challenge only when the field is ready for owner confirmation.
         */
        private void fieldControls(ServerPlayer player, SpawnShieldProject project) {
            if (!sameDimension(player, project)) {
                message(player, "Return to the project dimension before inspecting its field."); return;
            }
            if (session.fieldActivationChallengeId != null) {
                MffsSpawnShieldAdapter.ActivationResult activated =
                        MffsSpawnShieldAdapter.confirmActivation(player, session.fieldActivationChallengeId);
                session.fieldActivationChallengeId = null;
                session.fieldInspection = activated.inspection();
                message(player, activated.message() + ".");
                return;
            }
            // Searches within 32 blocks of a confirmed center; without one, it searches within 64
            // blocks of the player, the same radii survey uses.
            MffsSpawnShieldAdapter.Inspection inspection = MffsSpawnShieldAdapter.inspectNearest(player,
                    project.centerConfirmed() ? project.center() : player.m_20183_(),
                    project.centerConfirmed() ? 32 : 64);
            session.fieldInspection = inspection;
            message(player, fieldReport(inspection));
            if (inspection.readiness() == MffsSpawnShieldAdapter.Readiness.READY_FOR_OWNER_CONFIRMATION) {
                Optional<MffsSpawnShieldAdapter.ActivationChallenge> challenge =
                        MffsSpawnShieldAdapter.prepareActivation(player, inspection);
                if (challenge.isPresent()) {
                    session.fieldActivationChallengeId = challenge.get().id();
                    message(player, "No settings will be rewritten. Click Field controls again within 30 seconds to activate this unchanged projector.");
                }
            }
        }

        /**
         * True only when a projector was found exactly m_6630_(4) away from the center and the
         * MFFS policy allows quoting for its readiness, access and configuration fingerprint.
         */
        private boolean fieldReadyForProject(SpawnShieldProject project,
                MffsSpawnShieldAdapter.Inspection inspection) {
            return inspection.projectorPosition()
                    .filter(projector -> projector.m_6630_(4).equals(project.center()))
                    .isPresent()
                    && MffsSpawnShieldPolicy.mayQuote(inspection.readiness(), inspection.access(),
                    inspection.configurationFingerprint());
        }

        /**
         * Builds one chat line from readiness, projector position or "none", access, camouflage
         * state and the adapter's detail text.
         */
        private String fieldReport(MffsSpawnShieldAdapter.Inspection inspection) {
            String projector = inspection.projectorPosition().map(SpawnShieldProjectMenu::compact).orElse("none");
            String camouflage = inspection.camouflageReady() ? "camouflage configured" : "camouflage not configured";
            return "Engineer field report: " + inspection.readiness()
                    + " · projector " + projector + " · access " + inspection.access()
                    + " · " + camouflage + " · " + inspection.detail();
        }

        /**
         * Allowed when no job is linked or the linked job is terminal. Each branch returns before
         * the double click; once confirmed, it releases the crew and re-anchors the same project
         * at the player's current dimension and position.
         */
        private void resetProject(ServerPlayer player, ForemenSavedData data, SpawnShieldProject project) {
            BuildJob job = job(data, project);
            if (project.buildJobId().isPresent() && !terminalForReset(job)) {
                message(player, "Cancel/revert or complete the linked build job before starting a new project."); return;
            }
            if (!confirm(player, "reset this terminal Spawn Shield project")) return;
            SpawnShieldCoordinator.releaseCrew(player.m_20194_(), project);
            BlueprintPreviewService.clear(player);
            session.fieldInspection = null;
            session.fieldActivationChallengeId = null;
            project.reset(player.m_9236_().m_46472_().m_135782_(), player.m_20183_(), player.m_284548_().m_46467_());
            data.changed();
            message(player, "A fresh Spawn Shield survey is ready; previous job history was preserved.");
        }

        /**
         * A null job counts as terminal, so a project whose job id no longer resolves in saved
         * data can still be reset.
         */
        private boolean terminalForReset(BuildJob job) {
            return job == null || switch (job.status()) {
                case COMPLETED, CANCELLED, FAILED, REVERTED -> true;
                default -> false;
            };
        }

        /**
         * Pausing sets PAUSED on both job and project and halts the foreman. Resuming runs the
         * start validation again; on failure it only reports and leaves the status as it was.
         */
        private void pauseOrResume(ServerPlayer player, ForemenSavedData data, SpawnShieldProject project) {
            BuildJob job = job(data, project);
            if (job == null) { message(player, "No Spawn Shield build job exists yet."); return; }
            if (job.status().canPause()) {
                job.setStatus(ForemanJobStatus.PAUSED);
                project.transition(SpawnShieldPhase.PAUSED, player.m_284548_().m_46467_(), "Owner paused construction.");
                stopForeman(player, job);
                data.changed(); message(player, "Spawn Shield construction paused."); return;
            }
            if (!job.status().canResume()) {
                message(player, "The job cannot pause or resume from " + job.status() + "."); return;
            }
            ForemanDirector.Validation validation = ForemanDirector.validateStart(player.m_20194_(), job);
            if (!validation.valid()) {
                if (!validation.missing().isEmpty()) sendCounts(player, "Missing", validation.missing());
                message(player, validation.message()); return;
            }
            job.clearWait();
            job.setStatus(ForemanJobStatus.RUNNING);
            project.transition(SpawnShieldPhase.BUILDING, player.m_284548_().m_46467_(), "Owner resumed survival construction.");
            data.changed(); message(player, "Spawn Shield construction resumed.");
        }

        /**
         * Looks the foreman up in the job's own dimension by its stored id. It does nothing when
         * that level is not available or the entity is not a loaded ForemanEntity.
         */
        private void stopForeman(ServerPlayer player, BuildJob job) {
            ServerLevel level = player.m_20194_().m_129880_(job.dimension());
            if (level != null && level.m_8791_(job.foremanId()) instanceof ForemanEntity foreman) {
                foreman.setWorking(false);
                foreman.m_21573_().m_26573_();
            }
        }

        /**
         * Clears all 27 slots first, so a non-server viewer or a missing project leaves an empty
         * grid. It then fills slots 0 to 13 and 17 to 26 and leaves 14 to 16 blank.
         */
        private void render(Player uncheckedPlayer) {
            projectSlots.m_6211_();
            if (!(uncheckedPlayer instanceof ServerPlayer player)) return;
            ForemenSavedData data = ForemenSavedData.get(player.m_20194_());
            SpawnShieldProject project = project(data, player);
            if (project == null) return;
            BuildJob job = job(data, project);
            projectSlots.m_6836_(0, icon(Items.f_42065_, "Spawn Shield · " + project.phase().displayName,
                    phaseColor(project.phase()), project.note(), job == null ? "No build job yet."
                            : job.shortId() + " · " + job.status() + " · " + job.cursor() + "/" + job.total(),
                    "Field machinery remains owner-authorized and unpowered by this build."));
            projectSlots.m_6836_(1, icon(Items.f_42676_, "Vanilla-style workflow", ChatFormatting.GOLD,
                    "Survey → Materials → Quote → Build → Patrol",
                    "Foremen walk, use inventory, and never overwrite terrain."));
            projectSlots.m_6836_(2, roleIcon(player, project, ForemanSpecialty.BUILDER));
            projectSlots.m_6836_(3, roleIcon(player, project, ForemanSpecialty.ENGINEER));
            projectSlots.m_6836_(4, roleIcon(player, project, ForemanSpecialty.DEFENSE));
            projectSlots.m_6836_(5, icon(Items.f_42009_, "Locked · Survival materials", ChatFormatting.GREEN,
                    "The project cannot enable creative-material placement.",
                    "Builder inventory and the selected stockpile are authoritative."));
            projectSlots.m_6836_(6, icon(Items.f_42522_, project.centerConfirmed()
                    ? "Center · " + compact(project.center()) : "Center not confirmed",
                    project.centerConfirmed() ? ChatFormatting.AQUA : ChatFormatting.RED,
                    "Dimension: " + project.dimension()));
            projectSlots.m_6836_(7, icon(Items.f_42768_, project.supplyConfirmed()
                    ? "Stockpile · " + compact(project.supply()) : "Stockpile not selected",
                    project.supplyConfirmed() ? ChatFormatting.GREEN : ChatFormatting.RED,
                    "Must be a loaded inventory within 16 blocks of the center."));
            projectSlots.m_6836_(8, icon(Items.f_42517_, "Project safety", ChatFormatting.YELLOW,
                    "Only empty air may be filled; block entities are forbidden.",
                    "Quote and start each require a second confirmation click."));
            projectSlots.m_6836_(9, icon(Items.f_42680_, "Use my current position", ChatFormatting.WHITE,
                    "Sets the shell center at your feet before a quote exists."));
            projectSlots.m_6836_(10, icon(Items.f_220211_, "Use targeted center", ChatFormatting.WHITE,
                    "Look at the hidden field core or desired center block."));
            projectSlots.m_6836_(11, icon(Items.f_42519_, "Use targeted stockpile", ChatFormatting.WHITE,
                    "Look at a chest or compatible loaded inventory."));
            projectSlots.m_6836_(12, icon(Items.f_151059_, "Show owner-only hologram",
                    project.centerConfirmed() ? ChatFormatting.AQUA : ChatFormatting.DARK_GRAY,
                    project.previewReviewed() ? "Reviewed for this center." : "Required before a quote.",
                    "Green clear · red collision · cyan bounds"));
            projectSlots.m_6836_(13, icon(Items.f_42777_, "Auto-assign existing crew", ChatFormatting.YELLOW,
                    "Chooses loaded owned Builder, Engineer, and Defense specialists.",
                    "It never spawns anyone automatically."));
            projectSlots.m_6836_(17, icon(Items.f_42573_, "New project / release crew",
                    terminalForReset(job) ? ChatFormatting.YELLOW : ChatFormatting.DARK_GRAY,
                    "Available after completion, cancellation, failure, or revert.",
                    "Two clicks release project restrictions and preserve old job history."));
            projectSlots.m_6836_(18, icon(Items.f_42522_, "Survey project", ChatFormatting.YELLOW,
                    "Checks the chosen center and identifies missing crew."));
            projectSlots.m_6836_(19, icon(Items.f_42614_, "Create survival quote", ChatFormatting.GOLD,
                    "Second-click confirmation creates a normal reversible Build Job.",
                    "It does not start construction."));
            projectSlots.m_6836_(20, icon(Items.f_42304_, "Start construction", ChatFormatting.GREEN,
                    "Second-click confirmation revalidates air, chunks, and materials."));
            // The slot 21 icon and label follow canPause, matching pauseOrResume, which tries
            // pause before resume.
            projectSlots.m_6836_(21, icon(job != null && job.status().canPause() ? Items.f_42303_ : Items.f_42308_,
                    job != null && job.status().canPause() ? "Pause construction" : "Resume construction",
                    ChatFormatting.YELLOW, "Uses the existing safe Build Job pause/resume checks."));
            projectSlots.m_6836_(22, icon(Items.f_42524_, "Refresh project status", ChatFormatting.WHITE,
                    "Synchronizes this screen with the persistent build job."));
            // Slot 23 reflects only the inspection stored in this session, so its contents can be
            // older than the world until the next inspection.
            MffsSpawnShieldAdapter.Inspection inspection = session.fieldInspection;
            projectSlots.m_6836_(23, icon(inspection != null && inspection.active()
                    ? Items.f_42217_ : Items.f_42341_,
                    inspection == null ? "Inspect owner-authorized field" : "Field · " + inspection.readiness(),
                    inspection != null && inspection.active() ? ChatFormatting.GREEN : ChatFormatting.AQUA,
                    inspection == null ? "Click for the Engineer's read-only MFFS report."
                            : inspection.projectorPosition().map(pos -> "Projector: " + compact(pos))
                            .orElse("No loaded projector found."),
                    inspection == null ? "Inactive activation always needs a separate confirmation click."
                            : inspection.camouflageReady() ? "Camouflage module and block are configured."
                            : "Camouflage is optional and is not configured by Foremen.",
                    "Never rewrites scale, frequency, modules, cards, permissions, weapons, or reactors."));
            projectSlots.m_6836_(24, icon(Items.f_42774_, "Open all build jobs", ChatFormatting.GOLD,
                    "Inspect, pause, cancel, or safely revert the underlying job."));
            projectSlots.m_6836_(25, icon(Items.f_42412_, "Back to Foreman Ledger", ChatFormatting.YELLOW,
                    "Return to ordinary guild management."));
            projectSlots.m_6836_(26, icon(Items.f_42127_, "Close project", ChatFormatting.RED,
                    "Saved phases and assignments resume after a restart."));
            projectSlots.m_6596_();
        }

        /**
         * Three states: a valid loaded specialist shows in green by name; an assignment that does
         * not resolve shows as not loaded; no assignment says so. Both of the latter two use
         * yellow.
         */
        private ItemStack roleIcon(ServerPlayer player, SpawnShieldProject project, ForemanSpecialty specialty) {
            ForemanEntity foreman = validAssigned(player, project, specialty);
            String detail = foreman == null ? project.assigned(specialty).isPresent()
                    ? "Assigned specialist is not loaded." : "No specialist assigned."
                    : foreman.m_7755_().getString() + " · survival";
            Item item = switch (specialty) {
                case BUILDER -> Items.f_41995_;
                case ENGINEER -> Items.f_42451_;
                case DEFENSE -> Items.f_42740_;
                default -> Items.f_42516_;
            };
            return icon(item, specialty.displayName, foreman == null ? ChatFormatting.YELLOW : ChatFormatting.GREEN,
                    detail, "Click to assign an existing worker; double-click confirms recruitment if absent.");
        }

        /**
         * Same filling rule as autoAssign, but without the crew-lock check and without a message.
         * quote and the operator path use it as a quiet pre-step.
         */
        private void autoAssignSilently(ServerPlayer player, ForemenSavedData data, SpawnShieldProject project) {
            for (ForemanSpecialty specialty : List.of(ForemanSpecialty.BUILDER,
                    ForemanSpecialty.ENGINEER, ForemanSpecialty.DEFENSE)) {
                if (validAssigned(player, project, specialty) != null) continue;
                ForemanEntity foreman = nearestLoadedOwned(player, data, specialty);
                if (foreman != null) assignProjectForeman(player, data, project, specialty, foreman);
            }
        }

        /**
         * Locked only when a job is linked and either its worker is busy or its status can neither
         * start nor resume. With no linked job, crew can always change.
         */
        private boolean crewAssignmentsLocked(ForemenSavedData data, SpawnShieldProject project) {
            BuildJob job = job(data, project);
            return job != null && (job.workerBusy()
                    || !job.status().canStart() && !job.status().canResume());
        }

        /**
         * Forces survival mode and records the assignment. For the Builder, an existing job is
         * also reassigned, so the job's worker id follows the project's Builder.
         */
        private void assignProjectForeman(ServerPlayer player, ForemenSavedData data, SpawnShieldProject project,
                ForemanSpecialty specialty, ForemanEntity foreman) {
            foreman.setWorkMode(ForemanWorkMode.SURVIVAL);
            project.assign(specialty, foreman.m_20148_(), player.m_284548_().m_46467_());
            BuildJob job = job(data, project);
            if (specialty == ForemanSpecialty.BUILDER && job != null) job.reassign(foreman.m_20148_());
            data.changed();
        }

        /**
         * Considers only the player's saved records for the specialty whose entities are found in
         * the player's current level, are alive and are owned by the player. Returns the one
         * closest to the player, or null.
         */
        private ForemanEntity nearestLoadedOwned(ServerPlayer player, ForemenSavedData data, ForemanSpecialty specialty) {
            return data.foremenFor(player.m_20148_()).stream()
                    .filter(record -> record.specialty() == specialty)
                    .map(record -> player.m_284548_().m_8791_(record.entityId()))
                    .filter(ForemanEntity.class::isInstance).map(ForemanEntity.class::cast)
                    .filter(LivingEntity::m_6084_).filter(foreman -> foreman.isOwnedBy(player.m_20148_()))
                    .min(Comparator.comparingDouble(player::m_20280_)).orElse(null);
        }

        /**
         * Returns the first live owned match in level iteration order, not the nearest one.
         */
        private ForemanEntity loadedOwnedAnywhere(ServerPlayer player, ForemanSpecialty specialty) {
            for (ServerLevel level : player.m_20194_().m_129785_()) {
                for (Entity entity : level.m_8583_()) {
                    if (entity instanceof ForemanEntity foreman && foreman.m_6084_()
                            && foreman.specialty() == specialty && foreman.isOwnedBy(player.m_20148_()))
                        return foreman;
                }
            }
            return null;
        }

        /**
         * Resolves the assignment in the player's current level only, so a specialist in another
         * dimension reads as null. Ownership is checked against the project owner, and the
         * entity's specialty must match the role.
         */
        private ForemanEntity validAssigned(ServerPlayer player, SpawnShieldProject project,
                ForemanSpecialty specialty) {
            UUID id = project.assigned(specialty).orElse(null);
            if (id == null) return null;
            if (!(player.m_284548_().m_8791_(id) instanceof ForemanEntity foreman)) return null;
            return foreman.m_6084_() && foreman.specialty() == specialty
                    && foreman.isOwnedBy(project.ownerId()) ? foreman : null;
        }

        /**
         * Null when no job id is linked or the id no longer resolves in saved data.
         */
        private BuildJob job(ForemenSavedData data, SpawnShieldProject project) {
            return project.buildJobId().flatMap(data::job).orElse(null);
        }

        private boolean sameDimension(ServerPlayer player, SpawnShieldProject project) {
            return player.m_9236_().m_46472_().m_135782_().equals(project.dimension());
        }

        /**
         * Raycast up to 64 blocks with the third flag false; anything other than a block hit
         * yields an empty result.
         */
        private Optional<BlockPos> targetedBlock(ServerPlayer player) {
            HitResult hit = player.m_19907_(64.0D, 1.0F, false);
            return hit instanceof BlockHitResult block && hit.m_6662_() == HitResult.Type.BLOCK
                    ? Optional.of(block.m_82425_()) : Optional.empty();
        }

        /**
         * Matches the block's registry key by its string form, so it depends only on the registry
         * id and not on any MFFS class.
         */
        private boolean isMffsProjector(ServerPlayer player, BlockPos position) {
            ResourceLocation key = ForgeRegistries.BLOCKS.getKey(
                    player.m_9236_().m_8055_(position).m_60734_());
            return key != null && key.toString().equals("mffs:projector");
        }

        /**
         * Sends nothing for an empty map. Otherwise it lists entries in map iteration order, up to
         * four. Example: with six types, four are shown and then "… +2 types"; with exactly four,
         * no suffix is added.
         */
        private void sendCounts(ServerPlayer player, String label, Map<ResourceLocation, Integer> counts) {
            if (counts.isEmpty()) return;
            StringBuilder text = new StringBuilder(label).append(": ");
            int shown = 0;
            for (Map.Entry<ResourceLocation, Integer> entry : counts.entrySet()) {
                if (shown++ > 0) text.append(", ");
                text.append(entry.getValue()).append("× ").append(entry.getKey());
                if (shown == 4 && counts.size() > shown) {
                    text.append(" … +").append(counts.size() - shown).append(" types"); break;
                }
            }
            message(player, text.toString());
        }

        private void message(ServerPlayer player, String text) {
            player.m_213846_(Component.m_237113_(text));
        }
    }

    /**
     * Covers all seven phases with no default; SURVEY and PAUSED share yellow.
     */
    private static ChatFormatting phaseColor(SpawnShieldPhase phase) {
        return switch (phase) {
            case SURVEY -> ChatFormatting.YELLOW;
            case MATERIALS -> ChatFormatting.GOLD;
            case QUOTED -> ChatFormatting.AQUA;
            case BUILDING -> ChatFormatting.GREEN;
            case PAUSED -> ChatFormatting.YELLOW;
            case PATROL -> ChatFormatting.DARK_GREEN;
            case BLOCKED -> ChatFormatting.RED;
        };
    }

    /**
     * Joins the position's three coordinate getters with commas for chat text and icon names.
     */
    private static String compact(BlockPos position) {
        return position.m_123341_() + ", " + position.m_123342_() + ", " + position.m_123343_();
    }

    /**
     * Sets a colored custom name. Each lore line is stored under display.Lore as a gray text
     * component serialized to its JSON string form.
     */
    private static ItemStack icon(Item item, String name, ChatFormatting color, String... lore) {
        ItemStack stack = new ItemStack(item);
        stack.m_41714_(Component.m_237113_(name).m_130940_(color));
        ListTag display = new ListTag();
        for (String line : lore) {
            display.add(StringTag.m_129297_(Component.Serializer.m_130703_(
                    Component.m_237113_(line).m_130940_(ChatFormatting.GRAY))));
        }
        stack.m_41698_("display").m_128365_("Lore", display);
        return stack;
    }
}
