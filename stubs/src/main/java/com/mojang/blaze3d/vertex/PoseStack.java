// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

// Keeps a stack of translations and scales; no matrices are needed since nothing is drawn.
public class PoseStack {
    private final Deque<double[]> stack = new ArrayDeque<>();

    public PoseStack() {
        stack.push(new double[] {0, 0, 0, 1, 1, 1});
    }

    public void m_85836_() {
        stack.push(stack.peek().clone());
    }

    public void m_85849_() {
        if (stack.size() == 1) throw new IllegalStateException("PoseStack pop without push");
        stack.pop();
    }

    public void m_85837_(double x, double y, double z) {
        double[] top = stack.peek();
        top[0] += x * top[3];
        top[1] += y * top[4];
        top[2] += z * top[5];
    }

    public int depth() {
        return stack.size() - 1;
    }
}
