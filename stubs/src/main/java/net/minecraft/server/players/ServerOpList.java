// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.server.players;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

public class ServerOpList {
    private final Map<UUID, GameProfile> ops = new LinkedHashMap<>();

    /**
     * Stores no permission level and writes no file, unlike the real list.
     */
    public synchronized void add(GameProfile profile) {
        ops.put(profile.getId(), profile);
    }

    public synchronized void remove(GameProfile profile) {
        ops.remove(profile.getId());
    }

    public synchronized boolean contains(GameProfile profile) {
        return ops.containsKey(profile.getId());
    }

    public synchronized String[] m_5875_() {
        return ops.values().stream().map(GameProfile::getName).toArray(String[]::new);
    }

    public synchronized Iterable<GameProfile> all() {
        return java.util.List.copyOf(ops.values());
    }
}
