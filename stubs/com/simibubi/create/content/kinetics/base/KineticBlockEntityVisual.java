// Stand-in for Create's KineticBlockEntityVisual (not the real mod, no renderer), with a plain rule
// of its own for a cog's rotation offset: half a tooth for every second position, counted on the
// two coordinates off its axis.
package com.simibubi.create.content.kinetics.base;

import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.block.state.BlockState;

public abstract class KineticBlockEntityVisual {
    public static float rotationOffset(BlockState state, Direction.Axis axis, Vec3i pos) {
        int offAxis = switch (axis) {
            case X -> pos.getY() + pos.getZ();
            case Y -> pos.getX() + pos.getZ();
            case Z -> pos.getX() + pos.getY();
        };
        return Math.floorMod(offAxis, 2) == 0 ? 22.5f : 0f;
    }
}
