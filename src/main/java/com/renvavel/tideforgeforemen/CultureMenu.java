/*
 * Shows a three-row chest screen for browsing known cultures and acting on the selected one. open
 * builds an immutable Session (selected culture, selected foreman, page, pending confirmation) and
 * hands it to a Menu. Menu keeps that Session in a field and replaces it on each click. Slot
 * clicks in the top 27 slots go to handle, which runs one action and then calls render to rebuild
 * the whole View from the current session and CultureSavedData. Two-click actions (join, buy) go
 * through confirmed, which stores the pending action key and its deadline in the session.
 */
package com.renvavel.tideforgeforemen;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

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

public final class CultureMenu {
    /**
     * Culture entries fill slots 9 through 15; handle and render both derive the list index from
     * this and the page.
     */
    private static final int FIRST_CULTURE_SLOT = 9;
    private static final int CULTURES_PER_PAGE = 7;

    private CultureMenu() {}

    /**
     * The first culture of the sorted list starts selected, or none when no cultures are known;
     * the focus foreman's UUID is kept so later actions can look it up again.
     */
    public static void open(ServerPlayer player, @Nullable ForemanEntity focus) {
        List<CultureRecord> known = known(player);
        Session session = new Session(known.isEmpty() ? null : known.get(0).id(),
                focus == null ? null : focus.m_20148_(), 0, null, 0L);
        player.m_5893_(new SimpleMenuProvider((id, inventory, ignored) -> new Menu(id, inventory, session),
                Component.m_237113_("Cultures · Diplomacy & Space")));
    }

    /**
     * Sorted by hostile() first (false before true, so non-hostile cultures lead), then by name,
     * so page positions stay stable between clicks.
     */
    private static List<CultureRecord> known(ServerPlayer player) {
        return CultureSavedData.get(player.f_8924_).cultures().stream()
                .sorted(Comparator.comparing((CultureRecord record) -> record.kind().hostile())
                        .thenComparing(CultureRecord::name))
                .toList();
    }

    /**
     * Each with-method returns a new Session; Menu swaps its field to the result, so forgetting
     * the assignment silently drops the change.
     */
    private record Session(@Nullable UUID selectedCulture, @Nullable UUID selectedForeman, int page,
                           @Nullable String pendingAction, long confirmationExpires) {
        /**
         * Choosing another culture clears any pending confirmation, so a half-confirmed join or
         * buy never carries over to a different culture.
         */
        private Session withCulture(UUID cultureId) {
            return new Session(cultureId, selectedForeman, page, null, 0L);
        }
        /**
         * Keeps the pending confirmation, so paging between the two clicks of a join or buy does
         * not cancel it.
         */
        private Session withPage(int newPage) {
            return new Session(selectedCulture, selectedForeman, newPage, pendingAction, confirmationExpires);
        }
        private Session withConfirmation(@Nullable String action, long expires) {
            return new Session(selectedCulture, selectedForeman, page, action, expires);
        }
    }

    /**
     * Backing container for the 27 display slots; m_7013_ returns false for every slot and stack.
     */
    private static final class View extends SimpleContainer {
        private View() { super(27); }
        @Override public boolean m_6542_(Player player) { return player.m_6084_(); }
        @Override public boolean m_7013_(int slot, ItemStack stack) { return false; }
    }

    /**
     * Buttons are plain item stacks in View; the Menu never moves them, it reads the clicked slot
     * number and redraws.
     */
    private static final class Menu extends ChestMenu {
        private Session session;
        private final View view;

        /**
         * Delegates so a single View instance can be both passed to the super constructor and kept
         * in the view field.
         */
        private Menu(int id, Inventory inventory, Session session) {
            this(id, inventory, session, new View());
        }
        private Menu(int id, Inventory inventory, Session session, View view) {
            super(MenuType.f_39959_, id, inventory, view, 3);
            this.session = session;
            this.view = view;
            // Draws the first frame before any click, using the Player held in the inventory's
            // f_35978_ field.
            render(inventory.f_35978_);
        }

        /**
         * Returns ItemStack.f_41583_ for every index, the same value findAtlas uses for "not
         * found".
         */
        @Override public ItemStack m_7648_(Player player, int index) { return ItemStack.f_41583_; }
        /**
         * Returns false for any slot whose container is the View, and defers to the superclass for
         * every other slot.
         */
        @Override public boolean m_5882_(ItemStack stack, Slot slot) {
            return slot.f_40218_ != view && super.m_5882_(stack, slot);
        }

        /**
         * Only indices 0..26 belong to the View; anything else, including negative indices, goes
         * to the superclass. View clicks never reach super, so button stacks are not picked up,
         * and client-side clicks do nothing here.
         */
        @Override public void m_150399_(int slot, int button, ClickType type, Player player) {
            if (slot < 0 || slot >= 27) {
                super.m_150399_(slot, button, type, player);
                return;
            }
            if (player instanceof ServerPlayer serverPlayer) handle(slot, serverPlayer);
        }

        /**
         * Re-reads the sorted culture list on every click so paging and selection use current
         * saved data. Slots 22 and 26 return early; every other slot, including the unassigned
         * ones and slot 0 when no atlas is found, falls through to render and m_38946_.
         */
        private void handle(int slot, ServerPlayer player) {
            List<CultureRecord> known = known(player);
            if (slot == 0) {
                ItemStack atlas = findAtlas(player);
                if (!atlas.m_41619_()) {
                    player.m_6915_();
                    CultureAtlasMenu.open(player, atlas);
                    return;
                }
                player.m_213846_(Component.m_237113_("Find a Road Cartographer or craft an atlas with the installed Explorer's Compass.")
                        .m_130940_(ChatFormatting.YELLOW));
            }
            else if (slot >= FIRST_CULTURE_SLOT && slot < FIRST_CULTURE_SLOT + CULTURES_PER_PAGE) {
                // Example: on page 1, slot 11 gives 1 * 7 + 11 - 9 = 9, the tenth culture; an
                // empty slot past the list end leaves the selection unchanged.
                int index = session.page() * CULTURES_PER_PAGE + slot - FIRST_CULTURE_SLOT;
                if (index < known.size()) session = session.withCulture(known.get(index).id());
            } else if (slot == 2) {
                // Slot 2 is the selected culture's icon; clicking it projects that culture's
                // territory.
                highlightCulture(player);
            } else if (slot == 16) session = session.withPage(Math.max(0, session.page() - 1));
            else if (slot == 17) session = session.withPage(Math.min(maxPage(known.size()), session.page() + 1));
            else if (slot == 18) {
                // Contact needs a selected culture still present in saved data; otherwise the
                // click only re-renders.
                CultureRecord selected = selected(player);
                if (selected != null) {
                    String result = CultureCoordinator.contact(player, selected.id());
                    player.m_213846_(Component.m_237113_(result).m_130940_(ChatFormatting.AQUA));
                }
            } else if (slot == 19) showReports(player);
            else if (slot == 20) joinSelected(player);
            else if (slot == 21) buyPlot(player);
            else if (slot == 22) { ForemanEntity foreman = selectedForeman(player); player.m_6915_(); ForemanCityLibraryMenu.open(player, foreman); return; }
            else if (slot == 23) showPlots(player);
            else if (slot == 24) reissuePlot(player);
            else if (slot == 25) showLaws(player);
            else if (slot == 26) { player.m_6915_(); return; }
            // Redraws after every action so labels like page number, citizenship and plot count
            // reflect the new state.
            render(player);
            m_38946_();
        }

        /**
         * Looks the culture up again by UUID each time, so a culture removed from saved data
         * yields null and every action that needs a selection quietly does nothing.
         */
        @Nullable private CultureRecord selected(ServerPlayer player) {
            return session.selectedCulture() == null ? null
                    : CultureSavedData.get(player.f_8924_).culture(session.selectedCulture()).orElse(null);
        }

        /**
         * Re-resolves the stored UUID on every use. The entity must be a ForemanEntity that passes
         * m_6084_, and the player must own it or pass m_20310_(2); otherwise null is passed on to
         * the plot services.
         */
        @Nullable private ForemanEntity selectedForeman(ServerPlayer player) {
            if (session.selectedForeman() == null) return null;
            if (player.m_284548_().m_8791_(session.selectedForeman()) instanceof ForemanEntity foreman
                    && foreman.m_6084_()
                    && (foreman.isOwnedBy(player.m_20148_()) || player.m_20310_(2))) return foreman;
            return null;
        }

        /**
         * Prints resolved reports first, then pending influences with an estimate of the time
         * left.
         */
        private void showReports(ServerPlayer player) {
            CultureRecord record = selected(player);
            if (record == null) return;
            player.m_213846_(Component.m_237113_(record.name() + " reports:")
                    .m_130940_(ChatFormatting.GOLD));
            for (String report : record.reports()) {
                player.m_213846_(Component.m_237113_("• " + report)
                        .m_130940_(ChatFormatting.GRAY));
            }
            List<CultureInfluence> pending = CultureSavedData.get(player.f_8924_)
                    .pendingInfluences(record.id());
            if (!pending.isEmpty()) {
                player.m_213846_(Component.m_237113_("%d conversation result(s) are still developing:".formatted(pending.size()))
                        .m_130940_(ChatFormatting.LIGHT_PURPLE));
                long now = System.currentTimeMillis();
                for (CultureInfluence influence : pending) {
                    // Remaining time rounded up to whole minutes, at least one.
                    long minutes = Math.max(1L, (influence.dueMillis() - now + 59_999L) / 60_000L);
                    player.m_213846_(Component.m_237113_("• %s · %s · about %d minute(s)".formatted(
                            influence.sourceName(), influence.kind().displayName, minutes))
                            .m_130940_(ChatFormatting.GRAY));
                }
            }
        }

        /**
         * Projects the culture's jurisdiction only when the player is in the culture's dimension,
         * because the box is built from the culture's center coordinates.
         */
        private void highlightCulture(ServerPlayer player) {
            CultureRecord record = selected(player);
            if (record == null) return;
            if (!record.dimension().equals(player.m_284548_().m_46472_().m_135782_())) {
                player.m_213846_(Component.m_237113_(
                                "Travel to " + record.dimension() + " to view this culture's projected territory.")
                        .m_130940_(ChatFormatting.YELLOW));
                return;
            }
            // The box spans the radius on both sides of the center in X and Z.
            int radius = CultureCivics.profile(record).jurisdictionRadius();
            // Vertically the box runs from 3 below to 21 above the center, clamped to m_141937_
            // and m_151558_() - 1. Example: center y 64, radius 48 gives x and z ±48 and y 61..85.
            int bottom = Math.max(player.m_284548_().m_141937_(), record.center().m_123342_() - 3);
            int top = Math.min(player.m_284548_().m_151558_() - 1, record.center().m_123342_() + 21);
            BlueprintPreviewService.showBounds(player,
                    new BlockPos(record.center().m_123341_() - radius, bottom, record.center().m_123343_() - radius),
                    new BlockPos(record.center().m_123341_() + radius, top, record.center().m_123343_() + radius),
                    record.name() + " · projected jurisdiction");
            player.m_213846_(Component.m_237113_(
                            "Cyan projection: " + record.name() + " jurisdiction. It is a guide, not placed blocks.")
                    .m_130940_(ChatFormatting.AQUA));
        }

        private void joinSelected(ServerPlayer player) {
            CultureRecord record = selected(player);
            if (record == null) return;
            // The key includes the culture id, so a pending join for one culture cannot confirm a
            // join for another.
            if (!confirmed(player, "join:" + record.id(), "Click Join culture again within 10 seconds to confirm citizenship.")) return;
            CultureCitizenship.Result result = CultureCitizenship.join(player, record.id());
            player.m_213846_(Component.m_237113_(result.message())
                    .m_130940_(result.success() ? ChatFormatting.GREEN : ChatFormatting.RED));
        }

        private void buyPlot(ServerPlayer player) {
            CultureRecord record = selected(player);
            if (record == null) return;
            CultureCivics.Profile profile = CultureCivics.profile(record);
            // The price is computed before confirming and built into the action key, so if the
            // price changes between clicks the keys differ and a fresh confirmation is requested
            // at the new amount.
            int price = CultureEconomy.plotPrice(CultureSavedData.get(player.f_8924_), record, player.m_20148_());
            if (!confirmed(player, "buy:" + record.id() + ":" + price,
                    "Click Buy surveyed plot again within 10 seconds to pay " + price + " " + profile.currency().displayName + ".")) return;
            // The foreman is resolved at purchase time, so a foreman that moved out of reach or
            // lost ownership reaches the service as null.
            CulturePlotService.Result result = CulturePlotService.purchase(player, record, selectedForeman(player));
            player.m_213846_(Component.m_237113_(result.message())
                    .m_130940_(result.success() ? ChatFormatting.GREEN : ChatFormatting.RED));
        }

        /**
         * No confirmation step here, unlike join and buy.
         */
        private void reissuePlot(ServerPlayer player) {
            CultureRecord record = selected(player);
            if (record == null) return;
            CulturePlotService.Result result = CulturePlotService.reissue(player, record, selectedForeman(player));
            player.m_213846_(Component.m_237113_(result.message())
                    .m_130940_(result.success() ? ChatFormatting.GREEN : ChatFormatting.RED));
        }

        /**
         * First click stores the action and a deadline of the current m_46467_ value plus 200 and
         * returns false. A second click with the same key at or before the deadline clears the
         * pending state and returns true. A different key, or a late click, restarts the window.
         */
        private boolean confirmed(ServerPlayer player, String action, String prompt) {
            long now = player.m_284548_().m_46467_();
            if (action.equals(session.pendingAction()) && now <= session.confirmationExpires()) {
                session = session.withConfirmation(null, 0L);
                return true;
            }
            // 200 ticks: the ten-second confirmation window.
            session = session.withConfirmation(action, now + 200L);
            player.m_213846_(Component.m_237113_(prompt).m_130940_(ChatFormatting.YELLOW));
            return false;
        }

        private void showPlots(ServerPlayer player) {
            // Lists every deed the player owns, across all dimensions, then projects one nearest
            // deed.
            List<CulturePlot> plots = CultureSavedData.get(player.f_8924_).plotsFor(player.m_20148_());
            if (plots.isEmpty()) {
                player.m_213846_(Component.m_237113_("You do not own a culture plot yet."));
                return;
            }
            player.m_213846_(Component.m_237113_("Your culture deeds:").m_130940_(ChatFormatting.GOLD));
            for (CulturePlot plot : plots) {
                String name = CultureSavedData.get(player.f_8924_).culture(plot.cultureId())
                        .map(CultureRecord::name).orElse("Unknown culture");
                player.m_213846_(Component.m_237113_("• " + name + " · "
                                + plot.status().displayName + " · " + plot.dimension()
                                + " · " + plot.anchor().m_123341_() + ", " + plot.anchor().m_123343_())
                        .m_130940_(ChatFormatting.GRAY));
            }
            // Prefers the nearest deed in the player's current dimension that belongs to the
            // selected culture (any culture when none is selected). If none matches, it falls back
            // to the nearest deed in this dimension. With no deed here, nothing is projected.
            CulturePlot nearest = plots.stream()
                    .filter(plot -> plot.dimension().equals(player.m_284548_().m_46472_().m_135782_()))
                    .filter(plot -> session.selectedCulture() == null
                            || plot.cultureId().equals(session.selectedCulture()))
                    .min(Comparator.comparingDouble(plot -> plot.anchor().m_123331_(player.m_20183_())))
                    .orElseGet(() -> plots.stream()
                            .filter(plot -> plot.dimension().equals(player.m_284548_().m_46472_().m_135782_()))
                            .min(Comparator.comparingDouble(plot -> plot.anchor().m_123331_(player.m_20183_())))
                            .orElse(null));
            if (nearest != null) {
                BlueprintPreviewService.showBounds(player, nearest.min(), nearest.max(),
                        "Deeded plot · " + nearest.status().displayName);
                player.m_213846_(Component.m_237113_(
                                "Cyan projection: nearest deed boundary in this dimension.")
                        .m_130940_(ChatFormatting.AQUA));
            }
        }

        /**
         * Enforced laws are shown in red, the rest in gray.
         */
        private void showLaws(ServerPlayer player) {
            CultureRecord record = selected(player);
            if (record == null) return;
            CultureCivics.Profile profile = CultureCivics.profile(record);
            player.m_213846_(Component.m_237113_(record.name() + " · "
                            + profile.government().displayName + " laws")
                    .m_130940_(ChatFormatting.GOLD));
            for (CultureLaw law : profile.laws()) {
                player.m_213846_(Component.m_237113_("• " + law.displayName
                                + " — " + law.description)
                        .m_130940_(law.enforced ? ChatFormatting.RED : ChatFormatting.GRAY));
            }
        }

        /**
         * Clears all 27 slots first, so slots that are skipped below, such as 1..7 and 21 without
         * a selection, end up empty instead of showing stale icons. On a non-server player the
         * view stays empty.
         */
        private void render(Player ownerPlayer) {
            view.m_6211_();
            if (!(ownerPlayer instanceof ServerPlayer player)) return;
            List<CultureRecord> known = known(player);
            int pages = maxPage(known.size());
            // Clamps the stored page into 0..maxPage, since the culture count can shrink between
            // renders; the clamped page is written back so handle's index math uses it.
            session = session.withPage(Math.max(0, Math.min(pages, session.page())));
            CultureRecord selected = selected(player);
            CultureSavedData data = CultureSavedData.get(player.f_8924_);
            CultureMembership membership = data.membership(player.m_20148_()).orElse(null);

            view.m_6836_(0, icon(TideforgeForemen.CULTURE_ATLAS.get(), "Open civilization atlas",
                    ChatFormatting.GOLD, "Copyable capital routes, roadside towns, Explorer's Compass, and BG2 selections.",
                    "Find a Road Cartographer if you do not carry one."));
            if (selected != null) {
                CultureCivics.Profile profile = CultureCivics.profile(selected);
                view.m_6836_(1, icon(Items.f_42476_, profile.government().displayName, ChatFormatting.GOLD,
                        "Leader style: " + profile.government().leaderTitle,
                        "Government changes economy and abstract development."));
                view.m_6836_(2, icon(cultureIcon(selected), selected.name(),
                        selected.kind().hostile() ? ChatFormatting.RED : ChatFormatting.AQUA,
                        selected.kind().displayName + " · " + selected.stage().displayName,
                        "Population " + selected.population() + " · Prosperity " + selected.prosperity(),
                        "Defense " + selected.defense() + " · Research " + selected.research(),
                        data.pendingInfluences(selected.id()).size() + " conversation result(s) developing",
                        "Click to project this culture's territory in cyan."));
                view.m_6836_(3, icon(CultureEconomy.currencyItem(profile.currency()),
                        "Tender · " + profile.currency().displayName, ChatFormatting.YELLOW,
                        "Backed by " + profile.currency().itemId,
                        "You carry " + CultureEconomy.count(player, profile.currency()) + ".",
                        "Plot price: " + CultureEconomy.plotPrice(data, selected, player.m_20148_())));
                view.m_6836_(4, icon(selected.diplomacy() == CultureDiplomacy.WAR ? Items.f_42383_ : Items.f_42660_,
                        "Diplomacy · " + selected.diplomacy().displayName,
                        selected.diplomacy() == CultureDiplomacy.WAR ? ChatFormatting.RED : ChatFormatting.GREEN,
                        selected.rival().flatMap(rival -> CultureSavedData.get(player.f_8924_).culture(rival))
                                .map(rival -> "Rival: " + rival.name()).orElse("No active rival."),
                        "Wars use loaded native soldiers; offline combat is statistical only."));
                view.m_6836_(5, icon(profile.hasLaw(CultureLaw.EQUIVALENT_EXCHANGE_PROHIBITED)
                                ? Items.f_42127_ : Items.f_42614_, "Local laws · " + profile.laws().size(),
                        profile.hasLaw(CultureLaw.EQUIVALENT_EXCHANGE_PROHIBITED)
                                ? ChatFormatting.RED : ChatFormatting.GREEN,
                        String.join(", ", profile.laws().stream().map(law -> law.displayName).toList()),
                        "Click Law book below for details."));
                view.m_6836_(6, icon(Items.f_42688_, "Space goal · " + selected.stage().displayName,
                        selected.stage() == CultureStage.SPACEFARING ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.YELLOW,
                        selected.kind() == CultureKind.STARFARER
                                ? (selected.contacted() ? "Contact established; research can advance." : "First contact is required.")
                                : "This culture contributes to the shared late-game space program.",
                        "Ad Astra must be installed; a real space visit unlocks the final milestone."));
                // Citizenship counts only when the player's single membership points at this exact
                // culture.
                boolean citizen = membership != null && membership.cultureId().equals(selected.id());
                view.m_6836_(7, icon(citizen ? Items.f_42656_ : Items.f_42516_,
                        citizen ? "Citizen · reputation " + membership.reputation() : "Not a citizen",
                        citizen ? ChatFormatting.GREEN : ChatFormatting.GRAY,
                        citizen ? "Merchant trades: " + membership.merchantTrades() : "Join nearby through the lower-row action.",
                        "Citizenship does not replace teams, MCA lineage, or native mob AI."));
            }
            view.m_6836_(8, icon(Items.f_42680_, "Real NPCs, not fake players", ChatFormatting.LIGHT_PURPLE,
                    "MCA lineage/trades and TaCZ/SBW aiming remain native.",
                    "Tideforge adds culture, training, diplomacy, and safe goals beside them."));

            // Fills up to seven culture slots; a short last page stops early and leaves the
            // remaining slots empty.
            int start = session.page() * CULTURES_PER_PAGE;
            for (int visible = 0; visible < CULTURES_PER_PAGE; visible++) {
                int cultureIndex = start + visible;
                if (cultureIndex >= known.size()) break;
                CultureRecord record = known.get(cultureIndex);
                boolean isSelected = selected != null && selected.id().equals(record.id());
                view.m_6836_(FIRST_CULTURE_SLOT + visible, icon(cultureIcon(record),
                        (isSelected ? "Selected · " : "Inspect · ") + record.name(),
                        isSelected ? ChatFormatting.AQUA : ChatFormatting.WHITE,
                        record.kind().displayName + " · " + record.stage().displayName,
                        record.diplomacy().displayName,
                        record.dimension() + " · " + record.center().m_123341_() + ", " + record.center().m_123343_()));
            }
            // Both paging buttons show a 1-based page of pages + 1; maxPage is 0-based.
            view.m_6836_(16, icon(Items.f_42737_, "Previous cultures", ChatFormatting.YELLOW,
                    "Page " + (session.page() + 1) + "/" + (pages + 1)));
            view.m_6836_(17, icon(Items.f_42737_, "Next cultures", ChatFormatting.YELLOW,
                    "Page " + (session.page() + 1) + "/" + (pages + 1)));
            view.m_6836_(18, icon(Items.f_42545_, "Establish first contact",
                    selected != null && selected.kind().contactRequired() && !selected.contacted()
                        ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY,
                    "Stand within 48 blocks of the selected culture.",
                    "Contact is required before the Starfarer Concord can progress."));
            view.m_6836_(19, icon(Items.f_42517_, "Culture timeline", ChatFormatting.GOLD,
                    selected == null ? "Select a culture first." : selected.reports().size() + " resolved event(s).",
                    selected == null ? "" : data.pendingInfluences(selected.id()).size()
                            + " conversation result(s) developing."));
            boolean joined = selected != null && membership != null && membership.cultureId().equals(selected.id());
            view.m_6836_(20, icon(Items.f_42656_, joined ? "Citizen of this culture" : "Join culture · click twice",
                    joined ? ChatFormatting.GREEN : ChatFormatting.YELLOW,
                    "Requires a nearby non-hostile culture and first contact.",
                    "Only one citizenship is allowed per player."));
            if (selected != null) {
                CultureCivics.Profile profile = CultureCivics.profile(selected);
                int price = CultureEconomy.plotPrice(data, selected, player.m_20148_());
                view.m_6836_(21, icon(Items.f_42676_, "Buy surveyed plot · click twice",
                        profile.allowsPlots() ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY,
                        price + " " + profile.currency().displayName + " · real inventory payment",
                        "Requires citizenship and a selected nearby Builder.",
                        "Creates a reviewed survival proposal; it does not place blocks."));
            }
            view.m_6836_(22, icon(Items.f_41997_, "Open city library", ChatFormatting.GOLD,
                    "Browse researched ordinary, industrial, defensive, nuclear, and space plans."));
            view.m_6836_(23, icon(Items.f_42573_, "My culture deeds", ChatFormatting.AQUA,
                    data.plotsFor(player.m_20148_()).size() + "/3"
                            + " plots owned", "Click to list deeds and project the nearest boundary."));
            view.m_6836_(24, icon(Items.f_42522_, "Resurvey an unused deed",
                    ChatFormatting.YELLOW, "Recreates a dismissed proposal only if the plot remains empty.",
                    "Requires the selected nearby Builder; no second payment."));
            view.m_6836_(25, icon(Items.f_42614_, "Read local law", ChatFormatting.GOLD,
                    "Shows enforced and role-playing laws for the selected culture."));
            view.m_6836_(26, icon(Items.f_42127_, "Close cultures", ChatFormatting.RED,
                    "Culture state is saved in the world."));
            view.m_6596_();
        }

        /**
         * Scans slots 0 up to m_6643_() and returns the first atlas found, so with several atlases
         * the lowest-index one opens.
         */
        private static ItemStack findAtlas(ServerPlayer player) {
            for (int index = 0; index < player.m_150109_().m_6643_(); index++) {
                ItemStack candidate = player.m_150109_().m_8020_(index);
                if (candidate.m_150930_(TideforgeForemen.CULTURE_ATLAS.get())) return candidate;
            }
            return ItemStack.f_41583_;
        }

        /**
         * Highest 0-based page index. Examples: 0 cultures gives (−1)/7 = 0, since Java division
         * truncates toward zero; 7 cultures gives 0; 8 gives 1.
         */
        private static int maxPage(int cultures) {
            return Math.max(0, (cultures - 1) / CULTURES_PER_PAGE);
        }

        /**
         * A switch expression with no default, so each CultureKind constant needs a case here.
         */
        private static net.minecraft.world.item.Item cultureIcon(CultureRecord record) {
            return switch (record.kind()) {
                case COMMONS -> Items.f_42616_;
                case CIVIC_GARRISON -> Items.f_42740_;
                case WAR_CLAN -> Items.f_42717_;
                case STARFARER -> Items.f_42688_;
            };
        }

        /**
         * Builds a display stack: the name gets the given style, and each lore string becomes a
         * gray text component serialized to JSON and stored as a StringTag under display.Lore.
         */
        private static ItemStack icon(net.minecraft.world.item.Item item, String name,
                                       ChatFormatting style, String... lore) {
            ItemStack stack = new ItemStack(item);
            stack.m_41714_(Component.m_237113_(name).m_130940_(style));
            ListTag lines = new ListTag();
            for (String line : lore) {
                lines.add(StringTag.m_129297_(Component.Serializer.m_130703_(Component.m_237113_(line)
                        .m_130940_(ChatFormatting.GRAY))));
            }
            stack.m_41698_("display").m_128365_("Lore", lines);
            return stack;
        }
    }

}
