// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.world.item;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

public class Item {
    static {
        // The vanilla items exist as soon as any item does (the mod's items are made at loading).
        Items.bootstrap();
    }

    private final int maxStackSize;
    private final int maxDamage;
    private final Item craftingRemainder;
    private String descriptionId;

    public Item(Properties properties) {
        this.maxDamage = properties.maxDamage;
        this.maxStackSize = properties.maxDamage > 0 ? 1 : properties.maxStackSize;
        this.craftingRemainder = properties.craftingRemainder;
    }

    /** Right-click in the air; by default nothing happens. */
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        return InteractionResultHolder.m_19090_(player.m_21120_(hand));
    }

    /** Right-click on a block; by default nothing happens. */
    public InteractionResult m_6225_(UseOnContext context) {
        return InteractionResult.PASS;
    }

    /** Right-click on a living entity; by default nothing happens. */
    public InteractionResult m_6880_(ItemStack stack, Player player, LivingEntity entity, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    /** Adds the item's own tooltip lines; by default none. */
    public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag flag) {
    }

    public boolean m_41470_() {
        return craftingRemainder != null;
    }

    public int maxStackSize() {
        return maxStackSize;
    }

    public int maxDamage() {
        return maxDamage;
    }

    /** "item.<namespace>.<path>" from the registry id ("block." for block items). */
    public String getDescriptionId() {
        if (descriptionId == null) {
            ResourceLocation id = ForgeRegistries.ITEMS.getKey(this);
            if (id == null) return "item.unregistered";
            descriptionId = descriptionPrefix() + "." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
        }
        return descriptionId;
    }

    protected String descriptionPrefix() {
        return "item";
    }

    /** The default name of a stack of this item: its translated description id. */
    public Component getName(ItemStack stack) {
        return Component.m_237115_(getDescriptionId());
    }

    @Override
    public String toString() {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(this);
        return id == null ? "unregistered_item" : id.toString();
    }

    public static class Properties {
        int maxStackSize = 64;
        int maxDamage;
        Item craftingRemainder;

        public Properties m_41487_(int size) {
            this.maxStackSize = size;
            return this;
        }

        public Properties m_41497_(Rarity rarity) {
            return this;
        }

        /** Damageable item with this many uses (stacks to one). */
        public Properties durability(int uses) {
            this.maxDamage = uses;
            this.maxStackSize = 1;
            return this;
        }

        public Properties craftRemainder(Item item) {
            this.craftingRemainder = item;
            return this;
        }
    }
}
