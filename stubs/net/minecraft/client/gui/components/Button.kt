// Stand-in for Minecraft's button (host class, not rebuilt): its id (legacy screens tell buttons
// apart by it), place, size, label and what a press does. It implements ButtonAccessor, as the game's
// class does once the mixin config's accessors are applied.
package net.minecraft.client.gui.components

import net.minecraft.network.chat.Component

open class Button(id: Int, x: Int, y: Int, width: Int, height: Int, message: String) :
    AbstractButton(width, height, Component.literal(message)), org.melmevik.polyplus.mixin.client.access.ButtonAccessor {
    /** Legacy (hashed) names of the id, x and y: the legacy screens use them as fields. */
    @JvmField
    val f_92999450 = id
    @JvmField
    var f_99054304 = x
    @JvmField
    var f_24716782 = y

    private var onPress: OnPress? = null

    override fun `polyplus$onPress`(): OnPress? = onPress

    override fun getX(): Int = f_99054304

    override fun getY(): Int = f_24716782

    override fun setPosition(x: Int, y: Int) {
        f_99054304 = x
        f_24716782 = y
    }

    /** What a click on an active button runs. */
    override fun onPress() {
        if (active) onPress?.onPress(this)
    }

    fun interface OnPress {
        fun onPress(button: Button)
    }

    class Builder(private val message: Component, private val onPress: OnPress) {
        private var x = 0
        private var y = 0
        private var width = DEFAULT_WIDTH
        private var height = DEFAULT_HEIGHT

        fun bounds(x: Int, y: Int, width: Int, height: Int): Builder = apply {
            this.x = x
            this.y = y
            this.width = width
            this.height = height
        }

        fun width(width: Int): Builder = apply { this.width = width }

        /** Intermediary names of [width] and [build]. */
        fun method_46432(width: Int): Builder = width(width)

        fun method_46431(): Button = build()

        fun build(): Button = Button(0, x, y, width, height, message.string).also { it.onPress = onPress; it.setMessage(message) }
    }

    companion object {
        const val DEFAULT_WIDTH = 150
        const val DEFAULT_HEIGHT = 20

        @JvmStatic
        fun builder(message: Component, onPress: OnPress): Builder = Builder(message, onPress)

        /** Intermediary name of [builder]. */
        @JvmStatic
        fun method_46430(message: Component, onPress: OnPress): Builder = builder(message, onPress)
    }
}
