// Stand-in for Minecraft's chat box (host class, not rebuilt): how wide and tall the chat settings
// make it, in gui pixels, and the lines of the messages added to it.
package net.minecraft.client.gui.components

import kotlin.math.floor
import net.minecraft.client.gui.Font
import net.minecraft.network.chat.Component

class ChatComponent {
    /** The chat's lines, newest first, wrapped at the chat's default width. */
    val lines = ArrayList<String>()

    /** Adds a message to the chat (hashed name of 1.8.9's printChatMessage). */
    fun m_01836522(message: Component) = m_83194020(message, 0, 0, false)

    /** Wraps [message] into the chat's lines (hashed name of 1.8.9's setChatLine). */
    fun m_83194020(message: Component, lineId: Int, ticks: Int, refresh: Boolean) {
        lines.addAll(0, ComponentRenderUtils.m_07783905(message, getWidth(1.0), Font(), false, false).asReversed())
    }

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
