package org.melmevik.polyplus.client.party

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.lwjgl.openal.ALC11
import org.lwjgl.openal.ALUtil
import org.lwjgl.openal.EnumerateAllExt

internal object OpenAlDevices {
    private val LOGGER: Logger = LogManager.getLogger()

    /** The capture devices OpenAL can open. */
    fun inputs(): List<String> = list(capture = true)

    /** The playback devices OpenAL can open. */
    fun outputs(): List<String> = list(capture = false)

    private fun list(capture: Boolean): List<String> = try {
        // Playback uses the all-devices extension so every output is listed, not only the default.
        val mode = if (capture) ALC11.ALC_CAPTURE_DEVICE_SPECIFIER else EnumerateAllExt.ALC_ALL_DEVICES_SPECIFIER
        // A NULL device asks for the list of all devices.
        ALUtil.getStringList(0L, mode) ?: emptyList()
    } catch (throwable: Throwable) {
        // A failure yields an empty list, which makes capture fall back to the default device.
        LOGGER.debug("Could not list OpenAL devices", throwable)
        emptyList()
    }
}
