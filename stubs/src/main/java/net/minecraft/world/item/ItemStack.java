// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.tags.TagManager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

/** An item, a count and an optional NBT tag (display name and lore under "display", "Damage", "Enchantments"...). */
public final class ItemStack {
    public static final ItemStack f_41583_ = new ItemStack((Item) null, 0);

    private final Item item;
    private int count;
    private CompoundTag tag;

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public boolean m_41619_() {
        return this == f_41583_ || item == null || item == Items.f_41852_ || count <= 0;
    }

    public Item m_41720_() {
        return m_41619_() ? Items.f_41852_ : item;
    }

    public boolean m_150930_(Item other) {
        return m_41720_() == other;
    }

    public boolean m_204117_(TagKey<Item> tagKey) {
        return !m_41619_() && TagManager.containsValue(tagKey, item);
    }

    public int m_41613_() {
        return m_41619_() ? 0 : count;
    }

    public void m_41764_(int count) {
        if (this != f_41583_) this.count = count;
    }

    public void m_41769_(int amount) {
        m_41764_(count + amount);
    }

    public void m_41774_(int amount) {
        m_41769_(-amount);
    }

    public int m_41741_() {
        return m_41720_().maxStackSize();
    }

    public ItemStack m_41777_() {
        if (m_41619_()) return f_41583_;
        ItemStack copy = new ItemStack(item, count);
        if (tag != null) copy.tag = tag.m_6426_();
        return copy;
    }

    public ItemStack m_255036_(int count) {
        if (m_41619_() || count <= 0) return f_41583_;
        ItemStack copy = m_41777_();
        copy.m_41764_(count);
        return copy;
    }

    public static boolean m_150942_(ItemStack a, ItemStack b) {
        if (a.m_41720_() != b.m_41720_()) return false;
        if (a.m_41619_() && b.m_41619_()) return true;
        // An empty tag counts as no tag here, unlike Minecraft, which compares the two tags as
        // they are, so an empty tag and no tag differ.
        CompoundTag left = a.tag == null || a.tag.m_128456_() ? null : a.tag;
        CompoundTag right = b.tag == null || b.tag.m_128456_() ? null : b.tag;
        return left == null ? right == null : left.equals(right);
    }

    public boolean m_41782_() {
        return !m_41619_() && tag != null && !tag.m_128456_();
    }

    public CompoundTag m_41783_() {
        return tag;
    }

    public CompoundTag m_41784_() {
        if (tag == null) tag = new CompoundTag();
        return tag;
    }


    /** The compound under this key of the stack's tag, created when missing. */
    public CompoundTag m_41698_(String key) {
        CompoundTag root = m_41784_();
        if (!root.m_128425_(key, Tag.TAG_COMPOUND)) root.m_128365_(key, new CompoundTag());
        return root.m_128469_(key);
    }

    /** Stores the name as JSON text in display.Name. */
    public ItemStack m_41714_(Component name) {
        CompoundTag display = m_41698_("display");
        if (name == null) display.m_128473_("Name");
        else display.m_128359_("Name", Component.Serializer.m_130703_(name));
        return this;
    }

    /** display.Name when set, else the item's name. */
    public Component m_41786_() {
        CompoundTag display = tag == null || !tag.m_128425_("display", Tag.TAG_COMPOUND) ? null : tag.m_128469_("display");
        if (display != null && display.m_128425_("Name", Tag.TAG_STRING)) {
            try {
                return Component.Serializer.m_130701_(display.m_128461_("Name"));
            } catch (RuntimeException e) {
                display.m_128473_("Name");
            }
        }
        return m_41720_().getName(this);
    }

    /** The stack's lore lines (display.Lore, JSON text each). */
    public List<Component> loreLines() {
        List<Component> lines = new ArrayList<>();
        CompoundTag display = tag == null || !tag.m_128425_("display", Tag.TAG_COMPOUND) ? null : tag.m_128469_("display");
        if (display == null || !display.m_128425_("Lore", Tag.TAG_LIST)) return lines;
        ListTag lore = display.m_128437_("Lore", Tag.TAG_STRING);
        for (int i = 0; i < lore.size(); i++) {
            try {
                lines.add(Component.Serializer.m_130701_(lore.m_128778_(i)));
            } catch (RuntimeException e) {
                lines.add(Component.m_237113_(lore.m_128778_(i)));
            }
        }
        return lines;
    }

    /** Tooltip: name, the item's own lines, then the lore. */
    public List<Component> m_41651_(Player player, TooltipFlag flag) {
        // Unlike Minecraft, no enchantment lines, attribute modifiers or advanced-flag extras such
        // as the item id are added, and lore keeps its own style instead of being drawn dark
        // purple and italic.
        List<Component> lines = new ArrayList<>();
        lines.add(m_41786_());
        m_41720_().m_7373_(this, player == null ? null : player.m_9236_(), lines, flag);
        lines.addAll(loreLines());
        return lines;
    }

    public int m_41776_() {
        return m_41720_().maxDamage();
    }

    public int m_41773_() {
        return tag == null ? 0 : Math.max(0, tag.m_128451_("Damage"));
    }

    private void setDamage(int damage) {
        m_41784_().m_128405_("Damage", Math.max(0, damage));
    }

    /** A digging tool or shears loses one use per block mined (a sword two), and breaks when worn out. */
    public void m_41686_(Level level, BlockState state, BlockPos pos, Player player) {
        // Here the wear comes from the item's id and tags, and Unbreaking is never applied, unlike
        // Minecraft, where the item itself decides the wear and that enchantment can skip each
        // point.
        if (m_41619_() || m_41776_() <= 0 || state.m_60800_(level, pos) == 0F) return;
        if (player != null && player.m_150110_().f_35937_) return;
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(item);
        String path = id == null ? "" : id.m_135815_();
        int wear = path.endsWith("_sword") ? 2 : m_204117_(ItemTags.f_271360_) || m_204117_(ItemTags.f_271207_)
                || m_204117_(ItemTags.f_271138_) || m_204117_(ItemTags.f_271298_) || path.equals("shears") ? 1 : 0;
        if (wear == 0) return;
        int damage = m_41773_() + wear;
        if (damage >= m_41776_()) {
            m_41774_(1);
            if (tag != null) tag.m_128473_("Damage");
        } else {
            setDamage(damage);
        }
    }

    /** True when this stack harvests the block (its drops need no tool, or this is a good enough tool). */
    public boolean isCorrectToolForDrops(BlockState state) {
        return state.m_60734_().canHarvestWith(this);
    }

    public CompoundTag m_41739_(CompoundTag out) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(m_41720_());
        out.m_128359_("id", id == null ? "minecraft:air" : id.toString());
        out.m_128344_("Count", (byte) m_41613_());
        if (tag != null) out.m_128365_("tag", tag.m_6426_());
        return out;
    }

    public static ItemStack m_41712_(CompoundTag in) {
        ResourceLocation id = ResourceLocation.m_135820_(in.m_128461_("id"));
        Item item = id == null || !ForgeRegistries.ITEMS.containsKey(id) ? null : ForgeRegistries.ITEMS.getValue(id);
        if (item == null || item == Items.f_41852_) return f_41583_;
        ItemStack stack = new ItemStack(item, in.m_128445_("Count"));
        if (in.m_128425_("tag", Tag.TAG_COMPOUND)) stack.tag = in.m_128469_("tag").m_6426_();
        return stack.m_41619_() ? f_41583_ : stack;
    }

    @Override
    public String toString() {
        return m_41613_() + " " + m_41720_();
    }
}
