// Stand-in for Minecraft's Block (not the real game).
package net.minecraft.world.level.block;

public class Block {
}
