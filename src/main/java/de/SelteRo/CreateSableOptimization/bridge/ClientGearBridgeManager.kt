/*
 * Each tick of a docking connector checks that both connectors are locked. At most once per
 * ten-tick window it then gathers the client cogwheels on the two sub-levels, pairs those that
 * mesh both ways and stores the pairs per dock. Any change to a dock's edges rebuilds a single map
 * from position to offset, which phaseCorrection reads for rendering. Removing a connector or a
 * gear prunes the stored edges and rebuilds only when something was dropped.
 */
package de.SelteRo.CreateSableOptimization.bridge

import com.simibubi.create.content.kinetics.base.IRotate
import com.simibubi.create.content.kinetics.base.KineticBlockEntity
import com.simibubi.create.content.kinetics.base.KineticBlockEntityVisual
import dev.ryanhcode.sable.Sable
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.core.Vec3i
import net.minecraft.world.level.block.entity.BlockEntity
import org.joml.Vector3d
import kotlin.math.abs
import kotlin.math.floor

/**
 * Client-side phase correction for cogwheels that mesh across two docked sub-levels.
 * Edges are collected per locked dock and turned into per-position rotation offsets.
 */
object ClientGearBridgeManager {
    /**
     * Each meshing pair is stored as two edges, one per direction, so both gears receive a
     * correction.
     */
    private val byDock = HashMap<DockKey, List<Edge>>()
    /**
     * Holds the ten-tick window of each dock's last refresh, which throttles refresh.
     */
    private val lastRefresh = HashMap<DockKey, Long>()
    /**
     * rebuild replaces this whole and never mutates it, so readers see either the old map or the
     * new one.
     */
    @Volatile private var corrections: Map<BlockPos, Float> = emptyMap()

    fun tickDock(connector: BlockEntity) {
        val level = connector.level ?: return
        if (!level.isClientSide) return

        val other = SimulatedDockingAccess.other(connector)
        // Edges are kept only while a partner exists and both ends report locked; otherwise all
        // state tied to this connector is dropped.
        if (other == null || !SimulatedDockingAccess.locked(connector) || !SimulatedDockingAccess.locked(other)) {
            removeForConnector(connector)
            return
        }
        refresh(connector, other)
    }

    fun removeForConnector(connector: BlockEntity) {
        // Removes every dock that names this connector on either side.
        val removed = byDock.keys.removeIf { it.contains(connector) }
        lastRefresh.keys.removeIf { it.contains(connector) }
        if (removed) rebuild()
    }

    fun onGearRemoved(gear: KineticBlockEntity) {
        var changed = false
        for ((key, edges) in byDock.entries.toList()) {
            // Edges are matched by gear identity, and a dock's list is replaced only when
            // filtering actually removed an edge.
            val filtered = edges.filter { it.from.gear !== gear && it.to.gear !== gear }
            if (filtered.size != edges.size) {
                byDock[key] = filtered
                changed = true
            }
        }
        if (changed) rebuild()
    }

    /**
     * Keys are BlockPos, so the Vec3i is copied into one for the lookup; positions without a
     * bridged gear get 0.
     */
    fun phaseCorrection(position: Vec3i): Float =
        corrections[BlockPos(position.x, position.y, position.z)] ?: 0f

    private fun refresh(a: BlockEntity, b: BlockEntity) {
        val level = a.level ?: return
        // Connectors in different levels cannot form a dock, so any stored state for a is cleared.
        if (b.level !== level) {
            removeForConnector(a)
            return
        }
        val key = DockKey(a, b)
        // Recompute at most once per 10-tick window
        val time = level.gameTime / 10L
        // put returns the previous window: gameTime 123 and 129 both give window 12, so the second
        // call returns here, while 130 gives 13 and recomputes.
        if (lastRefresh.put(key, time) == time) return

        val aSubLevel = Sable.HELPER.getContainingClient(a)
        val bSubLevel = Sable.HELPER.getContainingClient(b)
        // If both ends are in the same sub-level, nothing crosses between sub-levels, so the dock
        // is forgotten.
        if (aSubLevel === bSubLevel) {
            lastRefresh.remove(key)
            if (byDock.remove(key) != null) rebuild()
            return
        }

        val aGears = ArrayList<GearPose>()
        val bGears = ArrayList<GearPose>()
        for (gear in ClientGearRegistry.snapshot(level)) {
            val pose = GearPose.ofClient(gear) ?: continue
            when {
                pose.subLevel === aSubLevel -> aGears += pose
                pose.subLevel === bSubLevel -> bGears += pose
            }
        }

        // b's gears go into 2-block cells; accepted distances reach at most about 1.6 blocks, so a
        // partner always lies in the first gear's cell or one of its 26 neighbours.
        val grid = HashMap<SpatialKey, MutableList<GearPose>>()
        for (gear in bGears) grid.getOrPut(SpatialKey.of(gear)) { ArrayList() }.add(gear)

        val edges = ArrayList<Edge>()
        for (first in aGears) {
            val base = SpatialKey.of(first)
            for (dx in -1..1) for (dy in -1..1) for (dz in -1..1) {
                val neighbours = grid[base.offset(dx, dy, dz)] ?: continue
                for (second in neighbours) {
                    val diffX = second.center.x - first.center.x
                    val diffY = second.center.y - first.center.y
                    val diffZ = second.center.z - first.center.z
                    val distanceSq = diffX * diffX + diffY * diffY + diffZ * diffZ
                    // These squared bounds accept centre distances from about 0.77 to about 1.6
                    // blocks.
                    if (distanceSq !in 0.60..2.55) continue
                    val forward = GearGeometry.modifier(first, second)
                    val reverse = GearGeometry.modifier(second, first)
                    // A pair counts only when the modifier is nonzero in both directions.
                    if (forward != 0f && reverse != 0f) {
                        edges += Edge(first, second)
                        edges += Edge(second, first)
                    }
                }
            }
        }

        val previousEdges = byDock.put(key, edges)
        // Comparing as sets ignores order, so the same edges found in a new order do not trigger a
        // rebuild.
        if (previousEdges == null || previousEdges.toSet() != edges.toSet()) rebuild()
    }

    private fun rebuild() {
        val next = HashMap<BlockPos, Float>()
        // The set drops duplicate edges; each edge adds its from gear, and the reverse edge covers
        // the other gear.
        for (edge in byDock.values.flatten().toSet()) {
            addCorrection(next, edge.from)
        }
        // Assigned only once the map is complete, so addCorrection still read the previous
        // corrections.
        corrections = next.toMap()
    }

    private fun addCorrection(target: MutableMap<BlockPos, Float>, pose: GearPose) {
        // A gear whose world axis is not close to a cardinal axis gets no entry and renders with
        // zero correction.
        val globalAxis = pose.axis.cardinalAxis() ?: return
        val gear = pose.gear
        val state = gear.blockState
        // The offset for the world position and axis, minus the one used at the sub-level
        // position, gives the phase shift stored per local position. rotationOffset runs through
        // the phase hook, so the correction it added at the sub-level position is taken off again.
        val desired = KineticBlockEntityVisual.rotationOffset(state, globalAxis, BlockPos.containing(pose.center))
        val localAxis = (state.block as IRotate).getRotationAxis(state)
        // corrections still holds the previous map here, so its value is the one subtracted. If
        // desired is 22.5 and the uncorrected local offset is 0, the stored correction is 22.5
        // whatever the old value was.
        val local = KineticBlockEntityVisual.rotationOffset(state, localAxis, gear.blockPos) - phaseCorrection(gear.blockPos)
        target[gear.blockPos.immutable()] = desired - local
    }

    /**
     * Snaps to an axis only when a component is at least GearGeometry.AXIS_PARALLEL_DOT, about 7
     * degrees off for a unit vector. Ties prefer X, then Y.
     */
    private fun Vector3d.cardinalAxis(): Direction.Axis? {
        val ax = abs(x)
        val ay = abs(y)
        val az = abs(z)
        return when {
            // For example, (0.999, 0.03, 0.02) gives X, while (0.6, 0.6, 0.5) gives null because
            // no component reaches the threshold.
            ax >= ay && ax >= az && ax >= GearGeometry.AXIS_PARALLEL_DOT -> Direction.Axis.X
            ay >= az && ay >= GearGeometry.AXIS_PARALLEL_DOT -> Direction.Axis.Y
            az >= GearGeometry.AXIS_PARALLEL_DOT -> Direction.Axis.Z
            else -> null
        }
    }

    private data class Edge(val from: GearPose, val to: GearPose)

    private data class SpatialKey(val x: Int, val y: Int, val z: Int) {
        fun offset(dx: Int, dy: Int, dz: Int): SpatialKey = SpatialKey(x + dx, y + dy, z + dz)

        companion object {
            // floor keeps negative coordinates in the right cell: x = -0.5 falls in cell -1, not
            // cell 0.
            fun of(pose: GearPose): SpatialKey = SpatialKey(
                floor(pose.center.x / 2.0).toInt(),
                floor(pose.center.y / 2.0).toInt(),
                floor(pose.center.z / 2.0).toInt(),
            )
        }
    }

    private class DockKey(private val a: BlockEntity, private val b: BlockEntity) {
        fun contains(value: BlockEntity): Boolean = a === value || b === value

        /**
         * Equality ignores order and compares identity, so (a, b) and (b, a) name the same dock;
         * the XOR hash is symmetric to match.
         */
        override fun equals(other: Any?): Boolean = other is DockKey &&
            ((a === other.a && b === other.b) || (a === other.b && b === other.a))

        override fun hashCode(): Int = System.identityHashCode(a) xor System.identityHashCode(b)
    }
}
