// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraftforge.fml;

import java.util.function.Supplier;

import net.minecraftforge.api.distmarker.Dist;

/** One process plays server and client, so it runs as the CLIENT dist. */
public class DistExecutor {
    private static final Dist DIST = Dist.CLIENT;

    public static void unsafeRunWhenOn(Dist dist, Supplier<Runnable> toRun) {
        if (dist == DIST) toRun.get().run();
    }
}
