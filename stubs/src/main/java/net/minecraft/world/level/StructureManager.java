// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.world.level;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/** Structure lookups for a level; the flat stand-in world has no structures. */
public class StructureManager {
    private final Level level;

    public StructureManager(Level level) {
        this.level = level;
    }

    /** The structure whose box holds the position, if any. */
    public Optional<StructureStart> m_220522_(BlockPos pos) {
        return Optional.empty();
    }
}
