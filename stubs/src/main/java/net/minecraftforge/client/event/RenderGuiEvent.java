// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraftforge.client.event;

import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.gui.GuiGraphics;

/**
 * Carries only the window and graphics, unlike Forge, whose GUI render events also give the
 * partial tick.
 */
public class RenderGuiEvent extends net.minecraftforge.eventbus.api.Event {
    private final Window window;
    private final GuiGraphics guiGraphics;

    protected RenderGuiEvent(Window window, GuiGraphics guiGraphics) {
        this.window = window;
        this.guiGraphics = guiGraphics;
    }

    public Window getWindow() {
        return window;
    }

    public GuiGraphics getGuiGraphics() {
        return guiGraphics;
    }

    public static class Pre extends RenderGuiEvent {
        public Pre(Window window, GuiGraphics guiGraphics) {
            super(window, guiGraphics);
        }

        @Override
        public boolean isCancelable() {
            return true;
        }
    }

    public static class Post extends RenderGuiEvent {
        public Post(Window window, GuiGraphics guiGraphics) {
            super(window, guiGraphics);
        }
    }
}
