/*
 * Decides whether two gears in different sub-levels mesh, using world-space poses built by
 * GearPose, and returns the signed speed ratio from the first gear to the second. A shared
 * squared-distance window rejects far or overlapping pairs first. Then one of three placement
 * cases is chosen by the cog flags: two small cogs, two large cogs, or one of each. Each case
 * tests axis alignment with dot products and the offset between centers against a fixed tolerance.
 * Any pair that fits no case gives 0.
 */
package de.SelteRo.CreateSableOptimization.bridge

import com.simibubi.create.content.kinetics.base.IRotate
import net.minecraft.core.Direction
import org.joml.Vector3d
import kotlin.math.abs
import kotlin.math.sqrt

object GearGeometry {
    /**
     * Allowed error in blocks for every distance and projection test below.
     */
    private const val POSITION_TOLERANCE = 0.14
    /**
     * Unit axes count as parallel when the absolute dot product, the cosine of their angle, is at
     * least this.
     */
    const val AXIS_PARALLEL_DOT = 0.9925
    /**
     * Unit axes count as perpendicular when the absolute dot product is at most this.
     */
    private const val AXIS_PERP_DOT = 0.12

    // Speed modifier between two meshing gears on different sub-levels, 0 when they do not mesh.
    fun modifier(from: GearPose?, to: GearPose?): Float {
        // Identity comparison, so a gear never meshes with its own pose.
        if (from == null || to == null || from.gear === to.gear) {
            return 0.0f
        }
        // Identity comparison, so two poses whose sub-level is null also return 0 here.
        if (from.subLevel === to.subLevel) {
            return 0.0f
        }

        val delta = Vector3d(
            to.center.x - from.center.x,
            to.center.y - from.center.y,
            to.center.z - from.center.z,
        )
        val distanceSq = delta.lengthSquared()
        // Keeps center distances between about 0.77 and 1.6 blocks. This covers a straight
        // neighbour (squared 1) and a diagonal one (squared 2).
        if (distanceSq < 0.60 || distanceSq > 2.55) {
            return 0.0f
        }

        val axisDot = abs(from.axis.dot(to.axis))
        // Both flags are checked because a block state could report both small and large.
        if (from.small && to.small && !from.large && !to.large) {
            if (abs(sqrt(distanceSq) - 1.0) > POSITION_TOLERANCE || axisDot < AXIS_PARALLEL_DOT) {
                return 0.0f
            }
            // The offset must lie in the rotation plane, so gears stacked along their axis are
            // rejected.
            if (abs(delta.dot(from.axis)) > POSITION_TOLERANCE) {
                return 0.0f
            }
            // Side-by-side spur gears turn in opposite directions at equal speed.
            return -1.0f
        }

        if (from.large && to.large) {
            if (axisDot > AXIS_PERP_DOT) {
                return 0.0f
            }
            // a and b are the offset's parts along each axis, and residual is whatever is left.
            // Meshing needs a and b near ±1 and the residual near 0. Example: axes X and Y with
            // delta (1,1,0) give a=1, b=1 and residual 0.
            val a = delta.dot(from.axis)
            val b = delta.dot(to.axis)
            val residual = Vector3d(delta).fma(-a, from.axis).fma(-b, to.axis)
            if (abs(abs(a) - 1.0) > POSITION_TOLERANCE ||
                abs(abs(b) - 1.0) > POSITION_TOLERANCE ||
                residual.length() > POSITION_TOLERANCE
            ) {
                return 0.0f
            }
            // Sign rule: with a=1 and b=1 the signs match, so the result is 1. With a=1 and b=-1
            // the result is -1.
            return if ((a > 0.0) != (b > 0.0)) -1.0f else 1.0f
        }

        if (from.large && strictSmall(to)) {
            // A large cog driving a small one gives -2. The reverse direction, below, gives the
            // reciprocal -0.5.
            return if (largeToSmall(from, to)) -2.0f else 0.0f
        }
        if (strictSmall(from) && to.large) {
            return if (largeToSmall(to, from)) -0.5f else 0.0f
        }

        return 0.0f
    }

    private fun strictSmall(pose: GearPose): Boolean = pose.small && !pose.large

    private fun largeToSmall(large: GearPose, small: GearPose): Boolean {
        // Requires parallel axes, an offset in the large gear's plane, and about one block along
        // both in-plane axes. Example: axis Y with delta (1,0,1).
        if (abs(large.axis.dot(small.axis)) < AXIS_PARALLEL_DOT) {
            return false
        }
        val delta = Vector3d(
            small.center.x - large.center.x,
            small.center.y - large.center.y,
            small.center.z - large.center.z,
        )
        if (abs(delta.dot(large.axis)) > POSITION_TOLERANCE) {
            return false
        }
        // The axis is read from the block state to choose the two in-plane basis vectors. Returns
        // false if the block is not IRotate or reports no axis.
        val rotate = large.gear.blockState.block as? IRotate ?: return false
        val rotationAxis = rotate.getRotationAxis(large.gear.blockState) ?: return false
        // Leaves exactly the two axes other than the rotation axis.
        val perpendicular = Direction.Axis.entries.filter { it != rotationAxis }
        return abs(abs(delta.dot(large.basis(perpendicular[0]))) - 1.0) <= POSITION_TOLERANCE &&
            abs(abs(delta.dot(large.basis(perpendicular[1]))) - 1.0) <= POSITION_TOLERANCE
    }
}
