// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.client.player;

import java.util.Collection;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;

// The client's player: mirrors the logged-in server player (same process) and reads its state.
public class LocalPlayer extends net.minecraft.world.entity.player.Player {
    private final ServerPlayer serverPlayer;

    /**
     * Unlike the game's client player, which keeps its own copy of position and state updated from
     * the server by packets, this stub reads them straight from the server player.
     */
    public LocalPlayer(ServerPlayer serverPlayer) {
        super(serverPlayer.m_9236_(), serverPlayer.m_20183_(), serverPlayer.m_146908_(), serverPlayer.m_36316_());
        this.serverPlayer = serverPlayer;
        setId(serverPlayer.m_19879_());
        m_20084_(serverPlayer.m_20148_());
    }

    public ServerPlayer serverPlayer() {
        return serverPlayer;
    }

    // Reads go to the server player once it is set (the Entity constructor runs before that).
    @Override
    public Level m_9236_() {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        return serverPlayer == null || level == null ? super.m_9236_() : level;
    }

    @Override
    public double m_20185_() {
        return serverPlayer == null ? super.m_20185_() : serverPlayer.m_20185_();
    }

    @Override
    public double m_20186_() {
        return serverPlayer == null ? super.m_20186_() : serverPlayer.m_20186_();
    }

    @Override
    public double m_20189_() {
        return serverPlayer == null ? super.m_20189_() : serverPlayer.m_20189_();
    }

    @Override
    public Vec3 m_20182_() {
        return serverPlayer == null ? super.m_20182_() : serverPlayer.m_20182_();
    }

    @Override
    public BlockPos m_20183_() {
        return serverPlayer == null ? super.m_20183_() : serverPlayer.m_20183_();
    }

    @Override
    public Vec3 m_146892_() {
        return serverPlayer == null ? super.m_146892_() : serverPlayer.m_146892_();
    }

    @Override
    public boolean m_6084_() {
        return serverPlayer == null ? super.m_6084_() : serverPlayer.m_6084_();
    }

    @Override
    public Inventory m_150109_() {
        return serverPlayer == null ? super.m_150109_() : serverPlayer.m_150109_();
    }

    @Override
    public boolean m_6144_() {
        return serverPlayer == null ? super.m_6144_() : serverPlayer.m_6144_();
    }

    @Override
    public Collection<MobEffectInstance> m_21220_() {
        return serverPlayer == null ? super.m_21220_() : serverPlayer.m_21220_();
    }

    // Closing on the client closes the server menu and the screen.
    @Override
    public void m_6915_() {
        serverPlayer.m_6915_();
        Minecraft.m_91087_().m_91152_(null);
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> capability) {
        // Capabilities come from the server player here, whereas the game attaches a separate set
        // to the client player.
        return serverPlayer.getCapability(capability);
    }
}
