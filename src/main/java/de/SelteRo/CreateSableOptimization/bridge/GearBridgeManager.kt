/*
 * Tracks kinetic links between gears on two different sub-levels that are joined by a locked pair
 * of docking connectors, keeping one edge list per dock and publishing their union to
 * BridgeRegistry. tickDock drives everything on the server: a missing or unlocked partner drops
 * that dock's edges, otherwise refresh recomputes them at most once per ten-tick window. Edges
 * come from pairing nearby gears across the two sides through a coarse grid and GearGeometry
 * modifiers. Any change to the combined set goes through rebuildActive, which detaches the
 * affected gears, swaps the registry contents and reattaches them.
 */
package de.SelteRo.CreateSableOptimization.bridge

import com.simibubi.create.content.kinetics.base.KineticBlockEntity
import dev.ryanhcode.sable.Sable
import net.minecraft.world.level.block.entity.BlockEntity
import java.util.Collections
import java.util.IdentityHashMap
import kotlin.math.floor

object GearBridgeManager {
    /**
     * Each meshing pair is stored twice, once per direction, and each direction carries its own
     * modifier.
     */
    data class DirectedEdge(val from: KineticBlockEntity, val to: KineticBlockEntity,
                            val modifier: Float)

    // Unordered pair of docking connectors, compared by identity
    private class DockKey(private val a: BlockEntity, private val b: BlockEntity) {
        fun contains(value: BlockEntity) = a === value || b === value
        override fun equals(other: Any?) = other is DockKey && (a === other.a && b === other.b || a === other.b && b === other.a)
        /**
         * The xor of identity hashes is symmetric, so DockKey(a, b) and DockKey(b, a) hash alike,
         * matching equals.
         */
        override fun hashCode() = System.identityHashCode(a) xor System.identityHashCode(b)
    }

    private val byDock = HashMap<DockKey, List<DirectedEdge>>()
    /**
     * Holds the last gameTime / 10 window in which each dock was recomputed, so removing an entry
     * forces a recompute on the next tick.
     */
    private val lastRefresh = HashMap<DockKey, Long>()
    /**
     * This is the union last handed to BridgeRegistry, and rebuildActive diffs against it.
     */
    private var active = emptyList<DirectedEdge>()

    fun tickDock(connector: BlockEntity) {
        val level = connector.level ?: return
        if (level.isClientSide) return
        val other = SimulatedDockingAccess.other(connector)
        if (other == null || !SimulatedDockingAccess.locked(connector) || !SimulatedDockingAccess.locked(other)) {
            removeForConnector(connector)
            return
        }
        refresh(connector, other)
    }

    fun removeForConnector(connector: BlockEntity) {
        // Removes every dock where the connector is either end, and rebuilds only if some edges
        // were actually dropped.
        val changed = byDock.keys.removeIf { it.contains(connector) }
        lastRefresh.keys.removeIf { it.contains(connector) }
        if (changed) rebuildActive()
    }

    fun onGearRemoved(gear: KineticBlockEntity) {
        var changed = false
        // Assigning to a key that already exists replaces its value without a structural change,
        // so iteration continues safely.
        for ((key, edges) in byDock) {
            val filtered = edges.filterNot { it.from === gear || it.to === gear }
            if (filtered.size != edges.size) {
                byDock[key] = filtered
                changed = true
            }
        }
        if (changed) rebuildActive()
    }

    // Grid cell of two blocks per axis, used to find nearby gears
    private data class SpatialKey(val x: Int, val y: Int, val z: Int) {
        fun offset(dx: Int, dy: Int, dz: Int) = SpatialKey(x + dx, y + dy, z + dz)
        companion object {
            // Using floor keeps negative coordinates in their own cell: x = 3.5 gives cell 1, x =
            // -0.5 gives cell -1, not 0.
            fun of(pose: GearPose) = SpatialKey(
                floor(pose.center.x / 2.0).toInt(),
                floor(pose.center.y / 2.0).toInt(),
                floor(pose.center.z / 2.0).toInt(),
            )
        }
    }

    private fun refresh(a: BlockEntity, b: BlockEntity) {
        val level = a.level ?: return
        if (level != b.level) { removeForConnector(a); return }
        val key = DockKey(a, b)
        // Recompute at most once per 10-tick window for each dock
        val epoch = level.gameTime / 10
        // put returns the previous window. At gameTime 125 and again at 129 both ticks fall in
        // window 12, so the second one returns here.
        if (lastRefresh.put(key, epoch) == epoch) return
        val sideA = Sable.HELPER.getContaining(a)
        val sideB = Sable.HELPER.getContaining(b)
        // When both connectors sit in the same sub-level there is nothing to bridge, so any stored
        // edges for the dock are discarded.
        if (sideA === sideB) {
            lastRefresh.remove(key)
            if (byDock.remove(key) != null) rebuildActive()
            return
        }
        val left = ArrayList<GearPose>()
        val right = ArrayList<GearPose>()
        for (pose in GearRegistry.snapshot(level).mapNotNull(GearPose::of)) {
            // Poses on neither side are ignored.
            when (pose.subLevel) { sideA -> left += pose; sideB -> right += pose }
        }
        val buckets = HashMap<SpatialKey, MutableList<GearPose>>()
        for (pose in right) buckets.getOrPut(SpatialKey.of(pose)) { ArrayList() }.add(pose)
        val edges = ArrayList<DirectedEdge>()
        for (lp in left) {
            val origin = SpatialKey.of(lp)
            // Cells are two blocks wide and the largest accepted distance is about 1.6 blocks, so
            // the 27 surrounding cells hold every candidate.
            for (dx in -1..1) for (dy in -1..1) for (dz in -1..1) {
                buckets[origin.offset(dx, dy, dz)]?.forEach { rp ->
                    val diffX = rp.center.x - lp.center.x
                    val diffY = rp.center.y - lp.center.y
                    val diffZ = rp.center.z - lp.center.z
                    val distanceSq = diffX * diffX + diffY * diffY + diffZ * diffZ
                    // These are squared bounds, so centres stay roughly 0.77 to 1.6 blocks apart.
                    if (distanceSq !in 0.6..2.55) return@forEach
                    val fwd = GearGeometry.modifier(lp, rp)
                    val rev = GearGeometry.modifier(rp, lp)
                    // Both directions must produce a nonzero modifier, otherwise neither edge is
                    // added.
                    if (fwd != 0f && rev != 0f) {
                        edges += DirectedEdge(lp.gear, rp.gear, fwd)
                        edges += DirectedEdge(rp.gear, lp.gear, rev)
                    }
                }
            }
        }
        // Comparing as sets ignores ordering, so a reordered but identical list causes no rebuild.
        if (byDock.put(key, edges)?.toSet() != edges.toSet()) rebuildActive()
    }

    // Detaches every gear touched by an added or removed edge, swaps in the new edges, then reattaches them
    private fun rebuildActive() {
        // distinct merges identical edges reported by more than one dock.
        val next = byDock.values.flatten().distinct()
        val oldSet = active.toSet()
        val newSet = next.toSet()
        if (oldSet == newSet) return
        val changed = Collections.newSetFromMap(IdentityHashMap<KineticBlockEntity, Boolean>())
        oldSet.filter { it !in newSet }.forEach { changed += it.from; changed += it.to }
        newSet.filter { it !in oldSet }.forEach { changed += it.from; changed += it.to }
        // Gears are detached while the old edges are still registered, and reattached only after
        // the new ones are in place.
        changed.filter(::valid).forEach(KineticBlockEntity::detachKinetics)
        BridgeRegistry.replace(next)
        active = next
        changed.filter(::valid).forEach { gear ->
            if (gear.hasSource()) {
                val source = gear.source ?: return@forEach
                val stillVirtual = BridgeRegistry.neighbours(gear).any { it.blockPos == source }
                val removedVirtual = oldSet.any { it.from === gear && it.to.blockPos == source && it !in newSet }
                // The source is cleared only if a removed edge led from this gear to that position
                // and no remaining bridge neighbour sits there.
                if (removedVirtual && !stillVirtual) gear.removeSource()
            }
        }
        changed.filter(::valid).forEach(KineticBlockEntity::attachKinetics)
    }

    private fun valid(gear: KineticBlockEntity?) =
        gear != null && !gear.isRemoved && gear.level?.isClientSide == false
}
