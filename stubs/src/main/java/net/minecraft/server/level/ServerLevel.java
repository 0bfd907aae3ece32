// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.server.level;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraftforge.common.world.ForgeChunkManager;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * A server dimension. The world is flat, the same in every dimension:
 *   y = -64        bedrock
 *   y = -63..-62   dirt
 *   y = -61        grass_block
 *   y >= -60       air
 * A chunk is generated on first read; only blocks that differ from these layers are stored.
 * Loaded chunks (where entities and block entities tick and m_46805_ / m_5563_ answer true) are
 * those within 4 chunks of a player in this dimension, within 2 chunks of the spawn chunk, or
 * force-loaded through ForgeChunkManager.
 *
 * Files under the dimension folder (the world folder for the overworld, else
 * <world>/dimensions/<namespace>/<path>): world_state.dat (times, changed blocks, block entities,
 * non-player entities), forced_chunks.dat (ForgeChunkManager tickets) and data/<name>.dat
 * (DimensionDataStorage).
 */
public class ServerLevel extends Level {
    public static final int PLAYER_LOAD_RADIUS = 4;
    public static final int SPAWN_LOAD_RADIUS = 2;
    private static final int GRASS_Y = -61;

    private final MinecraftServer server;
    private final Path folder;
    private long seed;
    private final DimensionDataStorage dataStorage;
    private final ServerChunkCache serverChunkSource;
    private ListTag pendingEntities = new ListTag();
    private boolean finishedLoading;

    /** worldFolder may be null for a level that is never saved. */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, Path worldFolder, long seed) {
        super(dimension, false);
        this.server = server;
        this.seed = seed;
        this.folder = worldFolder == null ? null : dimensionFolder(worldFolder, dimension);
        this.dataStorage = new DimensionDataStorage(folder == null ? null : folder.resolve("data"));
        this.serverChunkSource = new ServerChunkCache(this);
        this.chunkSource = serverChunkSource;
        Blocks.bootstrap();
        loadWorldState();
        ForgeChunkManager.loadTickets(this, folder);
    }

    /** A level of the server's world folder; the seed is kept in world_state.dat (random for a new world). */
    public static ServerLevel create(MinecraftServer server, ResourceKey<Level> dimension, Path worldFolder) {
        return new ServerLevel(server, dimension, worldFolder, new java.util.Random().nextLong());
    }

    public static Path dimensionFolder(Path worldFolder, ResourceKey<Level> dimension) {
        ResourceLocation id = dimension.m_135782_();
        if (id.equals(Level.OVERWORLD.m_135782_())) return worldFolder;
        return worldFolder.resolve("dimensions").resolve(id.m_135827_()).resolve(id.m_135815_());
    }

    @Override
    protected BlockState flatState(int y) {
        if (y == MIN_Y) return Blocks.byId("minecraft:bedrock").m_49966_();
        if (y < GRASS_Y) return Blocks.byId("minecraft:dirt").m_49966_();
        if (y == GRASS_Y) return Blocks.byId("minecraft:grass_block").m_49966_();
        return Blocks.f_50016_.m_49966_();
    }

    @Override
    protected int flatTop() {
        return GRASS_Y;
    }

    @Override
    public boolean isChunkLoaded(int chunkX, int chunkZ) {
        if (ForgeChunkManager.isForced(this, chunkX, chunkZ)) return true;
        BlockPos spawn = m_220360_();
        if (Math.abs(chunkX - (spawn.m_123341_() >> 4)) <= SPAWN_LOAD_RADIUS && Math.abs(chunkZ - (spawn.m_123343_() >> 4)) <= SPAWN_LOAD_RADIUS) {
            return true;
        }
        for (Player player : playersView()) {
            BlockPos pos = player.m_20183_();
            if (Math.abs(chunkX - (pos.m_123341_() >> 4)) <= PLAYER_LOAD_RADIUS && Math.abs(chunkZ - (pos.m_123343_() >> 4)) <= PLAYER_LOAD_RADIUS) {
                return true;
            }
        }
        return false;
    }

    @Override
    public ServerChunkCache m_7726_() {
        return serverChunkSource;
    }

    @Override
    public MinecraftServer m_7654_() {
        return server;
    }

    public DimensionDataStorage m_8895_() {
        return dataStorage;
    }

    public long m_7328_() {
        return seed;
    }

    /**
     * The position argument is ignored, so every block gets the same difficulty from the one value
     * passed here; the game's level also weighs the chunk's inhabited time and the moon phase
     * there.
     */
    public DifficultyInstance m_6436_(BlockPos pos) {
        return new DifficultyInstance(m_46468_());
    }

    @Override
    public List<ServerPlayer> m_6907_() {
        // A new list is built on every call, so adding to or removing from it does not change the
        // level's players; the game's level returns its own player list.
        List<ServerPlayer> players = new ArrayList<>();
        for (Player player : super.m_6907_()) if (player instanceof ServerPlayer serverPlayer) players.add(serverPlayer);
        return players;
    }

    public Entity m_8791_(UUID uuid) {
        return entityByUuid(uuid);
    }

    public Iterable<Entity> m_8583_() {
        return allEntities();
    }

    // ---- ticking, loading, saving (called by the server) ----

    /** One server tick: game and day time advance by one, then block entities and entities tick. */
    public void tickLevel() {
        if (!finishedLoading) finishLoading();
        gameTime++;
        // Day time advances on every tick whatever the game rules say; the game's level stops it
        // when the daylight-cycle rule is off.
        dayTime++;
        tickContents();
    }

    /**
     * Adds the saved entities (posting EntityJoinLevelEvent) and hands the saved forced-chunk
     * tickets to the mods' validation callbacks. Call once all levels exist; tickLevel calls it
     * if nobody did.
     */
    public void finishLoading() {
        if (finishedLoading) return;
        finishedLoading = true;
        try {
            Class.forName(EntityType.class.getName(), true, EntityType.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        for (int i = 0; i < pendingEntities.size(); i++) {
            CompoundTag tag = pendingEntities.m_128728_(i);
            EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation(tag.m_128461_("id")));
            Entity entity = type == null ? null : type.m_20615_(this);
            if (entity == null) {
                System.out.println("[host] Skipped saved entity of unknown type " + tag.m_128461_("id"));
                continue;
            }
            entity.loadEntity(tag);
            m_7967_(entity);
        }
        pendingEntities = new ListTag();
        ForgeChunkManager.validateTickets(this);
    }

    /** Writes world_state.dat, forced_chunks.dat and the dirty saved data. */
    public void saveLevel() {
        if (folder == null) return;
        CompoundTag root = new CompoundTag();
        root.m_128356_("Seed", seed);
        root.m_128356_("GameTime", gameTime);
        root.m_128356_("DayTime", dayTime);
        ListTag blocks = new ListTag();
        ListTag blockEntities = new ListTag();
        for (LevelChunk chunk : generatedChunks()) {
            for (Map.Entry<Long, BlockState> entry : chunk.changedStates().entrySet()) {
                CompoundTag tag = new CompoundTag();
                tag.m_128356_("P", entry.getKey());
                tag.m_128359_("B", entry.getValue().m_60734_().idString());
                CompoundTag props = new CompoundTag();
                entry.getValue().propertyValues().forEach((p, v) -> props.m_128359_(p.getName(), valueName(p, v)));
                tag.m_128365_("S", props);
                blocks.add(tag);
            }
            for (BlockEntity blockEntity : chunk.m_62954_().values()) {
                CompoundTag tag = new CompoundTag();
                tag.m_128356_("P", blockEntity.m_58899_().m_121878_());
                tag.m_128365_("D", blockEntity.m_187480_());
                blockEntities.add(tag);
            }
        }
        root.m_128365_("Blocks", blocks);
        root.m_128365_("BlockEntities", blockEntities);
        ListTag entities = new ListTag();
        for (Entity entity : allEntities()) {
            if (!(entity instanceof Player) && !entity.m_213877_()) entities.add(entity.saveEntity());
        }
        for (int i = 0; i < pendingEntities.size(); i++) entities.add(pendingEntities.m_128728_(i));
        root.m_128365_("Entities", entities);
        try {
            NbtUtils.writeFile(root, folder.resolve("world_state.dat"));
        } catch (IOException e) {
            System.out.println("[host] Could not save " + m_46472_().m_135782_() + ": " + e);
        }
        ForgeChunkManager.saveTickets(this, folder);
        dataStorage.save();
    }

    private void loadWorldState() {
        if (folder == null || !Files.isRegularFile(folder.resolve("world_state.dat"))) return;
        CompoundTag root;
        try {
            root = NbtUtils.readFile(folder.resolve("world_state.dat"));
        } catch (IOException e) {
            System.out.println("[host] Could not read " + m_46472_().m_135782_() + ": " + e);
            return;
        }
        if (root.m_128441_("Seed")) seed = root.m_128454_("Seed");
        gameTime = root.m_128454_("GameTime");
        dayTime = root.m_128454_("DayTime");
        ListTag blocks = root.m_128437_("Blocks", 10);
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag tag = blocks.m_128728_(i);
            BlockPos pos = BlockPos.m_122022_(tag.m_128454_("P"));
            BlockState state = Blocks.byId(tag.m_128461_("B")).m_49966_();
            CompoundTag props = tag.m_128469_("S");
            for (Property<?> property : state.propertyValues().keySet()) {
                if (props.m_128441_(property.getName())) state = withValue(state, property, props.m_128461_(property.getName()));
            }
            chunkAt(pos.m_123341_() >> 4, pos.m_123343_() >> 4).setChangedState(pos, state);
        }
        ListTag blockEntities = root.m_128437_("BlockEntities", 10);
        for (int i = 0; i < blockEntities.size(); i++) {
            CompoundTag tag = blockEntities.m_128728_(i);
            BlockPos pos = BlockPos.m_122022_(tag.m_128454_("P"));
            BlockState state = m_8055_(pos);
            BlockEntity blockEntity = state.m_60734_().newBlockEntity(pos, state);
            if (blockEntity == null) continue;
            blockEntity.loadData(tag.m_128469_("D"));
            restoreBlockEntity(blockEntity);
        }
        pendingEntities = root.m_128437_("Entities", 10);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String valueName(Property<T> property, Comparable<?> value) {
        return property.valueName((T) value);
    }

    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> property, String text) {
        T value = property.parseValue(text);
        return value == null ? state : state.m_61124_(property, value);
    }
}
