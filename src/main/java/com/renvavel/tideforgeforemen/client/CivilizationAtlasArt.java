/*
 * Draws a reference picture next to container screens whose titles start with "Legends ·", "World
 * Atlas ·" or "Road Cartographer ·", after the screen has finished drawing. The container is taken
 * to be 176 wide and centred. The picture goes into the wider side gap when that gap is at least
 * 120, and otherwise above the container at 176 wide.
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
public final class CivilizationAtlasArt {
    private static final ResourceLocation ATLAS = new ResourceLocation("tideforge_foremen", "textures/gui/world_atlas.png");
    private static final ResourceLocation ROSTER = new ResourceLocation("tideforge_foremen", "textures/gui/legendary_roster.png");
    private CivilizationAtlasArt() {}

    @SubscribeEvent
    public static void render(ScreenEvent.Render.Post event) {
        if (!(event.getScreen() instanceof AbstractContainerScreen<?>)) return;
        String title = event.getScreen().m_96636_().getString();
        boolean roster = title.startsWith("Legends ·");
        boolean atlas = title.startsWith("World Atlas ·") || title.startsWith("Road Cartographer ·");
        if (!roster && !atlas) return;
        ResourceLocation texture = roster ? ROSTER : ATLAS;
        // Source sizes of each texture, used to keep its aspect ratio when scaled.
        int textureWidth = roster ? 1470 : 1672;
        int textureHeight = roster ? 1070 : 941;
        // Only used to find the container's top edge, which sets where the picture sits
        // vertically.
        int containerHeight = title.startsWith("Road Cartographer ·") ? 168 : 222;
        int left = (event.getScreen().f_96543_ - 176) / 2;
        int top = (event.getScreen().f_96544_ - containerHeight) / 2;
        int rightSpace = event.getScreen().f_96543_ - (left + 176) - 8;
        int leftSpace = left - 8;
        int space = Math.max(rightSpace, leftSpace);
        // Example: f_96543_ 480 gives left 152, and both gaps are 480 - 328 - 8 = 144, so width is
        // 144. Below 120 the width falls back to 176.
        int width = space >= 120 ? Math.min(290, space) : 176;
        // Integer division truncates. An atlas at width 144 gets 144*941/1672 = 81. A roster at
        // width 144 gets 104. Neither can go below 72.
        int height = Math.max(72, width * textureHeight / textureWidth);
        // 184 is the container's 176 plus an 8 gap. On the left, the picture ends 8 before the
        // container. Ties go to the right.
        int x = space >= 120 ? (rightSpace >= leftSpace ? left + 184 : left - width - 8) : left;
        // A side picture starts 8 below the container top but stays at least 4 from both screen
        // edges. The fallback sits 5 above the container, or at 4 if there is no room.
        int y = space >= 120 ? Math.max(4, Math.min(event.getScreen().f_96544_ - height - 4, top + 8)) : Math.max(4, top - height - 5);
        GuiGraphics graphics = event.getGuiGraphics();
        // A dark frame 2 larger on each side is drawn first, so the texture covers all but its
        // border.
        graphics.m_280509_(x - 2, y - 2, x + width + 2, y + height + 2, 0xD0080C14);
        graphics.m_280411_(texture, x, y, width, height, 0, 0, textureWidth, textureHeight, textureWidth, textureHeight);
    }
}
