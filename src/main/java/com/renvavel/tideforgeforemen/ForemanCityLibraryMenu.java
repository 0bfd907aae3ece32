/*
 * Builds a server-side chest-style menu of 27 icon slots through which a player browses blueprint
 * plans, mod knowledge entries and their own settlement proposals, filtered by build category and
 * paged seven at a time. Clicks on the top container never move items. handle turns the slot index
 * into a change of the shared LibrarySession, an action or a switch to another menu. render then
 * clears and refills every slot from that session and syncs the blueprint preview. Drafting stores
 * a proposal in SettlementPlansSavedData after a chain of checks, and approving rechecks the site
 * and asks ForemanCommands for a quote before removing it; entry lists are rebuilt from the
 * managers on each render and click rather than cached.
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
import net.minecraftforge.registries.ForgeRegistries;

public final class ForemanCityLibraryMenu {
    /**
     * First of the seven entry slots; with ENTRIES_PER_PAGE the shelf covers slots 9 through 15,
     * which is why the page buttons sit at 16 and 17.
     */
    private static final int FIRST_ENTRY_SLOT = 9;
    /**
     * Entries per page and also the stride for page offsets, so page 2 starts at list index 14.
     */
    private static final int ENTRIES_PER_PAGE = 7;
    /**
     * Sessions keyed by the player's m_20148_ value. open stores one and the menu's close handler
     * removes it; the menu holds a reference to the same object, so both see every mutation.
     */
    private static final Map<UUID, LibrarySession> SESSIONS = new HashMap<>();

    /**
     * Ordinal order matters: handle maps slots 18, 19 and 20 to values()[0], [1] and [2], and
     * render draws those buttons in the same order, so reordering the constants swaps what the
     * buttons do.
     */
    private enum ScreenMode { LIBRARY, RESEARCH, PROPOSALS }

    private ForemanCityLibraryMenu() {
    }

    /**
     * Creates a fresh session for each opening, starting in LIBRARY mode on the ALL filter at page
     * 0. The initial plan is the first entry of the same ALL-category ordering the shelf shows, or
     * null when no blueprints exist. The foreman key is null when no foreman is passed, so
     * selectedForeman later returns null. Putting the session under the player's key replaces any
     * older one.
     */
    public static void open(ServerPlayer player, ForemanEntity selectedForeman) {
        ResourceLocation initialPlan = blueprints(BuildCategory.ALL, player).stream().findFirst()
                .map(BlueprintDefinition::id)
                .orElse(null);
        LibrarySession session = new LibrarySession(selectedForeman == null ? null : selectedForeman.m_20148_(),
                ScreenMode.LIBRARY, BuildCategory.ALL, initialPlan, null, 0);
        SESSIONS.put(player.m_20148_(), session);
        // The provider lambda captures the session object itself, so the menu mutates the instance
        // stored in SESSIONS.
        player.m_5893_(new SimpleMenuProvider(
                (id, inventory, menuPlayer) -> new LibraryMenu(id, inventory, session),
                Component.m_237113_("Foremen City Library")
        ));
    }

    /**
     * Returns a category's blueprints in display order. With no observer the order is fixed:
     * category id, then blueprint id text. With an observer, ordering is delegated to
     * ProceduralBuildingCatalog.recommended, fed with the biome key at the observer's position,
     * that position's m_123342_ value and the level's m_7328_ value, so its inputs change as the
     * player moves.
     */
    private static List<BlueprintDefinition> blueprints(BuildCategory category, ServerPlayer observer) {
        List<BlueprintDefinition> filtered = BlueprintManager.INSTANCE.all().stream()
                .filter(definition -> category.includes(definition.category()))
                .toList();
        if (observer == null) {
            return filtered.stream().sorted(Comparator
                    .comparing((BlueprintDefinition definition) -> definition.category().id)
                    .thenComparing(definition -> definition.id().toString())).toList();
        }
        BlockPos origin = observer.m_20183_();
        // A biome holder without a key falls back to minecraft:plains instead of leaving the
        // recommendation without a biome.
        ResourceLocation biome = observer.m_284548_().m_204166_(origin)
                .m_203543_()
                .map(key -> key.m_135782_())
                .orElse(new ResourceLocation("minecraft", "plains"));
        return ProceduralBuildingCatalog.recommended(filtered, biome, origin.m_123342_(),
                observer.m_284548_().m_7328_());
    }

    /**
     * Entries match by mapping their specialty to a category and are sorted by mod id, then entry
     * id, independent of any player, so research indexes stay stable between render and click.
     */
    private static List<KnowledgeEntry> knowledge(BuildCategory category) {
        return KnowledgeManager.INSTANCE.all().stream()
                .filter(entry -> category.includes(BuildCategory.forSpecialty(entry.specialty())))
                .sorted(Comparator.comparing(KnowledgeEntry::modId)
                        .thenComparing(entry -> entry.id().toString()))
                .toList();
    }

    /**
     * Lists only the player's own proposals. A proposal whose blueprint id no longer resolves is
     * dropped under every filter, because the lookup defaults to false.
     */
    private static List<SettlementProposal> proposals(ServerPlayer player, BuildCategory category) {
        var data = SettlementPlansSavedData.get(player.m_20194_());
        return data.forOwner(player.m_20148_()).stream().filter(proposal -> BlueprintManager.INSTANCE
                .get(proposal.blueprintId())
                .map(definition -> category.includes(definition.category()))
                .orElse(false))
                .toList();
    }

    /**
     * Gate for any foreman the menu acts on. It must be non-null, pass m_6084_ and share the
     * player's level. The m_20280_ value must not exceed 64 squared, 4096. It must also be owned
     * by the player, or the player must pass m_20310_(2). Callers apply it on every lookup, so a
     * foreman that later fails any test becomes unavailable mid-session.
     */
    private static boolean canUse(ServerPlayer player, ForemanEntity foreman) {
        return foreman != null
                && foreman.m_6084_()
                && foreman.m_9236_() == player.m_9236_()
                && player.m_20280_(foreman) <= 64.0D * 64.0D
                && (foreman.isOwnedBy(player.m_20148_()) || player.m_20310_(2));
    }

    /**
     * Mutable per-opening state shared by handle, render and the action methods. blueprintId and
     * proposalId keep selections across page and mode changes, and page is only clamped inside
     * render.
     */
    private static final class LibrarySession {
        private UUID foremanId;
        private ScreenMode mode;
        private BuildCategory category;
        private ResourceLocation blueprintId;
        private UUID proposalId;
        private int page;

        private LibrarySession(UUID foremanId, ScreenMode mode, BuildCategory category,
                ResourceLocation blueprintId, UUID proposalId, int page) {
            this.foremanId = foremanId;
            this.mode = mode;
            this.category = category;
            this.blueprintId = blueprintId;
            this.proposalId = proposalId;
            this.page = page;
        }
    }

    /**
     * Twenty-seven slots, matching the three nine-slot rows ChestMenu is constructed with below.
     */
    private static final class LibraryContainer extends SimpleContainer {
        private LibraryContainer() { super(27); }

        @Override
        public boolean m_6542_(Player player) {
            // The container stays valid for as long as m_6084_ holds for the player.
            return player.m_6084_();
        }

        @Override
        public boolean m_7013_(int slot, ItemStack stack) {
            // Rejects every stack for every slot, so nothing can be inserted into the library
            // container.
            return false;
        }
    }

    /**
     * Chest-style menu whose first 27 slot indices are the library icons; clicks on higher indices
     * are passed to ChestMenu unchanged.
     */
    private static final class LibraryMenu extends ChestMenu {
        private final LibrarySession session;
        private final LibraryContainer library;

        /**
         * Delegating constructor, so one LibraryContainer is both handed to ChestMenu and kept in
         * the library field for rendering and slot checks.
         */
        private LibraryMenu(int id, Inventory inventory, LibrarySession session) {
            this(id, inventory, session, new LibraryContainer());
        }

        private LibraryMenu(int id, Inventory inventory, LibrarySession session,
                LibraryContainer library) {
            super(MenuType.f_39959_, id, inventory, library, 3);
            this.session = session;
            this.library = library;
            // Renders once at construction with inventory.f_35978_ as the viewer; render clears
            // the slots and stops early unless that value is a ServerPlayer.
            render(inventory.f_35978_);
        }

        @Override
        public ItemStack m_7648_(Player player, int index) {
            // Returns the constant ItemStack.f_41583_ for every index, ignoring what the slot
            // holds.
            return ItemStack.f_41583_;
        }

        @Override
        public boolean m_5882_(ItemStack stack, Slot slot) {
            // False for any library slot; other slots keep ChestMenu's rule.
            return slot.f_40218_ != library && super.m_5882_(stack, slot);
        }

        @Override
        public void m_150399_(int slotIndex, int button, ClickType action, Player player) {
            // Indices 0 to 26 are the library: on the server they become actions, and on either
            // side the method returns here so default slot handling never runs on icons. Negative
            // and larger indices go to ChestMenu.
            if (slotIndex >= 0 && slotIndex < library.m_6643_()) {
                if (player instanceof ServerPlayer serverPlayer) handle(slotIndex, serverPlayer);
                return;
            }
            super.m_150399_(slotIndex, button, action, player);
        }

        @Override
        public void m_6877_(Player player) {
            super.m_6877_(player);
            // Map.remove with the session as value deletes the entry only if it still points at
            // this menu's session, so closing an old menu after a newer open keeps the new
            // session. The preview is then cleared so it does not outlive the menu.
            SESSIONS.remove(player.m_20148_(), session);
            if (player instanceof ServerPlayer serverPlayer) BlueprintPreviewService.clear(serverPlayer);
        }

        /**
         * Dispatches a library slot. Slots 1 to the category count pick a filter, 8 is the gadget
         * handoff, 9-15 pick an entry, 16 and 17 page, 18-20 switch mode, 21-23 act on the
         * selection and 24-26 lead to other menus. Filter and mode changes reset page to 0. Slot
         * 22 and slots 24-26 return before the final re-render; every other slot, including 0,
         * re-renders and calls m_38946_.
         */
        private void handle(int slot, ServerPlayer player) {
            // Tested before slot 8, so an eighth category constant would take over the handoff
            // slot.
            if (slot >= 1 && slot <= BuildCategory.values().length) {
                session.category = BuildCategory.values()[slot - 1];
                session.page = 0;
            } else if (slot == 8) {
                buildingGadgetsHandoff(player);
            } else if (slot >= FIRST_ENTRY_SLOT && slot < FIRST_ENTRY_SLOT + ENTRIES_PER_PAGE) {
                // Converts the slot to an absolute list index: page 2, slot 11 gives 2 * 7 + 11 -
                // 9 = 16.
                selectEntry(player, session.page * ENTRIES_PER_PAGE + slot - FIRST_ENTRY_SLOT);
            } else if (slot == 16) { session.page = Math.max(0, session.page - 1);
            } else if (slot == 17) { session.page++;
            } else if (slot == 18 || slot == 19 || slot == 20) {
                // Slots 18, 19 and 20 index ScreenMode.values() directly, giving LIBRARY, RESEARCH
                // and PROPOSALS.
                session.mode = ScreenMode.values()[slot - 18]; session.page = 0;
            } else if (slot == 21) draftSelected(player); else if (slot == 22) {
                // Returns without re-rendering, whether or not approval succeeded.
                approveSelected(player); return;
            }
            else if (slot == 23) dismissSelected(player); else if (slot == 24) {
                player.m_6915_(); ForemanJobMenu.open(player); return;
            } else if (slot == 25) {
                // selectedForeman runs after m_6915_ but still reads this menu's session, so the
                // programs menu gets the foreman only if it passes canUse at that moment.
                player.m_6915_(); ForemanWorldProgramsMenu.open(player, selectedForeman(player)); return;
            } else if (slot == 26) {
                player.m_6915_(); ForemanManagementMenu.open(player); return;
            }
            // Render runs before m_38946_ and clamps the page, so a Next click past the last page
            // settles back on the last page.
            render(player); m_38946_();
        }

        /**
         * Resolves an absolute index against a freshly built list for the current mode and filter;
         * an index past the end, as on a partly filled last page, does nothing. LIBRARY and
         * PROPOSALS record the pick in the session, while RESEARCH only sends the entry's text to
         * chat.
         */
        private void selectEntry(ServerPlayer player, int absolute) {
            if (session.mode == ScreenMode.LIBRARY) {
                List<BlueprintDefinition> entries = blueprints(session.category, player);
                if (absolute < entries.size()) session.blueprintId = entries.get(absolute).id();
            } else if (session.mode == ScreenMode.RESEARCH) {
                List<KnowledgeEntry> entries = knowledge(session.category);
                if (absolute < entries.size()) describeKnowledge(player, entries.get(absolute));
            } else {
                List<SettlementProposal> entries = proposals(player, session.category);
                if (absolute < entries.size()) session.proposalId = entries.get(absolute).id();
            }
        }

        /**
         * Re-resolves the session's foreman by key with m_8791_ in the player's current level on
         * every call. It returns null when the key is unset, the entity is not a ForemanEntity or
         * canUse fails.
         */
        private ForemanEntity selectedForeman(ServerPlayer player) {
            if (session.foremanId == null) return null;
            return player.m_284548_().m_8791_(session.foremanId) instanceof ForemanEntity foreman
                    && canUse(player, foreman) ? foreman : null;
        }

        /**
         * Turns the selected plan into a stored proposal without touching blocks. Checks run in
         * order and each failure sends one chat message and stops. A plan must be selected in
         * LIBRARY mode, the foreman must be available, and its specialty must equal the plan's.
         * The plan must also be autonomousSafe, every required mod must be loaded, an anchor must
         * be found, and the saved data must accept the proposal.
         */
        private void draftSelected(ServerPlayer player) {
            BlueprintDefinition selectedPlan = session.blueprintId == null ? null
                    : BlueprintManager.INSTANCE.get(session.blueprintId).orElse(null);
            // Resolved up front but only tested after the plan check, so a missing plan is
            // reported before a missing foreman.
            ForemanEntity foreman = selectedForeman(player);
            if (session.mode != ScreenMode.LIBRARY || selectedPlan == null) {
                player.m_213846_(Component.m_237113_("Choose a plan on the Library shelf first."));
                return;
            }
            if (foreman == null) {
                player.m_213846_(Component.m_237113_("Select an owned nearby Foreman in the ledger first."));
                return;
            }
            if (foreman.specialty() != selectedPlan.specialty()) {
                player.m_213846_(Component.m_237113_("This plan needs a "
                        + selectedPlan.specialty().displayName + "."));
                return;
            }
            if (!selectedPlan.autonomousSafe()) {
                player.m_213846_(Component.m_237113_("Hazardous, defense, reactor, weapon, and launch plans "
                        + "stay in the specialist planner and require direct review. "
                        + "The city crew will not draft them autonomously."));
                return;
            }
            // Collects every missing mod, so the message lists all of them rather than the first.
            List<String> missingMods = selectedPlan.requiredMods().stream()
                    .filter(modId -> !ModList.get().isLoaded(modId))
                    .toList();
            if (!missingMods.isEmpty()) {
                player.m_213846_(Component.m_237113_("Missing required mods: "
                        + String.join(", ", missingMods)));
                return;
            }
            // Searches around the player's position with rotation NORTH and 48 as the bound; the
            // proposal stores the same rotation, so approval rechecks the same footprint.
            Optional<BlockPos> anchor = SettlementPlanningCoordinator.findSafeAnchor(
                    player.m_284548_(), selectedPlan, player.m_20183_(), BlueprintRotation.NORTH, 48);
            if (anchor.isEmpty()) {
                player.m_213846_(Component.m_237113_("The crew found no completely empty site in loaded nearby terrain."));
                return;
            }
            // The proposal gets a new random id and records the owner, the foreman's key, the
            // plan, the dimension key, the anchor, the rotation and the level's m_46467_ value,
            // plus a rationale naming the foreman.
            SettlementProposal proposal = new SettlementProposal(UUID.randomUUID(), player.m_20148_(),
                    foreman.m_20148_(), selectedPlan.id(), player.m_284548_().m_46472_().m_135782_(),
                    anchor.get(), BlueprintRotation.NORTH, player.m_284548_().m_46467_(), false,
                    "Requested from the city library; surveyed by " + foreman.m_7755_().getString() + ".");
            // A false result from add is reported as a full queue and leaves the session
            // unchanged.
            if (!SettlementPlansSavedData.get(player.m_20194_()).add(proposal)) {
                player.m_213846_(Component.m_237113_("Your proposal queue is full; dismiss an older draft first."));
                return;
            }
            // On success the menu switches to the proposal queue with the new proposal selected,
            // so the next render shows its preview through syncProposalPreview.
            session.proposalId = proposal.id();
            session.mode = ScreenMode.PROPOSALS;
            session.page = 0;
            player.m_213846_(Component.m_237113_("Safe proposal queued at "
                    + compact(anchor.get()) + ". No blocks were changed."));
        }

        /**
         * Turns an owned proposal into a quote. It needs PROPOSALS mode and a proposal owned by
         * the player. The proposal's dimension must match the player's level, its foreman must
         * pass canUse, and its blueprint must still exist and be autonomousSafe. The stored volume
         * must still be safe. Only a positive quote removes the proposal, notifies
         * CulturePlotService and moves the player to the job menu.
         */
        private void approveSelected(ServerPlayer player) {
            SettlementProposal proposal = selectedProposal(player);
            if (session.mode != ScreenMode.PROPOSALS || proposal == null) {
                player.m_213846_(Component.m_237113_("Select a proposal from the queue first."));
                return;
            }
            if (!proposal.dimension().equals(player.m_284548_().m_46472_().m_135782_())) {
                player.m_213846_(Component.m_237113_("Travel to " + proposal.dimension()
                        + " to review and approve this site."));
                // Cleared here, matching what syncProposalPreview does for proposals in another
                // dimension, because handle skips the re-render after this method.
                BlueprintPreviewService.clear(player);
                return;
            }
            // Uses the foreman stored in the proposal, not the one chosen in the session.
            ForemanEntity foreman = proposalForeman(player, proposal);
            BlueprintDefinition selectedPlan = BlueprintManager.INSTANCE.get(proposal.blueprintId()).orElse(null);
            if (foreman == null || selectedPlan == null || !selectedPlan.autonomousSafe()) {
                player.m_213846_(Component.m_237113_("That proposal is no longer safe or its "
                        + "Foreman is unavailable. It was not approved."));
                return;
            }
            // Rechecks the exact anchor and rotation stored at draft time, since the site may have
            // changed after the survey.
            if (!SettlementPlanningCoordinator.safeTargetVolume(player.m_284548_(), selectedPlan,
                    proposal.anchor(), proposal.rotation())) {
                player.m_213846_(Component.m_237113_("The proposed site changed or is no longer "
                        + "empty. Dismiss it and request a new survey."));
                return;
            }
            // User approval of the safety-checked proposal creates a real, quoted job, but never starts it.
            foreman.setWorkMode(ForemanWorkMode.SURVIVAL);
            // Runs after the work-mode change, so the quote is made with the foreman in SURVIVAL
            // mode.
            int cost = ForemanCommands.quoteForPlanner(player.m_20203_(), foreman, selectedPlan,
                    proposal.anchor(), proposal.anchor(), proposal.rotation());
            // A cost of zero or less ends here: the proposal stays queued and the menu stays open
            // without a re-render.
            if (cost <= 0) return;
            // The culture service is notified before the proposal leaves the saved data.
            CulturePlotService.onProposalQuoted(player.m_20194_(), proposal.id());
            SettlementPlansSavedData.get(player.m_20194_()).remove(player.m_20148_(), proposal.id());
            BlueprintPreviewService.clear(player);
            player.m_6915_();
            ForemanJobMenu.open(player);
        }

        /**
         * Looks up the proposal's foreman by key in the player's current level and applies canUse,
         * returning null otherwise.
         */
        private ForemanEntity proposalForeman(ServerPlayer player, SettlementProposal proposal) {
            if (player.m_284548_().m_8791_(proposal.foremanId()) instanceof ForemanEntity foreman
                    && canUse(player, foreman)) {
                return foreman;
            }
            return null;
        }

        /**
         * Returns the session's proposal only while it still exists and belongs to this player, so
         * an id left behind after removal resolves to null.
         */
        private SettlementProposal selectedProposal(ServerPlayer player) {
            if (session.proposalId == null) return null;
            return SettlementPlansSavedData.get(player.m_20194_()).proposal(session.proposalId)
                .filter(proposal -> proposal.ownerId().equals(player.m_20148_()))
                .orElse(null);
        }

        /**
         * Only a successful removal notifies CulturePlotService. The selection and preview are
         * cleared and the confirmation is sent either way.
         */
        private void dismissSelected(ServerPlayer player) {
            SettlementProposal proposal = selectedProposal(player);
            if (session.mode != ScreenMode.PROPOSALS || proposal == null) {
                player.m_213846_(Component.m_237113_("Select a proposal from the queue first."));
                return;
            }
            if (SettlementPlansSavedData.get(player.m_20194_())
                    .remove(player.m_20148_(), proposal.id())) {
                CulturePlotService.onProposalDismissed(player.m_20194_(), proposal.id());
            }
            session.proposalId = null;
            BlueprintPreviewService.clear(player);
            player.m_213846_(Component.m_237113_("Proposal dismissed; the world was unchanged."));
        }

        private void describeKnowledge(ServerPlayer player, KnowledgeEntry entry) {
            // Sends a gold title with the mod id, then the summary, one yellow line per warning,
            // and a manual line only when one is set.
            player.m_213846_(Component.m_237113_(entry.title() + " · " + entry.modId())
                    .m_130940_(ChatFormatting.GOLD));
            player.m_213846_(Component.m_237113_(entry.summary()));
            for (String warning : entry.warnings()) {
                player.m_213846_(Component.m_237113_("Safety: " + warning)
                        .m_130940_(ChatFormatting.YELLOW));
            }
            if (entry.manual() != null) {
                player.m_213846_(Component.m_237113_("Manual reference: " + entry.manual()));
            }
        }

        /**
         * Sends four fixed chat lines describing the library's filters, research shelf, proposals
         * and autonomous limits.
         */
        private void sendHelp(ServerPlayer player) {
            player.m_213846_(Component.m_237113_("City Library: filter plans by civic, survival, industry, security, science, or space."));
            player.m_213846_(Component.m_237113_("Research shows installed-mod knowledge and safety warnings. Click a card for its full summary."));
            player.m_213846_(Component.m_237113_("Proposals are surveys only. Approval creates a survival quote; starting still needs confirmation."));
            player.m_213846_(Component.m_237113_("Autonomous crews never propose or activate reactors, weapons, force fields, rockets, or powered machines."));
        }

        /**
         * Rebuilds all 27 slots from the session. Clearing first matters because renderEntries
         * stops at the end of its list, so a short page would otherwise keep icons from the
         * previous one. Non-server viewers get only the cleared container. The page clamp must
         * precede renderEntries, which uses session.page as its offset, and m_6596_ runs after
         * every slot is set.
         */
        private void render(Player viewer) {
            library.m_6211_();
            if (!(viewer instanceof ServerPlayer player)) return;
            ForemanEntity foreman = selectedForeman(player);
            library.m_6836_(0, icon(Items.f_41997_, "City Library · " + modeName(session.mode),
                    ChatFormatting.GOLD, session.category.displayName,
                    "590 physical plans · biome-matched choices appear first",
                    foreman == null ? "No available Foreman selected" : "Crew: " + foreman.m_7755_().getString()));
            // Category buttons fill slots 1 onward in enum order, matching the slot - 1 lookup in
            // handle.
            for (int index = 0; index < BuildCategory.values().length; index++) {
                BuildCategory category = BuildCategory.values()[index];
                library.m_6836_(1 + index, choice(categoryIcon(category), category.displayName,
                        session.category == category, "Filter library, research, and proposals."));
            }
            // heldBuildingGadget is evaluated up to three times; the icon and title depend on
            // whether a recognized item is held, while the title colour depends only on whether
            // the mod is loaded.
            library.m_6836_(8, icon(heldBuildingGadget(player) == null ? Items.f_42774_ : Items.f_42385_,
                    heldBuildingGadget(player) == null ? "Building Gadgets 2 handoff"
                            : "Recognized · " + heldBuildingGadget(player).m_41786_().getString(),
                    ModList.get().isLoaded("buildinggadgets2") ? ChatFormatting.AQUA : ChatFormatting.DARK_GRAY,
                    "Uses the installed mod's native Copy-Paste hologram and Template Manager.",
                    "Foremen do not duplicate its renderer or import arbitrary block-entity data.",
                    "Hold a Copy Paste Gadget or Template, then click for the workflow."));
            // Highest zero-based page index. Integer division truncates toward zero, so an empty
            // list gives (0 - 1) / 7 = 0, one page; 15 entries give 14 / 7 = 2, shown as Page 1/3
            // to 3/3.
            int pageCount = Math.max(0, (entryCount(player) - 1) / ENTRIES_PER_PAGE);
            // Written back, so the next click's index arithmetic uses the clamped page.
            session.page = Math.max(0, Math.min(pageCount, session.page));
            renderEntries(player);
            // The colours only signal whether paging is possible; handle acts on the click
            // regardless.
            library.m_6836_(16, icon(Items.f_42737_, "Previous page",
                    session.page > 0 ? ChatFormatting.YELLOW : ChatFormatting.DARK_GRAY,
                    "Page " + (session.page + 1) + "/" + (pageCount + 1)));
            library.m_6836_(17, icon(Items.f_42737_, "Next page",
                    session.page < pageCount ? ChatFormatting.YELLOW : ChatFormatting.DARK_GRAY,
                    "Page " + (session.page + 1) + "/" + (pageCount + 1)));
            library.m_6836_(18, modeChoice(Items.f_42676_, "Plan library", session.mode == ScreenMode.LIBRARY));
            library.m_6836_(19, modeChoice(Items.f_42750_, "Mod research", session.mode == ScreenMode.RESEARCH));
            library.m_6836_(20, modeChoice(Items.f_42614_, "Proposal queue", session.mode == ScreenMode.PROPOSALS));
            // Action buttons are greyed outside the mode their method requires, and each method
            // repeats the mode check and answers with a chat message.
            library.m_6836_(21, icon(Items.f_42522_, "Ask crew to survey selected plan",
                    session.mode == ScreenMode.LIBRARY ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY,
                    "Ordinary, unpowered shells only.", "Adds a proposal; places no blocks."));
            library.m_6836_(22, icon(Items.f_42304_, "Approve proposal to safe quote",
                    session.mode == ScreenMode.PROPOSALS ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY,
                    "Rechecks the empty site and creates a survival quote.",
                    "A separate two-click job start is still required."));
            library.m_6836_(23, icon(Items.f_42313_, "Dismiss selected proposal",
                    session.mode == ScreenMode.PROPOSALS ? ChatFormatting.RED : ChatFormatting.DARK_GRAY,
                    "Removes the plan only; changes no blocks."));
            library.m_6836_(24, icon(Items.f_42524_, "Manage build jobs", ChatFormatting.GOLD,
                    "Review quotes, confirmations, progress, cancellation, and revert."));
            library.m_6836_(25, icon(Items.f_186364_, "Factions, builds & architecture",
                    ChatFormatting.GOLD, "Browse nine faction programs, researched mod combinations,",
                    "and culture-aware building styles without changing the world."));
            library.m_6836_(26, icon(Items.f_42127_, "Back to Foreman ledger", ChatFormatting.RED,
                    "Returns to crew selection."));
            library.m_6596_();
            syncProposalPreview(player);
        }

        /**
         * Shows the preview only for an owned, selected proposal in PROPOSALS mode whose dimension
         * matches the player's level and whose blueprint still resolves. Every other case clears
         * it, so leaving the queue removes the preview on the next render.
         */
        private void syncProposalPreview(ServerPlayer player) {
            SettlementProposal proposal = selectedProposal(player);
            if (session.mode != ScreenMode.PROPOSALS || proposal == null
                    || !proposal.dimension().equals(player.m_284548_().m_46472_().m_135782_())) {
                BlueprintPreviewService.clear(player);
                return;
            }
            BlueprintDefinition definition = BlueprintManager.INSTANCE.get(proposal.blueprintId()).orElse(null);
            if (definition == null) BlueprintPreviewService.clear(player);
            else BlueprintPreviewService.show(player, definition, proposal.anchor(), proposal.rotation());
        }

        /**
         * Sends guidance only: it reads the held item but changes neither the item nor the world.
         */
        private void buildingGadgetsHandoff(ServerPlayer player) {
            if (!ModList.get().isLoaded("buildinggadgets2")) {
                player.m_213846_(Component.m_237113_("Building Gadgets 2 is not installed."));
                return;
            }
            ItemStack held = heldBuildingGadget(player);
            player.m_213846_(Component.m_237113_("Building Gadgets 2 native handoff").m_130940_(ChatFormatting.GOLD));
            if (held != null) {
                player.m_213846_(Component.m_237113_("Recognized in hand: " + held.m_41786_().getString()));
            } else {
                player.m_213846_(Component.m_237113_(
                        "Hold buildinggadgets2:gadget_copy_paste or buildinggadgets2:template " +
                                "to make the handoff explicit."));
            }
            player.m_213846_(Component.m_237113_(
                    "Use the Copy Paste Gadget to select the area and preview its native hologram."));
            player.m_213846_(Component.m_237113_(
                    "Save or load it with Building Gadgets 2's Template Manager, then use its Materials List before pasting."));
            player.m_213846_(Component.m_237113_(
                    "The Foremen library records curated safe shells only; it deliberately does not parse or place copied block-entity data.")
                    .m_130940_(ChatFormatting.YELLOW));
        }

        /**
         * Fills slots 9 to 15 with the current page of the current mode's list and returns that
         * list's size. Rows past the end stay as render cleared them.
         */
        private int renderEntries(ServerPlayer player) {
            int offset = session.page * ENTRIES_PER_PAGE;
            if (session.mode == ScreenMode.LIBRARY) {
                List<BlueprintDefinition> entries = blueprints(session.category, player);
                for (int row = 0; row < ENTRIES_PER_PAGE; row++) {
                    int entry = offset + row;
                    if (entry >= entries.size()) break;
                    BlueprintDefinition definition = entries.get(entry);
                    // Procedural plans show their style with 1-based layout and palette numbers,
                    // so a descriptor with layout 0 and palette 2 reads layout 1 · palette 3.
                    // Plans without a descriptor are labelled as authored.
                    String styleLine = ProceduralBuildingCatalog.descriptor(definition.id())
                            .map(style -> style.styleName() + " · layout " + (style.layout() + 1)
                                    + " · palette " + (style.palette() + 1))
                            .orElse("Authored reviewed blueprint");
                    // When any required mod is missing, that list replaces the description line.
                    List<String> missingMods = definition.requiredMods().stream()
                            .filter(mod -> !ModList.get().isLoaded(mod))
                            .toList();
                    library.m_6836_(FIRST_ENTRY_SLOT + row,
                            choice(blueprintIcon(definition), definition.displayName(),
                                    definition.id().equals(session.blueprintId),
                                    definition.category().displayName + " · "
                                            + definition.specialty().displayName,
                                    definition.blocks().size() + " placements · "
                                            + definition.hazardClass().id,
                                    styleLine,
                                    missingMods.isEmpty() ? trim(definition.description(), 72)
                                            : "Missing: " + String.join(", ", missingMods),
                                    definition.autonomousSafe() ? "Crew survey allowed"
                                            : "Direct specialist review only"));
                }
                return entries.size();
            }
            if (session.mode == ScreenMode.RESEARCH) {
                List<KnowledgeEntry> entries = knowledge(session.category);
                for (int row = 0; row < ENTRIES_PER_PAGE; row++) {
                    int entry = offset + row;
                    if (entry >= entries.size()) break;
                    KnowledgeEntry knowledgeEntry = entries.get(entry);
                    // Installation status drives icon, colour and text, so the same entry renders
                    // differently under different mod sets.
                    boolean installed = ModList.get().isLoaded(knowledgeEntry.modId());
                    library.m_6836_(FIRST_ENTRY_SLOT + row,
                            icon(installed ? Items.f_42690_ : Items.f_42517_, knowledgeEntry.title(),
                                    installed ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY,
                                    (installed ? "Installed · " : "Not installed · ")
                                            + knowledgeEntry.modId(),
                                    BuildCategory.forSpecialty(knowledgeEntry.specialty()).displayName,
                                    "Adapter: " + knowledgeEntry.adapterStatus(),
                                    trim(knowledgeEntry.summary(), 72),
                                    "Click for full summary and "
                                            + knowledgeEntry.warnings().size() + " safety warnings."));
                }
                return entries.size();
            }
            // PROPOSALS is the fallback branch for any mode not matched above.
            List<SettlementProposal> entries = proposals(player, session.category);
            for (int row = 0; row < ENTRIES_PER_PAGE; row++) {
                int entry = offset + row;
                if (entry >= entries.size()) break;
                SettlementProposal proposal = entries.get(entry);
                // Without a resolved blueprint, the raw id text is shown as the title.
                BlueprintDefinition definition = BlueprintManager.INSTANCE.get(proposal.blueprintId()).orElse(null);
                library.m_6836_(FIRST_ENTRY_SLOT + row, choice(
                        proposal.automatic() ? Items.f_42522_ : Items.f_42676_,
                        definition == null ? proposal.blueprintId().toString() : definition.displayName(),
                        proposal.id().equals(session.proposalId),
                        proposal.automatic() ? "Autonomous crew survey" : "Requested crew survey",
                        "Site: " + proposal.dimension() + " · "
                                + compact(proposal.anchor()),
                        trim(proposal.rationale(), 72),
                        "Proposal only · no blocks changed"));
            }
            return entries.size();
        }

        /**
         * Builds the same list as renderEntries and selectEntry for each mode; if they diverged,
         * the page clamp in render would disagree with what is drawn and clicked.
         */
        private int entryCount(ServerPlayer player) {
            return session.mode == ScreenMode.LIBRARY
                    ? blueprints(session.category, player).size()
                    : session.mode == ScreenMode.RESEARCH
                        ? knowledge(session.category).size()
                        : proposals(player, session.category).size();
        }
    }

    private static String modeName(ScreenMode mode) {
        // Short mode label used in the header icon's title.
        return mode == ScreenMode.LIBRARY ? "Plans"
                : mode == ScreenMode.RESEARCH ? "Research" : "Proposals";
    }

    private static Item categoryIcon(BuildCategory category) {
        // The switch has no default, so adding a BuildCategory constant fails to compile until a
        // case is added here and in blueprintIcon.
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

    private static Item blueprintIcon(BlueprintDefinition definition) {
        // Icon for an entry, chosen from the entry's own category.
        return switch (definition.category()) {
            case ALL -> Items.f_42676_;
            case CIVIC -> Items.f_41995_;
            case SURVIVAL -> Items.f_42799_;
            case INDUSTRY -> Items.f_41869_;
            case SECURITY -> Items.f_42341_;
            case SCIENCE -> Items.f_42303_;
            case SPACE -> Items.f_42688_;
        };
    }

    private static ItemStack modeChoice(Item icon, String title, boolean selected) {
        // All three mode buttons share one hint line.
        return choice(icon, title, selected, "Switch the center shelf.");
    }

    /**
     * Checks the stack from m_21205_, then the one from m_21206_, skipping those for which
     * m_41619_ holds. It returns the first whose registry key has the buildinggadgets2 namespace
     * and path gadget_copy_paste, template or redprint. It returns null when neither matches or
     * the key is null.
     */
    private static ItemStack heldBuildingGadget(ServerPlayer player) {
        for (ItemStack stack : List.of(player.m_21205_(), player.m_21206_())) {
            if (stack.m_41619_()) continue;
            var key = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
            if (key == null || !key.m_135827_().equals("buildinggadgets2")) continue;
            String path = key.m_135815_();
            if (path.equals("gadget_copy_paste") || path.equals("template")
                    || path.equals("redprint")) {
                return stack;
            }
        }
        return null;
    }

    private static ItemStack choice(Item icon, String title, boolean selected, String... lore) {
        // Selected items get a Selected prefix in aqua and others a Choose prefix in white, so the
        // current pick stands out within each group.
        return icon(icon, (selected ? "Selected · " : "Choose · ") + title,
                selected ? ChatFormatting.AQUA : ChatFormatting.WHITE, lore);
    }

    /**
     * Builds a display item whose title is applied with m_41714_ in the given colour. Each lore
     * line is styled grey, serialized with Component.Serializer and stored as a string under
     * display/Lore. Null and blank lines are skipped, letting callers pass optional lines.
     */
    private static ItemStack icon(Item icon, String title, ChatFormatting titleColor, String... lore) {
        ItemStack stack = new ItemStack(icon);
        stack.m_41714_(Component.m_237113_(title).m_130940_(titleColor));
        ListTag descriptionLines = new ListTag();
        for (String line : lore) {
            if (line == null || line.isBlank()) continue;
            descriptionLines.add(StringTag.m_129297_(Component.Serializer.m_130703_(
                    Component.m_237113_(line).m_130940_(ChatFormatting.GRAY))));
        }
        stack.m_41698_("display").m_128365_("Lore", descriptionLines);
        return stack;
    }

    private static String compact(BlockPos pos) {
        // Joins the position's three values with single spaces, for chat messages and proposal
        // lore.
        return pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_();
    }

    private static String trim(String value, int maximumCharacters) {
        // Null becomes an empty string, newlines become spaces and the ends are trimmed. Longer
        // text is cut to one less than the limit plus an ellipsis, so an 80-character summary with
        // limit 72 becomes 71 characters and …, exactly 72.
        if (value == null) return "";
        String compacted = value.replace('\n', ' ').trim();
        return compacted.length() <= maximumCharacters ? compacted
                : compacted.substring(0, maximumCharacters - 1) + "…";
    }
}
