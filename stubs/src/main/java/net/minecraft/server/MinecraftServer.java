// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.server;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.PackResources;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.tags.TagManager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.fml.ModList;

import org.slf4j.Logger;

/**
 * The server of one world folder: its levels (overworld and nether), players, operators, profile
 * cache, commands, recipes and data packs. Drive it with start(), tickServer(), login(), logout(),
 * save(), reload() and stop().
 */
public class MinecraftServer {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final Path worldFolder;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final GameProfileCache profileCache = new GameProfileCache();
    private final RecipeManager recipeManager = new RecipeManager();
    private Commands commands = new Commands();
    private final GameRules gameRules = new GameRules();
    private int tickCount;

    public MinecraftServer(Path worldFolder) {
        this.worldFolder = worldFolder;
    }

    // ---- start, ticks, players, save and stop (driven by the start program) ----

    /** Creates the levels, loads the data packs (commands, recipes, reload listeners) and posts ServerStartedEvent. */
    public void start() {
        try {
            Files.createDirectories(worldFolder);
            Files.createDirectories(worldFolder.resolve("datapacks"));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot create world folder " + worldFolder, e);
        }
        loadUsers();
        TagManager.setDatapacksFolder(worldFolder.resolve("datapacks"));
        loadData();
        // Only the overworld and the nether are always created here, plus any dimension a loaded
        // mod's data names, while Minecraft's server also creates the End.
        List<ResourceKey<Level>> keys = new ArrayList<>(List.of(Level.OVERWORLD, Level.NETHER));
        // A loaded mod's data adds its dimensions (data/<mod id>/dimension/<name>.json), flat like the rest.
        new PackResources().listJson("dimension").keySet().stream().filter(id -> ModList.get().isLoaded(id.m_135827_()))
                .forEach(id -> keys.add(ResourceKey.m_135785_(Registries.f_256858_, id)));
        for (ResourceKey<Level> key : keys) {
            levels.put(key, ServerLevel.create(this, key, worldFolder));
        }
        for (ServerLevel level : levels.values()) level.finishLoading();
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(this));
    }

    /** Reloads the data packs like /reload: tags, commands, recipes and every reload listener. */
    public void reload() {
        TagManager.reload();
        loadData();
    }

    private void loadData() {
        commands = new Commands();
        GameRules.registerCommand(commands.m_82094_());
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.m_82094_()));
        AddReloadListenerEvent event = new AddReloadListenerEvent();
        MinecraftForge.EVENT_BUS.post(event);
        List<PreparableReloadListener> listeners = new ArrayList<>();
        listeners.add(recipeManager);
        listeners.addAll(event.getListeners());
        PackResources resources = new PackResources();
        for (PreparableReloadListener listener : listeners) listener.reloadFrom(resources);
    }

    /** One server tick: ServerTickEvent START, every level's tick, ServerTickEvent END. */
    public void tickServer() {
        tickCount++;
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, this));
        for (ServerLevel level : List.copyOf(levels.values())) level.tickLevel();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, this));
    }

    /** Logs a player in (an offline-mode profile for the name), back where it left or at the world spawn. */
    public ServerPlayer login(String name, boolean op) {
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        if (playerList.m_11259_(profile.getId()) != null) throw new IllegalStateException(name + " is already logged in");
        profileCache.add(profile);
        if (op) playerList.op(profile);
        else playerList.deop(profile);
        ServerPlayer player = ServerPlayer.load(this, profile, worldFolder.resolve("playerdata"));
        playerList.add(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        saveUsers();
        return player;
    }

    public void logout(ServerPlayer player) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        player.save(worldFolder.resolve("playerdata"));
        playerList.remove(player);
        player.leaveLevel();
    }

    /** Gives or takes a profile's operator status. */
    public void setOp(GameProfile profile, boolean op) {
        if (op) playerList.op(profile);
        else playerList.deop(profile);
        saveUsers();
    }

    /** Saves players, every level (saved data, blocks, entities, chunk tickets), ops and the profile cache. */
    public void save() {
        for (ServerPlayer player : playerList.m_11314_()) player.save(worldFolder.resolve("playerdata"));
        for (ServerLevel level : levels.values()) level.saveLevel();
        saveUsers();
    }

    /** Logs every player out and saves. */
    public void stop() {
        for (ServerPlayer player : List.copyOf(playerList.m_11314_())) logout(player);
        save();
    }

    public GameRules gameRules() {
        return gameRules;
    }

    /** The operator permission level of a profile: 4 for operators, else 0. */
    public int permissionLevel(GameProfile profile) {
        // The level here is fixed at 4 for every operator, whereas Minecraft reads each operator's
        // own level from the ops list.
        return playerList.m_11303_(profile) ? 4 : 0;
    }

    private void loadUsers() {
        JsonArray cache = readJsonArray(worldFolder.resolve("usercache.json"));
        for (JsonElement element : cache) profileCache.add(profile(element.getAsJsonObject()));
        JsonArray ops = readJsonArray(worldFolder.resolve("ops.json"));
        for (JsonElement element : ops) playerList.op(profile(element.getAsJsonObject()));
    }

    private void saveUsers() {
        JsonArray cache = new JsonArray();
        for (GameProfile profile : profileCache.all()) cache.add(json(profile));
        JsonArray ops = new JsonArray();
        for (GameProfile profile : playerList.m_11307_().all()) ops.add(json(profile));
        writeJson(worldFolder.resolve("usercache.json"), cache);
        writeJson(worldFolder.resolve("ops.json"), ops);
    }

    private static GameProfile profile(JsonObject json) {
        return new GameProfile(UUID.fromString(json.get("uuid").getAsString()), json.get("name").getAsString());
    }

    /**
     * Only the uuid and name are written, while Minecraft's usercache.json entries also carry an
     * expiry time and its ops.json entries a permission level and a player-limit bypass flag.
     */
    private static JsonObject json(GameProfile profile) {
        JsonObject json = new JsonObject();
        json.addProperty("uuid", profile.getId().toString());
        json.addProperty("name", profile.getName());
        return json;
    }

    private static JsonArray readJsonArray(Path file) {
        if (!Files.isRegularFile(file)) return new JsonArray();
        try (Reader reader = Files.newBufferedReader(file)) {
            return GSON.fromJson(reader, JsonArray.class);
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("Could not read {}: {}", file, e.toString());
            return new JsonArray();
        }
    }

    private static void writeJson(Path file, JsonElement json) {
        try (Writer writer = Files.newBufferedWriter(file)) {
            GSON.toJson(json, writer);
        } catch (IOException e) {
            LOGGER.warn("Could not write {}: {}", file, e.toString());
        }
    }

    // ---- the members the mod uses ----

    public ServerLevel m_129783_() {
        return levels.get(Level.OVERWORLD);
    }

    public ServerLevel m_129880_(ResourceKey<Level> key) {
        return levels.get(key);
    }

    public Iterable<ServerLevel> m_129785_() {
        return levels.values();
    }

    public PlayerList m_6846_() {
        return playerList;
    }

    public GameProfileCache m_129927_() {
        return profileCache;
    }

    public Commands m_129892_() {
        return commands;
    }

    public CommandSourceStack m_129893_() {
        ServerLevel overworld = m_129783_();
        BlockPos spawn = overworld == null ? BlockPos.f_121853_ : overworld.m_220360_();
        return new CommandSourceStack(this, overworld, Vec3.m_82539_(spawn), 4, null, false);
    }

    public RecipeManager m_129894_() {
        return recipeManager;
    }

    public int m_129921_() {
        return tickCount;
    }

    public boolean m_18695_() {
        return true;
    }

    public boolean m_7762_(ServerLevel level, BlockPos pos, Player player) {
        return false;
    }
}
