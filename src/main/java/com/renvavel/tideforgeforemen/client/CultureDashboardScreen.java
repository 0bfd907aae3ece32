/*
 * Replaces a chest-backed container screen titled "Cultures ·" with a full council panel that
 * shows buttons instead of slots. Each button is bound to a slot index of the kept ChestMenu, and
 * pressing it sends a PICKUP click on that slot. m_7856_ lays out the panel, rebuilds the bindings
 * and calls refresh. m_86600_ calls refresh again, so buttons enable, hide and rename to follow
 * the items currently in their slots. Rendering draws the art and bands first, the widgets after,
 * and the hovered slot's item tooltip last.
 */
package com.renvavel.tideforgeforemen.client;

import com.renvavel.tideforgeforemen.TideforgeForemen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "tideforge_foremen", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class CultureDashboardScreen extends Screen {
    private static final ResourceLocation ART = new ResourceLocation("tideforge_foremen", "textures/gui/culture_dashboard.png");
    private static final int TEXTURE_WIDTH = 1672;
    private static final int TEXTURE_HEIGHT = 941;
    /**
     * The slot source for every binding: refresh, the tooltip and click all index into it.
     */
    private final ChestMenu menu;
    /**
     * Rebuilt on every m_7856_, so layouts done again do not leave stale bindings.
     */
    private final List<SlotButton> bindings = new ArrayList<>();
    /**
     * left, top, panelWidth and panelHeight are set in m_7856_ before row and add use them, and
     * are read again when rendering.
     */
    private int left;
    private int top;
    private int panelWidth;
    private int panelHeight;

    private CultureDashboardScreen(ChestMenu menu, Component title) {
        super(title);
        this.menu = menu;
    }

    @SubscribeEvent
    public static void replaceCultureChest(ScreenEvent.Opening event) {
        // Keeps an already-swapped dashboard from being wrapped again.
        if (event.getNewScreen() instanceof CultureDashboardScreen) return;
        if (!(event.getNewScreen() instanceof AbstractContainerScreen<?> original)) return;
        if (!original.m_96636_().getString().startsWith("Cultures ·")) return;
        // Other menu types keep their own screen, because the bindings assume chest slot indices.
        if (!(original.m_6262_() instanceof ChestMenu menu)) return;
        event.setNewScreen(new CultureDashboardScreen(menu, original.m_96636_()));
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        bindings.clear();
        // The panel keeps 4 free on each side while the screen allows it. Example: f_96543_ 500
        // gives panelWidth 492 and left 4. The panel never drops below 340 or goes above 820.
        panelWidth = Math.max(340, Math.min(820, f_96543_ - 8));
        panelHeight = Math.max(250, Math.min(462, f_96544_ - 8));
        left = (f_96543_ - panelWidth) / 2;
        top = (f_96544_ - panelHeight) / 2;
        int margin = 12, gap = 4;
        // The selector row sits 175 above the panel bottom, inside the lower band that render
        // starts 188 above the bottom.
        int selectorY = top + panelHeight - 175;
        int pager = 28;
        // The 8 gaps are pager to first slot, six between slots, and last slot to pager. Example:
        // panelWidth 492 gives (492 - 24 - 56 - 32) / 7 = 54.
        int slotWidth = (panelWidth - margin * 2 - pager * 2 - gap * 8) / 7;
        // Slots 16 and 17 page the selector, and slots 9 to 15 are the seven culture entries that
        // refresh renames.
        add(16, left + margin, selectorY, pager, 20, "‹");
        for (int slot = 0; slot < 7; slot++) add(9 + slot, left + margin + pager + gap + slot * (slotWidth + gap), selectorY, slotWidth, 20, "Culture");
        add(17, left + panelWidth - margin - pager, selectorY, pager, 20, "›");
        // The three action rows sit 26, 51 and 76 below the selector row.
        int y = selectorY + 26;
        row(y, new Action(0, "World Atlas"), new Action(2, "Project Territory"), new Action(18, "Make Contact"), new Action(19, "Reports"));
        row(y + 25, new Action(20, "Join Culture"), new Action(21, "Buy City Plot"), new Action(22, "Building Library"), new Action(23, "My Plots"));
        // Slot -1 marks a button with no slot: it stays disabled and refresh leaves it alone.
        row(y + 50, new Action(24, "Reissue Deed"), new Action(25, "Laws & Currency"), new Action(-1, "Space Goal"), new Action(26, "Close"));
        // Applies slot state at once, so the first frame already shows which buttons are live.
        refresh();
    }

    private void row(int y, Action... actions) {
        int margin = 12, gap = 5;
        // The panel width is split evenly among the actions. Example: 492 with four actions gives
        // (492 - 24 - 15) / 4 = 113.
        int width = (panelWidth - margin * 2 - gap * (actions.length - 1)) / actions.length;
        for (int index = 0; index < actions.length; index++) {
            Action action = actions[index];
            int slot = action.slot();
            Button button = Button.m_253074_(Component.m_237113_(action.label()), ignored -> {
                        if (slot >= 0) click(slot);
                    })
                    .m_252987_(left + margin + index * (width + gap), y, width, 20)
                    .m_253136_();
            // refresh skips negative slots, so this disabled state is permanent.
            if (slot < 0) button.f_93623_ = false;
            m_142416_(button);
            bindings.add(new SlotButton(slot, button, action.label()));
        }
    }

    /**
     * Unlike row, this has no negative-slot handling, and every caller passes a slot from 9 to 17.
     */
    private void add(int slot, int x, int y, int width, int height, String label) {
        Button button = Button.m_253074_(Component.m_237113_(label), ignored -> click(slot)).m_252987_(x, y, width, height).m_253136_();
        m_142416_(button);
        bindings.add(new SlotButton(slot, button, label));
    }

    private void click(int slot) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Pressing a button does nothing without f_91074_ or f_91072_.
        if (minecraft.f_91074_ == null || minecraft.f_91072_ == null || slot < 0) return;
        // Sends a PICKUP with button 0 for the menu's f_38840_, so the click takes effect on the
        // menu.
        minecraft.f_91072_.m_171799_(menu.f_38840_, slot, 0, ClickType.PICKUP, minecraft.f_91074_);
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        refresh();
    }

    private void refresh() {
        for (SlotButton binding : bindings) {
            // Negative slots have no menu slot to read.
            if (binding.slot() < 0) continue;
            ItemStack stack = menu.m_38853_(binding.slot()).m_7993_();
            // Any button whose slot is empty is disabled.
            binding.button().f_93623_ = !stack.m_41619_();
            // Only the culture selectors also hide when empty and take the item's shortened name
            // as their label. An empty selector keeps its old label but is hidden.
            if (binding.slot() >= 9 && binding.slot() <= 15) {
                binding.button().f_93624_ = !stack.m_41619_();
                if (!stack.m_41619_()) binding.button().m_93666_(Component.m_237113_(shortName(stack.m_41786_().getString(), 14)));
            }
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The order sets the layering: background, stretched art, dark header band 29 tall, lower
        // band 188 tall with a 3-tall gold line at its top, then text and icons, then widgets.
        m_280273_(graphics);
        graphics.m_280509_(left - 2, top - 2, left + panelWidth + 2, top + panelHeight + 2, 0xE0050810);
        graphics.m_280411_(ART, left, top, panelWidth, panelHeight, 0, 0, TEXTURE_WIDTH, TEXTURE_HEIGHT, TEXTURE_WIDTH, TEXTURE_HEIGHT);
        graphics.m_280509_(left, top, left + panelWidth, top + 29, 0xC0000000);
        graphics.m_280509_(left, top + panelHeight - 188, left + panelWidth, top + panelHeight, 0xE00A1019);
        graphics.m_280509_(left, top + panelHeight - 188, left + panelWidth, top + panelHeight - 185, 0xFFE3B64D);
        graphics.m_280056_(f_96547_, "CIVILIZATION COUNCIL", left + 12, top + 10, 0xFFF4E8CB, true);
        // Drawn just under the gold line, at 184 above the bottom.
        graphics.m_280056_(f_96547_, "Governments, diplomacy, law, land, city construction, and the shared path to space.",
                left + 12, top + panelHeight - 184, 0xFFD8E6EC, false);
        // The four 16-wide icons are 20 apart, starting 110 from the right edge.
        int icons = left + panelWidth - 110;
        graphics.m_280480_(new ItemStack(TideforgeForemen.SURVEYOR_STAFF.get()), icons, top + 7);
        graphics.m_280480_(new ItemStack(TideforgeForemen.MARSHAL_BATON.get()), icons + 20, top + 7);
        graphics.m_280480_(new ItemStack(TideforgeForemen.RADIATION_METER.get()), icons + 40, top + 7);
        graphics.m_280480_(new ItemStack(TideforgeForemen.ORBITAL_CHARTER.get()), icons + 60, top + 7);
        // Widgets are drawn after the panel art so they appear on top of it.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        for (SlotButton binding : bindings) {
            // Only the first hovered bound button counts. The loop stops there even when its slot
            // is empty, so at most one tooltip is drawn.
            if (binding.slot() < 0 || !binding.button().m_5953_(mouseX, mouseY)) continue;
            ItemStack stack = menu.m_38853_(binding.slot()).m_7993_();
            if (!stack.m_41619_()) graphics.m_280153_(f_96547_, stack, mouseX, mouseY);
            break;
        }
    }

    @Override
    public void m_7379_() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ != null) minecraft.f_91074_.m_6915_();
        super.m_7379_();
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /**
     * With 14: "Inspect · Riverfolk Collective" becomes "Riverfolk Collective" (20 chars), then
     * "Riverfolk Col…". "Selected · " turns into a check mark. Max(1, …) keeps one character when
     * maxCharacters is 1 or less.
     */
    private static String shortName(String value, int maxCharacters) {
        String clean = value.replace("Selected · ", "✓ ").replace("Inspect · ", "");
        return clean.length() <= maxCharacters ? clean : clean.substring(0, Math.max(1, maxCharacters - 1)) + "…";
    }

    /**
     * A row button's slot and label. Slot -1 means a placeholder.
     */
    private record Action(int slot, String label) {}
    /**
     * Links a created button to the menu slot it reads and clicks.
     */
    private record SlotButton(int slot, Button button, String label) {}
}
