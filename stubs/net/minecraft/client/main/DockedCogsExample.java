// The host's part (not the real game): loads the mod as NeoForge does, then plays a short game.
// A server and a client level each get two Sable sub-levels, one turned 90 degrees about Y, docked
// by Simulated's connectors, with a driven cog on one that meshes with a cog on the other. It
// prints each cog's speed and the client's rotation offsets, undocks and prints again.
package net.minecraft.client.main;

import com.simibubi.create.content.kinetics.base.IRotate;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.base.KineticBlockEntityVisual;
import com.simibubi.create.content.kinetics.simpleRelays.CogWheelBlock;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.Pose;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.simulated_team.simulated.content.blocks.docking_connector.DockingConnectorBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.ModLoader;
import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class DockedCogsExample {
    /** One level's set-up: sub-level a holds the driven cog; b holds its partner and, beside that, a follower. */
    public record World(Level level, SubLevel a, SubLevel b, KineticBlockEntity driven, KineticBlockEntity partner,
                        KineticBlockEntity follower, DockingConnectorBlockEntity left, DockingConnectorBlockEntity right) {
        /** Advances the game time and ticks both connectors. */
        public void tick(int ticks) {
            for (int i = 0; i < ticks; i++) {
                level.tick();
                left.tick();
                right.tick();
            }
        }
    }

    public static void main(String[] args) throws Exception {
        ModLoader.loadMods();
        World server = dock(new Level(false), true, false, false, Direction.Axis.Z, 1, 0, 0);
        World client = dock(new Level(true), true, false, false, Direction.Axis.Z, 1, 0, 0);
        for (String state : new String[] {"docked", "undocked"}) {
            if (state.equals("undocked")) {
                server.left().unDock();
                client.left().unDock();
            }
            server.tick(20);
            client.tick(20);
            System.out.printf("%s: speeds driven %s, partner %s, follower %s%n", state, server.driven().getSpeed(),
                server.partner().getSpeed(), server.follower().getSpeed());
            System.out.printf("%s: driven's rotation offset %s at its sub-level position, %s for its world position%n",
                state, subLevelOffset(client.driven()), worldOffset(client.a(), client.driven()));
            System.out.printf("%s: partner's rotation offset %s at its sub-level position, %s for its world position%n",
                state, subLevelOffset(client.partner()), worldOffset(client.b(), client.partner()));
        }
    }

    /**
     * Sub-level a's driven cog turns about Z at 32 with its centre at (0.5, 64.5, 0.5) in the world.
     * Sub-level b, turned 90 degrees about Y when asked, puts its partner's centre at that centre
     * plus (dx, dy, dz), turning about partnerAxis in the world. Both connectors are docked and locked.
     */
    public static World dock(Level level, boolean turned, boolean drivenLarge, boolean partnerLarge,
                             Direction.Axis partnerAxis, double dx, double dy, double dz) {
        Quaterniond turn = turned ? new Quaterniond().rotateY(Math.PI / 2) : new Quaterniond();
        SubLevel a = subLevel(level, new BlockPos(1000, 60, 0), new Quaterniond(), new Vec3(0.5, 64.5, 0.5));
        SubLevel b = subLevel(level, new BlockPos(2000, 60, 0), turn, new Vec3(0.5 + dx, 64.5 + dy, 0.5 + dz));
        KineticBlockEntity driven = cog(level, new BlockPos(1000, 64, 0), drivenLarge, Direction.Axis.Z, 32);
        Direction.Axis localAxis = turn(new Quaterniond(turn).conjugate(), partnerAxis);
        KineticBlockEntity partner = cog(level, new BlockPos(2000, 64, 0), partnerLarge, localAxis, 0);
        KineticBlockEntity follower = cog(level, new BlockPos(2000, 65, 0), false, localAxis, 0);
        DockingConnectorBlockEntity left = connector(level, new BlockPos(1005, 64, 5));
        DockingConnectorBlockEntity right = connector(level, new BlockPos(2005, 64, 6));
        left.dock(right);
        left.setLocked(true);
        right.setLocked(true);
        return new World(level, a, b, driven, partner, follower, left, right);
    }

    /** A 16-block sub-level from min, posed so that the centre of min + (0, 4, 0) lies at worldCenter. */
    public static SubLevel subLevel(Level level, BlockPos min, Quaterniond orientation, Vec3 worldCenter) {
        Vec3 center = min.offset(0, 4, 0).getCenter();
        Vector3d position = new Vector3d(worldCenter.x, worldCenter.y, worldCenter.z)
            .sub(orientation.transform(new Vector3d(center.x, center.y, center.z)));
        return Sable.HELPER.add(new SubLevel(level, min, min.offset(15, 15, 15), new Pose(position, orientation)));
    }

    public static KineticBlockEntity cog(Level level, BlockPos pos, boolean large, Direction.Axis axis, float speed) {
        KineticBlockEntity cog = new KineticBlockEntity(pos, new BlockState(new CogWheelBlock(large, axis)));
        cog.setSpeed(speed);
        return level.setBlockEntity(cog);
    }

    public static DockingConnectorBlockEntity connector(Level level, BlockPos pos) {
        return level.setBlockEntity(new DockingConnectorBlockEntity(pos, new BlockState(new Block())));
    }

    /** The cog's rotation offset at its position on its sub-level, about its own axis. */
    public static float subLevelOffset(KineticBlockEntity cog) {
        BlockState state = cog.getBlockState();
        return KineticBlockEntityVisual.rotationOffset(state, ((IRotate) state.getBlock()).getRotationAxis(state), cog.getBlockPos());
    }

    /** The rotation offset for the cog's axis in the world and the block position of its world centre. */
    public static float worldOffset(SubLevel subLevel, KineticBlockEntity cog) {
        BlockState state = cog.getBlockState();
        Direction.Axis axis = turn(subLevel.pose().orientation(), ((IRotate) state.getBlock()).getRotationAxis(state));
        Vec3 center = subLevel.pose().transformPosition(cog.getBlockPos().getCenter());
        return KineticBlockEntityVisual.rotationOffset(state, axis, BlockPos.containing(center));
    }

    /** The axis that the rotation turns the given one into. */
    private static Direction.Axis turn(Quaterniond rotation, Direction.Axis axis) {
        Vector3d v = rotation.transform(new Vector3d(axis == Direction.Axis.X ? 1 : 0, axis == Direction.Axis.Y ? 1 : 0,
            axis == Direction.Axis.Z ? 1 : 0)).absolute();
        return v.x >= v.y && v.x >= v.z ? Direction.Axis.X : v.y >= v.z ? Direction.Axis.Y : Direction.Axis.Z;
    }
}
