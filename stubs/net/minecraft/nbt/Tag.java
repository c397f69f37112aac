// Stand-in for Minecraft 1.21.1's NBT Tag: a typed value that writes itself in the NBT binary format.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    byte TAG_BYTE = 1, TAG_INT = 3, TAG_LONG = 4, TAG_STRING = 8, TAG_LIST = 9, TAG_COMPOUND = 10, TAG_INT_ARRAY = 11;

    byte getId();

    void write(DataOutput out) throws IOException;

    default String getAsString() { return toString(); }
}
