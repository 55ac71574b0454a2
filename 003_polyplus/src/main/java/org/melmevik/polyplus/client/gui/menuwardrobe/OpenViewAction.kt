/*
 * Binds the wardrobe menu states to a callback that receives a WardrobeView and forwards it, with
 * all seven states, to openView.
 */
package org.melmevik.polyplus.client.gui.menuwardrobe

import androidx.compose.runtime.MutableState
import org.melmevik.polyplus.client.cosmetics.MojangCape
import org.melmevik.polyplus.client.gui.wardrobe.WardrobeSelection
import org.melmevik.polyplus.client.network.http.responses.CosmeticType

private class OpenViewAction(
    private val view: MutableState<WardrobeView>,
    private val pickerType: MutableState<CosmeticType?>,
    private val selected: MutableState<Pair<CosmeticType, Int>?>,
    private val selectedCape: MutableState<MojangCape?>,
    private val hovered: MutableState<PickerEntry?>,
    private val selection: MutableState<WardrobeSelection>,
    private val wheelSlot: MutableState<Int?>,
) : (WardrobeView) -> Unit {
    /**
     * The requested view is the final argument, separate from the view state holder passed first,
     * so openView gets both the holder and the target value.
     */
    override fun invoke(wardrobeView: WardrobeView) {
        openView(view, pickerType, selected, selectedCape, hovered, selection, wheelSlot, wardrobeView)
    }
}
