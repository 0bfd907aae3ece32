// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraftforge.network;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class NetworkHooks {
    public static Packet<ClientGamePacketListener> getEntitySpawningPacket(Entity entity) {
        return new PlayMessages.SpawnEntity(entity.m_19879_(), entity.m_6095_());
    }

    /**
     * Opens a menu on the server with a new container id, then, for the local client's player,
     * builds the client copy through the menu type's factory from the extra data written here and
     * shows the screen registered for that type.
     */
    public static void openScreen(ServerPlayer player, MenuProvider provider, Consumer<FriendlyByteBuf> extraDataWriter) {
        if (player.m_9236_().f_46443_) return;
        if (player.f_36096_ != null) player.m_6915_();
        int id = player.nextContainerId();
        FriendlyByteBuf extraData = new FriendlyByteBuf();
        extraDataWriter.accept(extraData);
        AbstractContainerMenu menu = provider.createMenu(id, player.m_150109_(), player);
        if (menu == null) return;
        player.f_36096_ = menu;
        Minecraft client = Minecraft.m_91087_();
        if (client.f_91074_ == null || client.f_91074_.serverPlayer() != player) return;
        AbstractContainerMenu clientMenu = menu.getType().createClientMenu(id, player.m_150109_(), new FriendlyByteBuf(extraData.toByteArray()));
        menu.linkClientMenu(clientMenu);
        MenuScreens.openScreenFor(menu.getType(), clientMenu, player.m_150109_(), provider.getDisplayName());
    }
}
