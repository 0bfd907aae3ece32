// Stand-in for Building Gadgets 2 (mod id buildinggadgets2): not the real mod, only what Tideforge Foremen uses.
package com.direwolf20.buildinggadgets2;

import java.util.List;

import com.direwolf20.buildinggadgets2.util.GadgetNBT;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/** A gadget: its tooltip shows the corners, anchor and range that GadgetNBT kept in the stack. */
public class GadgetItem extends Item {
    public GadgetItem(Properties properties) {
        super(properties);
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag flag) {
        CompoundTag tag = stack.m_41783_();
        if (tag == null) return;
        position(tag, GadgetNBT.COPY_START, "Copy start", lines);
        position(tag, GadgetNBT.COPY_END, "Copy end", lines);
        position(tag, GadgetNBT.ANCHOR, "Anchor", lines);
        if (tag.m_128441_(GadgetNBT.RANGE)) lines.add(Component.m_237113_("Range: " + tag.m_128451_(GadgetNBT.RANGE)));
    }

    private static void position(CompoundTag tag, String key, String label, List<Component> lines) {
        if (!tag.m_128441_(key)) return;
        BlockPos pos = BlockPos.m_122022_(tag.m_128454_(key));
        lines.add(Component.m_237113_(label + ": " + pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_()));
    }
}
