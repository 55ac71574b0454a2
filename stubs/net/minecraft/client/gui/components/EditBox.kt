// Stand-in for Minecraft's text field (host class, not rebuilt): its text, limited in length, the
// hint shown while it is empty, and who hears each change. The window shows the text as it changes.
package net.minecraft.client.gui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.function.Consumer
import net.minecraft.client.gui.Font
import net.minecraft.network.chat.Component

class EditBox(private val font: Font, private var x: Int, private var y: Int, width: Int, height: Int, message: Component) :
    AbstractWidget(width, height, message) {
    private var text by mutableStateOf("")
    private var maxLength = 32
    private var hint: Component? = null
    private var responder: Consumer<String>? = null

    override fun getX(): Int = x

    override fun getY(): Int = y

    override fun setPosition(x: Int, y: Int) {
        this.x = x
        this.y = y
    }

    fun getValue(): String = text

    /** The text, read as a property as the Kotlin callers do. */
    @get:JvmName("valueText")
    val value: String get() = text

    /** Sets the text, cut to the maximum length, and tells the responder when it changed. */
    fun setValue(text: String) {
        val next = text.take(maxLength)
        if (next == this.text) return
        this.text = next
        responder?.accept(next)
    }

    fun setMaxLength(length: Int) {
        maxLength = length
        if (text.length > length) setValue(text)
    }

    fun setHint(hint: Component) {
        this.hint = hint
    }

    /** The hint, for the window to show while the box is empty. */
    internal fun hint(): Component? = hint

    fun setResponder(responder: Consumer<String>) {
        this.responder = responder
    }
}
