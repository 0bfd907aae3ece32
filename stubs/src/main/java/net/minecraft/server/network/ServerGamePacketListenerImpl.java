// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.server.network;

import net.minecraft.server.level.ServerPlayer;

// The connection of an online player (the stand-in sends nothing over it).
public class ServerGamePacketListenerImpl {
    private final ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    public ServerPlayer player() {
        return player;
    }
}
