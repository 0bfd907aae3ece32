// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.ChunkSource;

/** The chunk source of a server level. */
public class ServerChunkCache extends ChunkSource {
    public ServerChunkCache(ServerLevel level) {
        super(level);
    }
}
