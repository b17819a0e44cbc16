/*
 * Keeps a per-level set of server-side cog block entities. register and unregister keep it
 * current, and snapshot prunes stale entries before copying. Level keys are weak, and each set
 * compares entities by identity.
 */
package de.SelteRo.CreateSableOptimization.bridge

import com.simibubi.create.content.kinetics.base.KineticBlockEntity
import com.simibubi.create.content.kinetics.simpleRelays.ICogWheel
import net.minecraft.world.level.Level
import java.util.Collections
import java.util.IdentityHashMap
import java.util.WeakHashMap

object GearRegistry {
    /**
     * Weak Level keys let a level be collected without an explicit unregister.
     */
    private val gears = WeakHashMap<Level, MutableSet<KineticBlockEntity>>()

    fun register(be: KineticBlockEntity) {
        val level = be.level ?: return
        // Client-side and non-cog entities are ignored.
        if (level.isClientSide || !isCog(be)) return
        gears.getOrPut(level) {
            Collections.newSetFromMap(IdentityHashMap())
        }.add(be)
    }

    fun unregister(be: KineticBlockEntity) {
        val level = be.level ?: return
        gears[level]?.let {
            it.remove(be)
            // The set is dropped once empty, so snapshot falls back to an empty list.
            if (it.isEmpty()) gears.remove(level)
        }
        // This runs even when the entity was never registered.
        GearBridgeManager.onGearRemoved(be)
    }

    fun snapshot(level: Level): List<KineticBlockEntity> {
        val set = gears[level] ?: return emptyList()
        // Lazily removes entities that were removed, moved to another level, or are no longer
        // cogs.
        set.removeIf { it.isRemoved || it.level !== level || !isCog(it) }
        // Returns a copy, so callers can iterate while the registry changes.
        return set.toList()
    }

    fun isCog(be: KineticBlockEntity): Boolean =
        ICogWheel.isSmallCog(be.blockState) || ICogWheel.isLargeCog(be.blockState)
}
