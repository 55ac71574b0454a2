// Stand-in for Minecraft's widget base (host class, not rebuilt): place, size, label, tooltip and
// whether it takes clicks.
package net.minecraft.client.gui.components

import net.minecraft.client.gui.components.events.GuiEventListener
import net.minecraft.network.chat.Component

abstract class AbstractWidget(private var width: Int, val height: Int, private var message: Component) : GuiEventListener {
    @JvmField
    var active = true

    private var tooltip: Tooltip? = null

    abstract fun getX(): Int

    abstract fun getY(): Int

    abstract fun setPosition(x: Int, y: Int)

    fun setX(x: Int) = setPosition(x, getY())

    fun setY(y: Int) = setPosition(getX(), y)

    fun getWidth(): Int = width

    fun setWidth(width: Int) {
        this.width = width
    }

    open fun getMessage(): Component = message

    open fun setMessage(message: Component) {
        this.message = message
    }

    fun getTooltip(): Tooltip? = tooltip

    fun setTooltip(tooltip: Tooltip?) {
        this.tooltip = tooltip
    }
}
