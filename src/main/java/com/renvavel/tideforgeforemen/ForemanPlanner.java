/*
 * Gives each player a chest-style planner for one Foreman. open validates access, builds a
 * PlannerSession and records it in SESSIONS under the player's UUID, then opens a PlannerMenu over
 * a 27-slot PlannerContainer. Every click on a planner slot goes to handle, which edits the
 * session and calls render; render redraws every icon from the session and updates the blueprint
 * preview. Slot 24 runs quote, which resolves the anchor and stockpile and passes them to
 * ForemanCommands.quoteForPlanner. Closing the menu removes the session and clears the preview.
 */
package com.renvavel.tideforgeforemen;

import java.util.ArrayList;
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
import net.minecraft.world.Container;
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
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Chest-style planner GUI where a player picks a Foreman's blueprint, material mode, placement,
 * rotation and stockpile before requesting a quote. Only blueprints matching the Foreman's
 * specialty are listed, and selection is refused while required mods are missing.
 */
public final class ForemanPlanner {
    /**
     * Slot layout: blueprint icons fill slots 9 to 15, seven per page, and slots 16 and 17 are the
     * page buttons beside them.
     */
    private static final int BLUEPRINT_FIRST_SLOT = 9;
    private static final int BLUEPRINTS_PER_PAGE = 7;
    /**
     * Squared radius (4096) that canAccess compares against m_20280_, so no square root is needed.
     */
    private static final double ACCESS_DISTANCE_SQUARED = 64.0D * 64.0D;
    /**
     * Automatic search scans square rings at 4, 8, ... 48 blocks, which is 12 rings around the
     * origin.
     */
    private static final int AUTO_SEARCH_RADIUS = 48;
    private static final int AUTO_SEARCH_STEP = 4;
    /**
     * One session per player UUID. A later open for the same player overwrites the entry, and
     * m_6877_ removes only the session its own menu owns.
     */
    private static final Map<UUID, PlannerSession> SESSIONS = new HashMap<>();

    private ForemanPlanner() {
    }


    /**
     * The candidate box is grown by 64 on every axis, so a corner hit can be farther than 64
     * blocks away. open re-checks distance through canAccess and refuses such a Foreman. The
     * remaining candidates must pass m_6084_ and be owned by the player or pass the m_20310_(2)
     * check, and the closest by m_20280_ wins.
     */
    public static boolean openNearest(ServerPlayer player) {
        Optional<ForemanEntity> nearest = player.m_284548_()
                .m_6443_(ForemanEntity.class,
                        player.m_20191_().m_82400_(64.0D),
                        foreman -> foreman.m_6084_()
                                && (foreman.isOwnedBy(player.m_20148_())
                                || player.m_20310_(2)))
                .stream()
                .min(Comparator.comparingDouble(player::m_20280_));
        if (nearest.isEmpty()) {
            player.m_213846_(Component.m_237113_(
                    "No accessible Foreman is within 64 blocks."));
            return false;
        }
        return open(player, nearest.get());
    }


    /**
     * Checks run in order: access, then whether a job is in progress, then the catalog. The
     * catalog check must come before catalog.get(0) below, because that call needs at least one
     * blueprint.
     */
    public static boolean open(ServerPlayer player, ForemanEntity foreman) {
        if (!canAccess(player, foreman)) {
            player.m_213846_(Component.m_237113_(
                    "That Foreman is unavailable or out of range."));
            return false;
        }

        // Refuses while any saved job for this Foreman reports workerBusy, whoever owns that job.
        if (isAssignedActive(player, foreman)) {
            player.m_213846_(Component.m_237113_(
                    "Pause or finish this Foreman's active job before planning another build."));
            return false;
        }

        List<BlueprintDefinition> catalog = blueprintsFor(foreman);
        if (catalog.isEmpty()) {
            player.m_213846_(Component.m_237113_(
                    "No loaded blueprint matches the "
                            + foreman.specialty().id + " specialty."));
            return false;
        }

        // Uses the looked-at block itself, not the face neighbour; without a hit it falls back to
        // the Foreman's position.
        BlockPos initialManual = targetedBlock(player, false).orElse(foreman.m_20183_());
        // The stockpile is preselected only when the player passes m_20310_(2) and MaterialAccess
        // finds a container at that block.
        boolean targetStockpile = player.m_20310_(2)
                && MaterialAccess.container(player.m_284548_(), initialManual) != null;
        // Argument order matters here. The player's position becomes the manual anchor, while
        // initialManual becomes the stockpile position even when targetStockpile is false.
        // Material mode keeps the Foreman's own mode only for m_20310_(2) players; all others
        // start in SURVIVAL. The first blueprint in sorted order is selected.
        PlannerSession session = new PlannerSession(
                foreman.m_20148_(), catalog.get(0).id(),
                player.m_20310_(2)
                        ? foreman.workMode() : ForemanWorkMode.SURVIVAL,
                ForemanPlacementMode.AUTOMATIC,
                BlueprintRotation.NORTH, player.m_20183_(),
                targetStockpile, initialManual, 0);
        SESSIONS.put(player.m_20148_(), session);
        // The lambda captures this exact session and Foreman, so the menu works on the session
        // object even after it leaves SESSIONS.
        player.m_5893_(new SimpleMenuProvider(
                        (id, playerInventory, opener) ->
                                new PlannerMenu(id, playerInventory,
                                        session, foreman),
                        Component.m_237113_("Foreman Planner · "
                                + foreman.m_7755_().getString())));
        return true;
    }

    /**
     * All four conditions must hold: the Foreman passes m_6084_, is in the same level, is within
     * 64 blocks, and is owned by the player or the player passes m_20310_(2).
     */
    static boolean canAccess(ServerPlayer player, ForemanEntity foreman) {
        return foreman.m_6084_()
                && foreman.m_9236_() == player.m_9236_()
                && player.m_20280_(foreman) <= ACCESS_DISTANCE_SQUARED
                && (foreman.isOwnedBy(player.m_20148_())
                || player.m_20310_(2));
    }

    private static boolean isAssignedActive(ServerPlayer player, ForemanEntity foreman) {
        return ForemenSavedData.get(player.m_20194_()).allJobs().stream()
                .anyMatch(job -> job.foremanId().equals(foreman.m_20148_())
                        && job.workerBusy());
    }

    /**
     * Sorting by id string gives a stable order. handle and render each rebuild this list, so a
     * slot index maps to the same blueprint while BlueprintManager's contents stay the same.
     */
    private static List<BlueprintDefinition> blueprintsFor(ForemanEntity foreman) {
        return BlueprintManager.INSTANCE.all().stream()
                .filter(definition -> definition.specialty() == foreman.specialty())
                .sorted(Comparator.comparing(definition -> definition.id().toString()))
                .toList();
    }

    /**
     * Ray length is 64. With placement true it returns the block beside the hit face, which the
     * help text calls the air block beside the face. Otherwise it returns the hit block. A miss or
     * non-block hit gives empty.
     */
    private static Optional<BlockPos> targetedBlock(ServerPlayer player, boolean placement) {
        HitResult hit = player.m_19907_(64.0D, 1.0F, false);
        if (hit instanceof BlockHitResult blockHit
                && hit.m_6662_() == HitResult.Type.BLOCK) {
            return Optional.of(placement
                    ? blockHit.m_82425_().m_121945_(blockHit.m_82434_())
                    : blockHit.m_82425_());
        }
        return Optional.empty();
    }

    /**
     * Returns the first candidate whose whole compiled volume is empty, searched ring by ring
     * outward, so nearer rings win. Only Chebyshev ring order is kept; within a ring the order
     * follows the loop.
     */
    private static Optional<BlockPos> automaticAnchor(ServerPlayer player,
                                                      BlueprintDefinition definition,
                                                      BlueprintRotation rotation,
                                                      PlannerSession session) {
        ServerLevel level = player.m_284548_();
        // With a stockpile, the search centres on it so the build stays close to the materials.
        BlockPos origin = session.stockpileEnabled ? session.stockpile : player.m_20183_();
        // A survival stockpile limits the rings to 16 blocks; every other case searches up to 48.
        int radius = session.stockpileEnabled
                && session.materialMode == ForemanWorkMode.SURVIVAL ? 16 : AUTO_SEARCH_RADIUS;
        List<BlockPos> offsets = new ArrayList<>();
        offsets.add(BlockPos.f_121853_);
        // Each ring of radius r adds 2r offsets without repeating corners. For r=4 the top and
        // bottom rows give x=-4,0,4 twice (6), and the sides add only x=±4 at z=0 (2), making 8. A
        // 48 search visits 1+8·(1+…+12)=625 columns, a 25×25 grid. A 16 search visits 81.
        for (int candidateRadius = AUTO_SEARCH_STEP;
             candidateRadius <= radius; candidateRadius += AUTO_SEARCH_STEP) {
            for (int offset = -candidateRadius; offset <= candidateRadius;
                 offset += AUTO_SEARCH_STEP) {
                offsets.add(new BlockPos(offset, 0, -candidateRadius));
                offsets.add(new BlockPos(offset, 0, candidateRadius));
                if (Math.abs(offset) != candidateRadius) {
                    offsets.add(new BlockPos(-candidateRadius, 0, offset));
                    offsets.add(new BlockPos(candidateRadius, 0, offset));
                }
            }
        }

        for (BlockPos offset : offsets) {
            int x = origin.m_123341_() + offset.m_123341_();
            int z = origin.m_123343_() + offset.m_123343_();
            // Uses chunk coordinates x >> 4 and z >> 4 to skip columns in chunks that fail
            // m_7232_, which matches the player message about searching only loaded chunks.
            if (!level.m_7232_(x >> 4, z >> 4)) {
                continue;
            }

            // The anchor sits at the heightmap surface of the column, ignoring leaves, so y comes
            // from the terrain and not from the origin.
            int surface = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            BlockPos candidate = new BlockPos(x, surface, z);
            // In survival with a stockpile, the anchor must be within 16 blocks of it (256 = 16²),
            // counting height. A ring-16 corner is about 22.6 blocks away horizontally, so it is
            // skipped.
            if (session.stockpileEnabled
                    && session.materialMode == ForemanWorkMode.SURVIVAL
                    && candidate.m_123331_(session.stockpile) > 256.0D) {
                continue;
            }

            if (!safeTargetVolume(level, definition, candidate, rotation)) {
                continue;
            }

            return Optional.of(candidate);
        }
        return Optional.empty();
    }

    /**
     * Compiles the blueprint at the anchor with the rotation and rejects the anchor at the first
     * position that fails any level check. A position fails if it is rejected by m_151570_ or the
     * m_6857_ check, fails m_46805_, has a state that fails m_60795_, or holds a block entity. A
     * blueprint that compiles to nothing passes.
     */
    private static boolean safeTargetVolume(ServerLevel level,
                                            BlueprintDefinition definition,
                                            BlockPos anchor,
                                            BlueprintRotation rotation) {
        for (PlannedBlock planned : definition.compile(anchor, rotation)) {
            BlockPos pos = planned.position();
            if (level.m_151570_(pos)
                    || !level.m_6857_().m_61937_(pos)
                    || !level.m_46805_(pos)
                    || !level.m_8055_(pos).m_60795_()
                    || level.m_7702_(pos) != null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Formats as space-separated coordinates, for example (10, 64, -3) gives "10 64 -3".
     */
    private static String compact(BlockPos pos) {
        return pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_();
    }

    /**
     * Mutable planner state for one player. Only foremanId is fixed; page may go out of range
     * here, and render clamps it on every redraw.
     */
    private static final class PlannerSession {
        private final UUID foremanId;
        private ResourceLocation blueprintId;
        private ForemanWorkMode materialMode;
        private ForemanPlacementMode placementMode;
        private BlueprintRotation rotation;
        private BlockPos manualAnchor;
        private boolean stockpileEnabled;
        private BlockPos stockpile;
        private int page;

        private PlannerSession(UUID foremanId,
                               ResourceLocation blueprintId,
                               ForemanWorkMode materialMode,
                               ForemanPlacementMode placementMode,
                               BlueprintRotation rotation,
                               BlockPos manualAnchor,
                               boolean stockpileEnabled,
                               BlockPos stockpile,
                               int page) {
            this.foremanId = foremanId;
            this.blueprintId = blueprintId;
            this.materialMode = materialMode;
            this.placementMode = placementMode;
            this.rotation = rotation;
            this.manualAnchor = manualAnchor.m_7949_();
            this.stockpileEnabled = stockpileEnabled;
            this.stockpile = stockpile.m_7949_();
            this.page = page;
        }
    }

    /**
     * Backing container for the icons. m_7013_ refuses every stack, and m_6542_ reuses canAccess,
     * so the opening rules keep applying while the menu is open.
     */
    private static final class PlannerContainer extends SimpleContainer {
        private final ForemanEntity foreman;

        private PlannerContainer(ForemanEntity foreman) {
            super(27);
            this.foreman = foreman;
        }

        @Override
        public boolean m_6542_(Player player) {
            return player instanceof ServerPlayer serverPlayer
                    && canAccess(serverPlayer, foreman);
        }

        @Override
        public boolean m_7013_(int slot, ItemStack stack) {
            return false;
        }
    }

    /**
     * Three-row chest menu. The constructor calls render, so the icons exist before the first
     * click.
     */
    private static final class PlannerMenu extends ChestMenu {
        private final PlannerSession session;
        private final PlannerContainer planner;

        private PlannerMenu(int id, Inventory player, PlannerSession session, ForemanEntity foreman) {
            this(id, player, session, new PlannerContainer(foreman));
        }

        private PlannerMenu(int id,
                            Inventory player,
                            PlannerSession session,
                            PlannerContainer planner) {
            super(MenuType.f_39959_, id, player, planner, 3);
            this.session = session;
            this.planner = planner;
            render(player.f_35978_);
        }

        /**
         * Returns the empty stack for every slot, so this override never moves items between the
         * planner and the player inventory.
         */
        @Override
        public ItemStack m_7648_(Player player, int slot) {
            return ItemStack.f_41583_;
        }

        /**
         * Excludes every planner slot, leaving the normal behaviour only for the player's own
         * slots.
         */
        @Override
        public boolean m_5882_(ItemStack stack, Slot slot) {
            return slot.f_40218_ != planner && super.m_5882_(stack, slot);
        }

        /**
         * Indexes outside 0 to 26, including negative ones, go to the normal chest logic for the
         * player's inventory. Planner-slot clicks never reach super, so icons cannot be picked up,
         * and only a ServerPlayer gets a response.
         */
        @Override
        public void m_150399_(int slot,
                              int button,
                              ClickType type,
                              Player player) {
            if (slot < 0 || slot >= planner.m_6643_()) {
                super.m_150399_(slot, button, type, player);
                return;
            }

            if (player instanceof ServerPlayer serverPlayer) {
                handle(slot, serverPlayer);
            }
        }

        @Override
        public void m_6877_(Player player) {
            super.m_6877_(player);
            // The two-argument remove drops the entry only while it still maps to this session, so
            // a newer planner for the same player survives this close.
            SESSIONS.remove(player.m_20148_(), session);
            if (player instanceof ServerPlayer serverPlayer) {
                BlueprintPreviewService.clear(serverPlayer);
            }
        }

        /**
         * Re-validates access and the Foreman id on every click and closes the menu if either
         * fails. pageCount is the last page index: 15 blueprints give (14)/7 = 2, so pages 0 to 2;
         * 7 or fewer give 0.
         */
        private void handle(int slot, ServerPlayer player) {
            ForemanEntity foreman = planner.foreman;
            if (!canAccess(player, foreman) || !session.foremanId.equals(foreman.m_20148_())) {
                player.m_6915_();
                return;
            }
            List<BlueprintDefinition> catalog = blueprintsFor(foreman);
            int pageCount = Math.max(0, (catalog.size() - 1) / BLUEPRINTS_PER_PAGE);
            // A non-m_20310_(2) player who clicks Creative gets SURVIVAL, which is also written to
            // the Foreman right away, not just to the session.
            if (slot == 1 || slot == 2) {
                if (slot == 2 && !player.m_20310_(2)) {
                    session.materialMode = ForemanWorkMode.SURVIVAL;
                    foreman.setWorkMode(ForemanWorkMode.SURVIVAL);
                    player.m_213846_(Component.m_237113_(
                            "Creative-material Foremen are restricted to server operators."));
                } else {
                    session.materialMode = slot == 1
                            ? ForemanWorkMode.SURVIVAL : ForemanWorkMode.CREATIVE;
                    foreman.setWorkMode(session.materialMode);
                }
            } else if (slot == 3 || slot == 4) {
                session.placementMode = slot == 3
                        ? ForemanPlacementMode.AUTOMATIC
                        : ForemanPlacementMode.MANUAL;
            } else if (slot >= 5 && slot <= 8) {
                // Slots 5 to 8 map to BlueprintRotation constants 0 to 3 in declaration order.
                session.rotation = BlueprintRotation.values()[slot - 5];
            } else if (slot >= BLUEPRINT_FIRST_SLOT
                    && slot < BLUEPRINT_FIRST_SLOT + BLUEPRINTS_PER_PAGE) {
                // Page 1, slot 11 gives 1·7 + 11 − 9 = 9, the tenth catalog entry. Slots past the
                // end of the catalog do nothing.
                int index = session.page * BLUEPRINTS_PER_PAGE + slot - BLUEPRINT_FIRST_SLOT;
                if (index < catalog.size()) {
                    BlueprintDefinition selected = catalog.get(index);
                    // A blueprint whose required mods are not all loaded cannot be selected; the
                    // previous selection stays and the missing ids are listed.
                    List<String> missing = selected.requiredMods().stream()
                            .filter(id -> !ModList.get().isLoaded(id)).toList();
                    if (missing.isEmpty()) {
                        session.blueprintId = selected.id();
                    } else {
                        player.m_213846_(Component.m_237113_(
                                "Cannot select " + selected.displayName()
                                        + "; missing " + String.join(", ", missing)));
                    }
                }
            } else if (slot == 16) {
                session.page = Math.max(0, session.page - 1);
            } else if (slot == 17) {
                // Capped at pageCount here, while the lower bound is held by the Math.max above.
                session.page = Math.min(pageCount, session.page + 1);
            } else if (slot == 18) {
                // Both anchor buttons switch to MANUAL, so a chosen anchor is always the one that
                // gets used.
                session.placementMode = ForemanPlacementMode.MANUAL;
                session.manualAnchor = player.m_20183_().m_7949_();
            } else if (slot == 19) {
                Optional<BlockPos> target = targetedBlock(player, true);
                if (target.isPresent()) {
                    session.placementMode = ForemanPlacementMode.MANUAL;
                    session.manualAnchor = target.get().m_7949_();
                } else {
                    player.m_213846_(Component.m_237113_(
                            "Look at a block within 64 blocks first."));
                }
            } else if (slot == 20) {
                // Only the flag is cleared. The stored stockpile position stays and is shown again
                // if the player re-enables it.
                session.stockpileEnabled = false;
            } else if (slot == 21) {
                // Non-m_20310_(2) players are forced back to inventory-only, and the menu redraws
                // and returns early.
                if (!player.m_20310_(2)) {
                    player.m_213846_(Component.m_237113_(
                            "External stockpiles are operator-only until an owner-bound Foreman stockpile ships."));
                    session.stockpileEnabled = false;
                    render(player);
                    return;
                }
                // Uses the hit block itself, not the face neighbour, because the container must be
                // that block.
                Optional<BlockPos> target = targetedBlock(player, false);
                if (target.isEmpty()) {
                    player.m_213846_(Component.m_237113_(
                            "Look at an unlocked vanilla barrel or single chest within 64 blocks first."));
                } else if (MaterialAccess.container(player.m_284548_(), target.get()) == null) {
                    player.m_213846_(Component.m_237113_(
                            "The target must be a loaded, unlocked vanilla barrel or single chest."));
                } else {
                    session.stockpileEnabled = true;
                    session.stockpile = target.get().m_7949_();
                }
            } else if (slot == 22) {
                // Refresh below.
            } else if (slot == 23) {
                player.m_213846_(Component.m_237113_(
                        "Planner: choose a blueprint, materials, placement, rotation, and stockpile."));
                player.m_213846_(Component.m_237113_(
                        "Manual target uses the air block beside the face you are looking at."));
                player.m_213846_(Component.m_237113_(
                        "Automatic searches loaded nearby terrain for a completely empty target volume."));
            } else if (slot == 24) {
                // quote closes the menu itself, so no redraw follows.
                quote(player, foreman, catalog);
                return;
            } else if (slot == 25) {
                player.m_6915_();
                foreman.openInventory(player);
                return;
            } else if (slot == 26) {
                player.m_6915_();
                return;
            }
            // Every branch that stays open ends here: the menu redraws from the session, then
            // calls m_38946_.
            render(player);
            m_38946_();
        }

        /**
         * Looks the selection up again in the fresh catalog. If the blueprint is gone or no longer
         * matches the Foreman's specialty, it asks the player to select again.
         */
        private void quote(ServerPlayer player, ForemanEntity foreman, List<BlueprintDefinition> catalog) {
            BlueprintDefinition definition = catalog.stream()
                    .filter(candidate -> candidate.id().equals(session.blueprintId))
                    .findFirst().orElse(null);
            if (definition == null) {
                player.m_213846_(Component.m_237113_("Select a loaded blueprint first."));
                return;
            }

            BlockPos manual;
            // The automatic anchor is searched again now, so it can differ from the preview if the
            // terrain changed.
            if (session.placementMode == ForemanPlacementMode.AUTOMATIC) {
                Optional<BlockPos> automatic = automaticAnchor(
                        player, definition, session.rotation, session);
                if (automatic.isEmpty()) {
                    player.m_213846_(Component.m_237113_(
                            "No safe empty automatic site was found in loaded nearby chunks."));
                    return;
                }
                manual = automatic.get();
            } else {
                manual = session.manualAnchor;
            }

            // Without a stockpile, the anchor position is passed as the stockpile position.
            BlockPos stockpile = session.stockpileEnabled ? session.stockpile : manual;
            // Material mode is clamped again at quote time for non-m_20310_(2) players, whatever
            // the session held.
            if (!player.m_20310_(2)) {
                session.materialMode = ForemanWorkMode.SURVIVAL;
            }
            foreman.setWorkMode(session.materialMode);
            BlueprintPreviewService.clear(player);
            // Closing runs m_6877_ and removes the session from SESSIONS. The code below still
            // reads session.rotation safely, because this menu keeps its own reference.
            player.m_6915_();
            int createdJobId = ForemanCommands.quoteForPlanner(player.m_20203_(),
                    foreman, definition, manual, stockpile, session.rotation);
            // Only a positive id counts as a created job; only then does the job menu open.
            if (createdJobId > 0) {
                ForemanJobMenu.open(player);
            }
        }

        /**
         * Rebuilds every slot from scratch. The page is clamped to the current catalog, so if it
         * shrinks from 15 to 6 entries, page 2 becomes 0. selected is null when the stored id is
         * no longer listed.
         */
        private void render(Player player) {
            planner.m_6211_();
            ForemanEntity foreman = planner.foreman;
            List<BlueprintDefinition> catalog = blueprintsFor(foreman);
            // Math.max keeps pageCount at 0 even if the catalog is empty.
            int pageCount = Math.max(0, (catalog.size() - 1) / BLUEPRINTS_PER_PAGE);
            session.page = Math.max(0, Math.min(pageCount, session.page));
            BlueprintDefinition selected = catalog.stream()
                    .filter(candidate -> candidate.id().equals(session.blueprintId))
                    .findFirst().orElse(null);

            // Slot 0 summarises the Foreman, the current selection and how many of its 27
            // inventory slots are non-empty.
            planner.m_6836_(0, icon(Items.f_42614_,
                    "Foreman: " + foreman.m_7755_().getString(), ChatFormatting.GOLD,
                    selected == null ? "No blueprint selected" : selected.displayName(),
                    "Inventory slots in use: " + usedSlots(foreman.inventory()) + "/27"));
            planner.m_6836_(1, choice(Items.f_42009_, "Survival materials",
                    session.materialMode == ForemanWorkMode.SURVIVAL,
                    "Consumes carried items and optional stockpile items."));
            planner.m_6836_(2, choice(Items.f_42686_, "Creative materials",
                    session.materialMode == ForemanWorkMode.CREATIVE,
                    player.m_20310_(2)
                            ? "No item cost; all placement safety rules remain."
                            : "Server operators only. Survival players supply every block."));
            planner.m_6836_(3, choice(Items.f_42522_, "Automatic placement",
                    session.placementMode == ForemanPlacementMode.AUTOMATIC,
                    "Searches loaded nearby terrain for an empty site."));
            planner.m_6836_(4, choice(Items.f_151059_, "Manual placement",
                    session.placementMode == ForemanPlacementMode.MANUAL,
                    "Uses the selected current or targeted anchor."));
            BlueprintRotation[] rotations = BlueprintRotation.values();
            // Draws one button per rotation starting at slot 5, in the same order handle uses to
            // map slots back.
            for (int i = 0; i < rotations.length; i++) {
                planner.m_6836_(5 + i, choice(Items.f_42412_,
                        "Face " + rotations[i].id,
                        session.rotation == rotations[i],
                        "Rotates the approved blueprint around its anchor."));
            }

            // m_6211_ emptied the container above, so a short last page leaves its remaining
            // blueprint slots blank.
            int start = session.page * BLUEPRINTS_PER_PAGE;
            for (int i = 0; i < BLUEPRINTS_PER_PAGE; i++) {
                int catalogIndex = start + i;
                if (catalogIndex >= catalog.size()) {
                    break;
                }
                BlueprintDefinition definition = catalog.get(catalogIndex);
                List<String> missing = definition.requiredMods().stream()
                        .filter(id -> !ModList.get().isLoaded(id)).toList();
                Item icon = representativeItem(definition);
                // The lore shows the block count and hazard class, then either the id or the
                // missing mod ids.
                planner.m_6836_(BLUEPRINT_FIRST_SLOT + i,
                        choice(icon, definition.displayName(),
                                definition.id().equals(session.blueprintId),
                                definition.blocks().size() + " safe placements · "
                                        + definition.hazardClass().id,
                                missing.isEmpty() ? definition.id().toString()
                                        : "Missing: " + String.join(", ", missing)));
            }
            // Pages are shown 1-based, for example page 0 of pageCount 2 reads "Page 1/3". The
            // button turns DARK_GRAY at the first or last page.
            planner.m_6836_(16, icon(Items.f_42737_, "Previous blueprints",
                    session.page > 0 ? ChatFormatting.YELLOW : ChatFormatting.DARK_GRAY,
                    "Page " + (session.page + 1) + "/" + (pageCount + 1)));
            planner.m_6836_(17, icon(Items.f_42737_, "Next blueprints",
                    session.page < pageCount ? ChatFormatting.YELLOW : ChatFormatting.DARK_GRAY,
                    "Page " + (session.page + 1) + "/" + (pageCount + 1)));
            // Shows the player's position at render time, which may differ from the stored manual
            // anchor.
            planner.m_6836_(18, icon(Items.f_42680_, "Use my current position",
                    ChatFormatting.AQUA,
                    "Sets manual anchor to " + compact(player.m_20183_())));
            planner.m_6836_(19, icon(Items.f_42793_, "Use targeted face",
                    ChatFormatting.AQUA,
                    "Sets manual anchor beside the block face in your crosshair.",
                    "Current manual anchor: " + compact(session.manualAnchor)));
            planner.m_6836_(20, choice(Items.f_151058_, "Foreman inventory only",
                    !session.stockpileEnabled,
                    "Survival quote succeeds when carried inventory is complete."));
            planner.m_6836_(21, choice(Items.f_42768_, "Use targeted stockpile",
                    session.stockpileEnabled,
                    session.stockpileEnabled
                            ? "Selected: " + compact(session.stockpile)
                            : "Look at a loaded barrel or chest, then click."));
            planner.m_6836_(22, icon(Items.f_42524_, "Refresh planner",
                    ChatFormatting.YELLOW, "Rechecks current selections and installed blueprint data."));
            planner.m_6836_(23, icon(Items.f_42750_, "Planner help",
                    ChatFormatting.YELLOW, "Explains automatic/manual placement in chat."));
            planner.m_6836_(24, icon(Items.f_42304_, "Create safe quote",
                    ChatFormatting.GREEN, "Does not change the world.",
                    "The GUI opens the job review and start controls afterward."));
            planner.m_6836_(25, icon(Items.f_42519_, "Open Foreman inventory",
                    ChatFormatting.GOLD, "Deposit or retrieve survival materials."));
            planner.m_6836_(26, icon(Items.f_42127_, "Close planner",
                    ChatFormatting.RED, "No selection changes the world until a quote is started."));
            // Container changes are marked first, then the preview is updated, for server players
            // only.
            planner.m_6596_();
            if (player instanceof ServerPlayer serverPlayer) {
                syncPreview(serverPlayer, selected);
            }
        }

        /**
         * Clears the preview when nothing valid is selected. In automatic mode it reruns the full
         * search, so each redraw can compile the blueprint for up to 625 columns. If no site is
         * found, the preview is cleared rather than left stale.
         */
        private void syncPreview(ServerPlayer player, BlueprintDefinition selected) {
            if (selected == null
                    || selected.requiredMods().stream()
                    .anyMatch(id -> !ModList.get().isLoaded(id))) {
                BlueprintPreviewService.clear(player);
                return;
            }
            BlockPos anchor;
            if (session.placementMode == ForemanPlacementMode.AUTOMATIC) {
                Optional<BlockPos> automatic = automaticAnchor(
                        player, selected, session.rotation, session);
                if (automatic.isEmpty()) {
                    BlueprintPreviewService.clear(player);
                    return;
                }
                anchor = automatic.get();
            } else {
                anchor = session.manualAnchor;
            }
            BlueprintPreviewService.show(player, selected, anchor, session.rotation);
        }

        /**
         * Counts slots whose stack fails m_41619_, over the container's own size.
         */
        private static int usedSlots(Container container) {
            int count = 0;
            for (int i = 0; i < container.m_6643_(); i++) {
                if (!container.m_8020_(i).m_41619_()) {
                    count++;
                }
            }
            return count;
        }

        /**
         * Uses the item of the first listed block when the registry resolves it and it is not
         * Items.f_41852_; otherwise it uses Items.f_42676_.
         */
        private static Item representativeItem(BlueprintDefinition definition) {
            if (!definition.blocks().isEmpty()) {
                Block block = ForgeRegistries.BLOCKS.getValue(
                        definition.blocks().get(0).blockId());
                if (block != null && block.m_5456_() != Items.f_41852_) {
                    return block.m_5456_();
                }
            }
            return Items.f_42676_;
        }

        /**
         * A prefix and colour mark the chosen option: green "Selected · " or white "Choose · ".
         */
        private static ItemStack choice(Item item, String name,
                                        boolean selected,
                                        String... lore) {
            return icon(item, (selected ? "Selected · " : "Choose · ") + name,
                    selected ? ChatFormatting.GREEN : ChatFormatting.WHITE, lore);
        }

        /**
         * Sets a coloured custom name. Each lore string becomes gray text, serialized through
         * Component.Serializer into a string tag in the display tag's Lore list; with no lore, no
         * display tag is written.
         */
        private static ItemStack icon(Item item, String name,
                                      ChatFormatting color,
                                      String... lore) {
            ItemStack stack = new ItemStack(item);
            stack.m_41714_(Component.m_237113_(name).m_130940_(color));
            if (lore.length > 0) {
                ListTag text = new ListTag();
                for (String line : lore) {
                    text.add(StringTag.m_129297_(Component.Serializer.m_130703_(
                            Component.m_237113_(line).m_130940_(ChatFormatting.GRAY))));
                }
                stack.m_41698_("display").m_128365_("Lore", text);
            }
            return stack;
        }
    }
}
