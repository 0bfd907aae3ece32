/*
 * Intercepts the client opening of a chest menu whose title starts with "Recruit " and shows a
 * full-art hiring panel in its place, keeping the original ChestMenu behind it. A Forge client
 * event handler catches the opening and wraps the same menu. The panel's two buttons then send
 * PICKUP clicks on chest slots 4 and 8 of that menu. Each frame, the panel title is taken from the
 * item in slot 1.
 */
package com.renvavel.tideforgeforemen.client;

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
public final class GuildRecruitmentScreen extends Screen {
    private static final ResourceLocation ART = new ResourceLocation("tideforge_foremen",
            "textures/gui/foremen_roles.png");
    /**
     * Pixel size of ART, passed as both the source region and the full texture size so the entire
     * image is scaled into the panel.
     */
    private static final int TEXTURE_WIDTH = 1672;
    private static final int TEXTURE_HEIGHT = 941;
    private final ChestMenu menu;
    /**
     * Panel bounds set by m_7856_ and read by m_88315_; they stay zero until m_7856_ runs.
     */
    private int left;
    private int top;
    private int panelWidth;
    private int panelHeight;

    private GuildRecruitmentScreen(ChestMenu menu, Component title) {
        super(title);
        this.menu = menu;
    }

    // Replaces the server's "Recruit ..." chest menu with this custom screen
    @SubscribeEvent
    public static void replaceRecruitmentChest(ScreenEvent.Opening event) {
        // Screens of this class are left as they are, so one is never wrapped inside another.
        if (event.getNewScreen() instanceof GuildRecruitmentScreen) {
            return;
        }
        if (!(event.getNewScreen() instanceof AbstractContainerScreen<?> screen)) {
            return;
        }
        // The match is case-sensitive and needs the trailing space, so a title of just "Recruit"
        // is not replaced.
        if (!screen.m_96636_().getString().startsWith("Recruit ")) {
            return;
        }
        // Container screens with a matching title but a non-chest menu open unchanged.
        if (screen.m_6262_() instanceof ChestMenu menu) {
            event.setNewScreen(new GuildRecruitmentScreen(menu, screen.m_96636_()));
        }
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Panel size is the screen size minus 12, clamped to 340–720 by 240–405. At f_96543_ 500
        // the width is 488 and left is 6; below 340 the panel is wider than the screen and left
        // goes negative.
        this.panelWidth = Math.max(340, Math.min(720, this.f_96543_ - 12));
        this.panelHeight = Math.max(240, Math.min(405, this.f_96544_ - 12));
        this.left = (this.f_96543_ - this.panelWidth) / 2;
        this.top = (this.f_96544_ - this.panelHeight) / 2;
        int y = this.top + this.panelHeight - 40;
        // Each button is half the panel minus 25 wide. At width 488 that is 219, so the first
        // spans left+18 to left+237 and the second left+251 to left+470, leaving 18 pixels at each
        // edge.
        m_142416_(Button.m_253074_(Component.m_237113_("Hire This Specialist"), button -> click(4))
                .m_252987_(left + 18, y, panelWidth / 2 - 25, 22).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("Continue Exploring"), button -> click(8))
                .m_252987_(left + panelWidth / 2 + 7, y, panelWidth / 2 - 25, 22).m_253136_());
    }

    // Forwards the button press as a click on the underlying chest slot
    private void click(int id) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ != null && minecraft.f_91072_ != null) {
            minecraft.f_91072_.m_171799_(menu.f_38840_, id, 0, ClickType.PICKUP, minecraft.f_91074_);
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        m_280273_(graphics);
        graphics.m_280509_(left - 2, top - 2, left + panelWidth + 2, top + panelHeight + 2, 0xe0050910);
        graphics.m_280411_(ART, left, top, panelWidth, panelHeight, 0, 0, TEXTURE_WIDTH, TEXTURE_HEIGHT,
                TEXTURE_WIDTH, TEXTURE_HEIGHT);
        graphics.m_280509_(left, top, left + panelWidth, top + 30, 0xc0000000);
        // The footer band covers the bottom 72 pixels, behind the description text and the buttons
        // placed 40 above the bottom.
        graphics.m_280509_(left, top + panelHeight - 72, left + panelWidth, top + panelHeight, 0xe00c121a);
        graphics.m_280509_(left, top + panelHeight - 72, left + panelWidth, top + panelHeight - 69, 0xffe4b94b);
        ItemStack stack = menu.m_38853_(1).m_7993_();
        // Slot 1's item name wins; when it is empty, a title "Recruit Builder" shows as "Builder".
        String title = stack.m_41619_() ? f_96539_.getString().replace("Recruit ", "") : stack.m_41786_().getString();
        graphics.m_280056_(f_96547_, title, left + 12, top + 11, 0xfff4e8cb, true);
        graphics.m_280056_(f_96547_,
                "A living Guild Master. Hire one survival worker; no creature is created from an egg.",
                left + 12, top + panelHeight - 64, 0xffd8e6ec, false);
        super.m_88315_(graphics, mouseX, mouseY, delta);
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
}
