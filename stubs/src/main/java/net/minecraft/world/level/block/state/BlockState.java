// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.world.level.block.state;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** One block with one set of property values; Block keeps one canonical instance per value set. */
public class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    public Block m_60734_() {
        return block;
    }

    public Map<Property<?>, Comparable<?>> propertyValues() {
        return values;
    }

    public boolean m_60795_() {
        return block.isAirBlock();
    }

    public boolean m_60713_(Block other) {
        return block == other;
    }

    public boolean m_204336_(TagKey<Block> tag) {
        return block.isInTag(tag);
    }

    public boolean m_155947_() {
        return block.hasBlockEntityType();
    }

    public boolean m_247087_() {
        return block.isReplaceable();
    }

    public boolean m_60834_() {
        return block.requiresTool();
    }

    public float m_60800_(Level level, BlockPos pos) {
        return block.hardness();
    }

    public float m_60625_(Player player, Level level, BlockPos pos) {
        return block.destroyProgress(this, player);
    }

    public VoxelShape m_60812_(Level level, BlockPos pos) {
        return block.collisionShape();
    }

    /**
     * The outline is either a full cube or nothing here, where the game gives each block its own
     * shape.
     */
    public VoxelShape m_60808_(Level level, BlockPos pos) {
        return block.hasOutline() ? Shapes.m_83144_() : Shapes.m_83040_();
    }

    /**
     * Sturdiness ignores the face and position here; the game tests the block's shape on the given
     * face.
     */
    public boolean m_60783_(Level level, BlockPos pos, Direction face) {
        return block.isSolid();
    }

    public SoundType getSoundType(Level level, BlockPos pos, Entity entity) {
        return block.soundType();
    }

    public boolean m_61138_(Property<?> property) {
        return values.containsKey(property);
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T m_61143_(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + this);
        return (T) value;
    }

    public <T extends Comparable<T>, V extends T> BlockState m_61124_(Property<T> property, V value) {
        // Any value is accepted here; the game also throws when the value is not one the property
        // allows.
        if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + this);
        Map<Property<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
        changed.put(property, value);
        return block.stateFor(changed);
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof BlockState s && s.block == block && s.values.equals(values);
    }

    @Override
    public int hashCode() {
        return block.hashCode() * 31 + values.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("Block{" + block.idString() + "}");
        if (!values.isEmpty()) {
            StringBuilder props = new StringBuilder();
            values.forEach((p, v) -> props.append(props.length() == 0 ? "" : ",").append(p.getName()).append('=').append(valueName(p, v)));
            text.append('[').append(props).append(']');
        }
        return text.toString();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String valueName(Property<T> property, Comparable<?> value) {
        return property.valueName((T) value);
    }
}
