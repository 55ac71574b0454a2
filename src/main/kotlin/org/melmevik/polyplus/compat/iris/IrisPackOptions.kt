package org.melmevik.polyplus.compat.iris

import net.irisshaders.iris.Iris
import net.irisshaders.iris.shaderpack.option.values.OptionValues
import org.melmevik.polyplus.client.lobby.LOBBY_LOGGER

/**
 * Reads the active shader pack's option values to tell whether the pack applies its own depth of field.
 * Cached on the values object identity, and disabled for good after the first failure, which reads as no depth of
 * field.
 */
object IrisPackOptions {

    /**
     * Boolean pack options that switch depth of field on when set.
     */
    private val SWITCHES = listOf("DOF", "DEPTH_OF_FIELD")

    /** String pack options with their off value; any other value counts as on. */
    private val CHOICES = mapOf("WORLD_BLUR" to "0")

    @Volatile
    private var broken = false

    /**
     * Identity of the last values read; any other OptionValues instance forces a reread.
     */
    private var checked: OptionValues? = null
    private var cached = false

    @JvmStatic
    fun depthOfField(): Boolean {
        // broken is never cleared, so after one failure the answer stays false.
        if (broken) return false
        return try {
            // A missing pack or missing options reads as false without marking the check broken.
            val pack = Iris.getCurrentPack().orElse(null) ?: return false
            val values = pack.shaderPackOptions?.optionValues ?: return false
            if (values !== checked) {
                cached = read(values)
                checked = values
            }
            cached
        } catch (error: Throwable) {
            broken = true
            LOBBY_LOGGER.warn("Shader pack depth of field check disabled", error)
            false
        }
    }

    private fun read(values: OptionValues): Boolean {
        val options = values.optionSet
        // Options the pack does not declare are ignored, even when listed here.
        if (SWITCHES.any { it in options.booleanOptions && values.getBooleanValueOrDefault(it) }) return true
        // For example, WORLD_BLUR "0" reads as off, while "1" or "2" reads as on.
        return CHOICES.any { (name, off) -> name in options.stringOptions && values.getStringValueOrDefault(name) != off }
    }
}
