/*
 * Checks on a client level that a cog bridged across a dock takes the rotation offset that its
 * world position and world axis give, and returns to its own offset once the dock ends or the cog
 * is removed. The follower, which meshes only on its own sub-level, is expected to stay as it was.
 */
package de.SelteRo.CreateSableOptimization

import net.minecraft.client.main.DockedCogsExample
import net.minecraft.client.main.DockedCogsExample.World
import net.minecraft.client.main.DockedCogsExample.subLevelOffset
import net.minecraft.client.main.DockedCogsExample.worldOffset
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.world.level.Level
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Test

class ClientBridgeTest {
    private fun world(turned: Boolean) =
        DockedCogsExample.dock(Level(true), turned, false, false, Direction.Axis.Z, 1.0, 0.0, 0.0)

    @Test
    fun `bridged cogs render in phase while docked, and as before once undocked or removed`() {
        // Both sub-level orientations are run against both ways of ending the bridge, each on a
        // fresh level.
        for (turned in listOf(false, true)) for (end in listOf<(World) -> Unit>({ it.left.unDock() }, { it.partner.remove() })) {
            val world = world(turned)
            val own = subLevelOffset(world.partner)
            val follower = subLevelOffset(world.follower)
            // Unturned, the partner at (2000, 64, 0) turning about Z gives 22.5 from 2064, while
            // its world centre (1.5, 64.5, 0.5) gives 0 from 65. Turned, its local axis is X,
            // which still gives 22.5 from 64 + 0, and b's turn carries X back to Z in the world.
            assertNotEquals(own, worldOffset(world.b, world.partner))
            // Twenty ticks span at least one dock refresh, and ServerBridgeTest shows those come
            // once per 10 ticks.
            world.tick(20)
            assertEquals(worldOffset(world.b, world.partner), subLevelOffset(world.partner))
            assertEquals(follower, subLevelOffset(world.follower))
            end(world)
            world.tick(20)
            assertEquals(own, subLevelOffset(world.partner))
        }
    }

    @Test
    fun `a pair keeps its phase when a second pair joins the dock`() {
        // The first pair is already bridged before the second exists, so the last check shows that
        // a later refresh adds a pair without disturbing the first.
        val world = world(true).apply { tick(20) }
        DockedCogsExample.cog(world.level, BlockPos(1000, 70, 0), false, Direction.Axis.Z, 0f)
        // Their world centres are (0.5, 70.5, 0.5) and (1.5, 70.5, 0.5), one block apart, and both
        // turn about Z in the world, since b's local X turns into Z.
        val second = DockedCogsExample.cog(world.level, BlockPos(2000, 70, 0), false, Direction.Axis.X, 0f)
        world.tick(10)
        assertEquals(worldOffset(world.b, second), subLevelOffset(second))
        assertEquals(worldOffset(world.b, world.partner), subLevelOffset(world.partner))
        world.left.unDock()
    }
}
