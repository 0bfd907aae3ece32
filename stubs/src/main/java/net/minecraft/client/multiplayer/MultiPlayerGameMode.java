// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.client.multiplayer;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;

// Delivers the client's menu clicks straight to the server player's open menu (same process).
public class MultiPlayerGameMode {
    public void m_171799_(int containerId, int slotId, int button, ClickType clickType, Player player) {
        ServerPlayer serverPlayer = player instanceof LocalPlayer local ? local.serverPlayer() : (ServerPlayer) player;
        AbstractContainerMenu menu = serverPlayer.f_36096_;
        if (menu == null || menu.f_38840_ != containerId || !menu.m_6875_(serverPlayer)) return;
        menu.m_150399_(slotId, button, clickType, serverPlayer);
        menu.m_38946_();
    }

    public void m_105208_(int containerId, int buttonId) {
        ServerPlayer serverPlayer = net.minecraft.client.Minecraft.m_91087_().f_91074_.serverPlayer();
        AbstractContainerMenu menu = serverPlayer.f_36096_;
        if (menu == null || menu.f_38840_ != containerId || !menu.m_6875_(serverPlayer)) return;
        if (menu.m_6366_(serverPlayer, buttonId)) menu.m_38946_();
    }
}
