/*
 * Replaces a chest menu whose title starts with "Conversation ·" with a dossier panel built over
 * the same ChestMenu. The panel shows a live rendering of the NPC, status lines drawn from items
 * in fixed slots, and buttons that send PICKUP clicks on their bound slots. Every button is
 * recorded with its slot in bindings. refresh() runs at setup and on each m_86600_ call, so a
 * button is usable only while its slot holds an item, and the seven contact buttons also show or
 * hide with their items. The portrait NPC is found each frame from an entity id in the tag of slot
 * 0's item.
 */
package com.renvavel.tideforgeforemen.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "tideforge_foremen", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class NpcConversationScreen extends Screen {
    /**
     * Width of the left portrait column, measured from left; the action grid and info box start to
     * its right.
     */
    private static final int PORTRAIT_WIDTH = 205;
    private final ChestMenu menu;
    /**
     * One entry per button created by add(), linking it to the chest slot it clicks; rebuilt on
     * each m_7856_ call.
     */
    private final List<SlotButton> bindings = new ArrayList<>();
    private int left;
    private int top;
    private int panelWidth;
    private int panelHeight;

    private NpcConversationScreen(ChestMenu menu, Component title) {
        super(title);
        this.menu = menu;
    }

    // Replaces the server's "Conversation ·" chest menu with this custom screen
    @SubscribeEvent
    public static void replaceConversationChest(ScreenEvent.Opening event) {
        if (event.getNewScreen() instanceof NpcConversationScreen) {
            return;
        }
        if (!(event.getNewScreen() instanceof AbstractContainerScreen<?> screen)) {
            return;
        }
        // The prefix includes the middle dot, and m_88315_ later strips "Conversation · " from the
        // same title for display.
        if (!screen.m_96636_().getString().startsWith("Conversation ·")) {
            return;
        }
        if (screen.m_6262_() instanceof ChestMenu menu) {
            event.setNewScreen(new NpcConversationScreen(menu, screen.m_96636_()));
        }
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Cleared first so a repeated m_7856_ call does not keep entries for buttons of the
        // previous layout.
        bindings.clear();
        // At f_96543_ 854 the width is min(820, 842) = 820 and left is 17, giving actionWidth 820
        // − 205 − 30 = 585.
        panelWidth = Math.max(510, Math.min(820, f_96543_ - 12));
        panelHeight = Math.max(326, Math.min(448, f_96544_ - 12));
        left = (f_96543_ - panelWidth) / 2;
        top = (f_96544_ - panelHeight) / 2;

        int actionsLeft = left + PORTRAIT_WIDTH + 18;
        int actionWidth = panelWidth - PORTRAIT_WIDTH - 30;
        int actionsTop = top + panelHeight - 136;
        row(actionsLeft, actionWidth, actionsTop,
                new Action(10, "Talk"), new Action(11, "Encourage"), new Action(12, "Praise"), new Action(13, "Ask Plans"));
        row(actionsLeft, actionWidth, actionsTop + 25,
                new Action(14, "Relationships"), new Action(15, "Train"), new Action(16, "Change Focus"), new Action(17, "Culture"));
        // Action slots are 10–17 plus 1 and 26; slots 0, 2, 4, 6, 8 and 25 hold status items and
        // 18–24 hold contacts.
        row(actionsLeft, actionWidth, actionsTop + 50,
                new Action(1, "Story"), new Action(26, "End Conversation"));

        int contactY = actionsTop + 79;
        int contactGap = 4;
        // Seven contact buttons share actionWidth with six 4-pixel gaps; at 585 each is (585 − 24)
        // / 7 = 80, ending one pixel short because of integer division.
        int contactWidth = (actionWidth - contactGap * 6) / 7;
        for (int index = 0; index < 7; index++) {
            add(18 + index, actionsLeft + index * (contactWidth + contactGap), contactY, contactWidth, 19, "Contact");
        }
        // Called here so buttons reflect slot contents before the first frame is drawn.
        refresh();
    }

    private void row(int x, int width, int y, Action... actions) {
        int gap = 5;
        // Integer division spreads the width evenly; at width 585, four buttons get (585 − 15) / 4
        // = 142 each and two get (585 − 5) / 2 = 290.
        int buttonWidth = (width - gap * (actions.length - 1)) / actions.length;
        for (int index = 0; index < actions.length; index++) {
            Action action = actions[index];
            add(action.slot(), x + index * (buttonWidth + gap), y, buttonWidth, 20, action.label());
        }
    }

    private void add(int slot, int x, int y, int width, int height, String label) {
        // The lambda captures slot, so each button keeps clicking the slot it was created for,
        // whatever its label later becomes.
        Button button = Button.m_253074_(Component.m_237113_(label), clicked -> click(slot))
                .m_252987_(x, y, width, height).m_253136_();
        m_142416_(button);
        bindings.add(new SlotButton(slot, button));
    }

    // Forwards the button press as a click on the underlying chest slot
    private void click(int id) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ != null && minecraft.f_91072_ != null) {
            // Sends nothing while f_91074_ or f_91072_ is null.
            minecraft.f_91072_.m_171799_(menu.f_38840_, id, 0, ClickType.PICKUP, minecraft.f_91074_);
        }
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        // Re-reading slots here lets the buttons follow changes to the menu's contents after the
        // screen opened.
        refresh();
    }

    // Enables buttons whose slot holds an item; contact slots 18-24 also show the item's name
    private void refresh() {
        for (SlotButton button : bindings) {
            ItemStack stack = menu.m_38853_(button.slot()).m_7993_();
            // An emptied contact slot hides its button but keeps the last label set; names are cut
            // to 12 characters.
            button.button().f_93623_ = !stack.m_41619_();
            if (button.slot() >= 18 && button.slot() <= 24) {
                button.button().f_93624_ = !stack.m_41619_();
                if (!stack.m_41619_()) {
                    button.button().m_93666_(Component.m_237113_(shortName(stack.m_41786_().getString(), 12)));
                }
            }
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        m_280273_(graphics);
        graphics.m_280509_(left - 2, top - 2, left + panelWidth + 2, top + panelHeight + 2, 0xf0000000);
        graphics.m_280509_(left, top, left + panelWidth, top + panelHeight, 0xf20b1118);
        graphics.m_280509_(left, top, left + panelWidth, top + 34, 0xff162432);
        // Thin accent strip along the left edge, below the 34-pixel header.
        graphics.m_280509_(left, top + 34, left + 4, top + panelHeight, 0xff49d6e5);

        int portraitLeft = left + 12;
        int portraitTop = top + 47;
        int portraitBottom = top + panelHeight - 14;
        graphics.m_280509_(portraitLeft, portraitTop, left + PORTRAIT_WIDTH, portraitBottom, 0xd9182631);
        graphics.m_280509_(left + PORTRAIT_WIDTH + 8, portraitTop, left + panelWidth - 12, top + panelHeight - 148,
                0xc8121c26);

        // Strips the prefix together with its spaces, then caps the name at 48 characters.
        String title = shortName(f_96539_.getString().replace("Conversation · ", ""), 48);
        graphics.m_280056_(f_96547_, title, left + 14, top + 12, 0xfff8ebd0, true);
        graphics.m_280056_(f_96547_, "LIVE NPC DOSSIER", left + panelWidth - 116, top + 12, 0xff70e8f4, true);

        LivingEntity entity = targetEntity();
        if (entity != null) {
            // Scale is 96 divided by m_20206_ (never by less than 1), clamped to 38–66: a value of
            // 1.8 gives 53, 3 gives 32 raised to 38, and 0.5 gives 96 lowered to 66.
            int scale = Math.max(38, Math.min(66, (int) (96.0F / Math.max(1.0F, entity.m_20206_()))));
            InventoryScreen.m_274545_(graphics, portraitLeft + 102, top + panelHeight - 78, scale,
                    portraitLeft + 102 - mouseX, top + 128 - mouseY, entity);
            graphics.m_280137_(f_96547_, "Native " + entity.m_6095_().m_20676_().getString(), portraitLeft + 102,
                    top + panelHeight - 48, 0xffa9bbc6);
        } else {
            graphics.m_280137_(f_96547_, "NPC is no longer visible", portraitLeft + 102, top + 160, 0xffffa85c);
        }

        // Slot 0 both supplies the status line under the portrait and carries the entity id used
        // by targetEntity.
        drawStatus(graphics, menu.m_38853_(0).m_7993_(),
                left + 12 + 12, top + 57, 174, 0xfff5ce74);
        int attributeLeft = left + PORTRAIT_WIDTH + 12 + 8;
        int attributeTop = top + 57;
        drawStatus(graphics, menu.m_38853_(2).m_7993_(), attributeLeft, attributeTop, 170, 0xff8edcf0);
        drawStatus(graphics, menu.m_38853_(4).m_7993_(), attributeLeft + 180, attributeTop, 170, 0xff8edcf0);
        drawStatus(graphics, menu.m_38853_(6).m_7993_(), attributeLeft, attributeTop + 43, 170, 0xff89e59b);
        drawStatus(graphics, menu.m_38853_(8).m_7993_(), attributeLeft + 180, attributeTop + 43, 170, 0xffd9a5ff);
        // Slot 25 gets a wider line, panelWidth − 247 capped at 350: 263 at the minimum width 510
        // and 350 at 820.
        drawStatus(graphics, menu.m_38853_(25).m_7993_(), attributeLeft, attributeTop + 86,
                Math.min(350, panelWidth - PORTRAIT_WIDTH - 42), 0xffffd37c);
        graphics.m_280056_(f_96547_, "Your words alter trust, morale, training, and long-term culture influence.",
                attributeLeft, top + panelHeight - 148, 0xffc7d7df, false);

        // super draws the buttons first, so the hover tooltip below is painted on top of them.
        super.m_88315_(graphics, mouseX, mouseY, delta);
        for (SlotButton button : bindings) {
            if (button.button().m_5953_(mouseX, mouseY)) {
                ItemStack stack = menu.m_38853_(button.slot()).m_7993_();
                if (!stack.m_41619_()) {
                    graphics.m_280153_(f_96547_, stack, mouseX, mouseY);
                }
                // Stops at the first hovered button even when its slot is empty, so at most one
                // tooltip is drawn.
                break;
            }
        }
    }

    private void drawStatus(GuiGraphics graphics, ItemStack stack, int x, int y, int maxWidth, int color) {
        if (stack.m_41619_()) {
            return;
        }
        graphics.m_280480_(stack, x, y);
        // Names are cut to max(12, maxWidth / 6) characters, so 170 gives 28 and 174 gives 29.
        String name = shortName(stack.m_41786_().getString(), Math.max(12, maxWidth / 6));
        graphics.m_280056_(f_96547_, name, x + 21, y + 1, color, false);
        List<Component> tooltip = stack.m_41651_(Minecraft.m_91087_().f_91074_, TooltipFlag.f_256752_);
        // Only the second tooltip line, if there is one, is shown beneath the name in a muted
        // color.
        if (tooltip.size() > 1) {
            String detail = shortName(tooltip.get(1).getString(), Math.max(14, maxWidth / 6));
            graphics.m_280056_(f_96547_, detail, x + 21, y + 13, 0xff9fb1bc, false);
        }
    }

    // Resolves the NPC whose entity id is stored on the item in slot 0
    private LivingEntity targetEntity() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            return null;
        }
        ItemStack stack = menu.m_38853_(0).m_7993_();
        // A missing tag or key means no portrait; the id is read as an int and looked up in the
        // client world on every frame.
        if (!stack.m_41782_() || !stack.m_41783_().m_128441_("tideforge_foremen:ui_entity_id")) {
            return null;
        }
        Entity entity = minecraft.f_91073_.m_6815_(stack.m_41783_().m_128451_("tideforge_foremen:ui_entity_id"));
        // Entities that are not living, or whose m_6084_ is false, also yield null, which makes
        // m_88315_ show the "no longer visible" message.
        return entity instanceof LivingEntity living && living.m_6084_() ? living : null;
    }

    @Override
    public void m_7379_() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ != null) {
            minecraft.f_91074_.m_6915_();
        }
        super.m_7379_();
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    private static String shortName(String text, int max) {
        // Trimmed text keeps max − 1 characters plus an ellipsis, so ("Harbor Foundry Plans", 12)
        // gives "Harbor Foun…", 12 characters long.
        return text.length() <= max ? text : text.substring(0, Math.max(1, max - 1)) + "…";
    }

    /**
     * Pairs a chest slot with a button label for row().
     */
    private record Action(int slot, String label) {
    }

    /**
     * Links a created button to its slot for refresh() and the hover tooltip.
     */
    private record SlotButton(int slot, Button button) {
    }
}
