// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class IntTag extends NumericTag {
    private final int value;

    private IntTag(int value) {
        this.value = value;
    }

    public static IntTag m_128679_(int value) {
        return new IntTag(value);
    }

    @Override
    public Number m_8103_() {
        return value;
    }

    @Override
    public byte m_7060_() {
        return 3;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        writeNumber(out, m_7060_(), value);
    }

    @Override
    public String toString() {
        return value + "";
    }
}
