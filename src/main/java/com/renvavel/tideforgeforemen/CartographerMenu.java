/*
 * Presents a cartographer's actions to a player as icons in a 27-slot chest menu on the server.
 * open ensures the target is a cartographer, and the Menu keeps only the target's UUID. Each click
 * and redraw resolves the mob again and gives up if it is gone, dead or more than 8 blocks away.
 * Clicks in the top 27 slots never move items; they go to handle, which runs the action for that
 * slot and redraws. consume and icon are helpers for payment and for building the icon stacks.
 */
package com.renvavel.tideforgeforemen;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class CartographerMenu {
    private CartographerMenu() {}

    public static void open(ServerPlayer player, Mob target) {
        CartographerCoordinator.ensure(target);
        player.m_5893_(new SimpleMenuProvider((id, inventory, p) -> new Menu(id, inventory, target.m_20148_()),
                Component.m_237113_("Road Cartographer · " + target.m_7755_().getString())));
    }

    /**
     * Display-only container: it refuses every insertion, and its validity check looks only at the
     * player, not the target.
     */
    private static final class View extends SimpleContainer {
        private View() { super(27); }
        @Override public boolean m_6542_(Player player) { return player.m_6084_(); }
        @Override public boolean m_7013_(int slot, ItemStack stack) { return false; }
    }

    private static final class Menu extends ChestMenu {
        private final UUID targetId;
        private final View view;
        /**
         * Game-time deadline for the second contest click. It starts at 0 and belongs to this menu
         * instance, so reopening the menu resets it.
         */
        private long challengeConfirmUntil;

        private Menu(int id, Inventory inventory, UUID targetId) {
            this(id, inventory, targetId, new View());
        }

        private Menu(int id, Inventory inventory, UUID targetId, View view) {
            super(MenuType.f_39959_, id, inventory, view, 3);
            this.targetId = targetId;
            this.view = view;
            // Runs during construction. On the client the player is not a ServerPlayer, so the
            // view is only cleared there.
            render(inventory.f_35978_);
        }

        /**
         * Shift-clicking returns an empty stack, so nothing moves between the view and the
         * inventory.
         */
        @Override public ItemStack m_7648_(Player player, int slot) { return ItemStack.f_41583_; }
        @Override public boolean m_5882_(ItemStack stack, Slot slot) {
            // Keeps double-click collection from pulling stacks out of the view.
            return slot.f_40218_ != view && super.m_5882_(stack, slot);
        }
        @Override public void m_150399_(int slot, int button, ClickType type, Player player) {
            // Slots 0..26 are the view and are intercepted entirely. Slot numbers of 27 and above
            // belong to the player's inventory and keep the normal behaviour.
            if (slot >= 0 && slot < 27) {
                if (player instanceof ServerPlayer serverPlayer) handle(slot, serverPlayer);
                return;
            }
            super.m_150399_(slot, button, type, player);
        }

        private void handle(int control, ServerPlayer player) {
            Mob target = target(player);
            // The target may have despawned, died or been left behind since the menu opened, so
            // the menu closes.
            if (target == null) {
                player.m_6915_();
                return;
            }
            CartographerIntent intent = CartographerCoordinator.intent(target);
            // Free route: GENEROUS gives only while not yet shared, and SECRETIVE gives when trust
            // is at least 60, even after sharing. MERCHANT and RIVAL are always refused. Marking
            // shared afterwards makes a second GENEROUS request fail.
            if (control == 11) {
                NpcSocialState.Snapshot state = NpcSocialState.snapshot(target, player);
                boolean allowed = (intent == CartographerIntent.GENEROUS && !CartographerCoordinator.shared(target))
                        || (intent == CartographerIntent.SECRETIVE && state.trust() >= 60);
                if (!allowed) {
                    player.m_213846_(Component.m_237113_(intent == CartographerIntent.SECRETIVE
                            ? "They refuse. Earn Ally trust through conversation or buy a lesser route."
                            : "They have no free master copy left; negotiate a purchase or copy another atlas."));
                    render(player);
                    m_38946_();
                    return;
                }
                give(player, target, intent);
                CartographerCoordinator.markShared(target);
            } else if (control == 12) {
                // Price is RIVAL 16, SECRETIVE 12 and 8 otherwise. render repeats the same
                // expression, so both must change together.
                int cost = intent == CartographerIntent.RIVAL ? 16 : intent == CartographerIntent.SECRETIVE ? 12 : 8;
                if (consume(player, Items.f_42616_, cost)) give(player, target, intent);
                else player.m_213846_(Component.m_237113_("The cartographer asks for " + cost + " emeralds."));
            } else if (control == 13) {
                // This atlas is built only to read its cities, not given. The first city that
                // still resolves in the saved data is used.
                ItemStack atlas = CultureAtlasData.chartedAtlas(player.f_8924_, target.m_20148_(), intent);
                MajorCityRecord city = CultureAtlasData.knownCities(atlas).stream()
                        .map(id -> CivilizationSavedData.get(player.f_8924_).city(id).orElse(null))
                        .filter(java.util.Objects::nonNull).findFirst().orElse(null);
                var result = city == null
                        ? new NativeModToolBridge.Result(false, "This surveyor does not know a capital route yet.")
                        : NativeModToolBridge.bindExplorersCompass(player, city);
                player.m_213846_(Component.m_237113_(result.message())
                        .m_130940_(result.success() ? ChatFormatting.AQUA : ChatFormatting.YELLOW));
            } else if (control == 14) {
                // First click sets the deadline to now + 200 ticks. Example: a click at tick 1000
                // sets 1200, and a click at 1150 contests. A click at 1250 instead restarts the
                // window, to 1450.
                long now = player.m_284548_().m_46467_();
                if (now <= challengeConfirmUntil) {
                    CartographerCoordinator.markContested(target, player.m_20148_());
                    player.m_213846_(Component.m_237113_("Route contested. The cartographer will not surrender it peacefully.")
                            .m_130940_(ChatFormatting.RED));
                    player.m_6915_();
                    return;
                }
                challengeConfirmUntil = now + 200L;
                player.m_213846_(Component.m_237113_("Click Contest route again within 10 seconds. If you then kill this cartographer, their carried atlas drops.")
                        .m_130940_(ChatFormatting.RED));
            } else if (control == 16) {
                player.m_6915_();
                LegendaryRosterMenu.open(player);
                return;
            } else if (control == 17 || control == 26) {
                player.m_6915_();
                return;
            }
            render(player);
            // The redraw is followed by a broadcast so the client sees the refreshed icons.
            m_38946_();
        }

        private Mob target(ServerPlayer player) {
            Entity entity = player.m_284548_().m_8791_(targetId);
            // 64.0 is a squared distance, i.e. 8 blocks.
            return entity instanceof Mob mob && mob.m_6084_() && player.m_20280_(mob) <= 64.0 ? mob : null;
        }

        private void give(ServerPlayer player, Mob target, CartographerIntent intent) {
            ItemStack atlas = CultureAtlasData.chartedAtlas(player.f_8924_, target.m_20148_(), intent);
            // When the inventory cannot take the atlas, it is dropped near the player instead of
            // being lost.
            if (!player.m_150109_().m_36054_(atlas)) player.m_36176_(atlas, false);
            player.m_213846_(Component.m_237113_("Received a copyable atlas with " + CultureAtlasData.knownCities(atlas).size()
                    + " capital route(s).").m_130940_(ChatFormatting.GREEN));
        }

        private void render(Player player) {
            // Clearing first makes stale icons vanish when the target can no longer be resolved.
            view.m_6211_();
            if (!(player instanceof ServerPlayer serverPlayer)) return;
            Mob target = target(serverPlayer);
            if (target == null) return;
            CartographerIntent intent = CartographerCoordinator.intent(target);
            view.m_6836_(4, icon(TideforgeForemen.CULTURE_ATLAS.get(), target.m_7755_().getString(), ChatFormatting.GOLD,
                    intent.displayName, "Their atlas is item data: it can be copied and given to another player."));
            view.m_6836_(11, icon(Items.f_42614_, "Ask for a route", ChatFormatting.AQUA,
                    intent == CartographerIntent.GENEROUS ? "A generous surveyor may share one master copy." : "Secretive surveyors require Ally trust; others may refuse."));
            int cost = intent == CartographerIntent.RIVAL ? 16 : intent == CartographerIntent.SECRETIVE ? 12 : 8;
            view.m_6836_(12, icon(Items.f_42616_, "Buy atlas · " + cost + " emeralds", ChatFormatting.GREEN,
                    "Purchases a deterministic subset of the six major-city routes."));
            view.m_6836_(13, icon(NativeModToolBridge.icon("explorerscompass:explorerscompass", Items.f_42522_), "Bind Explorer's Compass", ChatFormatting.AQUA,
                    "Uses the installed compass's own needle, coordinates, and HUD."));
            view.m_6836_(14, icon(Items.f_42383_, "Contest route", ChatFormatting.RED,
                    "Two-click confirmation. A contested atlas drops only if you defeat its carrier."));
            view.m_6836_(16, icon(NativeModToolBridge.icon("superbwarfare:legendary_blueprint_data_chip", Items.f_42686_), "The Thirty", ChatFormatting.LIGHT_PURPLE,
                    "Browse all pre-authored legendary people and their four key events."));
            view.m_6836_(17, icon(Items.f_42127_, "Leave", ChatFormatting.GRAY, "Return to the road."));
        }
    }

    private static boolean consume(ServerPlayer player, Item item, int count) {
        // When this ability flag is set, the purchase succeeds without taking anything.
        if (player.m_150110_().f_35937_) return true;
        int found = 0;
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack slot = player.m_150109_().m_8020_(i);
            if (slot.m_150930_(item)) found += slot.m_41613_();
        }
        // Counting before removing means a shortfall takes nothing.
        if (found < count) return false;
        int remaining = count;
        // Removes across stacks in slot order. Example: stacks of 5 and 7 with a cost of 8 lose 5
        // and then 3, leaving 4.
        for (int i = 0; i < player.m_150109_().m_6643_() && remaining > 0; i++) {
            ItemStack slot = player.m_150109_().m_8020_(i);
            if (!slot.m_150930_(item)) continue;
            int taken = Math.min(remaining, slot.m_41613_());
            slot.m_41774_(taken);
            remaining -= taken;
        }
        player.m_150109_().m_6596_();
        return true;
    }

    private static ItemStack icon(Item item, String name, ChatFormatting color, String... lore) {
        ItemStack stack = new ItemStack(item);
        stack.m_41714_(Component.m_237113_(name).m_130940_(color));
        ListTag list = new ListTag();
        // Each lore line becomes a gray component serialized into a string tag under display.Lore.
        for (String line : lore) list.add(StringTag.m_129297_(Component.Serializer.m_130703_(
                Component.m_237113_(line).m_130940_(ChatFormatting.GRAY))));
        stack.m_41698_("display").m_128365_("Lore", list);
        return stack;
    }
}
