// Stand-in for Create's KineticBlockEntity (not the real mod): speed and the position its speed
// comes from; RotationPropagator joins and splits the networks.
package com.simibubi.create.content.kinetics.base;

import com.simibubi.create.content.kinetics.RotationPropagator;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Keeps only a speed and a source position; unlike Create's KineticBlockEntity, it tracks no
 * kinetic network or stress, and removeSource() raises no speed-change callback.
 */
public class KineticBlockEntity extends BlockEntity {
    private float speed;
    private BlockPos source;

    public KineticBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    @Override
    public void onLoad() {
        initialize();
    }

    public void initialize() {
        attachKinetics();
    }

    public void remove() {
        detachKinetics();
        setRemoved();
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public BlockPos getSource() {
        return source;
    }

    public boolean hasSource() {
        return source != null;
    }

    public void setSource(BlockPos source) {
        this.source = source;
    }

    /** Forgets the source and stops. */
    public void removeSource() {
        source = null;
        speed = 0;
    }

    public void attachKinetics() {
        RotationPropagator.handleAdded(this);
    }

    public void detachKinetics() {
        RotationPropagator.handleRemoved(this);
    }
}
