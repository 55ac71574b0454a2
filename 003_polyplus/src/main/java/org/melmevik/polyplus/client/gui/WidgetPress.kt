package org.melmevik.polyplus.client.gui

import net.minecraft.class_11908
import net.minecraft.class_11907
import net.minecraft.class_11909
import net.minecraft.class_11910
import net.minecraft.class_339
import net.minecraft.class_4264
import org.lwjgl.glfw.GLFW
import org.melmevik.polyplus.client.gui.pausescreen.PauseText
import org.melmevik.polyplus.client.utils.ClientPlatform
import org.melmevik.polyplus.mixin.client.access.AbstractWidgetAccessor
import org.melmevik.polyplus.mixin.client.access.TooltipAccessor

/**
 * Presses widgets from the gamepad by handing them the same events the keyboard or mouse would, so the
 * widgets run their own handlers.
 */
object WidgetPress {
    /** Runs a widget's handler from the gamepad, on the main thread. */
    fun press(widget: class_339) {
        // The checks below run inside the deferred block too, so they see the widget as it is when
        // it runs.
        ClientPlatform.runOnMain {
            // Inactive widgets are left alone.
            if (!widget.method_37303()) return@runOnMain
            // These widgets get an Enter key event instead of a click and skip the click code.
            if (widget is class_4264) {
                val end = class_11908(GLFW.GLFW_KEY_ENTER, 0, 0)
                widget.method_25306(end as class_11907)
                return@runOnMain
            }
            // The click lands at the midpoint, using integer halves that round down.
            val x = widget.method_46426() + widget.method_25368() / 2
            val y = widget.method_46427() + widget.method_25364() / 2
            val click = class_11909(x.toDouble(), y.toDouble(), class_11910(0, 0))
            widget.method_25402(click, false)
            // Release at the same spot to finish the click.
            widget.method_25406(click)
        }
    }

    /** The widget's tooltip as text, or null if the widget has none. */
    fun tooltip(widget: class_339): String? {
        val holder = (widget as AbstractWidgetAccessor).`polyplus$tooltip`()
        // With nothing set, this returns null before any cast is attempted.
        val tooltip = holder.method_56137() ?: return null
        val text = (tooltip as TooltipAccessor).`polyplus$message`()
        return PauseText.of(text)
    }
}
