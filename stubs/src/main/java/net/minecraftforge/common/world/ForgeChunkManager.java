// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraftforge.common.world;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import com.mojang.datafixers.util.Pair;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/**
 * Forced chunks, kept per level, per mod and per owner (a UUID or a block position), each owner
 * with a non-ticking and a ticking set of packed chunk positions. Forced chunks count as loaded.
 * Tickets are saved with the level; on the next start each mod's validation callback receives
 * them through a TicketHelper and may remove some.
 */
public class ForgeChunkManager {
    private static final Map<String, LoadingValidationCallback> CALLBACKS = new LinkedHashMap<>();
    private static final Map<ServerLevel, LevelTickets> LEVELS = new WeakHashMap<>();

    public interface LoadingValidationCallback {
        void validateTickets(ServerLevel level, TicketHelper ticketHelper);
    }

    /** The tickets of one mod in one level: owner to (non-ticking chunks, ticking chunks). */
    private static class ModTickets {
        final Map<UUID, Pair<Set<Long>, Set<Long>>> entity = new LinkedHashMap<>();
        final Map<BlockPos, Pair<Set<Long>, Set<Long>>> block = new LinkedHashMap<>();
    }

    private static class LevelTickets {
        final Map<String, ModTickets> mods = new LinkedHashMap<>();
        final Map<Long, Integer> forced = new HashMap<>();

        void recount() {
            forced.clear();
            for (ModTickets tickets : mods.values()) {
                for (Pair<Set<Long>, Set<Long>> pair : tickets.entity.values()) count(pair);
                for (Pair<Set<Long>, Set<Long>> pair : tickets.block.values()) count(pair);
            }
        }

        private void count(Pair<Set<Long>, Set<Long>> pair) {
            for (long chunk : pair.getFirst()) forced.merge(chunk, 1, Integer::sum);
            for (long chunk : pair.getSecond()) forced.merge(chunk, 1, Integer::sum);
        }
    }

    public static class TicketHelper {
        private final ServerLevel level;
        private final String modId;
        private final ModTickets tickets;

        private TicketHelper(ServerLevel level, String modId, ModTickets tickets) {
            this.level = level;
            this.modId = modId;
            this.tickets = tickets;
        }

        /**
         * Block tickets have no getter here, though Forge's helper also offers getBlockTickets.
         */
        public Map<UUID, Pair<Set<Long>, Set<Long>>> getEntityTickets() {
            return tickets.entity;
        }

        public void removeAllTickets(UUID owner) {
            tickets.entity.remove(owner);
            tickets(level).recount();
        }

        public void removeAllTickets(BlockPos owner) {
            tickets.block.remove(owner);
            tickets(level).recount();
        }

        public void removeTicket(UUID owner, long chunk, boolean ticking) {
            remove(tickets.entity, owner, chunk, ticking);
            tickets(level).recount();
        }

        public void removeTicket(BlockPos owner, long chunk, boolean ticking) {
            remove(tickets.block, owner, chunk, ticking);
            tickets(level).recount();
        }

        public String modId() {
            return modId;
        }
    }

    public static void setForcedChunkLoadingCallback(String modId, LoadingValidationCallback callback) {
        CALLBACKS.put(modId, callback);
    }

    /**
     * Neither check nor load happens here, while Forge refuses a mod id that is not loaded and
     * loads the chunk at once when a ticket is added.
     */
    public static boolean forceChunk(ServerLevel level, String modId, UUID owner, int chunkX, int chunkZ, boolean add, boolean ticking) {
        return change(level, tickets(level).mods.computeIfAbsent(modId, k -> new ModTickets()).entity, owner, chunkX, chunkZ, add, ticking);
    }

    public static boolean forceChunk(ServerLevel level, String modId, Entity owner, int chunkX, int chunkZ, boolean add, boolean ticking) {
        return forceChunk(level, modId, owner.m_20148_(), chunkX, chunkZ, add, ticking);
    }

    public static boolean forceChunk(ServerLevel level, String modId, BlockPos owner, int chunkX, int chunkZ, boolean add, boolean ticking) {
        return change(level, tickets(level).mods.computeIfAbsent(modId, k -> new ModTickets()).block, owner.m_7949_(), chunkX, chunkZ, add, ticking);
    }

    private static <K> boolean change(ServerLevel level, Map<K, Pair<Set<Long>, Set<Long>>> owners, K owner, int chunkX, int chunkZ, boolean add, boolean ticking) {
        long chunk = packChunk(chunkX, chunkZ);
        boolean changed;
        if (add) {
            Pair<Set<Long>, Set<Long>> pair = owners.computeIfAbsent(owner, k -> Pair.of(new LinkedHashSet<>(), new LinkedHashSet<>()));
            changed = (ticking ? pair.getSecond() : pair.getFirst()).add(chunk);
        } else {
            changed = remove(owners, owner, chunk, ticking);
        }
        // Only the forced count changes here, while Forge also adds or removes a ticket on the
        // level's chunk source so the chunk stays loaded and, when ticking, ticks.
        if (changed) tickets(level).recount();
        return changed;
    }

    private static <K> boolean remove(Map<K, Pair<Set<Long>, Set<Long>>> owners, K owner, long chunk, boolean ticking) {
        Pair<Set<Long>, Set<Long>> pair = owners.get(owner);
        if (pair == null) return false;
        boolean changed = (ticking ? pair.getSecond() : pair.getFirst()).remove(chunk);
        if (pair.getFirst().isEmpty() && pair.getSecond().isEmpty()) owners.remove(owner);
        return changed;
    }

    private static long packChunk(int chunkX, int chunkZ) {
        return (long) chunkX & 4294967295L | ((long) chunkZ & 4294967295L) << 32;
    }

    private static synchronized LevelTickets tickets(ServerLevel level) {
        return LEVELS.computeIfAbsent(level, k -> new LevelTickets());
    }

    // ---- used by the stand-in's ServerLevel ----

    public static boolean isForced(ServerLevel level, int chunkX, int chunkZ) {
        LevelTickets tickets = LEVELS.get(level);
        return tickets != null && tickets.forced.containsKey(packChunk(chunkX, chunkZ));
    }

    /** Calls each registered callback with the tickets of its mod; tickets of mods without one are dropped. */
    public static void validateTickets(ServerLevel level) {
        LevelTickets tickets = tickets(level);
        for (String modId : new java.util.ArrayList<>(tickets.mods.keySet())) {
            LoadingValidationCallback callback = CALLBACKS.get(modId);
            if (callback == null) {
                tickets.mods.remove(modId);
                continue;
            }
            callback.validateTickets(level, new TicketHelper(level, modId, tickets.mods.get(modId)));
        }
        tickets.recount();
    }

    public static void saveTickets(ServerLevel level, Path folder) {
        if (folder == null) return;
        CompoundTag root = new CompoundTag();
        for (Map.Entry<String, ModTickets> mod : tickets(level).mods.entrySet()) {
            CompoundTag modTag = new CompoundTag();
            ListTag entity = new ListTag();
            mod.getValue().entity.forEach((owner, pair) -> {
                CompoundTag tag = sets(pair);
                tag.m_128362_("Owner", owner);
                entity.add(tag);
            });
            ListTag block = new ListTag();
            mod.getValue().block.forEach((owner, pair) -> {
                CompoundTag tag = sets(pair);
                tag.m_128356_("Owner", owner.m_121878_());
                block.add(tag);
            });
            modTag.m_128365_("Entity", entity);
            modTag.m_128365_("Block", block);
            root.m_128365_(mod.getKey(), modTag);
        }
        try {
            NbtUtils.writeFile(root, folder.resolve("forced_chunks.dat"));
        } catch (IOException e) {
            System.out.println("[host] Could not save forced chunks: " + e);
        }
    }

    public static void loadTickets(ServerLevel level, Path folder) {
        if (folder == null || !Files.isRegularFile(folder.resolve("forced_chunks.dat"))) return;
        CompoundTag root;
        try {
            root = NbtUtils.readFile(folder.resolve("forced_chunks.dat"));
        } catch (IOException e) {
            System.out.println("[host] Could not read forced chunks: " + e);
            return;
        }
        LevelTickets tickets = tickets(level);
        for (String modId : root.m_128431_()) {
            CompoundTag modTag = root.m_128469_(modId);
            ModTickets mod = tickets.mods.computeIfAbsent(modId, k -> new ModTickets());
            ListTag entity = modTag.m_128437_("Entity", 10);
            for (int i = 0; i < entity.size(); i++) mod.entity.put(entity.m_128728_(i).m_128342_("Owner"), pair(entity.m_128728_(i)));
            ListTag block = modTag.m_128437_("Block", 10);
            for (int i = 0; i < block.size(); i++) mod.block.put(BlockPos.m_122022_(block.m_128728_(i).m_128454_("Owner")), pair(block.m_128728_(i)));
        }
        tickets.recount();
    }

    private static CompoundTag sets(Pair<Set<Long>, Set<Long>> pair) {
        CompoundTag tag = new CompoundTag();
        tag.m_128388_("Chunks", pair.getFirst().stream().mapToLong(Long::longValue).toArray());
        tag.m_128388_("TickingChunks", pair.getSecond().stream().mapToLong(Long::longValue).toArray());
        return tag;
    }

    private static Pair<Set<Long>, Set<Long>> pair(CompoundTag tag) {
        Set<Long> chunks = new LinkedHashSet<>();
        for (long chunk : tag.m_128467_("Chunks")) chunks.add(chunk);
        Set<Long> ticking = new LinkedHashSet<>();
        for (long chunk : tag.m_128467_("TickingChunks")) ticking.add(chunk);
        return Pair.of(chunks, ticking);
    }
}
