// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.level.ServerPlayer;

/** The online players and the operator list. */
public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();
    private final ServerOpList ops = new ServerOpList();

    public List<ServerPlayer> m_11314_() {
        return players;
    }

    public ServerPlayer m_11259_(UUID id) {
        for (ServerPlayer player : players) if (player.m_20148_().equals(id)) return player;
        return null;
    }

    public ServerPlayer byName(String name) {
        for (ServerPlayer player : players) if (player.m_36316_().getName().equalsIgnoreCase(name)) return player;
        return null;
    }

    /**
     * Only the op list counts here; the real check also lets a singleplayer owner through when
     * cheats are allowed.
     */
    public boolean m_11303_(GameProfile profile) {
        return ops.contains(profile);
    }

    public ServerOpList m_11307_() {
        return ops;
    }

    public void op(GameProfile profile) {
        ops.add(profile);
    }

    public void deop(GameProfile profile) {
        ops.remove(profile);
    }

    public void add(ServerPlayer player) {
        players.add(player);
    }

    public void remove(ServerPlayer player) {
        players.remove(player);
    }
}
