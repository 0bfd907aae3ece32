// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

/**
 * Unlike Minecraft, the inventory label is always the literal Inventory, ignoring the Inventory
 * argument's display name.
 */
public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends net.minecraft.client.gui.screens.Screen {
    protected int f_97726_ = 176;
    protected int f_97727_ = 166;
    protected int f_97731_;
    protected final T f_97732_;
    protected int f_97735_;
    protected int f_97736_;
    private final Component inventoryTitle;

    public AbstractContainerScreen(T menu, Inventory inventory, Component title) {
        super(title);
        this.f_97732_ = menu;
        this.inventoryTitle = Component.m_237113_("Inventory");
        this.f_97731_ = f_97727_ - 94;
    }

    public T m_6262_() {
        return f_97732_;
    }

    @Override
    protected void m_7856_() {
        f_97735_ = (f_96543_ - f_97726_) / 2;
        f_97736_ = (f_96544_ - f_97727_) / 2;
    }

    protected abstract void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY);

    // Labels are recorded at screen coordinates (the real screen translates the pose instead).
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.m_280056_(f_96547_, f_96539_.getString(), f_97735_ + 8, f_97736_ + 6, 0x404040, false);
        graphics.m_280056_(f_96547_, inventoryTitle.getString(), f_97735_ + 8, f_97736_ + f_97731_, 0x404040, false);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_7286_(graphics, partialTick, mouseX, mouseY);
        // Each slot's item is drawn at its place in the window.
        for (net.minecraft.world.inventory.Slot slot : f_97732_.slots) {
            graphics.m_280480_(slot.m_7993_(), f_97735_ + slot.x, f_97736_ + slot.y);
        }
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        m_280003_(graphics, mouseX, mouseY);
    }

    // Hovered-slot tooltip: nothing is hovered and nothing is drawn.
    protected void m_280072_(GuiGraphics graphics, int mouseX, int mouseY) {
    }

    @Override
    public final void m_86600_() {
        // Minecraft closes the container instead when the player is dead or removed; here
        // m_181908_ runs on every tick regardless.
        m_181908_();
    }

    protected void m_181908_() {
    }

    @Override
    public void m_7379_() {
        if (f_96541_.f_91074_ != null) f_96541_.f_91074_.m_6915_();
        super.m_7379_();
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
