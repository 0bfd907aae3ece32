// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Data attached to one block position; created by Level.setBlock for chest, barrel and furnace. */
public class BlockEntity {
    private final BlockPos pos;
    private BlockState state;
    protected Level level;

    public BlockEntity(BlockPos pos, BlockState state) {
        this.pos = pos.m_7949_();
        this.state = state;
    }

    public BlockPos m_58899_() {
        return pos;
    }

    public BlockState m_58900_() {
        return state;
    }

    public void m_6596_() {
    }

    /** The entity's own data, without id and position. */
    public CompoundTag m_187480_() {
        CompoundTag tag = new CompoundTag();
        saveData(tag);
        return tag;
    }

    protected void saveData(CompoundTag tag) {
    }

    public void loadData(CompoundTag tag) {
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public void setBlockStateQuietly(BlockState state) {
        this.state = state;
    }

    /** Called once per server tick by the level; the furnace overrides it. */
    public void tickBlockEntity() {
    }
}
