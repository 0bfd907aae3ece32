// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.world.level.block;

/** Sand, gravel and concrete powder: blocks that fall when unsupported (the stand-in does not make them fall). */
public class FallingBlock extends Block {
    public FallingBlock(float hardness, SoundType sound) {
        super(hardness, -1, Form.SOLID, sound);
    }
}
