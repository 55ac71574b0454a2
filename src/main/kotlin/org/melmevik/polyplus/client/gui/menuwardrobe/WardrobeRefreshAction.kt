/*
 * Bundles the arguments for wardrobeContentRefresh into a no-argument callback, so the refresh can
 * run later with everything it needs captured.
 */
package org.melmevik.polyplus.client.gui.menuwardrobe

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.melmevik.polyplus.client.cosmetics.CosmeticLoadProgress

/**
 * The online flag and view are fixed when this object is built, so a changed value needs a new
 * instance, while the state holders are shared references.
 */
internal class WardrobeRefreshAction(
    private val online: Boolean,
    private val view: WardrobeView,
    private val loadState: MutableState<CosmeticLoadProgress.Snapshot>,
    private val refreshKey: MutableIntState,
    private val historyKey: MutableIntState,
    private val status: MutableState<String?>,
) : () -> Unit {
    override operator fun invoke() {
        wardrobeContentRefresh(
            online,
            view,
            loadState,
            refreshKey,
            historyKey,
            status,
        )
    }
}
