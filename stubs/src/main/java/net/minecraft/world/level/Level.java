// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;

/**
 * One dimension: blocks (chunks generated on first read from flatState), block entities, the
 * entity list, the world border, game and day time. Build height is -64..319.
 */
public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("minecraft", "overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("minecraft", "the_nether"));
    /**
     * Build limits here are the same for every dimension, the Nether included, unlike Minecraft,
     * which takes them from each dimension type, so its Nether spans y 0 to 255.
     */
    public static final int MIN_Y = -64;
    public static final int MAX_Y = 320;
    private static final Holder<Biome> PLAINS = Holder.of(
            ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation("minecraft", "plains")), new Biome());

    public final boolean f_46443_;
    public final RandomSource f_46441_ = RandomSource.m_216327_();
    private final ResourceKey<Level> dimension;
    protected long gameTime;
    protected long dayTime;
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final Map<UUID, Entity> entitiesByUuid = new LinkedHashMap<>();
    private final Map<Integer, Entity> entitiesById = new HashMap<>();
    private final List<Player> players = new ArrayList<>();
    private final WorldBorder border = new WorldBorder();
    private final StructureManager structures = new StructureManager(this);
    protected ChunkSource chunkSource = new ChunkSource(this);

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.f_46443_ = clientSide;
    }

    // ---- identity, time, server ----

    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    public long m_46467_() {
        return gameTime;
    }

    public long m_46468_() {
        return dayTime;
    }

    public void setDayTime(long dayTime) {
        this.dayTime = dayTime;
    }

    public MinecraftServer m_7654_() {
        return null;
    }

    public RecipeManager m_7465_() {
        MinecraftServer server = m_7654_();
        return server == null ? null : server.m_129894_();
    }

    /**
     * This stub always gives the empty registry access, unlike Minecraft, whose levels expose the
     * loaded registries.
     */
    public RegistryAccess m_9598_() {
        return RegistryAccess.EMPTY;
    }

    // ---- chunks and bounds ----

    /** The block generated at height y before anything was changed; air unless a level overrides it. */
    protected BlockState flatState(int y) {
        return Blocks.f_50016_.m_49966_();
    }

    /** The highest y of the generated layers. */
    protected int flatTop() {
        return MIN_Y - 1;
    }

    /** Whether the chunk counts as loaded; a client level sees everything it has. */
    public boolean isChunkLoaded(int chunkX, int chunkZ) {
        return true;
    }

    /** The chunk, generated (flat) on first use. */
    public LevelChunk chunkAt(int chunkX, int chunkZ) {
        return chunks.computeIfAbsent(ChunkPos.m_45589_(chunkX, chunkZ), k -> new LevelChunk(this, new ChunkPos(chunkX, chunkZ)));
    }

    public Iterable<LevelChunk> generatedChunks() {
        return chunks.values();
    }

    public ChunkSource m_7726_() {
        return chunkSource;
    }

    public boolean m_46805_(BlockPos pos) {
        return !m_151570_(pos) && isChunkLoaded(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    public boolean m_7232_(int chunkX, int chunkZ) {
        return isChunkLoaded(chunkX, chunkZ);
    }

    public WorldBorder m_6857_() {
        return border;
    }

    public boolean m_151570_(BlockPos pos) {
        return pos.m_123342_() < MIN_Y || pos.m_123342_() >= MAX_Y;
    }

    public int m_141937_() {
        return MIN_Y;
    }

    public int m_151558_() {
        return MAX_Y;
    }

    // ---- blocks ----

    public BlockState m_8055_(BlockPos pos) {
        // Above or below the build limits this stub gives plain air, where Minecraft gives void
        // air.
        if (m_151570_(pos)) return Blocks.f_50016_.m_49966_();
        BlockState changed = chunkAt(pos.m_123341_() >> 4, pos.m_123343_() >> 4).changedState(pos);
        return changed != null ? changed : flatState(pos.m_123342_());
    }

    /**
     * Sets the block; returns false when outside the build height or when nothing changes. A new
     * block kind drops the old block entity (and its container contents) and creates its own.
     */
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        // The flags argument is ignored in this stub, while Minecraft uses it to decide on
        // neighbour updates and on whether clients are told of the change.
        if (m_151570_(pos)) return false;
        pos = pos.m_7949_();
        BlockState old = m_8055_(pos);
        if (old.equals(state)) return false;
        LevelChunk chunk = chunkAt(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        if (state.equals(flatState(pos.m_123342_()))) chunk.clearChangedState(pos);
        else chunk.setChangedState(pos, state);
        BlockEntity oldEntity = chunk.m_7702_(pos);
        if (old.m_60734_() != state.m_60734_()) {
            if (oldEntity != null) {
                chunk.m_62954_().remove(pos);
                if (!f_46443_ && oldEntity instanceof Container container) Containers.m_19002_(this, pos, container);
            }
            BlockEntity created = state.m_60734_().newBlockEntity(pos, state);
            if (created != null) {
                created.setLevel(this);
                chunk.m_62954_().put(pos, created);
            }
        } else if (oldEntity != null) {
            oldEntity.setBlockStateQuietly(state);
        }
        return true;
    }

    /** Breaks the block into air, spawning its drops as item entities when asked. */
    public boolean m_46953_(BlockPos pos, boolean drop, Entity breaker) {
        BlockState state = m_8055_(pos);
        if (state.m_60795_()) return false;
        if (drop && !f_46443_) {
            for (ItemStack stack : state.m_60734_().drops(ItemStack.f_41583_)) {
                m_7967_(new ItemEntity(this, pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D, stack));
            }
        }
        return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
    }

    public BlockEntity m_7702_(BlockPos pos) {
        if (m_151570_(pos)) return null;
        return chunkAt(pos.m_123341_() >> 4, pos.m_123343_() >> 4).m_7702_(pos);
    }

    /** Puts a block entity loaded from a save at its position (the block must already be there). */
    public void restoreBlockEntity(BlockEntity blockEntity) {
        blockEntity.setLevel(this);
        chunkAt(blockEntity.m_58899_().m_123341_() >> 4, blockEntity.m_58899_().m_123343_() >> 4).m_62954_().put(blockEntity.m_58899_(), blockEntity);
    }

    public FluidState m_6425_(BlockPos pos) {
        Block block = m_8055_(pos).m_60734_();
        if (!block.isFluid()) return FluidState.EMPTY;
        return block == Blocks.f_49991_ ? FluidState.LAVA : FluidState.WATER;
    }

    /**
     * This does nothing in this stub, whereas on a Minecraft server it sends the changed block to
     * the clients watching it.
     */
    public void m_7260_(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    /**
     * This does nothing here, while Minecraft shows the breaking progress to nearby players.
     */
    public void m_6801_(int breakerId, BlockPos pos, int progress) {
    }

    /**
     * No sound is played here, while Minecraft sends it to nearby players other than the given
     * one.
     */
    public void m_5594_(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    /** Height above the top block of the column that counts for the heightmap type. */
    public int m_6924_(Heightmap.Types type, int x, int z) {
        LevelChunk chunk = chunkAt(x >> 4, z >> 4);
        int top = Math.min(MAX_Y - 1, Math.max(chunk.highestChanged(), flatTop()));
        for (int y = top; y >= MIN_Y; y--) {
            BlockState state = m_8055_(new BlockPos(x, y, z));
            Block block = state.m_60734_();
            boolean counts = switch (type) {
                case WORLD_SURFACE -> !state.m_60795_();
                case OCEAN_FLOOR -> block.isSolid();
                case MOTION_BLOCKING -> block.isSolid() || block.isFluid();
                case MOTION_BLOCKING_NO_LEAVES -> (block.isSolid() || block.isFluid()) && !state.m_204336_(BlockTags.f_13035_);
            };
            if (counts) return y + 1;
        }
        return MIN_Y;
    }

    public boolean m_45527_(BlockPos pos) {
        return pos.m_123342_() >= m_6924_(Heightmap.Types.WORLD_SURFACE, pos.m_123341_(), pos.m_123343_());
    }

    /**
     * Walks the segment block by block from its start and returns the first block whose shape
     * (collision or outline, by the context) the ray enters, or a MISS at the end point.
     */
    public BlockHitResult m_45547_(ClipContext context) {
        Vec3 from = context.from();
        Vec3 to = context.to();
        double dx = to.f_82479_ - from.f_82479_, dy = to.f_82480_ - from.f_82480_, dz = to.f_82481_ - from.f_82481_;
        int x = (int) Math.floor(from.f_82479_), y = (int) Math.floor(from.f_82480_), z = (int) Math.floor(from.f_82481_);
        int endX = (int) Math.floor(to.f_82479_), endY = (int) Math.floor(to.f_82480_), endZ = (int) Math.floor(to.f_82481_);
        int stepX = (int) Math.signum(dx), stepY = (int) Math.signum(dy), stepZ = (int) Math.signum(dz);
        double tDeltaX = stepX == 0 ? Double.MAX_VALUE : 1.0D / Math.abs(dx);
        double tDeltaY = stepY == 0 ? Double.MAX_VALUE : 1.0D / Math.abs(dy);
        double tDeltaZ = stepZ == 0 ? Double.MAX_VALUE : 1.0D / Math.abs(dz);
        double tMaxX = stepX > 0 ? (x + 1 - from.f_82479_) * tDeltaX : stepX < 0 ? (from.f_82479_ - x) * tDeltaX : Double.MAX_VALUE;
        double tMaxY = stepY > 0 ? (y + 1 - from.f_82480_) * tDeltaY : stepY < 0 ? (from.f_82480_ - y) * tDeltaY : Double.MAX_VALUE;
        double tMaxZ = stepZ > 0 ? (z + 1 - from.f_82481_) * tDeltaZ : stepZ < 0 ? (from.f_82481_ - z) * tDeltaZ : Double.MAX_VALUE;
        Direction face = nearest(-dx, -dy, -dz);
        double t = 0.0D;
        int steps = Math.abs(endX - x) + Math.abs(endY - y) + Math.abs(endZ - z) + 1;
        for (int i = 0; i <= steps; i++) {
            BlockPos pos = new BlockPos(x, y, z);
            // Here any block that stops the ray counts as a full cube, so the hit point is where
            // the ray enters its cell, while Minecraft clips against the block's actual collision
            // or outline shape.
            if (stopsRay(m_8055_(pos), context)) {
                Vec3 at = new Vec3(from.f_82479_ + dx * t, from.f_82480_ + dy * t, from.f_82481_ + dz * t);
                return new BlockHitResult(at, face, pos, i == 0);
            }
            if (x == endX && y == endY && z == endZ) break;
            if (tMaxX <= tMaxY && tMaxX <= tMaxZ) {
                if (tMaxX > 1.0D) break;
                x += stepX;
                t = tMaxX;
                tMaxX += tDeltaX;
                face = stepX > 0 ? Direction.WEST : Direction.EAST;
            } else if (tMaxY <= tMaxZ) {
                if (tMaxY > 1.0D) break;
                y += stepY;
                t = tMaxY;
                tMaxY += tDeltaY;
                face = stepY > 0 ? Direction.DOWN : Direction.UP;
            } else {
                if (tMaxZ > 1.0D) break;
                z += stepZ;
                t = tMaxZ;
                tMaxZ += tDeltaZ;
                face = stepZ > 0 ? Direction.NORTH : Direction.SOUTH;
            }
        }
        // Here the miss face is the one nearest the direction of travel, while Minecraft's miss
        // result takes it from the end-to-start vector, which gives the opposite face.
        return BlockHitResult.m_82426_(to, nearest(dx, dy, dz), BlockPos.m_274561_(to.f_82479_, to.f_82480_, to.f_82481_));
    }

    private static boolean stopsRay(BlockState state, ClipContext context) {
        Block block = state.m_60734_();
        if (block.isFluid()) return context.fluidMode() != ClipContext.Fluid.NONE;
        return context.blockMode() == ClipContext.Block.COLLIDER ? block.isSolid() : block.hasOutline();
    }

    private static Direction nearest(double x, double y, double z) {
        double ax = Math.abs(x), ay = Math.abs(y), az = Math.abs(z);
        if (ax >= ay && ax >= az) return x >= 0 ? Direction.EAST : Direction.WEST;
        if (ay >= az) return y >= 0 ? Direction.UP : Direction.DOWN;
        return z >= 0 ? Direction.SOUTH : Direction.NORTH;
    }

    /** True when no solid block overlaps the entity's bounding box. */
    public boolean m_45786_(Entity entity) {
        // This stub checks only solid blocks, while Minecraft's check also counts colliding
        // entities and the world border.
        AABB box = entity.m_20191_();
        int x0 = (int) Math.floor(box.f_82288_), x1 = (int) Math.ceil(box.f_82291_) - 1;
        int y0 = (int) Math.floor(box.f_82289_), y1 = (int) Math.ceil(box.f_82292_) - 1;
        int z0 = (int) Math.floor(box.f_82290_), z1 = (int) Math.ceil(box.f_82293_) - 1;
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) {
                    if (m_8055_(new BlockPos(x, y, z)).m_60734_().isSolid()) return false;
                }
            }
        }
        return true;
    }

    // ---- biome, structures, villages, spawn ----

    public Holder<Biome> m_204166_(BlockPos pos) {
        // Every position is plains in this stub, while Minecraft reads the biome from the world's
        // biome data.
        return PLAINS;
    }

    public StructureManager m_215010_() {
        return structures;
    }

    /** isVillage: a village point of interest (a bell or a bed) lies in the position's own section. */
    public boolean m_8802_(BlockPos pos) {
        return m_8736_(pos, 0);
    }

    /** isCloseToVillage: a bell or a bed lies within the given number of 16-block sections (generated chunks only). */
    public boolean m_8736_(BlockPos pos, int sections) {
        int sx = pos.m_123341_() >> 4, sy = pos.m_123342_() >> 4, sz = pos.m_123343_() >> 4;
        for (LevelChunk chunk : chunks.values()) {
            if (Math.abs(chunk.m_7697_().f_45578_ - sx) > sections || Math.abs(chunk.m_7697_().f_45579_ - sz) > sections) continue;
            for (Map.Entry<Long, BlockState> changed : chunk.changedStates().entrySet()) {
                BlockState state = changed.getValue();
                if (Math.abs((BlockPos.m_122022_(changed.getKey()).m_123342_() >> 4) - sy) <= sections
                        && (state.m_60734_() == Blocks.byId("minecraft:bell") || state.m_204336_(BlockTags.f_13103_))) return true;
            }
        }
        return false;
    }

    public BlockPos m_220360_() {
        // Here spawn is fixed at x 0, z 0, just above the flat layers, while Minecraft reads it
        // from the level's saved data.
        return new BlockPos(0, flatTop() + 1, 0);
    }

    // ---- entities ----

    /** Adds the entity unless an EntityJoinLevelEvent listener cancels; true when it was added. */
    public boolean m_7967_(Entity entity) {
        if (entity == null || entitiesByUuid.containsKey(entity.m_20148_())) return false;
        if (entity.m_9236_() != this) entity.setLevel(this);
        if (!f_46443_ && MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this))) return false;
        entitiesByUuid.put(entity.m_20148_(), entity);
        entitiesById.put(entity.m_19879_(), entity);
        if (entity instanceof Player player) players.add(player);
        return true;
    }

    public void removeEntity(Entity entity) {
        if (entitiesByUuid.get(entity.m_20148_()) == entity) entitiesByUuid.remove(entity.m_20148_());
        if (entitiesById.get(entity.m_19879_()) == entity) entitiesById.remove(entity.m_19879_());
        players.remove(entity);
    }

    public Entity m_6815_(int id) {
        return entitiesById.get(id);
    }

    public Entity entityByUuid(UUID uuid) {
        return uuid == null ? null : entitiesByUuid.get(uuid);
    }

    public List<Entity> allEntities() {
        return new ArrayList<>(entitiesByUuid.values());
    }

    public List<? extends Player> m_6907_() {
        return new ArrayList<>(players);
    }

    protected List<Player> playersView() {
        return players;
    }

    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB area, Predicate<? super T> predicate) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entitiesByUuid.values()) {
            if (!type.isInstance(entity)) continue;
            AABB box = entity.m_20191_();
            if (box.f_82288_ < area.f_82291_ && box.f_82291_ > area.f_82288_ && box.f_82289_ < area.f_82292_
                    && box.f_82292_ > area.f_82289_ && box.f_82290_ < area.f_82293_ && box.f_82293_ > area.f_82290_) {
                T typed = type.cast(entity);
                if (predicate == null || predicate.test(typed)) found.add(typed);
            }
        }
        return found;
    }

    // ---- ticking ----

    /** Ticks block entities and entities in loaded chunks. */
    protected void tickContents() {
        for (LevelChunk chunk : new ArrayList<>(chunks.values())) {
            if (chunk.m_62954_().isEmpty() || !isChunkLoaded(chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_)) continue;
            for (BlockEntity blockEntity : new ArrayList<>(chunk.m_62954_().values())) blockEntity.tickBlockEntity();
        }
        for (Entity entity : allEntities()) {
            if (entity.m_213877_() || entitiesByUuid.get(entity.m_20148_()) != entity) continue;
            BlockPos pos = entity.m_20183_();
            if (isChunkLoaded(pos.m_123341_() >> 4, pos.m_123343_() >> 4)) entity.tick();
        }
        for (Entity entity : allEntities()) if (entity.m_213877_()) removeEntity(entity);
    }
}
