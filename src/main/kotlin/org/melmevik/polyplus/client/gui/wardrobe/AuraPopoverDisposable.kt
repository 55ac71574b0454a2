/*
 * Runs the latest hex-commit callback when the disposable effect ends, reading it from state at
 * dispose time.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

internal class AuraPopoverDisposable(
    private val latestCommitHex: State<() -> Unit>,
) : DisposableEffectResult {
    override fun dispose() {
        latestCommitHex.value.invoke()
    }
}
