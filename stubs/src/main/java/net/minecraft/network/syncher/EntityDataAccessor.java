// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.network.syncher;

public class EntityDataAccessor<T> {
    private final int id;

    public EntityDataAccessor(int id, EntityDataSerializer<T> serializer) {
        this.id = id;
    }

    public int id() {
        return id;
    }
}
