// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final String text;
    private final boolean translatable;
    private final List<ChatFormatting> formatting = new ArrayList<>();
    private final List<Component> siblings = new ArrayList<>();

    private MutableComponent(String text, boolean translatable) {
        this.text = text;
        this.translatable = translatable;
    }

    static MutableComponent create(String text, boolean translatable) {
        return new MutableComponent(text == null ? "null" : text, translatable);
    }

    public boolean isTranslatable() {
        return translatable;
    }

    @Override
    public String ownText() {
        return text;
    }

    @Override
    public List<ChatFormatting> getFormatting() {
        return Collections.unmodifiableList(formatting);
    }

    /**
     * Read-only here; Minecraft returns the live sibling list.
     */
    @Override
    public List<Component> m_7360_() {
        return Collections.unmodifiableList(siblings);
    }

    public MutableComponent m_130940_(ChatFormatting format) {
        if (format == ChatFormatting.RESET) formatting.clear();
        else if (format.m_126664_()) {
            formatting.removeIf(ChatFormatting::m_126664_);
            formatting.add(format);
        } else if (!formatting.contains(format)) formatting.add(format);
        return this;
    }

    public MutableComponent m_7220_(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof MutableComponent m && m.text.equals(text) && m.translatable == translatable
                && m.formatting.equals(formatting) && m.siblings.equals(siblings);
    }

    @Override
    public int hashCode() {
        return text.hashCode() * 31 + siblings.hashCode();
    }

    /**
     * Gives the plain text, unlike Minecraft, whose toString shows the contents, style and
     * siblings, as in literal{...}.
     */
    @Override
    public String toString() {
        return getString();
    }
}
