package org.melmevik.polyplus.client.gui

import net.minecraft.class_339
import net.minecraft.class_4264

import org.melmevik.polyplus.client.gui.pausescreen.PauseText
import org.melmevik.polyplus.client.utils.ClientPlatform
import org.melmevik.polyplus.mixin.client.access.AbstractWidgetAccessor
import org.melmevik.polyplus.mixin.client.access.TooltipAccessor

/**
 * Presses gui widgets without a real mouse click and reads their tooltips.
 * Presses run on the main thread ([ClientPlatform.runOnMain]).
 */
object WidgetPress {
    fun press(widget: class_339) {
        ClientPlatform.runOnMain {
            // Re-check when the press runs: an inactive or hidden widget must not fire.
            if (!widget.method_37303()) return@runOnMain
            // Pressable widgets are pressed directly; anything else has its centre clicked.
            if (widget is class_4264) {
                widget.method_25306()
                return@runOnMain
            }
            // Integer division rounds the centre down: x 10 and width 21 give 20.
            val x = widget.method_46426() + widget.method_25368() / 2
            val y = widget.method_46427() + widget.method_25364() / 2
            // A press and then a release at the same point with button 0 make one complete click.
            widget.method_25402(x.toDouble(), y.toDouble(), 0)
            widget.method_25406(x.toDouble(), y.toDouble(), 0)
        }
    }

    /** The widget's tooltip text, or null when it has none. */
    fun tooltip(widget: class_339): String? {
        // No tooltip set means no text, so null is returned.
        val presented = (widget as AbstractWidgetAccessor).`polyplus$tooltip`().method_56137() ?: return null
        return PauseText.of((presented as TooltipAccessor).`polyplus$message`())
    }
}
