// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class FloatTag extends NumericTag {
    private final float value;

    private FloatTag(float value) {
        this.value = value;
    }

    public static FloatTag m_128566_(float value) {
        return new FloatTag(value);
    }

    @Override
    public Number m_8103_() {
        return value;
    }

    @Override
    public byte m_7060_() {
        return 5;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        writeNumber(out, m_7060_(), value);
    }

    @Override
    public String toString() {
        return value + "f";
    }
}
