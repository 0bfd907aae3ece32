// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class LongTag extends NumericTag {
    private final long value;

    private LongTag(long value) {
        this.value = value;
    }

    public static LongTag m_128882_(long value) {
        return new LongTag(value);
    }

    @Override
    public Number m_8103_() {
        return value;
    }

    @Override
    public byte m_7060_() {
        return 4;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        writeNumber(out, m_7060_(), value);
    }

    @Override
    public String toString() {
        return value + "L";
    }
}
