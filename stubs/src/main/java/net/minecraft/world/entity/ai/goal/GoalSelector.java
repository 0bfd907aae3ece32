// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

// Runs goals by priority: a goal starts when it can be used and each of its flags is free or held
// by an interruptable goal of a higher priority number; running goals stop when they can no
// longer continue.
public class GoalSelector {
    private final List<Entry> entries = new ArrayList<>();
    private final Map<Goal.Flag, Entry> holders = new EnumMap<>(Goal.Flag.class);

    public void m_25352_(int priority, Goal goal) {
        entries.add(new Entry(priority, goal));
        entries.sort(Comparator.comparingInt(entry -> entry.priority));
    }

    public void tick() {
        for (Entry entry : entries) {
            if (entry.running && !entry.goal.m_8045_()) {
                stop(entry);
            }
        }
        for (Entry entry : entries) {
            if (entry.running || !canTakeFlags(entry) || !entry.goal.m_8036_()) {
                continue;
            }
            for (Goal.Flag flag : entry.goal.flags()) {
                Entry holder = holders.get(flag);
                if (holder != null) {
                    stop(holder);
                }
                holders.put(flag, entry);
            }
            entry.running = true;
            entry.goal.m_8056_();
        }
        for (Entry entry : entries) {
            if (entry.running) {
                entry.goal.m_8037_();
            }
        }
    }

    private boolean canTakeFlags(Entry entry) {
        for (Goal.Flag flag : entry.goal.flags()) {
            Entry holder = holders.get(flag);
            if (holder != null && holder != entry && (holder.priority <= entry.priority || !holder.goal.isInterruptable())) {
                return false;
            }
        }
        return true;
    }

    private void stop(Entry entry) {
        if (!entry.running) {
            return;
        }
        entry.running = false;
        entry.goal.m_8041_();
        for (Goal.Flag flag : entry.goal.flags()) {
            if (holders.get(flag) == entry) {
                holders.remove(flag);
            }
        }
    }

    private static final class Entry {
        final int priority;
        final Goal goal;
        boolean running;

        Entry(int priority, Goal goal) {
            this.priority = priority;
            this.goal = goal;
        }
    }
}
