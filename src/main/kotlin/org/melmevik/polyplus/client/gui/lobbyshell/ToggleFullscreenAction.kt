/*
 * Delegates to toggleFullscreen; being a stateless object, one shared instance serves every
 * caller.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

import org.melmevik.polyplus.client.gui.toggleFullscreen

/** Toggles fullscreen. */
internal object ToggleFullscreenAction : () -> Unit {

    override fun invoke() = toggleFullscreen()
}
