/*
 * Binds the load-progress state to retryLoad, giving a no-argument callback.
 */
package org.melmevik.polyplus.client.gui.menuwardrobe

import androidx.compose.runtime.MutableState
import org.melmevik.polyplus.client.cosmetics.CosmeticLoadProgress

/** Retries the cosmetic load tracked by [loadState]. */
internal class WardrobeRetryLoadAction(private val loadState: MutableState<CosmeticLoadProgress.Snapshot>) : () -> Unit {
    /**
     * Passes the same state holder on each call, so retries see its latest snapshot.
     */
    override fun invoke() = retryLoad(loadState)
}
