// Stand-in for Create's RotationPropagator (not the real mod), with a minimal rule of its own:
// kinetic block entities at the six adjacent positions connect, turning the same way along the
// axis and the opposite way beside it. An attached entity takes its speed from a turning
// neighbour or passes its own on; a detached one stops all that took their speed through it.
package com.simibubi.create.content.kinetics;

import com.simibubi.create.content.kinetics.base.IRotate;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;

public class RotationPropagator {
    public static float getRotationSpeedModifier(KineticBlockEntity from, KineticBlockEntity to) {
        BlockPos a = from.getBlockPos();
        BlockPos b = to.getBlockPos();
        int dx = b.getX() - a.getX();
        int dy = b.getY() - a.getY();
        int dz = b.getZ() - a.getZ();
        if (Math.abs(dx) + Math.abs(dy) + Math.abs(dz) != 1 || !(from.getBlockState().getBlock() instanceof IRotate rotate)) {
            return 0;
        }
        int along = switch (rotate.getRotationAxis(from.getBlockState())) {
            case X -> dx;
            case Y -> dy;
            case Z -> dz;
        };
        return along != 0 ? 1 : -1;
    }

    public static List<KineticBlockEntity> getConnectedNeighbours(KineticBlockEntity be) {
        List<KineticBlockEntity> neighbours = new ArrayList<>();
        for (BlockPos pos : getPotentialNeighbourLocations(be)) {
            if (be.getLevel().getBlockEntity(pos) instanceof KineticBlockEntity neighbour && !neighbour.isRemoved()) {
                neighbours.add(neighbour);
            }
        }
        return neighbours;
    }

    public static List<BlockPos> getPotentialNeighbourLocations(KineticBlockEntity be) {
        BlockPos p = be.getBlockPos();
        return List.of(p.offset(1, 0, 0), p.offset(-1, 0, 0), p.offset(0, 1, 0), p.offset(0, -1, 0),
            p.offset(0, 0, 1), p.offset(0, 0, -1));
    }

    public static void handleAdded(KineticBlockEntity be) {
        if (be.getSpeed() != 0) {
            spread(be);
            return;
        }
        for (KineticBlockEntity neighbour : getConnectedNeighbours(be)) {
            if (neighbour.getSpeed() != 0 && pass(neighbour, be)) {
                return;
            }
        }
    }

    public static void handleRemoved(KineticBlockEntity be) {
        for (KineticBlockEntity neighbour : getConnectedNeighbours(be)) {
            if (be.getBlockPos().equals(neighbour.getSource())) {
                neighbour.removeSource();
                handleRemoved(neighbour);
            }
        }
    }

    private static void spread(KineticBlockEntity from) {
        for (KineticBlockEntity neighbour : getConnectedNeighbours(from)) {
            if (neighbour.getSpeed() == 0) {
                pass(from, neighbour);
            }
        }
    }

    private static boolean pass(KineticBlockEntity from, KineticBlockEntity to) {
        float speed = from.getSpeed() * getRotationSpeedModifier(from, to);
        if (speed == 0) {
            return false;
        }
        to.setSpeed(speed);
        to.setSource(from.getBlockPos());
        spread(to);
        return true;
    }
}
