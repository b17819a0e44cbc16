/*
 * Hooks the docking connector's tick and unDock to keep gear bridges up to date. Each hook sends
 * the work to the client or server manager, depending on the level's side. Refreshes are spread
 * across ticks by position, and bridge removal runs before the undock logic itself.
 */
package de.SelteRo.CreateSableOptimization.mixin

import de.SelteRo.CreateSableOptimization.bridge.ClientGearBridgeManager
import de.SelteRo.CreateSableOptimization.bridge.GearBridgeManager
import net.minecraft.world.level.block.entity.BlockEntity
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.Pseudo
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

@Pseudo
@Mixin(
    targets = ["dev.simulated_team.simulated.content.blocks.docking_connector.DockingConnectorBlockEntity"],
    priority = 700,
    remap = false,
)
abstract class DockingConnectorMixin {

    @Inject(method = ["tick"], at = [At("TAIL")], remap = false)
    private fun cso_refreshCogBridges(ci: CallbackInfo) {
        val self = this as BlockEntity
        // Connectors not yet placed in a level are skipped.
        val level = self.level ?: return
        // A connector refreshes only when its packed position mod 10 equals game time mod 10, e.g.
        // a position packing to 23 refreshes at times 3, 13, 23; floorMod keeps negative packed
        // positions in 0..9.
        if (Math.floorMod(self.blockPos.asLong(), 10L) != level.gameTime % 10L) return
        if (level.isClientSide) {
            ClientGearBridgeManager.tickDock(self)
        } else {
            GearBridgeManager.tickDock(self)
        }
    }

    @Inject(method = ["unDock"], at = [At("HEAD")], remap = false)
    private fun cso_removeCogBridges(ci: CallbackInfo) {
        val self = this as BlockEntity
        // A null level is handled as server side here.
        if (self.level?.isClientSide == true) {
            ClientGearBridgeManager.removeForConnector(self)
        } else {
            GearBridgeManager.removeForConnector(self)
        }
    }
}
