// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.client.renderer;

public class RenderType {
    private static final RenderType DEBUG_FILLED_BOX = new RenderType("debug_filled_box");
    private static final RenderType LINES = new RenderType("lines");

    private final String name;

    private RenderType(String name) {
        this.name = name;
    }

    public static RenderType m_269313_() {
        return DEBUG_FILLED_BOX;
    }

    public static RenderType m_110504_() {
        return LINES;
    }

    @Override
    public String toString() {
        return name;
    }
}
