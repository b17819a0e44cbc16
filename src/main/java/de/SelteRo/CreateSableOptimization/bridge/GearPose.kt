/*
 * Captures a Create kinetic block entity as a world-space pose that GearGeometry can compare. The
 * pose holds the block center, a rotated orthonormal basis, the rotation axis, the cog size flags
 * and the containing sub-level. The server lookup uses the sub-level's logical pose, and the
 * client lookup uses its render pose at partial tick 1.0. A block outside any sub-level keeps its
 * own center and an identity orientation.
 */
package de.SelteRo.CreateSableOptimization.bridge

import com.simibubi.create.content.kinetics.base.IRotate
import com.simibubi.create.content.kinetics.base.KineticBlockEntity
import com.simibubi.create.content.kinetics.simpleRelays.ICogWheel
import dev.ryanhcode.sable.Sable
import net.minecraft.core.Direction
import net.minecraft.world.phys.Vec3
import org.joml.Quaterniond
import org.joml.Vector3d

/**
 * subLevel is held only as an opaque value that GearGeometry compares by identity.
 */
data class GearPose(
    val gear: KineticBlockEntity,
    val center: Vec3,
    val axis: Vector3d,
    val localX: Vector3d,
    val localY: Vector3d,
    val localZ: Vector3d,
    val small: Boolean,
    val large: Boolean,
    val subLevel: Any?,
) {
    /**
     * Maps a block-space axis to its rotated world-space unit vector.
     */
    fun basis(axis: Direction.Axis): Vector3d = when (axis) {
        Direction.Axis.X -> localX
        Direction.Axis.Y -> localY
        Direction.Axis.Z -> localZ
    }

    companion object {
        fun of(gear: KineticBlockEntity): GearPose? = create(gear, false)
        fun ofClient(gear: KineticBlockEntity): GearPose? = create(gear, true)

        /**
         * Returns null when the block is not IRotate. GearGeometry treats that null as no mesh.
         */
        private fun create(gear: KineticBlockEntity, client: Boolean): GearPose? {
            val state = gear.blockState
            val rotate = state.block as? IRotate ?: return null
            val local = gear.blockPos.center
            // This result decides which branch runs and is stored in the pose. Each branch then
            // looks the sub-level up again.
            val subLevel: Any? = if (client) {
                Sable.HELPER.getContainingClient(gear)
            } else {
                Sable.HELPER.getContaining(gear)
            }
            val center: Vec3
            val orientation: Quaterniond
            if (subLevel == null) {
                center = local
                orientation = Quaterniond()
            } else if (client) {
                // The !! relies on the same client lookup having just returned non-null.
                val clientSubLevel = Sable.HELPER.getContainingClient(gear)!!
                val pose = clientSubLevel.renderPose(1.0f)
                center = pose.transformPosition(local)
                orientation = Quaterniond(pose.orientation())
            } else {
                // The server branch looks the sub-level up by level and block position rather than
                // by the block entity.
                val serverSubLevel = Sable.HELPER.getContaining(gear.level, local)!!
                val pose = serverSubLevel.logicalPose()
                center = pose.transformPosition(local)
                orientation = Quaterniond(pose.orientation())
            }
            // Rotating the unit vectors and normalizing them keeps the basis at unit length.
            val localX = orientation.transform(Vector3d(1.0, 0.0, 0.0)).normalize()
            val localY = orientation.transform(Vector3d(0.0, 1.0, 0.0)).normalize()
            val localZ = orientation.transform(Vector3d(0.0, 0.0, 1.0)).normalize()
            // axis is a copy of one basis vector, so changing it leaves localX, localY and localZ
            // unchanged.
            val axis = when (rotate.getRotationAxis(state)) {
                Direction.Axis.X -> Vector3d(localX)
                Direction.Axis.Y -> Vector3d(localY)
                Direction.Axis.Z -> Vector3d(localZ)
            }
            return GearPose(
                gear,
                center,
                axis,
                localX,
                localY,
                localZ,
                ICogWheel.isSmallCog(state),
                ICogWheel.isLargeCog(state),
                subLevel,
            )
        }
    }
}
