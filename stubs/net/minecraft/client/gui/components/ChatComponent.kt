// Stand-in for Minecraft's chat box (host class, not rebuilt): how wide and tall the chat settings
// make it, in gui pixels.
package net.minecraft.client.gui.components

import kotlin.math.floor

class ChatComponent {
    companion object {
        @JvmStatic
        fun getWidth(setting: Double): Int = floor(setting * 280.0 + 40.0).toInt()

        @JvmStatic
        fun getHeight(setting: Double): Int = floor(setting * 160.0 + 20.0).toInt()

        /** Hashed (1.8.9) names of [getHeight] and [getWidth]. */
        @JvmStatic
        fun m_58267544(setting: Float): Int = getHeight(setting.toDouble())

        @JvmStatic
        fun m_36950039(setting: Float): Int = getWidth(setting.toDouble())
    }
}
