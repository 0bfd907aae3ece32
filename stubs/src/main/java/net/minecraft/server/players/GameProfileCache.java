// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.server.players;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

/** Every profile that has logged in on this world, by id and by name (names ignore case). */
public class GameProfileCache {
    private final Map<UUID, GameProfile> byId = new LinkedHashMap<>();

    public synchronized void add(GameProfile profile) {
        byId.put(profile.getId(), profile);
    }

    public synchronized Optional<GameProfile> m_11002_(UUID id) {
        return Optional.ofNullable(byId.get(id));
    }

    public synchronized Optional<GameProfile> m_10996_(String name) {
        return byId.values().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst();
    }

    public synchronized Iterable<GameProfile> all() {
        return java.util.List.copyOf(byId.values());
    }
}
