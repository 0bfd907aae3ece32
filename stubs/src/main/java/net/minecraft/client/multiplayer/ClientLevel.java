// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.client.multiplayer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

// The client's view of a dimension: reads go to the matching server level (same process).
public class ClientLevel extends net.minecraft.world.level.Level {
    private final ServerLevel serverLevel;

    public ClientLevel(ServerLevel serverLevel) {
        super(serverLevel.m_46472_(), true);
        this.serverLevel = serverLevel;
    }

    public ServerLevel serverLevel() {
        return serverLevel;
    }

    @Override
    public Entity m_6815_(int id) {
        return serverLevel.m_6815_(id);
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        return serverLevel.m_8055_(pos);
    }
}
