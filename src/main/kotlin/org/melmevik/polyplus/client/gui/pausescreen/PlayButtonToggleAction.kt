/*
 * Singleton callback that sends MediaCommand.Toggle through PauseEvergreenMedia.toggle.
 */
package org.melmevik.polyplus.client.gui.pausescreen

internal data object PlayButtonToggleAction : () -> Unit {
    override fun invoke() = PauseEvergreenMedia.toggle()
}
