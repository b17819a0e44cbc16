/*
 * Reads a docking connector's peer and lock state by reflection, so no compile-time link to the
 * connector's class is needed. Both queries share one method pair, looked up once per runtime
 * class and cached. Failures while invoking are logged and reported as null or false.
 */
package de.SelteRo.CreateSableOptimization.bridge

import de.SelteRo.CreateSableOptimization.CreateSableOptimization
import java.lang.reflect.Method
import java.util.concurrent.ConcurrentHashMap
import net.minecraft.world.level.block.entity.BlockEntity

object SimulatedDockingAccess {
    private data class Accessors(
        val other: Method,
        val locked: Method,
    )

    /**
     * Keyed by exact runtime class, so each subclass gets its own lookup, and computeIfAbsent runs
     * it at most once per key.
     */
    private val cache = ConcurrentHashMap<Class<*>, Accessors>()

    fun other(connector: BlockEntity): BlockEntity? = try {
        accessors(connector).other.invoke(connector) as? BlockEntity
    } catch (ex: ReflectiveOperationException) {
        CreateSableOptimization.LOGGER.error("Failed to query Simulated docking peer", ex)
        null
    }

    fun locked(connector: BlockEntity): Boolean = try {
        // Comparing with true makes a null or non-Boolean result count as unlocked.
        accessors(connector).locked.invoke(connector) == true
    } catch (ex: ReflectiveOperationException) {
        CreateSableOptimization.LOGGER.error("Failed to query Simulated docking lock state", ex)
        false
    }

    private fun accessors(connector: BlockEntity): Accessors =
        cache.computeIfAbsent(connector.javaClass) { type ->
            try {
                Accessors(
                    other = type.getMethod("getOtherConnector"),
                    locked = type.getMethod("isLocked"),
                )
            } catch (ex: ReflectiveOperationException) {
                // This is not a ReflectiveOperationException, so it passes the catch blocks in
                // other and locked instead of being logged; nothing is cached, so the next call
                // tries the lookup again.
                throw IllegalStateException(
                    "Unsupported Simulated DockingConnectorBlockEntity API: ${type.name}",
                    ex,
                )
            }
        }
}
