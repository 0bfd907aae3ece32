// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class ByteTag extends NumericTag {
    private final byte value;

    private ByteTag(byte value) {
        this.value = value;
    }

    public static ByteTag m_128266_(byte value) {
        return new ByteTag(value);
    }

    @Override
    public Number m_8103_() {
        return value;
    }

    @Override
    public byte m_7060_() {
        return 1;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        writeNumber(out, m_7060_(), value);
    }

    @Override
    public String toString() {
        return value + "b";
    }
}
