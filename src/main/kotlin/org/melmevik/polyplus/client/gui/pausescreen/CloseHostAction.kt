/*
 * Wraps receiver.closeHost() as a no-argument function object that can be passed as a callback.
 */
package org.melmevik.polyplus.client.gui.pausescreen

import org.melmevik.polyplus.client.gui.widgets.WidgetScope

private class CloseHostAction(private val receiver: WidgetScope) : () -> Unit {
    override fun invoke() = receiver.closeHost()
}
