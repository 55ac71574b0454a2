/*
 * Stateless callback object that toggles fullscreen each time it is invoked.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

import org.melmevik.polyplus.client.gui.toggleFullscreen

private object ProfileClusterToggleFullscreen : () -> Unit {
    override fun invoke() = toggleFullscreen()
}
