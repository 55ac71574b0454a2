/*
 * Compose disposal result that calls PauseEvergreenMedia.release() when its DisposableEffect is
 * disposed.
 */
package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.runtime.DisposableEffectResult

private class ReleaseOnDispose : DisposableEffectResult {
    override fun dispose() = PauseEvergreenMedia.release()
}
