// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraftforge.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.entity.EntityType;

public class PlayMessages {
    /** The spawn packet of a modded entity: its network id and type. */
    public record SpawnEntity(int entityId, EntityType<?> type) implements Packet<ClientGamePacketListener> { }
}
