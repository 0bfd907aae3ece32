// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

// Records the text and items drawn; fills, textures and tooltips draw nothing.
public class GuiGraphics {
    public record DrawnText(String text, int x, int y, int color) { }

    public record DrawnItem(ItemStack stack, int x, int y) { }

    private final PoseStack pose = new PoseStack();
    private final List<DrawnText> texts = new ArrayList<>();
    private final List<DrawnItem> items = new ArrayList<>();

    public PoseStack m_280168_() {
        return pose;
    }

    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
    }

    public void m_280411_(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
                          int uWidth, int vHeight, int textureWidth, int textureHeight) {
    }

    /**
     * The pose stack is not applied: text is recorded at the x and y given, where Minecraft draws
     * through the current pose.
     */
    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        texts.add(new DrawnText(text, x, y, color));
        return x + font.m_92895_(text) + (shadow ? 1 : 0);
    }

    public void m_280137_(Font font, String text, int x, int y, int color) {
        texts.add(new DrawnText(text, x - font.m_92895_(text) / 2, y, color));
    }

    public void m_280653_(Font font, Component text, int x, int y, int color) {
        m_280137_(font, text.getString(), x, y, color);
    }

    public void m_280480_(ItemStack stack, int x, int y) {
        if (!stack.m_41619_()) items.add(new DrawnItem(stack, x, y));
    }

    public void m_280153_(Font font, ItemStack stack, int mouseX, int mouseY) {
    }

    public List<DrawnText> texts() {
        return texts;
    }

    public List<DrawnItem> items() {
        return items;
    }
}
