// Stand-in for Minecraft 1.21.1's NumericTag, with its byte, int and long kinds in one class.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class NumericTag implements Tag {
    private final byte id;
    private final long value;

    NumericTag(byte id, long value) {
        this.id = id;
        this.value = value;
    }

    @Override
    public byte getId() { return id; }

    public long getAsLong() { return value; }
    public int getAsInt() { return (int) value; }
    public byte getAsByte() { return (byte) value; }

    @Override
    public void write(DataOutput out) throws IOException {
        switch (id) {
            case TAG_BYTE -> out.writeByte((int) value);
            case TAG_INT -> out.writeInt((int) value);
            default -> out.writeLong(value);
        }
    }

    /**
     * Gives the bare number; Minecraft prints byte and long tags with a suffix, as 5b or 5L.
     */
    @Override
    public String toString() { return String.valueOf(value); }
}
