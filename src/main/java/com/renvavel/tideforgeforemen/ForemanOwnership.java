/*
 * Runs recruitment from public guild-master Foremen through a one-row chest menu whose slots act
 * as buttons. Opening checks eligibility. Clicking the hire slot checks it again, applies the
 * world, per-player and specialty limits, places and spawns a new owned worker, and only then
 * records it in saved data. The container checks eligibility as it stays open, so the menu closes
 * once the guild master is no longer recruitable. Every failure path sends a message and closes
 * the menu.
 */
package com.renvavel.tideforgeforemen;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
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

/** Recruitment from public guild masters: the resident stays in the world, while hiring spawns a
 * new Foreman owned by the player. */
public final class ForemanOwnership {
    /**
     * 64 squared equals a reach of 8 blocks, since it is compared with the squared distance.
     */
    private static final double RECRUIT_DISTANCE_SQUARED = 64.0D;

    private ForemanOwnership() {}

    public static InteractionResult openRecruitment(ServerPlayer player, ForemanEntity resident) {
        if (!canRecruit(player, resident)) {
            player.m_213846_(Component.m_237113_("That guild master is no longer available."));
            return InteractionResult.FAIL;
        }
        player.m_5893_(new SimpleMenuProvider(
                (id, inventory, ignored) -> new RecruitmentMenu(id, inventory, resident),
                Component.m_237113_("Recruit " + resident.m_7755_().getString())));
        // CONSUME reports the interaction as handled once the menu has been requested.
        return InteractionResult.CONSUME;
    }

    static boolean canRecruit(ServerPlayer player, ForemanEntity resident) {
        // The guild master must be alive, in the player's level, unowned, still a guild resident
        // and within reach. The same test guards opening, staying open and hiring.
        return resident.m_6084_() && resident.m_9236_() == player.m_9236_()
                && resident.ownerId().isEmpty() && resident.isGuildResident()
                && player.m_20280_(resident) <= RECRUIT_DISTANCE_SQUARED;
    }

    private static void hire(ServerPlayer player, ForemanEntity resident) {
        // Eligibility is checked again on click, because the guild master may have moved, died or
        // changed since the menu opened.
        if (!canRecruit(player, resident)) {
            player.m_213846_(Component.m_237113_("That guild master is no longer available."));
            player.m_6915_();
            return;
        }
        ForemenSavedData data = ForemenSavedData.get(player.m_20194_());
        // With 64 records already stored, hiring is refused before any entity is created.
        if (data.foremanCount() >= ForemanManagementMenu.MAX_WORLD_FOREMEN) {
            player.m_213846_(Component.m_237113_("The server-wide Foremen crew limit has been reached."));
            player.m_6915_();
            return;
        }
        // The per-player cap of 5 is checked separately from the specialty rule that follows it.
        if (data.foremenFor(player.m_20148_()).size() >= ForemanManagementMenu.MAX_PLAYER_FOREMEN) {
            player.m_213846_(Component.m_237113_("Your survival guild is full: one specialist of each type is allowed."));
            player.m_6915_();
            return;
        }
        // A player may own at most one worker of each specialty.
        if (data.foremenFor(player.m_20148_()).stream()
                .anyMatch(record -> record.specialty() == resident.specialty())) {
            player.m_213846_(Component.m_237113_("You already have a " + resident.specialty().displayName + "."));
            player.m_6915_();
            return;
        }
        // Entity creation may return null, and that is treated the same as having no room.
        ForemanEntity worker = TideforgeForemen.FOREMAN.get().m_20615_(player.m_284548_());
        if (worker == null || !placeWorker(player, resident, worker)) {
            player.m_213846_(Component.m_237113_("There is no safe room here for a new crew Foreman."));
            player.m_6915_();
            return;
        }
        // The number is one more than the player's existing records of this specialty. With none,
        // for example, the name becomes the specialty's display name followed by " 1".
        long number = data.foremenFor(player.m_20148_()).stream()
                .filter(record -> record.specialty() == resident.specialty()).count() + 1L;
        String name = resident.specialty().displayName + " " + number;
        // Owner, specialty and name are set before spawning, so the entity joins the world already
        // owned.
        worker.initialize(player.m_20148_(), resident.specialty(), name);
        if (!player.m_284548_().m_7967_(worker)) {
            player.m_213846_(Component.m_237113_("The world refused the crew Foreman spawn."));
            player.m_6915_();
            return;
        }
        // The record is registered only after the spawn succeeds, so saved data never lists a
        // worker that failed to spawn.
        data.registerForeman(new ForemanRecord(
                worker.m_20148_(), player.m_20148_(), worker.specialty(), name));
        player.m_6915_();
        player.m_213846_(Component.m_237113_(name + " joined your crew. The public guild master remains here for other players.")
                .m_130940_(ChatFormatting.GREEN));
    }

    /**
     * Returns true at the first position that passes the level's check for the worker. On failure
     * the worker is left at the last position tried.
     */
    private static boolean placeWorker(ServerPlayer player, ForemanEntity resident, ForemanEntity worker) {
        // Try the four spots beside the guild master first, then fall back to the player's position.
        double[][] offsets = new double[][] {{1.5D, 0.0D}, {-1.5D, 0.0D}, {0.0D, 1.5D}, {0.0D, -1.5D}};
        for (double[] offset : offsets) {
            worker.m_7678_(resident.m_20185_() + offset[0], resident.m_20186_(),
                    resident.m_20189_() + offset[1], resident.m_146908_(), 0.0F);
            if (player.m_284548_().m_45786_(worker)) return true;
        }
        worker.m_7678_(player.m_20185_(), player.m_20186_(), player.m_20189_(), player.m_146908_(), 0.0F);
        return player.m_284548_().m_45786_(worker);
    }

    /**
     * Nine display slots that players cannot fill.
     */
    private static final class RecruitmentContainer extends SimpleContainer {
        private final ForemanEntity foreman;

        private RecruitmentContainer(ForemanEntity foreman) {
            super(9);
            this.foreman = foreman;
        }

        @Override
        public boolean m_6542_(Player player) {
            // This validity check closes the menu for any player who is not server-side or who can
            // no longer recruit this guild master.
            return player instanceof ServerPlayer server && canRecruit(server, foreman);
        }

        @Override
        public boolean m_7013_(int slot, ItemStack stack) {
            return false;
        }
    }

    private static final class RecruitmentMenu extends ChestMenu {
        private final RecruitmentContainer recruitment;

        private RecruitmentMenu(int id, Inventory inventory, ForemanEntity foreman) {
            this(id, inventory, new RecruitmentContainer(foreman));
        }

        private RecruitmentMenu(int id, Inventory inventory, RecruitmentContainer container) {
            // A single row gives exactly the nine container slots that the click handler
            // intercepts.
            super(MenuType.f_39957_, id, inventory, container, 1);
            this.recruitment = container;
            render();
        }

        @Override
        public ItemStack m_7648_(Player player, int slot) {
            // Shift-clicking moves nothing in either direction.
            return ItemStack.f_41583_;
        }

        @Override
        public boolean m_5882_(ItemStack stack, Slot slot) {
            // Collecting items by double-click never takes from the display slots.
            return slot.f_40218_ != recruitment && super.m_5882_(stack, slot);
        }

        @Override
        public void m_150399_(int slot, int button, ClickType clickType, Player player) {
            // Clicks on container slots never reach the default handling, so icons cannot be taken
            // out. Slot 4 hires, slot 8 closes the menu, and every other slot does nothing.
            if (slot >= 0 && slot < recruitment.m_6643_()) {
                if (!(player instanceof ServerPlayer server)) return;
                if (slot == 4) ForemanOwnership.hire(server, recruitment.foreman);
                else if (slot == 8) server.m_6915_();
                return;
            }
            // Clicks in the player's own inventory behave normally.
            super.m_150399_(slot, button, clickType, player);
        }

        private void render() {
            ForemanEntity foreman = recruitment.foreman;
            // Clearing first leaves slots 0, 2, 3, 5 and 7 empty, with only the four icons placed
            // below.
            recruitment.m_6211_();
            recruitment.m_6836_(1, icon(Items.f_42774_, foreman.m_7755_().getString(), ChatFormatting.GOLD,
                    "Specialty: " + foreman.specialty().displayName, "A persistent Tideforge guild master."));
            recruitment.m_6836_(4, icon(Items.f_42616_, "Hire a crew Foreman", ChatFormatting.GREEN,
                    "No payment required.", "Creates one owned worker of this specialty.",
                    "The public guild master stays for other players."));
            recruitment.m_6836_(6, icon(Items.f_42740_, "Safe by default", ChatFormatting.AQUA,
                    "Recruitment starts no job.", "Nuclear, defense, and war systems stay inactive."));
            recruitment.m_6836_(8, icon(Items.f_42127_, "Leave", ChatFormatting.RED,
                    "The guild master remains available to everyone."));
            // Marks the container changed after all icons are written.
            recruitment.m_6596_();
        }
    }

    /**
     * Builds a display-only item with a coloured name. Each lore line is stored as gray-styled
     * JSON text in the display tag's Lore list, and with no lore lines the tag is not created.
     */
    private static ItemStack icon(Item item, String name, ChatFormatting color, String... lore) {
        ItemStack stack = new ItemStack(item);
        stack.m_41714_(Component.m_237113_(name).m_130940_(color));
        if (lore.length > 0) {
            ListTag lines = new ListTag();
            for (String line : lore) {
                lines.add(StringTag.m_129297_(Component.Serializer.m_130703_(
                        Component.m_237113_(line).m_130940_(ChatFormatting.GRAY))));
            }
            stack.m_41698_("display").m_128365_("Lore", lines);
        }
        return stack;
    }
}
