/*
 * Wraps a refresh call in a no-argument function object, so it can be passed as a callback.
 */
package org.melmevik.polyplus.client.gui.menuwardrobe

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.melmevik.polyplus.client.cosmetics.CosmeticLoadProgress

/** Runs `refresh` with the captured wardrobe state. */
internal class WardrobeRefreshAction(
    private val online: Boolean,
    private val view: WardrobeView,
    private val loadState: MutableState<CosmeticLoadProgress.Snapshot>,
    private val refreshKey: MutableIntState,
    private val historyKey: MutableIntState,
    private val status: MutableState<String>,
) : () -> Unit {
    /**
     * The mutable state holders are passed by reference, so refresh reads and writes their current
     * values. online stays fixed at the value it had at construction.
     */
    override fun invoke() = refresh(online, view, loadState, refreshKey, historyKey, status)
}
