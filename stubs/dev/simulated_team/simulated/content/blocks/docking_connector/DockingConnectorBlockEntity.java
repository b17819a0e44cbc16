// Stand-in for Simulated's docking connector (not the real mod): the host docks two connectors and
// locks them; unDock() ends the dock on both sides.
package dev.simulated_team.simulated.content.blocks.docking_connector;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class DockingConnectorBlockEntity extends BlockEntity {
    private DockingConnectorBlockEntity other;
    private boolean locked;

    public DockingConnectorBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    public void dock(DockingConnectorBlockEntity other) {
        this.other = other;
        other.other = this;
    }

    public DockingConnectorBlockEntity getOtherConnector() {
        return other;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void tick() {
    }

    public void unDock() {
        if (other != null) {
            other.other = null;
            other.locked = false;
        }
        other = null;
        locked = false;
    }
}
