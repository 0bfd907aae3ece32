// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public class MenuScreens {
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    static {
        m_96206_(MenuType.f_39957_, ContainerScreen::new);
        m_96206_(MenuType.f_39959_, ContainerScreen::new);
        m_96206_(MenuType.f_39962_, ContainerScreen::new);
    }

    public static <M extends AbstractContainerMenu, U extends Screen> void m_96206_(MenuType<? extends M> type, ScreenConstructor<M, U> factory) {
        SCREENS.put(type, factory);
    }

    // Opens the client screen for a menu that the server opened for the local player (used by
    // NetworkHooks.openScreen and ServerPlayer.openMenu); menus of other players (fake players) are ignored.
    @SuppressWarnings("unchecked")
    public static boolean openScreenFor(MenuType<?> type, AbstractContainerMenu menu, Inventory inventory, Component title) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || inventory.f_35978_ != minecraft.f_91074_.serverPlayer()) return false;
        ScreenConstructor<AbstractContainerMenu, ?> factory = (ScreenConstructor<AbstractContainerMenu, ?>) SCREENS.get(type);
        if (factory == null) {
            System.out.println("[client] no screen registered for menu type " + type);
            return false;
        }
        minecraft.openMenuScreen(factory.m_96214_(menu, inventory, title), menu);
        return true;
    }

    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen> {
        U m_96214_(T menu, Inventory inventory, Component title);
    }
}
