/*
 * Builds a server-side, six-row chest screen that lets a player browse the major cities recorded
 * on a specific atlas item stack and act on the one selected. `open` refreshes city planning,
 * preselects the alphabetically first known city and hands a `Menu` to the player. `Menu` owns a
 * 54-slot `View` that holds only display icons, redrawn in full by `render` after each click.
 * Clicks on the top 54 slots never move items; `handle` turns them into a selection change, a chat
 * report, a boundary projection or a jump to another screen. The city list is re-read from the
 * atlas and the saved data on every click and redraw rather than cached.
 */
package com.renvavel.tideforgeforemen;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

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

/** Concrete world-atlas UI for major-city discovery. */
public final class CultureAtlasMenu {
    private CultureAtlasMenu() {}

    public static void open(ServerPlayer player, ItemStack atlas) {
        // Runs before the city list is read, so the list and the preselected first city reflect
        // the current planner state.
        MajorCityPlanner.sync(player.f_8924_);
        // The atlas stack is passed through and kept by the menu, so the list and any new survey
        // results are tied to that one item.
        List<MajorCityRecord> known = knownCities(player, atlas);
        // With no known cities the selection starts as null, and the city action buttons then
        // answer with the "select a capital" message.
        UUID first = known.isEmpty() ? null : known.get(0).id();
        player.m_5893_(new SimpleMenuProvider((id, inventory, ignored) -> new Menu(id, inventory, atlas, first),
                Component.m_237113_("World Atlas · Major Cities")));
    }

    /**
     * Resolves the city ids stored on the atlas against the world's saved data, silently drops ids
     * with no record, and sorts by name. That name order is what maps row slots 9 to 13 to cities
     * in both `render` and `handle`.
     */
    private static List<MajorCityRecord> knownCities(ServerPlayer player, ItemStack atlas) {
        CivilizationSavedData data = CivilizationSavedData.get(player.f_8924_);
        return CultureAtlasData.knownCities(atlas).stream()
                .map(id -> data.city(id).orElse(null)).filter(Objects::nonNull)
                .sorted(Comparator.comparing(MajorCityRecord::name)).toList();
    }

    /**
     * Display-only container sized for six chest rows of nine.
     */
    private static final class View extends SimpleContainer {
        private View() { super(54); }
        @Override public boolean m_6542_(Player player) { return player.m_6084_(); }
        /**
         * Refusing every stack here stops players from placing items into the icon slots.
         */
        @Override public boolean m_7013_(int slot, ItemStack stack) { return false; }
    }

    private static final class Menu extends ChestMenu {
        private final ItemStack atlas;
        private final View view;
        /**
         * Holds only the city id, not the record, so every use looks the city up again and sees a
         * removed city as null.
         */
        private UUID selectedCity;

        private Menu(int id, Inventory inventory, ItemStack atlas, UUID first) {
            // Each menu gets its own fresh `View`, so icons are never shared between players.
            this(id, inventory, atlas, first, new View());
        }

        private Menu(int id, Inventory inventory, ItemStack atlas, UUID first, View view) {
            // Six rows over the 54-slot view; the player inventory slots follow at indices 54 and
            // up.
            super(MenuType.f_39962_, id, inventory, view, 6);
            this.atlas = atlas;
            this.view = view;
            this.selectedCity = first;
            // Draws the icons once at construction using the inventory's player; later redraws
            // happen in `handle`.
            render(inventory.f_35978_);
        }

        /**
         * Shift-clicking returns an empty stack, so no item is ever quick-moved in or out of the
         * screen.
         */
        @Override public ItemStack m_7648_(Player player, int slot) { return ItemStack.f_41583_; }
        @Override public boolean m_5882_(ItemStack stack, Slot slot) {
            // Excludes view slots from double-click gathering, so icons cannot be collected onto
            // the cursor.
            return slot.f_40218_ != view && super.m_5882_(stack, slot);
        }

        @Override
        public void m_150399_(int index, int button, ClickType type, Player player) {
            // Only the 54 view slots are intercepted. Other indices, such as the player inventory
            // or a click outside the window, keep the normal chest behaviour.
            if (index < 0 || index >= 54) { super.m_150399_(index, button, type, player); return; }
            // The click does nothing on the client. All actions and redraws happen on the server
            // copy of the menu.
            if (!(player instanceof ServerPlayer serverPlayer)) return;
            handle(index, serverPlayer);
        }

        private void handle(int slot, ServerPlayer player) {
            // Rebuilt here so a row click picks from the same name-sorted list that `render` drew.
            // For example, slot 11 is row 2, which is the third city; with only two cities known,
            // the click leaves the selection unchanged.
            List<MajorCityRecord> listed = knownCities(player, atlas);
            if (slot >= 9 && slot < 14) {
                int row = slot - 9;
                if (row < listed.size()) selectedCity = listed.get(row).id();
            } else if (slot == 45) withCity(player, city -> report(player, NativeModToolBridge.bindExplorersCompass(player, city)));
            else if (slot == 46) withCity(player, city -> report(player, NativeModToolBridge.bindBuildingGadget(player, city)));
            else if (slot == 47) withCity(player, city -> project(player, city));
            else if (slot == 48) showTowns(player);
            else if (slot == 49) {
                // A survey writes into the atlas stack held by this menu. The redraw at the end of
                // `handle` then shows the new town count.
                int added = CultureAtlasData.discoverNearby(atlas, player);
                player.m_213846_(Component.m_237113_(added == 0
                        ? "No new settlement was found within 160 blocks."
                        : "Added " + added + " nearby settlement route(s) to this physical atlas."));
            }
            else if (slot == 50) { player.m_6915_(); LegendaryRosterMenu.open(player); return; }
            else if (slot == 51) report(player, NativeModToolBridge.equipTacticalTerminal(player));
            else if (slot == 53) { player.m_6915_(); return; }
            // Every path except the close and roster buttons ends here, including clicks on empty
            // slots. `render` rebuilds the icons, and the change broadcast sends them to the
            // client.
            render(player); this.m_38946_();
        }

        private MajorCityRecord selected(ServerPlayer player) {
            // Returns null both when nothing is selected and when the stored id no longer resolves
            // to a city record.
            return selectedCity == null ? null : CivilizationSavedData.get(player.f_8924_)
                    .city(selectedCity).orElse(null);
        }

        private void withCity(ServerPlayer player, Consumer<MajorCityRecord> action) {
            MajorCityRecord city = selected(player);
            // Guard shared by the compass, gadget and projection buttons, so those actions always
            // receive a non-null city.
            if (city == null) player.m_213846_(Component.m_237113_("Select a known capital first."));
            else action.accept(city);
        }

        private void report(ServerPlayer player, NativeModToolBridge.Result result) {
            // Successful results show in aqua and failures in yellow, using the message carried by
            // the result.
            player.m_213846_(Component.m_237113_(result.message()).m_130940_(
                    result.success() ? ChatFormatting.AQUA : ChatFormatting.YELLOW));
        }

        private void project(ServerPlayer player, MajorCityRecord city) {
            // Compares the city's dimension id with the player's current level id. The projection
            // is refused in any other dimension.
            if (!city.dimension().equals(player.m_284548_().m_46472_().m_135782_())) {
                player.m_213846_(Component.m_237113_("Travel to " + city.dimension()
                        + " before projecting this city boundary."));
                return;
            }
            // The box spans the archetype radius on both horizontal axes, from 8 below to 40 above
            // the center. For example, radius 24 around (100, 64, 200) gives corners (76, 56, 176)
            // and (124, 104, 224).
            int radius = city.archetype().atlasRadius;
            BlueprintPreviewService.showBounds(player,
                    city.center().m_7918_(-radius, -8, -radius), city.center().m_7918_(radius, 40, radius),
                    city.name() + " · major-city charter");
            player.m_213846_(Component.m_237113_("Cyan charter boundary projected. Use the Building Gadgets 2 button for a native 49×21×49 district selection.")
                    .m_130940_(ChatFormatting.AQUA));
        }

        private void showTowns(ServerPlayer player) {
            // Towns are ordered by distance to the selected city, if any, and capped at twelve.
            MajorCityRecord selected = selected(player);
            // Towns resolve through culture records, not city records. Ids on the atlas with no
            // culture record are skipped.
            CultureSavedData cultures = CultureSavedData.get(player.f_8924_);
            List<CultureRecord> towns = CultureAtlasData.knownTowns(atlas).stream()
                    .map(id -> cultures.culture(id).orElse(null)).filter(Objects::nonNull)
                    .filter(town -> selected == null || town.dimension().equals(selected.dimension()))
                    .sorted(Comparator.comparingDouble(town -> selected == null ? 0
                            : town.center().m_123331_(selected.center()))).limit(12).toList();
            if (towns.isEmpty()) {
                player.m_213846_(Component.m_237113_("No roadside town has been added to this atlas yet."));
                return;
            }
            player.m_213846_(Component.m_237113_("Atlas wayposts:").m_130940_(ChatFormatting.GOLD));
            for (CultureRecord town : towns) {
                // Direction and distance are measured from the player's block position, not from
                // the selected city used for ordering.
                String direction = direction(player.m_20183_().m_123341_(), player.m_20183_().m_123343_(),
                        town.center().m_123341_(), town.center().m_123343_());
                // The squared distance is square-rooted and rounded; for example, a squared
                // distance of 2500 prints as "about 50 blocks".
                long distance = Math.round(Math.sqrt(town.center().m_123331_(player.m_20183_())));
                player.m_213846_(Component.m_237113_("• " + town.name() + " · " + direction
                        + " · about " + distance + " blocks").m_130940_(ChatFormatting.GRAY));
            }
        }

        private void render(Player abstractPlayer) {
            // Clears before the server check, so a client-side call leaves an empty view and old
            // icons never linger on redraw.
            view.m_6211_();
            if (!(abstractPlayer instanceof ServerPlayer player)) return;
            List<MajorCityRecord> cities = knownCities(player, atlas);
            MajorCityRecord selected = selected(player);
            // Slots 0 to 5 form a fixed header of info icons. Slot 0's count uses only the cities
            // that resolved, out of five.
            view.m_6836_(0, icon(TideforgeForemen.CULTURE_ATLAS.get(), "Civilization Atlas",
                    ChatFormatting.GOLD, cities.size() + "/5 capital routes",
                    CultureAtlasData.knownTowns(atlas).size() + " discovered smaller settlements",
                    "This knowledge is stored on the item and survives copying/trading."));
            view.m_6836_(1, icon(NativeModToolBridge.icon("explorerscompass:explorerscompass", Items.f_42522_),
                    "Explorer's Compass integration", ChatFormatting.AQUA,
                    "Bind the selected city to the installed compass's native needle and HUD."));
            view.m_6836_(2, icon(NativeModToolBridge.icon("buildinggadgets2:gadget_copy_paste", Items.f_42423_),
                    "Building Gadgets 2 integration", ChatFormatting.AQUA,
                    "Load a native copy/paste district selection around the city center."));
            view.m_6836_(3, icon(NativeModToolBridge.icon("superbwarfare:tactical_terminal", Items.f_42573_),
                    "Superb Warfare tactical map", ChatFormatting.RED,
                    "Equip the installed terminal and use its own military map/markers."));
            view.m_6836_(4, icon(Items.f_42516_, "Copyable", ChatFormatting.GREEN,
                    "Sneak-use the atlas with paper in the other hand to copy all current discoveries."));
            view.m_6836_(5, icon(NativeModToolBridge.icon("superbwarfare:legendary_blueprint_data_chip",
                    Items.f_42686_), "The Thirty", ChatFormatting.LIGHT_PURPLE,
                    "Thirty rare people, fixed building programs, and four-event storylines."));

            // The first five cities by name fill slots 9 to 13.
            for (int i = 0; i < Math.min(5, cities.size()); i++) {
                MajorCityRecord city = cities.get(i);
                // A missing culture record does not skip the city; its line falls back to "Culture
                // record unavailable".
                var culture = CultureSavedData.get(player.f_8924_).culture(city.cultureId()).orElse(null);
                view.m_6836_(9 + i, icon(cityIcon(city), city.name(),
                        city.id().equals(selectedCity) ? ChatFormatting.GREEN : ChatFormatting.GOLD,
                        city.archetype().displayName, city.archetype().existingFoundation,
                        city.archetype().districtProgram,
                        culture == null ? "Culture record unavailable"
                                : culture.stage().displayName + " · population " + culture.population(),
                        city.center().m_123341_() + ", " + city.center().m_123343_()
                                + " · " + city.dimension()));
            }
            // Slot 22 repeats the selection summary and stays empty when the selection is null or
            // no longer resolves.
            if (selected != null) view.m_6836_(22, icon(cityIcon(selected),
                    "Selected · " + selected.name(), ChatFormatting.GREEN,
                    selected.archetype().displayName, selected.archetype().districtProgram));

            // The button slots 45 to 51 and 53 match the branches in `handle`. Slot 52 has no
            // icon, and clicking it only triggers a redraw.
            view.m_6836_(45, icon(NativeModToolBridge.icon("explorerscompass:explorerscompass",
                    Items.f_42522_), "Bind compass route", ChatFormatting.AQUA,
                    "Writes this actual coordinate into your Explorer's Compass."));
            view.m_6836_(46, icon(NativeModToolBridge.icon("buildinggadgets2:gadget_copy_paste", Items.f_42423_),
                    "Load BG2 district selection", ChatFormatting.AQUA,
                    "Explicitly sets the Copy Paste Gadget's two selection corners and anchor."));
            view.m_6836_(47, icon(Items.f_42729_, "Project full city charter", ChatFormatting.AQUA,
                    "Owner-only cyan hologram around the full capital boundary."));
            view.m_6836_(48, icon(Items.f_42438_, "Roadside town directions", ChatFormatting.YELLOW,
                    "Lists discovered smaller settlements as distance and walking direction."));
            view.m_6836_(49, icon(Items.f_151059_, "Survey nearby", ChatFormatting.GREEN,
                    "Add real loaded cultures within 160 blocks to this physical atlas."));
            view.m_6836_(50, icon(Items.f_42680_, "Legendary roster", ChatFormatting.LIGHT_PURPLE,
                    "Browse all thirty fixed identities and expected story events."));
            view.m_6836_(51, icon(NativeModToolBridge.icon("superbwarfare:tactical_terminal", Items.f_42573_),
                    "Equip tactical terminal", ChatFormatting.RED,
                    "Hands off to Superb Warfare's existing tactical map."));
            view.m_6836_(53, icon(Items.f_42127_, "Close", ChatFormatting.GRAY));
        }
    }

    /** Picks the item icon shown for each city archetype. */
    private static Item cityIcon(MajorCityRecord city) {
        // The switch lists each archetype handled here; two of the icons come through the bridge
        // with a vanilla fallback item.
        return switch (city.archetype()) {
            case CROWN_CAPITAL -> Items.f_42476_;
            case FLOATING_HARBOR -> Items.f_42453_;
            case ABYSSAL_ARCHIVE -> Items.f_42716_;
            case UNDERCITY -> Items.f_220224_;
            case FORTRESS_CITADEL -> NativeModToolBridge.icon("superbwarfare:legendary_blueprint_data_chip",
                    Items.f_42740_);
            case COSMODROME -> NativeModToolBridge.icon("ad_astra:rocket_nose_cone", Items.f_42688_);
        };
    }

    /**
     * Uses Minecraft's axes, where +X is east and +Z is south. The angle is rounded to the nearest
     * eighth of a turn, and `floorMod` maps negative results into 0 to 7. For example, dx 0 and dz
     * −10 give −π/2, which rounds to −2 and maps to index 6, "north". Equal positive dx and dz
     * give index 1, "southeast".
     */
    private static String direction(int fromX, int fromZ, int toX, int toZ) {
        double angle = Math.atan2(toZ - fromZ, toX - fromX);
        String[] names = {"east", "southeast", "south", "southwest", "west", "northwest", "north", "northeast"};
        return names[Math.floorMod((int) Math.round(angle / (Math.PI / 4)), 8)]
                .toLowerCase(Locale.ROOT);
    }

    /**
     * Builds a named display stack. Each lore line is serialized as JSON text into the `display`
     * tag's `Lore` list, which is where item tooltips read extra lines from.
     */
    private static ItemStack icon(Item item, String name, ChatFormatting color, String... loreLines) {
        ItemStack stack = new ItemStack(item);
        stack.m_41714_(Component.m_237113_(name).m_130940_(color));
        ListTag lore = new ListTag();
        for (String line : loreLines) {
            lore.add(StringTag.m_129297_(Component.Serializer.m_130703_(
                    Component.m_237113_(line).m_130940_(ChatFormatting.GRAY))));
        }
        stack.m_41698_("display").m_128365_("Lore", lore);
        return stack;
    }
}
