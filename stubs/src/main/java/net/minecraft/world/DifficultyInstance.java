// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.world;

/** The local difficulty handed to a mob's finalizeSpawn (the stand-in records only the day time it was taken at). */
public class DifficultyInstance {
    private final long dayTime;

    public DifficultyInstance(long dayTime) {
        this.dayTime = dayTime;
    }

    public long dayTime() {
        return dayTime;
    }
}
