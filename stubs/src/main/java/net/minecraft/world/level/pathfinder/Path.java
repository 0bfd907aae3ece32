// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.world.level.pathfinder;

import java.util.List;

import net.minecraft.core.BlockPos;

/** A walk: the block positions to step through, the target, and whether the last node reaches it. */
public class Path {
    private final List<BlockPos> nodes;
    private final BlockPos target;
    private final boolean reached;
    private int nextIndex;

    public Path(List<BlockPos> nodes, BlockPos target, boolean reached) {
        this.nodes = List.copyOf(nodes);
        this.target = target;
        this.reached = reached;
    }

    public boolean m_77403_() {
        return reached;
    }

    public List<BlockPos> nodes() {
        return nodes;
    }

    public BlockPos target() {
        return target;
    }

    public int nextIndex() {
        return nextIndex;
    }

    public void advance() {
        nextIndex++;
    }

    public boolean isDone() {
        return nextIndex >= nodes.size();
    }

    public BlockPos nextNode() {
        return isDone() ? null : nodes.get(nextIndex);
    }
}
