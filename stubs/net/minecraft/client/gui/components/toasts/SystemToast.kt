// Stand-in for Minecraft's system toasts (host class, not rebuilt): the world access and deletion
// failures, written to the log (the stand-in game draws no toasts).
package net.minecraft.client.gui.components.toasts

import net.minecraft.client.Minecraft
import org.apache.logging.log4j.LogManager

object SystemToast {
    private val LOGGER = LogManager.getLogger("SystemToast")

    @JvmStatic
    fun onWorldAccessFailure(minecraft: Minecraft, levelId: String) {
        LOGGER.warn("Failed to access world {}", levelId)
    }

    @JvmStatic
    fun onWorldDeleteFailure(minecraft: Minecraft, levelId: String) {
        LOGGER.warn("Failed to delete world {}", levelId)
    }
}
