/*
 * Shifts the rotation offset that Create's kinetic visuals compute, by a per-position phase
 * correction from ClientGearBridgeManager. The result is read and adjusted only after
 * rotationOffset returns, so its own calculation is unchanged.
 */
package de.SelteRo.CreateSableOptimization.mixin.client

import com.simibubi.create.content.kinetics.base.KineticBlockEntityVisual

import de.SelteRo.CreateSableOptimization.bridge.ClientGearBridgeManager

import net.minecraft.core.Direction
import net.minecraft.core.Vec3i
import net.minecraft.world.level.block.state.BlockState

import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable

/**
 * With remap = false, the target class and method names are used as written, with no mapping
 * lookup.
 */
@Mixin(KineticBlockEntityVisual::class, remap = false)
abstract class KineticBlockEntityVisualMixin {
    private companion object {
        /** Adds the bridge's non-zero phase correction for this position to the returned rotation offset. */
        @JvmStatic
        @Inject(
            method = ["rotationOffset"],
            at = [At("RETURN")],
            cancellable = true,
            remap = false
        )
        /**
         * Setting returnValue on the callback needs cancellable = true, even though the handler
         * never cancels explicitly.
         */
        private fun cso_useGlobalCogPhase(
            state: BlockState,
            axis: Direction.Axis,
            position: Vec3i,
            cir: CallbackInfoReturnable<Float>,
        ) {
            // A zero correction leaves the original value untouched. Otherwise += sets a new
            // return value; for example, an offset of 11.25f plus a correction of 7.5f returns
            // 18.75f.
            ClientGearBridgeManager.phaseCorrection(position)
                .takeIf { it != 0f }
                ?.let { cir.returnValue += it }
        }
    }
}
