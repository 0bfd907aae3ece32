// Stand-in for Building Gadgets 2 (mod id buildinggadgets2): not the real mod, only what Tideforge Foremen uses.
package com.direwolf20.buildinggadgets2.util;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.ModList;

/** Keeps a gadget's copy corners, anchor and range in the stack's NBT. */
public final class GadgetNBT {
    public static final String COPY_START = "CopyStart";
    public static final String COPY_END = "CopyEnd";
    public static final String ANCHOR = "Anchor";
    public static final String RANGE = "Range";

    static {
        // With the mod not installed its classes are missing too, as the mod's class lookup expects.
        if (!ModList.get().isLoaded("buildinggadgets2")) throw new NoClassDefFoundError("com/direwolf20/buildinggadgets2/util/GadgetNBT");
    }

    private GadgetNBT() {
    }

    public static void setCopyStartPos(ItemStack gadget, BlockPos pos) {
        gadget.m_41784_().m_128356_(COPY_START, pos.m_121878_());
    }

    public static void setCopyEndPos(ItemStack gadget, BlockPos pos) {
        gadget.m_41784_().m_128356_(COPY_END, pos.m_121878_());
    }

    public static void setAnchorPos(ItemStack gadget, BlockPos pos) {
        gadget.m_41784_().m_128356_(ANCHOR, pos.m_121878_());
    }

    public static void setToolRange(ItemStack gadget, int range) {
        gadget.m_41784_().m_128405_(RANGE, range);
    }
}
