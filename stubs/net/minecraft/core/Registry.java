// Stand-in for Minecraft 1.21.1's Registry: only the type, which registry keys are typed with.
package net.minecraft.core;

public interface Registry<T> {}
