/*
 * Runs the commit callback that latestCommitHex holds at disposal, read then rather than when the
 * effect was created.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

/**
 * Runs the latest commit callback when the custom popover leaves composition.
 */
class AuraCustomPopoverDisposable(private val latestCommitHex: State<() -> Unit>) : DisposableEffectResult {
    override fun dispose() = latestCommitHex.value()
}
