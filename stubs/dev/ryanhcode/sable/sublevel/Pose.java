// Stand-in for a Sable pose (not the real mod): turns a sub-level position by the orientation,
// then moves it by the position.
package dev.ryanhcode.sable.sublevel;

import net.minecraft.world.phys.Vec3;
import org.joml.Quaterniond;
import org.joml.Vector3d;

public record Pose(Vector3d position, Quaterniond orientation) {
    public Vec3 transformPosition(Vec3 local) {
        Vector3d world = orientation.transform(new Vector3d(local.x, local.y, local.z)).add(position);
        return new Vec3(world.x, world.y, world.z);
    }
}
