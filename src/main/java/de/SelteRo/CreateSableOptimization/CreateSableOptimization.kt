/*
 * Marks this class as the mod entry point under id cso and logs one line when it is constructed;
 * LOGGER is shared through the companion object.
 */
package de.SelteRo.CreateSableOptimization

import com.mojang.logging.LogUtils
import net.neoforged.fml.common.Mod
import org.slf4j.Logger

@Mod(CreateSableOptimization.MOD_ID)
class CreateSableOptimization {
    init {
        LOGGER.info("Create Sable Optimization loaded: cross-sublevel cogwheel bridging enabled")
    }

    companion object {
        const val MOD_ID = "cso"
        @JvmField
        val LOGGER: Logger = LogUtils.getLogger()
    }
}
