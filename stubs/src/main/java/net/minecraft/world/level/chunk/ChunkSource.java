// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.Level;

/** Answers which chunks are loaded (around players, near spawn, or force-loaded). */
public class ChunkSource {
    protected final Level level;

    public ChunkSource(Level level) {
        this.level = level;
    }

    public boolean m_5563_(int chunkX, int chunkZ) {
        return level.isChunkLoaded(chunkX, chunkZ);
    }

    /** The chunk if it is loaded, else null. */
    public LevelChunk m_7131_(int chunkX, int chunkZ) {
        return level.isChunkLoaded(chunkX, chunkZ) ? level.chunkAt(chunkX, chunkZ) : null;
    }
}
