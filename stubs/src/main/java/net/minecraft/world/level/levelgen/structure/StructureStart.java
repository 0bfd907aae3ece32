// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.world.level.levelgen.structure;

/** A placed structure: its kind and bounding box. */
public class StructureStart {
    private final Structure structure;
    private final BoundingBox box;

    public StructureStart(Structure structure, BoundingBox box) {
        this.structure = structure;
        this.box = box;
    }

    public boolean m_73603_() {
        return box != null;
    }

    public BoundingBox m_73601_() {
        return box;
    }

}
