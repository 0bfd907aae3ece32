// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.world.level.block;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.tags.TagManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * A block type. Form says how it occupies space: AIR and FLUID have neither collision nor outline,
 * PLANT has an outline but no collision, SOLID is a full cube with sturdy faces.
 * toolTier is -1 when any hand harvests it, otherwise the least tool tier (0 wood/gold, 1 stone,
 * 2 iron, 3 diamond) that yields drops.
 */
public class Block {
    public enum Form { AIR, FLUID, PLANT, SOLID }

    private final float hardness;
    private final int toolTier;
    private final Form form;
    private final SoundType sound;
    private boolean replaceable;
    private String dropId;
    private int dropCount = 1;
    private ResourceLocation id;
    private final Map<Property<?>, Comparable<?>> defaults = new LinkedHashMap<>();
    private final Map<Map<Property<?>, Comparable<?>>, BlockState> states = new HashMap<>();
    private BlockState defaultState;

    public Block(float hardness, int toolTier, Form form, SoundType sound) {
        this.hardness = hardness;
        this.toolTier = toolTier;
        this.form = form;
        this.sound = sound;
        this.replaceable = form == Form.AIR || form == Form.FLUID;
    }

    protected <T extends Comparable<T>> void addProperty(Property<T> property, T defaultValue) {
        defaults.put(property, defaultValue);
    }

    /** Drops count of the item with this id instead of the block's own item; a null id drops nothing. */
    public Block drops(String itemId, int count) {
        this.dropId = itemId == null ? "" : itemId;
        this.dropCount = count;
        return this;
    }

    public Block replaceable() {
        this.replaceable = true;
        return this;
    }

    public BlockState m_49966_() {
        if (defaultState == null) defaultState = stateFor(defaults);
        return defaultState;
    }

    public synchronized BlockState stateFor(Map<Property<?>, Comparable<?>> values) {
        return states.computeIfAbsent(new LinkedHashMap<>(values), v -> new BlockState(this, v));
    }

    public Item m_5456_() {
        Item air = Items.f_41852_;
        Item item = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
        return item == null ? air : item;
    }

    public static List<ItemStack> m_49874_(BlockState state, ServerLevel level, BlockPos pos, BlockEntity blockEntity, Entity entity, ItemStack tool) {
        return state.m_60734_().drops(tool);
    }

    public List<ItemStack> drops(ItemStack tool) {
        if (form == Form.AIR || form == Form.FLUID) return List.of();
        if (toolTier >= 0 && !canHarvestWith(tool)) return List.of();
        if ("".equals(dropId)) return List.of();
        Item item = m_5456_();
        if (dropId != null) item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(dropId));
        if (item == null || item == Items.f_41852_) return List.of();
        return List.of(new ItemStack(item).m_255036_(dropCount));
    }

    public void setRegistryId(ResourceLocation id) {
        this.id = id;
    }

    public String idString() {
        return id == null ? "unregistered" : id.toString();
    }

    public boolean isAirBlock() {
        return form == Form.AIR;
    }

    public boolean isFluid() {
        return form == Form.FLUID;
    }

    public boolean isSolid() {
        return form == Form.SOLID;
    }

    public boolean hasOutline() {
        return form == Form.SOLID || form == Form.PLANT;
    }

    public boolean isReplaceable() {
        return replaceable;
    }

    public boolean requiresTool() {
        return toolTier >= 0;
    }

    public float hardness() {
        return hardness;
    }

    public SoundType soundType() {
        return sound;
    }

    public VoxelShape collisionShape() {
        return form == Form.SOLID ? Shapes.m_83144_() : Shapes.m_83040_();
    }

    public boolean isInTag(TagKey<Block> tag) {
        return TagManager.contains(tag, id);
    }

    /** Block entity created with the block by Level.setBlock; null for plain blocks. */
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return null;
    }

    public boolean hasBlockEntityType() {
        return false;
    }

    /** The tool tier of a stack (wood/gold 0, stone 1, iron 2, diamond 3, netherite 4), or -1 for a non-tool. */
    private static int tierOf(ItemStack tool) {
        if (tool == null || tool.m_41619_()) return -1;
        ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(tool.m_41720_());
        String path = itemId == null ? "" : itemId.m_135815_();
        if (path.startsWith("wooden_") || path.startsWith("golden_")) return 0;
        if (path.startsWith("stone_")) return 1;
        if (path.startsWith("iron_")) return 2;
        if (path.startsWith("diamond_")) return 3;
        if (path.startsWith("netherite_")) return 4;
        return -1;
    }

    private static float tierSpeed(ItemStack tool) {
        ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(tool.m_41720_());
        String path = itemId == null ? "" : itemId.m_135815_();
        if (path.startsWith("golden_")) return 12F;
        return switch (tierOf(tool)) {
            case 0 -> 2F;
            case 1 -> 4F;
            case 2 -> 6F;
            case 3 -> 8F;
            case 4 -> 9F;
            default -> 1F;
        };
    }

    /** True when the stack is the tool kind this block is mineable with (by the mineable tags). */
    public boolean isToolFor(ItemStack tool) {
        if (tool == null || tool.m_41619_()) return false;
        return (isInTag(BlockTags.f_144282_) && tool.m_204117_(ItemTags.f_271360_))
                || (isInTag(BlockTags.f_144280_) && tool.m_204117_(ItemTags.f_271207_))
                || (isInTag(BlockTags.f_144283_) && tool.m_204117_(ItemTags.f_271138_));
    }

    public boolean canHarvestWith(ItemStack tool) {
        return toolTier < 0 || (isToolFor(tool) && tierOf(tool) >= toolTier);
    }

    public float toolSpeed(ItemStack tool) {
        return isToolFor(tool) ? tierSpeed(tool) : 1F;
    }

    /** Fraction of the block broken per tick by this player with the held item. */
    public float destroyProgress(BlockState state, Player player) {
        if (hardness < 0F) return 0F;
        if (hardness == 0F) return 1F;
        ItemStack tool = player == null ? ItemStack.f_41583_ : player.m_21205_();
        float speed = toolSpeed(tool);
        return speed / hardness / (canHarvestWith(tool) ? 30F : 100F);
    }

    @Override
    public String toString() {
        return "Block{" + idString() + "}";
    }
}
