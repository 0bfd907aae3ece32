// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.util;

import java.util.Random;

/** A random number source. */
public class RandomSource {
    private final Random random;

    private RandomSource(Random random) {
        this.random = random;
    }

    public static RandomSource m_216327_() {
        return new RandomSource(new Random());
    }

    public int m_188503_(int bound) {
        return random.nextInt(bound);
    }

    public float m_188501_() {
        return random.nextFloat();
    }

    public double m_188500_() {
        return random.nextDouble();
    }

}
