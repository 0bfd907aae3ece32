// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.world.entity.item;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

// A dropped stack: falls, is picked up by a nearby living player after its pickup delay, and
// despawns after 6000 ticks.
public class ItemEntity extends net.minecraft.world.entity.Entity {
    private ItemStack item = ItemStack.f_41583_;
    private int age;
    private int pickupDelay = 10;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.ITEM, level);
        m_6034_(x, y, z);
        this.item = stack;
    }

    public ItemStack m_32055_() {
        return item;
    }

    public void setPickUpDelay(int ticks) {
        this.pickupDelay = ticks;
    }

    @Override
    public void tick() {
        if (item.m_41619_()) {
            m_146870_();
            return;
        }
        applyPhysics();
        if (pickupDelay > 0) {
            pickupDelay--;
        }
        if (++age >= 6000) {
            m_146870_();
            return;
        }
        // Here the item itself finds players in its box, grown by 1 sideways and 0.5 up and down,
        // and hands them the stack. Vanilla does this from the player's touch, and also merges
        // nearby dropped stacks.
        if (pickupDelay == 0 && !m_9236_().f_46443_) {
            List<Player> players = m_9236_().m_6443_(Player.class, m_20191_().m_82377_(1.0D, 0.5D, 1.0D),
                    player -> player.m_6084_() && !player.m_5833_());
            for (Player player : players) {
                player.m_150109_().m_36054_(item);
                if (item.m_41619_()) {
                    m_146870_();
                    return;
                }
            }
        }
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128365_("Item", item.m_41739_(new CompoundTag()));
        // These are int tags here, while vanilla writes age and pickup delay as shorts and also
        // saves health.
        tag.m_128405_("Age", age);
        tag.m_128405_("PickupDelay", pickupDelay);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        item = ItemStack.m_41712_(tag.m_128469_("Item"));
        age = tag.m_128451_("Age");
        pickupDelay = tag.m_128451_("PickupDelay");
    }

    @Override
    public net.minecraft.network.chat.Component m_7755_() {
        return m_8077_() ? super.m_7755_() : item.m_41786_();
    }
}
