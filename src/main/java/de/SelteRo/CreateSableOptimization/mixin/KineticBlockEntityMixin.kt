/*
 * Registers each kinetic block entity with the client or server gear registry when it initializes,
 * and unregisters it when it is removed. The level's side picks the registry. Unregistering at the
 * head of remove happens before Create's own removal code.
 */
package de.SelteRo.CreateSableOptimization.mixin

import com.simibubi.create.content.kinetics.base.KineticBlockEntity
import de.SelteRo.CreateSableOptimization.bridge.ClientGearRegistry
import de.SelteRo.CreateSableOptimization.bridge.GearRegistry
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

@Mixin(value = [KineticBlockEntity::class], priority = 700)
abstract class KineticBlockEntityMixin {

    @Inject(method = ["initialize"], at = [At("TAIL")], remap = false)
    private fun cso_registerCogwheel(ci: CallbackInfo) {
        val self = this as KineticBlockEntity
        // A null level falls to the server registry, with the same rule in unregister, so both
        // calls reach the same registry.
        if (self.level?.isClientSide == true) {
            ClientGearRegistry.register(self)
        } else {
            GearRegistry.register(self)
        }
    }

    @Inject(method = ["remove"], at = [At("HEAD")], remap = false)
    private fun cso_unregisterCogwheel(ci: CallbackInfo) {
        val self = this as KineticBlockEntity
        if (self.level?.isClientSide == true) {
            ClientGearRegistry.unregister(self)
        } else {
            GearRegistry.unregister(self)
        }
    }
}
