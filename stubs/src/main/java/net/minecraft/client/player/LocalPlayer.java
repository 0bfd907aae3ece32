// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.client.player;

import java.util.Collection;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;

// The client's player: mirrors the logged-in server player (same process) and reads its state.
public class LocalPlayer extends net.minecraft.world.entity.player.Player {
    private final ServerPlayer serverPlayer;

    public LocalPlayer(ServerPlayer serverPlayer) {
        super(serverPlayer.m_9236_(), serverPlayer.m_20183_(), serverPlayer.m_146908_(), serverPlayer.m_36316_());
        this.serverPlayer = serverPlayer;
        setId(serverPlayer.m_19879_());
        m_20084_(serverPlayer.m_20148_());
    }

    public ServerPlayer serverPlayer() {
        return serverPlayer;
    }

    @Override
    public Collection<MobEffectInstance> m_21220_() {
        return serverPlayer.m_21220_();
    }

    // Closing on the client closes the server menu and the screen.
    @Override
    public void m_6915_() {
        serverPlayer.m_6915_();
        Minecraft.m_91087_().m_91152_(null);
    }

    // No capabilities are attached in the stand-in.
    public <T> LazyOptional<T> getCapability(Capability<T> capability) {
        return LazyOptional.empty();
    }
}
