/*
 * Shows every catalog legend in a six-row chest screen that the player can view but not change.
 * open gives the player a menu provider; the menu creates its own 54-slot container and fills it
 * once while it is being built. Slot 0 holds a header, entries run in catalog order from slot 9,
 * and slot 53 is a close button. Clicks on container slots are swallowed, other clicks go through
 * normal chest handling, and shift-moves return an empty stack.
 */
package com.renvavel.tideforgeforemen;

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

/** Read-only index of the thirty legends. */
public final class LegendaryRosterMenu {
    private LegendaryRosterMenu() {}

    public static void open(ServerPlayer player) {
        player.m_5893_(new SimpleMenuProvider((id, inventory, owner)
                -> new Menu(id, inventory), Component.m_237113_("Legends \u00B7 The Thirty")));
    }

    private static final class View extends SimpleContainer {
        private View() { super(54); }
        /**
         * Stays valid for as long as the viewing player passes m_6084_.
         */
        @Override public boolean m_6542_(Player player) { return player.m_6084_(); }
        /**
         * No item can be placed into any slot of this container.
         */
        @Override public boolean m_7013_(int slot, ItemStack stack) { return false; }
    }

    private static final class Menu extends ChestMenu {
        private final View view;
        private Menu(int id, Inventory inventory) { this(id, inventory, new View()); }
        private Menu(int id, Inventory inventory, View view) {
            // Six rows of nine match the container's 54 slots.
            super(MenuType.f_39962_, id, inventory, view, 6);
            this.view = view;
            // Contents are written only here, once per opened menu.
            render();
        }

        @Override public ItemStack m_7648_(Player player, int slot) { return ItemStack.f_41583_; }
        /**
         * Returns false for every slot backed by the view, so this check cannot succeed on the
         * legend slots; all other slots defer to the chest behaviour.
         */
        @Override public boolean m_5882_(ItemStack held, Slot target) {
            return target.f_40218_ != view && super.m_5882_(held, target);
        }
        @Override public void m_150399_(int slot, int button, ClickType type, Player player) {
            // Slot 53 closes the screen and every other container slot does nothing. Indices
            // outside 0–53 fall through to normal handling.
            if (slot == 53) player.m_6915_();
            else if (slot >= 0 && slot < 54) return;
            else super.m_150399_(slot, button, type, player);
        }

        private void render() {
            view.m_6211_();
            // Entry i goes into slot 9 + i, so slots 1–8 stay empty beside the header. Slot 53 is
            // written after this loop, so the close button replaces any entry that reaches that
            // slot.
            for (int i = 0; i < LegendaryNpcCatalog.ENTRIES.size(); i++) {
                LegendaryNpcCatalog.Entry entry = LegendaryNpcCatalog.ENTRIES.get(i);
                // The lore lines read story beats 0 to 3, so every entry needs at least four
                // beats.
                view.m_6836_(9 + i, icon(LegendaryRosterMenu.icon(entry), (i + 1) + " \u00B7 " + entry.name(),
                        ChatFormatting.GOLD, entry.title() + " \u00B7 " + entry.role().displayName,
                        "Uses: " + entry.integration(), "Builds: " + entry.buildingProgram(),
                        "I · " + entry.storyBeats().get(0), "II · " + entry.storyBeats().get(1),
                        "III · " + entry.storyBeats().get(2), "IV · " + entry.storyBeats().get(3)));
            }
            view.m_6836_(0, icon(NativeModToolBridge.icon("superbwarfare:legendary_blueprint_data_chip",
                    Items.f_42686_), "The Thirty", ChatFormatting.LIGHT_PURPLE,
                    "Thirty one-world identities. They inhabit compatible real NPCs instead of replacing their AI.",
                    "Each has a known building program and four conversation-driven chapters."));
            view.m_6836_(53, icon(Items.f_42127_, "Close", ChatFormatting.GRAY));
        }
    }

    /**
     * Maps each role to an icon. Several roles pass another mod's item id to NativeModToolBridge
     * along with a vanilla item, while the rest use vanilla items directly. The switch has no
     * default, so a new role needs its own case here.
     */
    private static Item icon(LegendaryNpcCatalog.Entry entry) {
        return switch (entry.role()) {
            case MONARCH -> Items.f_42476_;
            case CIVIC_LEADER -> Items.f_42777_;
            case COMMANDER -> NativeModToolBridge.icon("superbwarfare:legendary_blueprint_data_chip", Items.f_42740_);
            case ENGINEER -> NativeModToolBridge.icon("buildinggadgets2:gadget_building", Items.f_41869_);
            case SCIENTIST -> NativeModToolBridge.icon("ad_astra:astrodux", Items.f_151049_);
            case EXPLORER -> Items.f_151059_;
            case CARTOGRAPHER -> NativeModToolBridge.icon("explorerscompass:explorerscompass", Items.f_42522_);
            case MERCHANT -> Items.f_42616_;
            case DIPLOMAT -> Items.f_42660_;
            case HOUSEHOLD -> Items.f_42570_;
        };
    }

    /**
     * Builds a display item whose name is styled in the given colour. Each extra line becomes a
     * gray lore entry, stored as serialized JSON text under display.Lore, where item tooltips read
     * it.
     */
    private static ItemStack icon(Item item, String name, ChatFormatting color, String... lines) {
        ItemStack stack = new ItemStack(item);
        stack.m_41714_(Component.m_237113_(name).m_130940_(color));
        ListTag lore = new ListTag();
        for (String line : lines) lore.add(StringTag.m_129297_(Component.Serializer.m_130703_(
                Component.m_237113_(line).m_130940_(ChatFormatting.GRAY))));
        stack.m_41698_("display").m_128365_("Lore", lore);
        return stack;
    }
}
