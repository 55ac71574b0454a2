/*
 * A reusable no-argument function object whose invocation toggles fullscreen by calling
 * toggleFullscreen.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

import org.melmevik.polyplus.client.gui.toggleFullscreen

internal object LobbyChromeProfileClusterToggleFullscreen : () -> Unit {
    override fun invoke() {
        toggleFullscreen()
    }
}
