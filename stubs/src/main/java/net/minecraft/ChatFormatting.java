// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft;

import java.util.Locale;

public enum ChatFormatting {
    BLACK('0', 0x000000), DARK_BLUE('1', 0x0000AA), DARK_GREEN('2', 0x00AA00), DARK_AQUA('3', 0x00AAAA),
    DARK_RED('4', 0xAA0000), DARK_PURPLE('5', 0xAA00AA), GOLD('6', 0xFFAA00), GRAY('7', 0xAAAAAA),
    DARK_GRAY('8', 0x555555), BLUE('9', 0x5555FF), GREEN('a', 0x55FF55), AQUA('b', 0x55FFFF), RED('c', 0xFF5555),
    LIGHT_PURPLE('d', 0xFF55FF), YELLOW('e', 0xFFFF55), WHITE('f', 0xFFFFFF), BOLD('l', null), ITALIC('o', null),
    RESET('r', null);

    private final char code;
    private final Integer color;

    ChatFormatting(char code, Integer color) {
        this.code = code;
        this.color = color;
    }

    public String m_126666_() {
        return name().toLowerCase(Locale.ROOT);
    }

    public boolean m_126664_() {
        return color != null;
    }

    /**
     * Needs the exact lowercase name in this stub, unlike Minecraft, which lowercases the name and
     * drops non-letters before looking it up.
     */
    public static ChatFormatting m_126657_(String name) {
        for (ChatFormatting format : values()) if (format.m_126666_().equals(name)) return format;
        return null;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
