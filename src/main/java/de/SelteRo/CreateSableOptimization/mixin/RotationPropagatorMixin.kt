/*
 * Makes Create's rotation propagation treat bridged block entities as connected. For registered
 * pairs the speed modifier is replaced, and bridge partners are appended both to the
 * connected-neighbour list and to the potential neighbour positions. All three hooks read
 * BridgeRegistry, so a pair affects propagation only while registered there.
 */
package de.SelteRo.CreateSableOptimization.mixin

import com.simibubi.create.content.kinetics.RotationPropagator
import com.simibubi.create.content.kinetics.base.KineticBlockEntity
import de.SelteRo.CreateSableOptimization.bridge.BridgeRegistry
import net.minecraft.core.BlockPos
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable

@Mixin(value = [RotationPropagator::class], priority = 700)
abstract class RotationPropagatorMixin {

    private companion object {

        @JvmStatic
        @Inject(
            method = ["getRotationSpeedModifier"],
            at = [At("HEAD")],
            cancellable = true,
            remap = false,
        )
        /**
         * Setting a return value on a cancellable HEAD injection skips Create's calculation; a
         * null modifier leaves Create's own ratio in place.
         */
        private fun cso_virtualCogRatio(
            from: KineticBlockEntity,
            to: KineticBlockEntity,
            cir: CallbackInfoReturnable<Float>,
        ) {
            // A registered bridge pair overrides Create's own speed modifier.
            BridgeRegistry.modifier(from, to)?.let(cir::setReturnValue)
        }

        @JvmStatic
        @Inject(method = ["getConnectedNeighbours"], at = [At("RETURN")], cancellable = true, remap = false)
        private fun cso_appendVirtualCogNeighbours(
            be: KineticBlockEntity,
            cir: CallbackInfoReturnable<List<KineticBlockEntity>>,
        ) {
            // Builds a copy instead of editing the returned list. Partners already present or
            // already removed are skipped, so no entity appears twice.
            val result = cir.returnValue.toMutableList()
            result += BridgeRegistry.neighbours(be).filter { !it.isRemoved && it !in result }
            cir.returnValue = result
        }

        @JvmStatic
        @Inject(method = ["getPotentialNeighbourLocations"], at = [At("RETURN")], cancellable = true, remap = false)
        private fun cso_appendVirtualCogPositions(
            be: KineticBlockEntity,
            cir: CallbackInfoReturnable<List<BlockPos>>,
        ) {
            // Positions are compared by equality, so a partner whose position is already listed is
            // not added again; removed partners are not filtered here, unlike in the neighbour
            // list.
            val result = cir.returnValue.toMutableList()
            val positions = BridgeRegistry.neighbours(be).map { it.blockPos }
            result += positions.filter { it !in result }
            cir.returnValue = result
        }
    }
}
