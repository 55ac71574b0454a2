/*
 * Dispose hook that does nothing when its effect leaves composition or restarts.
 */
package org.melmevik.polyplus.client.gui.screens.packs

import androidx.compose.runtime.DisposableEffectResult

private class PackBodyDisposeEffect : DisposableEffectResult {
    override fun dispose() {}
}
