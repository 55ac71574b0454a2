/*
 * Binds the wardrobe's variant picks, selection, status and refresh key to toggle. The result is a
 * callback that takes only the chosen grid item, and each call acts on the current contents of
 * those shared holders.
 */
package org.melmevik.polyplus.client.gui.menuwardrobe

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlin.Pair
import org.melmevik.polyplus.client.gui.wardrobe.CosmeticUiItem
import org.melmevik.polyplus.client.network.http.responses.CosmeticGroupKey
import org.melmevik.polyplus.client.network.http.responses.CosmeticType

/** Runs `toggle` for a chosen grid item with the captured wardrobe state. */
internal class WardrobeToggleAction(
    private val variantPicks: SnapshotStateMap<CosmeticGroupKey, Int>,
    private val selected: MutableState<Pair<CosmeticType, CosmeticGroupKey>>,
    private val status: MutableState<String>,
    private val refreshKey: MutableIntState,
) : (CosmeticUiItem) -> Unit {
    /**
     * The item is passed last, after the captured state, to match toggle's parameter order.
     */
    override fun invoke(item: CosmeticUiItem) =
        toggle(variantPicks, selected, status, refreshKey, item)
}
