// Stand-in for Create's cogwheel block (not the real mod): small or large, turning about its axis.
package com.simibubi.create.content.kinetics.simpleRelays;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class CogWheelBlock extends Block implements ICogWheel {
    private final boolean large;
    private final Direction.Axis axis;

    public CogWheelBlock(boolean large, Direction.Axis axis) {
        this.large = large;
        this.axis = axis;
    }

    @Override
    public boolean isLargeCog() {
        return large;
    }

    @Override
    public Direction.Axis getRotationAxis(BlockState state) {
        return axis;
    }
}
