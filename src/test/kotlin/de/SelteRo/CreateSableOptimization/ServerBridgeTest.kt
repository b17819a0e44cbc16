/*
 * Exercises server-side bridging between docked sub-levels: which cogs the registries track, the
 * speed ratio carried across a dock to a partner and on to a follower, and what drops the bridge.
 * It also covers the pose geometry that decides whether two cogs mesh, how often a dock refreshes,
 * and how connectors of unexpected shape are read. Most cases build a fresh level with
 * DockedCogsExample.dock, tick it, then read speeds or BridgeRegistry.modifier, which gives null
 * where no bridge exists.
 */
package de.SelteRo.CreateSableOptimization

import com.simibubi.create.content.kinetics.base.KineticBlockEntity
import com.simibubi.create.content.kinetics.simpleRelays.CogWheelBlock
import de.SelteRo.CreateSableOptimization.bridge.BridgeRegistry
import de.SelteRo.CreateSableOptimization.bridge.ClientGearRegistry
import de.SelteRo.CreateSableOptimization.bridge.GearGeometry
import de.SelteRo.CreateSableOptimization.bridge.GearPose
import de.SelteRo.CreateSableOptimization.bridge.GearRegistry
import de.SelteRo.CreateSableOptimization.bridge.SimulatedDockingAccess
import dev.ryanhcode.sable.Sable
import dev.ryanhcode.sable.sublevel.SubLevel
import net.minecraft.client.main.DockedCogsExample
import net.minecraft.client.main.DockedCogsExample.World
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.block.entity.BlockEntity
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.phys.Vec3
import org.joml.Vector3d
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ServerBridgeTest {
    /**
     * The defaults give two small cogs one block apart along X in the world, with sub-level b
     * turned. Each call makes a new Level; Sable.HELPER is static but matches sub-levels by level,
     * so worlds built at the same positions do not see each other.
     */
    private fun world(
        turned: Boolean = true, drivenLarge: Boolean = false, partnerLarge: Boolean = false,
        axis: Direction.Axis = Direction.Axis.Z, dx: Double = 1.0, dy: Double = 0.0, dz: Double = 0.0,
    ) = DockedCogsExample.dock(Level(false), turned, drivenLarge, partnerLarge, axis, dx, dy, dz)

    @Test
    fun `cogs are tracked on their side while placed, other kinetic blocks are not`() {
        val world = world().apply { tick(20) }
        // This kinetic block entity lies inside sub-level a but its block is no cog, so it must
        // not appear in the snapshot.
        world.level.setBlockEntity(KineticBlockEntity(BlockPos(1003, 64, 0), BlockState(Block())))
        assertEquals(setOf(world.driven, world.partner, world.follower), GearRegistry.snapshot(world.level).toSet())
        val client = Level(true)
        // This cog lies in no sub-level, yet the client registry lists it, while the server
        // registry lists nothing for a client level.
        val clientCog = DockedCogsExample.cog(client, BlockPos(0, 0, 0), true, Direction.Axis.Y, 0f)
        assertEquals(listOf(clientCog), ClientGearRegistry.snapshot(client))
        assertEquals(emptyList<KineticBlockEntity>(), GearRegistry.snapshot(client))

        world.partner.remove()
        // Once the partner is removed, no modifier remains between the two cogs.
        assertNull(BridgeRegistry.modifier(world.driven, world.partner))
    }

    @Test
    fun `docked cogs on two sub-levels are bridged both ways, also when one is turned, at the ratio of the two cogs`() {
        for (turned in listOf(false, true)) {
            val small = world(turned)
            // Each value is the expected ratio of the partner's speed to the driven cog's 32. For
            // example, with a large driven cog, -2 gives the small partner -64 and the follower
            // 64.
            val cases = mapOf(
                small to -1f,
                world(turned, drivenLarge = true, dy = 1.0) to -2f,
                world(turned, partnerLarge = true, dy = 1.0) to -0.5f,
                world(turned, true, true, Direction.Axis.X, dz = 1.0) to 1f,
                world(turned, true, true, Direction.Axis.X, -1.0, dz = 1.0) to -1f,
            )
            for ((world, ratio) in cases) {
                world.tick(20)
                assertEquals(32f * ratio, world.partner.speed)
                // The follower sits one block above the partner on b and takes its speed by
                // RotationPropagator's rule for adjacent blocks. That rule reverses the speed
                // beside the axis, so the follower gets -1 times the partner's speed.
                assertEquals(-32f * ratio, world.follower.speed)
            }
            // The bridge is expected in both directions, and the partner lists the driven cog as
            // its only bridged neighbour.
            assertEquals(-1f, BridgeRegistry.modifier(small.driven, small.partner))
            assertEquals(-1f, BridgeRegistry.modifier(small.partner, small.driven))
            assertEquals(listOf(small.driven), BridgeRegistry.neighbours(small.partner))
        }
    }

    @Test
    fun `undocking, unlocking, one sub-level or a removed cog drop the bridge and stop what it drove`() {
        val ends = listOf<(World) -> Unit>(
            { it.left.unDock() },
            { it.right.isLocked = false },
            {
                // Swapping both sub-levels for one spanning a.min to b.max puts both cogs on a
                // single sub-level.
                Sable.HELPER.remove(it.a)
                Sable.HELPER.remove(it.b)
                Sable.HELPER.add(SubLevel(it.level, it.a.min, it.b.max, it.a.pose))
            },
            { it.partner.remove() },
        )
        for (end in ends) {
            val world = world().apply { tick(20) }
            assertEquals(32f, world.follower.speed)
            end(world)
            world.tick(20)
            assertNull(BridgeRegistry.modifier(world.driven, world.partner))
            // The follower had 32 before; with the bridge gone, nothing drives it.
            assertEquals(0f, world.follower.speed)
        }
    }

    @Test
    fun `cogs that are misplaced, misaligned or on one sub-level do not mesh`() {
        val x = Vector3d(1.0, 0.0, 0.0)
        val y = Vector3d(0.0, 1.0, 0.0)
        val z = Vector3d(0.0, 0.0, 1.0)
        // subLevel can be any value that tells sub-levels apart, here the strings "a" and "b".
        fun pose(large: Boolean, subLevel: Any, center: Vec3 = Vec3(0.5, 0.5, 0.5), axis: Vector3d = z) = GearPose(
            KineticBlockEntity(BlockPos(0, 0, 0), BlockState(CogWheelBlock(large, Direction.Axis.Z))),
            center, axis, x, y, z, !large, large, subLevel,
        )
        val small = pose(false, "a")
        val large = pose(true, "a")
        // Refused, in order: a pair on one sub-level, cogs two blocks apart, crossing axes, cogs
        // stacked along their shared axis, and large cogs offset partly along that axis. Then a
        // small cog one block from a large one, a missing pose, and a pose paired with itself. All
        // give 0, not null.
        val refused = listOf(
            pose(false, "a", Vec3(1.5, 0.5, 0.5)) to small,
            pose(false, "b", Vec3(2.5, 0.5, 0.5)) to small,
            pose(false, "b", Vec3(0.5, 1.5, 0.5), x) to small,
            pose(false, "b", Vec3(0.5, 0.5, 1.5)) to small,
            pose(true, "b", Vec3(1.5, 0.5, 1.5)) to large,
            pose(false, "b", Vec3(1.5, 0.5, 0.5)) to large,
            null to small,
            small to small,
        )
        // This is the only meshing case: small cogs on different sub-levels, one block apart
        // across their shared Z axis, turning opposite ways.
        assertEquals(-1f, GearGeometry.modifier(pose(false, "b", Vec3(1.5, 0.5, 0.5)), small))
        for ((from, to) in refused) assertEquals(0f, GearGeometry.modifier(from, to))
    }

    @Test
    fun `a dock refreshes once per 10 ticks, whichever connector ticks, each at its own tick`() {
        val world = world()
        // Only the level ticks here; each connector ticks only where called, so each check is one
        // connector at one game time.
        fun advanceTo(time: Long) = repeat((time - world.level.gameTime).toInt()) { world.level.tick() }
        advanceTo(2)
        world.left.tick()
        // At game time 2 the left connector's tick does not refresh the dock yet; at 3 it does.
        assertNull(BridgeRegistry.modifier(world.driven, world.partner))
        advanceTo(3)
        world.left.tick()
        assertEquals(-1f, BridgeRegistry.modifier(world.driven, world.partner))

        val first = DockedCogsExample.cog(world.level, BlockPos(1000, 70, 0), false, Direction.Axis.Z, 0f)
        val second = DockedCogsExample.cog(world.level, BlockPos(2000, 70, 0), false, Direction.Axis.X, 0f)
        // The new pair could mesh across the dock, but the right connector's tick at time 4, one
        // tick after the left's refresh, does not bridge it; its tick at 14 does.
        advanceTo(4)
        world.right.tick()
        assertNull(BridgeRegistry.modifier(first, second))
        advanceTo(14)
        world.right.tick()
        assertEquals(-1f, BridgeRegistry.modifier(first, second))
    }

    /**
     * It has a docking connector's two method names without being a DockingConnectorBlockEntity,
     * and its peer and lock come from the constructor.
     */
    class OddConnector(private val peer: Any?, private val lock: () -> Boolean) :
        BlockEntity(BlockPos(0, 0, 0), BlockState(Block())) {
        fun getOtherConnector(): Any? = peer
        fun isLocked(): Boolean = lock()
    }

    @Test
    fun `a missing or foreign peer is no dock, a failing lock is unlocked, a foreign connector is refused`() {
        // The expectations are that a null or non-connector peer reads as no dock and a lock that
        // throws reads as unlocked. A block entity without these methods raises
        // IllegalStateException.
        assertNull(SimulatedDockingAccess.other(OddConnector(null) { true }))
        assertNull(SimulatedDockingAccess.other(OddConnector("peer") { true }))
        assertFalse(SimulatedDockingAccess.locked(OddConnector(null) { error("jammed") }))
        assertThrows<IllegalStateException> { SimulatedDockingAccess.other(BlockEntity(BlockPos(0, 0, 0), BlockState(Block()))) }
    }
}
