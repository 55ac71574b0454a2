/*
 * Packages a call to wardrobeContentRetryLoad as a no-argument callback, passing it the
 * load-progress state held here.
 */
package org.melmevik.polyplus.client.gui.menuwardrobe

import androidx.compose.runtime.MutableState
import org.melmevik.polyplus.client.cosmetics.CosmeticLoadProgress

internal class WardrobeRetryLoadAction(
    private val loadState: MutableState<CosmeticLoadProgress.Snapshot>,
) : () -> Unit {
    override operator fun invoke() {
        wardrobeContentRetryLoad(loadState)
    }
}
