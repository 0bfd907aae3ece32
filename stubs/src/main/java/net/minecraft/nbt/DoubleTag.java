// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class DoubleTag extends NumericTag {
    private final double value;

    private DoubleTag(double value) {
        this.value = value;
    }

    public static DoubleTag m_128500_(double value) {
        return new DoubleTag(value);
    }

    @Override
    public Number m_8103_() {
        return value;
    }

    @Override
    public byte m_7060_() {
        return 6;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        writeNumber(out, m_7060_(), value);
    }

    @Override
    public String toString() {
        return value + "d";
    }
}
