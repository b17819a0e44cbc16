/*
 * Tracks client-side cogwheel block entities in identity sets, held in a map keyed weakly by
 * level. snapshot prunes stale entries before returning a copy, and unregister also drops any
 * bridge edges that touch the gear.
 */
package de.SelteRo.CreateSableOptimization.bridge

import com.simibubi.create.content.kinetics.base.KineticBlockEntity
import net.minecraft.world.level.Level
import java.util.Collections
import java.util.IdentityHashMap
import java.util.WeakHashMap

object ClientGearRegistry {
    private val gears = WeakHashMap<Level, MutableSet<KineticBlockEntity>>()

    fun register(be: KineticBlockEntity) {
        val level = be.level ?: return
        if (!level.isClientSide || !GearRegistry.isCog(be)) return
        gears.getOrPut(level) { Collections.newSetFromMap(IdentityHashMap()) }.add(be)
    }

    fun unregister(be: KineticBlockEntity) {
        val level = be.level ?: return
        gears[level]?.apply {
            remove(be)
            if (isEmpty()) gears.remove(level)
        }
        ClientGearBridgeManager.onGearRemoved(be)
    }

    fun snapshot(level: Level): List<KineticBlockEntity> {
        val current = gears[level] ?: return emptyList()
        // Drops gears that were removed, belong to another level or no longer count as cogs.
        current.removeIf { it.isRemoved || it.level !== level || !GearRegistry.isCog(it) }
        return current.toList()
    }
}
