// Stand-in for Minecraft's widget tooltip holder (host class, not rebuilt): the tooltip a widget
// shows, or none.
package net.minecraft.client.gui.components

class WidgetTooltipHolder {
    private var tooltip: Tooltip? = null

    fun set(tooltip: Tooltip?) {
        this.tooltip = tooltip
    }

    fun get(): Tooltip? = tooltip

    /** Intermediary name of [get]. */
    fun method_56137(): Tooltip? = get()
}
