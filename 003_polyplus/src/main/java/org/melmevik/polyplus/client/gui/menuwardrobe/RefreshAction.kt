/*
 * Captures the online flag and the load, view, key and status states as a no-argument callback
 * that runs refresh with them.
 */
package org.melmevik.polyplus.client.gui.menuwardrobe

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.melmevik.polyplus.client.cosmetics.CosmeticLoadProgress

private class RefreshAction(
    private val online: Boolean,
    private val loadState: MutableState<CosmeticLoadProgress.Snapshot?>,
    private val view: MutableState<WardrobeView>,
    private val refreshKey: MutableIntState,
    private val historyKey: MutableIntState,
    private val status: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        refresh(online, loadState, view, refreshKey, historyKey, status)
    }
}
