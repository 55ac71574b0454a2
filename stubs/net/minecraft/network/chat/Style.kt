// Stand-in for Minecraft's text style (host class, not rebuilt): what clicking the text does.
package net.minecraft.network.chat

class Style(private val clickEvent: ClickEvent? = null) {
    fun getClickEvent(): ClickEvent? = clickEvent

    /** Intermediary name of [getClickEvent]. */
    fun method_10970(): ClickEvent? = getClickEvent()

    companion object {
        @JvmField val EMPTY = Style()
    }
}
