// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.client.gui;

// No glyphs: every character counts as 6 px wide.
public class Font {
    public int m_92895_(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * 6;
    }
}
