/*
 * Checks that loading mods yields exactly one CreateSableOptimization and that each of its four
 * hooks shows its effect. The hooks are seen through the calls they change: registration on
 * placement, bridging through RotationPropagator on a server level, and the rotation offset on a
 * client level.
 */
package de.SelteRo.CreateSableOptimization

import com.simibubi.create.content.kinetics.RotationPropagator
import de.SelteRo.CreateSableOptimization.bridge.GearRegistry
import net.minecraft.client.main.DockedCogsExample
import net.minecraft.core.Direction
import net.minecraft.world.level.Level
import net.neoforged.fml.loading.ModLoader
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ModLoadingTest {
    @Test
    fun `the mod is constructed from its metadata and its four mixins are woven`() {
        assertTrue(ModLoader.loadMods().single() is CreateSableOptimization)

        val server = DockedCogsExample.dock(Level(false), false, false, false, Direction.Axis.Z, 1.0, 0.0, 0.0)
        // KineticBlockEntityMixin registers the cogs as they are placed.
        assertTrue(server.partner in GearRegistry.snapshot(server.level))
        server.tick(20)
        // DockingConnectorMixin bridged them; RotationPropagatorMixin's three hooks carry the bridge.
        assertEquals(-1f, RotationPropagator.getRotationSpeedModifier(server.driven, server.partner))
        assertEquals(1, RotationPropagator.getConnectedNeighbours(server.driven).count { it === server.partner })
        assertTrue(server.partner.blockPos in RotationPropagator.getPotentialNeighbourLocations(server.driven))

        val client = DockedCogsExample.dock(Level(true), false, false, false, Direction.Axis.Z, 1.0, 0.0, 0.0)
        val own = DockedCogsExample.subLevelOffset(client.partner)
        client.tick(20)
        // KineticBlockEntityVisualMixin adds the phase correction.
        assertNotEquals(own, DockedCogsExample.subLevelOffset(client.partner))
        client.left.unDock()
    }
}
