// Stand-in for a Sable sub-level (not the real mod): a region of block positions in a level,
// placed in the world by its pose.
package dev.ryanhcode.sable.sublevel;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public record SubLevel(Level level, BlockPos min, BlockPos max, Pose pose) {
    public boolean contains(BlockPos pos) {
        return pos.getX() >= min.getX() && pos.getX() <= max.getX() && pos.getY() >= min.getY()
            && pos.getY() <= max.getY() && pos.getZ() >= min.getZ() && pos.getZ() <= max.getZ();
    }

    public Pose logicalPose() {
        return pose;
    }

    /** Nothing moves between ticks here, so every partial tick sees the logical pose. */
    public Pose renderPose(float partialTick) {
        return pose;
    }
}
