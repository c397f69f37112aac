// Stand-in for Minecraft 1.21.1's DataFixTypes: the type a SavedData factory names; no data fixing is done.
package net.minecraft.util.datafix;

public enum DataFixTypes {
    SAVED_DATA_COMMAND_STORAGE
}
