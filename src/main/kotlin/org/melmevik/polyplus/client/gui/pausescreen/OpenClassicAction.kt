/*
 * Wraps OneClientPauseScreen.openClassic() as a no-argument callback object.
 */
package org.melmevik.polyplus.client.gui.pausescreen

internal class OpenClassicAction(private val receiver: OneClientPauseScreen) : () -> Unit {
    override fun invoke() = receiver.openClassic()
}
