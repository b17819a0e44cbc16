// Stand-in for Minecraft's BlockPos (not the real game), with only what the mod and the host's part call.
package net.minecraft.core;

import net.minecraft.world.phys.Vec3;

public class BlockPos extends Vec3i {
    public BlockPos(int x, int y, int z) {
        super(x, y, z);
    }

    public static BlockPos containing(Vec3 position) {
        return new BlockPos((int) Math.floor(position.x), (int) Math.floor(position.y), (int) Math.floor(position.z));
    }

    public BlockPos offset(int dx, int dy, int dz) {
        return new BlockPos(getX() + dx, getY() + dy, getZ() + dz);
    }

    public BlockPos immutable() {
        return this;
    }

    public Vec3 getCenter() {
        return new Vec3(getX() + 0.5, getY() + 0.5, getZ() + 0.5);
    }

    /** Packs the three coordinates, 21 bits each, into one long. */
    public long asLong() {
        return ((getX() & 0x1FFFFFL) << 42) | ((getY() & 0x1FFFFFL) << 21) | (getZ() & 0x1FFFFFL);
    }
}
