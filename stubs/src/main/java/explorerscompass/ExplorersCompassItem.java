// Stand-in for Explorer's Compass (mod id explorerscompass): not the real mod, only what Tideforge Foremen uses.
package explorerscompass;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/** The compass: the structure and position it was set to are kept in the stack and shown in its tooltip. */
public class ExplorersCompassItem extends Item {
    public ExplorersCompassItem(Properties properties) {
        super(properties);
    }

    /** The last argument (the mod passes 1) is accepted and not kept: nothing reads it back. */
    public void setFound(ItemStack stack, ResourceLocation structure, int x, int z, int unused) {
        CompoundTag tag = stack.m_41784_();
        tag.m_128359_("Structure", structure.toString());
        tag.m_128405_("FoundX", x);
        tag.m_128405_("FoundZ", z);
    }

    public void setDisplayCoordinates(ItemStack stack, boolean display) {
        stack.m_41784_().m_128379_("DisplayCoordinates", display);
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag flag) {
        CompoundTag tag = stack.m_41783_();
        if (tag == null || !tag.m_128441_("Structure")) return;
        lines.add(Component.m_237113_("Found " + tag.m_128461_("Structure") + (tag.m_128471_("DisplayCoordinates")
                ? " at " + tag.m_128451_("FoundX") + ", " + tag.m_128451_("FoundZ") : "")));
    }
}
