// Stand-in for Minecraft's chat box (host class, not rebuilt): how wide and tall the chat settings
// make it, in gui pixels, and the lines of the messages added to it, newest first, which the HUD draws
// at its bottom left for 10 seconds each. Adding a message runs MixinChatComponent's head hook (e4mc's
// address, seen by E4mcCompat), then splits it as GuiMessage does (MixinGuiMessage's hook on the split).
package net.minecraft.client.gui.components

import kotlin.math.floor
import net.fabricmc.loader.impl.launch.knot.MixinHandlers
import net.minecraft.client.GuiMessage
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.network.chat.Component
import org.melmevik.polyplus.mixin.client.MixinChatComponent
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

class ChatComponent {
    /** One line of the chat and the client tick it was added at (the game's GuiMessage.Line). */
    class Line(val addedTime: Long, val text: String)

    /** The chat's lines, newest first, wrapped at the chat's default width. */
    val lines = ArrayList<Line>()

    fun addMessage(message: Component) = m_01836522(message)

    /** Adds a message to the chat (hashed name of 1.8.9's printChatMessage, which holds [addMessage]'s body). */
    fun m_01836522(message: Component) {
        MixinHandlers.call(MixinChatComponent(), "polyplus\$observeE4mcLink", message, CallbackInfo("m_01836522", false))
        add(GuiMessage(message).splitLines(Font(), getWidth(1.0)))
    }

    /** Wraps [message] into the chat's lines (hashed name of 1.8.9's setChatLine). */
    fun m_83194020(message: Component, lineId: Int, ticks: Int, refresh: Boolean) =
        add(ComponentRenderUtils.m_07783905(message, getWidth(1.0), Font(), false, false))

    private fun add(split: List<String>) {
        val now = Minecraft.getInstance().ticks
        for (text in split) lines.add(0, Line(now, text))
        while (lines.size > MAX_LINES) lines.removeLast()
    }

    /** Draws the lines of the last 10 seconds, as many as the chat's height holds, on a dark back, the newest 40 gui pixels over the bottom. */
    fun render(graphics: GuiGraphicsExtractor, font: Font) {
        val now = Minecraft.getInstance().ticks
        val bottom = graphics.guiHeight() - 40
        lines.take(getHeight(1.0) / LINE_HEIGHT).takeWhile { now - it.addedTime < SHOWN_TICKS }.forEachIndexed { i, line ->
            val y = bottom - i * LINE_HEIGHT
            graphics.fill(0, y - LINE_HEIGHT, getWidth(1.0) + 8, y, 0x80000000.toInt())
            graphics.text(font, line.text, 4, y - 8, -1)
        }
    }

    companion object {
        private const val MAX_LINES = 100
        private const val LINE_HEIGHT = 9
        private const val SHOWN_TICKS = 200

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
