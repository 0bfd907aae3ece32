// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.server.level;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.OptionalInt;

import javax.annotation.Nullable;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.GameType;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class ServerPlayer extends net.minecraft.world.entity.player.Player {
    public final MinecraftServer f_8924_;
    @Nullable
    public ServerGamePacketListenerImpl f_8906_;
    private GameType gameMode = GameType.SURVIVAL;
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, level.m_220360_(), 0.0F, profile);
        this.f_8924_ = server;
        this.f_8906_ = new ServerGamePacketListenerImpl(this);
    }

    // Creates the player of a profile where it was saved (or at the overworld spawn) and adds it
    // to its level.
    public static ServerPlayer load(MinecraftServer server, GameProfile profile, Path folder) {
        Path file = folder.resolve(profile.getId() + ".dat");
        CompoundTag tag = null;
        if (Files.isRegularFile(file)) {
            try {
                tag = NbtUtils.readFile(file);
            } catch (IOException e) {
                System.out.println("[host] Could not read " + file + ": " + e);
            }
        }
        ServerLevel level = server.m_129783_();
        if (tag != null && tag.m_128441_("Dimension")) {
            ServerLevel saved = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(tag.m_128461_("Dimension"))));
            if (saved != null) {
                level = saved;
            }
        }
        ServerPlayer player = new ServerPlayer(server, level, profile);
        if (tag != null) {
            player.loadEntity(tag);
            player.m_20084_(profile.getId());
        }
        level.m_7967_(player);
        return player;
    }

    public void save(Path folder) {
        CompoundTag tag = saveEntity();
        tag.m_128359_("Dimension", m_9236_().m_46472_().m_135782_().toString());
        try {
            Files.createDirectories(folder);
            NbtUtils.writeFile(tag, folder.resolve(m_20148_() + ".dat"));
        } catch (IOException e) {
            System.out.println("[host] Could not save player " + m_36316_().getName() + ": " + e);
        }
    }

    public void leaveLevel() {
        m_6915_();
        m_9236_().removeEntity(this);
        f_8906_ = null;
    }

    // Moves the player to another level (posting PlayerChangedDimensionEvent) or within its own.
    public void changeLevel(ServerLevel target, double x, double y, double z) {
        ServerLevel from = m_284548_();
        if (from == target) {
            m_6021_(x, y, z);
            return;
        }
        m_6915_();
        from.removeEntity(this);
        m_6021_(x, y, z);
        setLevel(target);
        target.m_7967_(this);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, from.m_46472_(), target.m_46472_()));
    }

    public ServerLevel m_284548_() {
        return (ServerLevel) m_9236_();
    }

    // ---- game mode and permissions ----

    public void setGameMode(GameType gameMode) {
        this.gameMode = gameMode;
        // Only this one ability flag follows the mode here; the game's mode change updates the
        // player's abilities as a set and tells the client.
        m_150110_().f_35937_ = gameMode == GameType.CREATIVE;
    }

    @Override
    public boolean m_5833_() {
        return gameMode == GameType.SPECTATOR;
    }

    @Override
    public boolean m_7500_() {
        return gameMode == GameType.CREATIVE;
    }

    @Override
    public boolean m_20310_(int level) {
        return f_8924_ != null && f_8924_.permissionLevel(m_36316_()) >= level;
    }

    // ---- menus ----

    // Creates the menu through the provider with a new container id and keeps it as the open
    // menu; for the local player the client gets its own copy of the menu (kept in sync by
    // m_38946_) and shows its screen.
    @Override
    public OptionalInt m_5893_(@Nullable MenuProvider provider) {
        if (provider == null) {
            return OptionalInt.empty();
        }
        if (f_36096_ != null) {
            m_6915_();
        }
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, m_150109_(), this);
        if (menu == null) {
            return OptionalInt.empty();
        }
        // No PlayerContainerEvent.Open is posted and nothing is sent over the connection, unlike
        // the game's openMenu; a player other than the local one gets a menu that exists only on
        // this side.
        f_36096_ = menu;
        Minecraft client = Minecraft.m_91087_();
        if (menu.getType() != null && client.f_91074_ != null && client.f_91074_.serverPlayer() == this) {
            AbstractContainerMenu clientMenu = menu.getType().createClientMenu(containerCounter, m_150109_(), new FriendlyByteBuf());
            menu.linkClientMenu(clientMenu);
            MenuScreens.openScreenFor(menu.getType(), clientMenu, m_150109_(), provider.getDisplayName());
        }
        return OptionalInt.of(containerCounter);
    }

    // The next container id, for menus opened through NetworkHooks.
    public int nextContainerId() {
        containerCounter = containerCounter % 100 + 1;
        return containerCounter;
    }

    // ---- ticking and saving ----

    @Override
    public void tick() {
        super.tick();
        AbstractContainerMenu menu = f_36096_;
        if (menu != null) {
            if (!menu.m_6875_(this)) {
                m_6915_();
            } else {
                menu.m_38946_();
            }
        }
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128359_("GameMode", gameMode.name());
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128441_("GameMode")) {
            setGameMode(GameType.valueOf(tag.m_128461_("GameMode")));
        }
    }
}
