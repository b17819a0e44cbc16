/*
 * Stores directed float modifiers between kinetic block entities in nested maps keyed by object
 * identity; replace loads a complete edge list, which modifier and neighbours then read.
 */
package de.SelteRo.CreateSableOptimization.bridge

import com.simibubi.create.content.kinetics.base.KineticBlockEntity
import java.util.IdentityHashMap

object BridgeRegistry {
    private val modifiers = IdentityHashMap<KineticBlockEntity, MutableMap<KineticBlockEntity, Float>>()

    fun replace(edges: List<GearBridgeManager.DirectedEdge>) {
        // Clears first, so each call must carry every edge; a repeated from/to pair keeps the last
        // modifier.
        modifiers.clear()
        for (edge in edges) {
            modifiers
                .getOrPut(edge.from) { IdentityHashMap() }[edge.to] = edge.modifier
        }
    }

    fun modifier(from: KineticBlockEntity, to: KineticBlockEntity): Float? = modifiers[from]?.get(to)

    fun neighbours(from: KineticBlockEntity): List<KineticBlockEntity> =
        modifiers[from]?.keys?.toList() ?: emptyList()
}
