/*
 * Callback that hands its load-progress snapshot state to retryLoad each time it is invoked.
 */
package org.melmevik.polyplus.client.gui.menuwardrobe

import androidx.compose.runtime.MutableState
import org.melmevik.polyplus.client.cosmetics.CosmeticLoadProgress

private class RetryLoadAction(
    private val loadState: MutableState<CosmeticLoadProgress.Snapshot?>,
) : () -> Unit {
    override fun invoke() {
        retryLoad(loadState)
    }
}
