// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/**
 * A 16x16 column. It is generated flat when first read: the level's flat layers are implied and
 * only blocks that differ from them are kept, by packed position.
 */
public class LevelChunk {
    private final Level level;
    private final ChunkPos pos;
    private final Map<Long, BlockState> changed = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private int highestChanged = Integer.MIN_VALUE;

    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
    }

    public ChunkPos m_7697_() {
        return pos;
    }

    /** The block kept for the position, or null when it is still the generated flat layer. */
    public BlockState changedState(BlockPos pos) {
        return changed.get(pos.m_121878_());
    }

    public void setChangedState(BlockPos pos, BlockState state) {
        changed.put(pos.m_121878_(), state);
        if (!state.m_60795_()) highestChanged = Math.max(highestChanged, pos.m_123342_());
    }

    public void clearChangedState(BlockPos pos) {
        changed.remove(pos.m_121878_());
    }

    public Map<Long, BlockState> changedStates() {
        return changed;
    }

    /** The highest y at which a non-air block was ever set in this chunk. */
    public int highestChanged() {
        return highestChanged;
    }

    public BlockEntity m_7702_(BlockPos pos) {
        return blockEntities.get(pos);
    }

    public Map<BlockPos, BlockEntity> m_62954_() {
        return blockEntities;
    }

    /** Structure references of this chunk (structure to chunks holding its start); none here. */
    public Map<Structure, Set<Long>> m_62769_() {
        return Map.of();
    }

    public StructureStart m_213652_(Structure structure) {
        return null;
    }

    public Level level() {
        return level;
    }
}
