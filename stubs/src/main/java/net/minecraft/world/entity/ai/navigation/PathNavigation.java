// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.world.entity.ai.navigation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;

// Finds paths with a bounded best-first search over walkable positions (a solid floor below and
// two free blocks; water too when floating or amphibious), then walks the nodes one by one
// through the mob's move control.
public class PathNavigation {
    private static final int[][] SIDES = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};

    protected final Mob mob;
    protected final Level level;
    @Nullable
    protected Path path;
    protected double speedModifier;
    protected boolean canFloat;
    // Free (passable) positions seen during the current search.
    private Map<BlockPos, Boolean> freeCache = new HashMap<>();
    private int ticks;
    private int lastProgressTick;
    private double lastProgressX;
    private double lastProgressY;
    private double lastProgressZ;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
    }

    public void m_7008_(boolean canFloat) {
        this.canFloat = canFloat;
    }

    public boolean m_26519_(double x, double y, double z, double speed) {
        return m_26536_(createPath(BlockPos.m_274561_(x, y, z), 1), speed);
    }

    public boolean m_5624_(Entity entity, double speed) {
        return m_26536_(createPath(entity.m_20183_(), 1), speed);
    }

    public boolean m_26536_(@Nullable Path path, double speed) {
        if (path == null || path.nodes().isEmpty()) {
            this.path = null;
            return false;
        }
        this.path = path;
        this.speedModifier = speed;
        lastProgressTick = ticks;
        lastProgressX = mob.m_20185_();
        lastProgressY = mob.m_20186_();
        lastProgressZ = mob.m_20189_();
        return true;
    }

    @Nullable
    public Path m_7864_(BlockPos target, int accuracy) {
        return createPath(target, accuracy);
    }

    public boolean m_26571_() {
        return path == null || path.isDone();
    }

    public void m_26573_() {
        path = null;
    }

    // Follows the current path: a node counts as reached when the mob stands on it; a mob that
    // makes no progress for 100 ticks gives up.
    public void tick() {
        ticks++;
        if (m_26571_()) {
            return;
        }
        BlockPos node = path.nextNode();
        boolean last = path.nextIndex() == path.nodes().size() - 1;
        double dx = node.m_123341_() + 0.5D - mob.m_20185_();
        double dz = node.m_123343_() + 0.5D - mob.m_20189_();
        double dy = node.m_123342_() - mob.m_20186_();
        double reach = last ? 0.3D : 0.5D;
        // A node counts as reached within 0.5 block sideways (0.3 for the last node) and less than
        // 1 vertically, while vanilla derives this distance from the mob's width.
        if (dx * dx + dz * dz < reach * reach && Math.abs(dy) < 1.0D) {
            path.advance();
            if (path.isDone()) {
                return;
            }
            node = path.nextNode();
        }
        mob.m_21566_().m_6849_(node.m_123341_() + 0.5D, node.m_123342_(), node.m_123343_() + 0.5D, speedModifier);
        double moved = Math.abs(mob.m_20185_() - lastProgressX) + Math.abs(mob.m_20186_() - lastProgressY)
                + Math.abs(mob.m_20189_() - lastProgressZ);
        if (moved > 0.5D) {
            lastProgressTick = ticks;
            lastProgressX = mob.m_20185_();
            lastProgressY = mob.m_20186_();
            lastProgressZ = mob.m_20189_();
        } else if (ticks - lastProgressTick > 100) {
            m_26573_();
        }
    }

    @Nullable
    protected Path createPath(BlockPos target, int accuracy) {
        BlockPos start = mob.m_20183_();
        double range = mob.m_21133_(Attributes.f_22277_);
        if (start.m_123331_(target) > (range + 8) * (range + 8)) {
            return null;
        }
        int distance = manhattan(start, target);
        freeCache = new HashMap<>();
        // The visit budget grows with the block distance, 300 plus 40 per block up to 4000. For
        // example, a target 10 blocks away gives 700. Vanilla instead caps visited nodes at
        // sixteen times the follow range.
        int budget = Math.min(4000, 300 + distance * 40);
        if (accuracy == 0 && !canStand(target)) {
            // The exact target cannot be stood on: only a short search for the nearest spot.
            budget = Math.min(budget, 300);
        }
        Map<BlockPos, BlockPos> cameFrom = new HashMap<>();
        Map<BlockPos, Integer> cost = new HashMap<>();
        // Ordered by estimated total cost, then by the remaining estimate.
        PriorityQueue<Object[]> open = new PriorityQueue<>((a, b) -> (int) a[1] != (int) b[1]
                ? Integer.compare((int) a[1], (int) b[1]) : Integer.compare((int) a[2], (int) b[2]));
        cost.put(start, 0);
        open.add(new Object[] {start, distance, distance});
        BlockPos best = start;
        double bestDistance = start.m_123331_(target);
        BlockPos near = null;
        int visited = 0;
        while (!open.isEmpty() && visited < budget) {
            BlockPos current = (BlockPos) open.poll()[0];
            visited++;
            if (current.equals(target)) {
                return new Path(trace(cameFrom, current), target, true);
            }
            double remaining = current.m_123331_(target);
            if (remaining < bestDistance) {
                best = current;
                bestDistance = remaining;
            }
            // A position within the accuracy will do, after a short look for the exact one.
            if (near == null && accuracy > 0 && reached(current, target, accuracy)) {
                near = current;
                budget = Math.min(budget, visited + 64);
            }
            int currentCost = cost.get(current);
            for (BlockPos next : neighbours(current)) {
                // Each step costs 1 plus the height change on a plain grid of whole blocks, while
                // vanilla weighs nodes by block type through its node evaluator.
                int nextCost = currentCost + 1 + Math.abs(next.m_123342_() - current.m_123342_());
                Integer known = cost.get(next);
                if (known == null || nextCost < known) {
                    cost.put(next, nextCost);
                    cameFrom.put(next, current);
                    int estimate = manhattan(next, target);
                    open.add(new Object[] {next, nextCost + estimate, estimate});
                }
            }
        }
        if (near != null) {
            return new Path(trace(cameFrom, near), target, true);
        }
        return new Path(trace(cameFrom, best), target, false);
    }

    private static boolean reached(BlockPos pos, BlockPos target, int accuracy) {
        return Math.abs(pos.m_123341_() - target.m_123341_()) <= accuracy
                && Math.abs(pos.m_123342_() - target.m_123342_()) <= Math.max(accuracy, 0)
                && Math.abs(pos.m_123343_() - target.m_123343_()) <= accuracy;
    }

    private static int manhattan(BlockPos a, BlockPos b) {
        return Math.abs(a.m_123341_() - b.m_123341_()) + Math.abs(a.m_123342_() - b.m_123342_())
                + Math.abs(a.m_123343_() - b.m_123343_());
    }

    private static List<BlockPos> trace(Map<BlockPos, BlockPos> cameFrom, BlockPos end) {
        List<BlockPos> nodes = new ArrayList<>();
        for (BlockPos pos = end; pos != null; pos = cameFrom.get(pos)) {
            nodes.add(pos);
        }
        Collections.reverse(nodes);
        if (nodes.size() > 1) {
            nodes.remove(0);
        }
        return nodes;
    }

    protected List<BlockPos> neighbours(BlockPos pos) {
        List<BlockPos> result = new ArrayList<>();
        boolean headroom = isFree(pos.m_6630_(2));
        for (int[] side : SIDES) {
            BlockPos flat = pos.m_7918_(side[0], 0, side[1]);
            if (headroom && canStand(flat.m_7494_()) && !canStand(flat)) {
                result.add(flat.m_7494_());
                continue;
            }
            for (int drop = 0; drop <= 3; drop++) {
                BlockPos down = flat.m_6625_(drop);
                // A drop starts by moving the whole body over the edge at the current height.
                if (drop > 0 && (!isFree(down.m_7494_()) || !isFree(flat.m_7494_()))) {
                    break;
                }
                if (canStand(down)) {
                    result.add(down);
                    break;
                }
                if (!isFree(down)) {
                    break;
                }
            }
        }
        return result;
    }

    // Feet and head blocks free of collision and lava, and either a solid floor or water to swim in.
    protected boolean canStand(BlockPos pos) {
        if (!isFree(pos) || !isFree(pos.m_7494_())) {
            return false;
        }
        if (isWater(pos)) {
            return canFloat;
        }
        return !level.m_8055_(pos.m_7495_()).m_60812_(level, pos.m_7495_()).m_83281_();
    }

    protected boolean isFree(BlockPos pos) {
        Boolean known = freeCache.get(pos);
        if (known == null) {
            BlockState state = level.m_8055_(pos);
            known = state.m_60812_(level, pos).m_83281_() && !state.m_60713_(Blocks.f_49991_);
            freeCache.put(pos, known);
        }
        return known;
    }

    protected boolean isWater(BlockPos pos) {
        return level.m_8055_(pos).m_60713_(Blocks.f_49990_);
    }
}
