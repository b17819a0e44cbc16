// Stand-in for Minecraft's Direction (not the real game): only its Axis is used.
package net.minecraft.core;

public final class Direction {
    public enum Axis { X, Y, Z }
}
