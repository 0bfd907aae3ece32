/*
 * Adds culture artwork beside container screens titled "Cultures ·" or "Conversation ·", drawn
 * after the screen renders. It uses the same side-or-above placement as the atlas art, with a
 * narrower cap (246), a lower side threshold (112) and a fixed container height of 168.
 */
package com.renvavel.tideforgeforemen.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "tideforge_foremen", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class CultureDashboardArt {
    private static final ResourceLocation ART = new ResourceLocation("tideforge_foremen", "textures/gui/culture_dashboard.png");
    private static final int TEXTURE_WIDTH = 1672;
    private static final int TEXTURE_HEIGHT = 941;

    private CultureDashboardArt() {}

    @SubscribeEvent
    public static void render(ScreenEvent.Render.Post event) {
        // A "Cultures ·" chest screen replaced by CultureDashboardScreen is not a container
        // screen, so this overlay skips it.
        if (!(event.getScreen() instanceof AbstractContainerScreen<?>)) return;
        String title = event.getScreen().m_96636_().getString();
        if (!title.startsWith("Cultures ·") && !title.startsWith("Conversation ·")) return;
        int left = (event.getScreen().f_96543_ - 176) / 2;
        int top = (event.getScreen().f_96544_ - 168) / 2;
        int rightSpace = event.getScreen().f_96543_ - (left + 176) - 8;
        int leftSpace = left - 8;
        int space = Math.max(rightSpace, leftSpace);
        final int width, height, x, y;
        // Example: f_96543_ 460 gives left 142 and both gaps 134, so width is 134 and height is
        // max(63, 134*941/1672 = 75) = 75. The picture goes right, at left + 184.
        if (space >= 112) {
            width = Math.min(246, space);
            height = Math.max(63, width * TEXTURE_HEIGHT / TEXTURE_WIDTH);
            x = rightSpace >= leftSpace ? left + 184 : left - width - 8;
            // The side picture starts 14 below the container top, clamped to 4 from the screen
            // edges.
            y = Math.max(4, Math.min(event.getScreen().f_96544_ - height - 4, top + 14));
        } else {
            width = 176;
            // No minimum here: 176*941/1672 truncates to 99.
            height = width * TEXTURE_HEIGHT / TEXTURE_WIDTH;
            x = left;
            y = Math.max(4, top - height - 5);
        }
        GuiGraphics graphics = event.getGuiGraphics();
        // The frame is drawn first so only its 2-wide border shows around the texture.
        graphics.m_280509_(x - 2, y - 2, x + width + 2, y + height + 2, 0xD0080C14);
        graphics.m_280411_(ART, x, y, width, height, 0, 0, TEXTURE_WIDTH, TEXTURE_HEIGHT, TEXTURE_WIDTH, TEXTURE_HEIGHT);
    }
}
