// Stand-in for Sable (not the real mod): HELPER finds the sub-level that holds a block entity or a position.
package dev.ryanhcode.sable;

import dev.ryanhcode.sable.sublevel.SubLevel;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

public final class Sable {
    public static final Helper HELPER = new Helper();

    public static final class Helper {
        private final List<SubLevel> subLevels = new ArrayList<>();

        public SubLevel add(SubLevel subLevel) {
            subLevels.add(subLevel);
            return subLevel;
        }

        public void remove(SubLevel subLevel) {
            subLevels.remove(subLevel);
        }

        /** The sub-level of this level whose region holds the position, or null. */
        public SubLevel getContaining(Level level, Vec3 position) {
            BlockPos pos = BlockPos.containing(position);
            for (SubLevel subLevel : subLevels) {
                if (subLevel.level() == level && subLevel.contains(pos)) {
                    return subLevel;
                }
            }
            return null;
        }

        public SubLevel getContaining(BlockEntity blockEntity) {
            return getContaining(blockEntity.getLevel(), blockEntity.getBlockPos().getCenter());
        }

        public SubLevel getContainingClient(BlockEntity blockEntity) {
            return getContaining(blockEntity);
        }
    }
}
