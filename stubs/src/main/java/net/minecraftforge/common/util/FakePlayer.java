// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraftforge.common.util;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

// A player acting for a mod: not in the player list, without a connection, never ticked.
public class FakePlayer extends net.minecraft.server.level.ServerPlayer {
    public FakePlayer(ServerLevel level, GameProfile profile) {
        super(level.m_7654_(), level, profile);
        this.f_8906_ = null;
    }

    @Override
    public void m_213846_(Component message) {
    }

    @Override
    public void tick() {
    }
}
