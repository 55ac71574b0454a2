/*
 * Holds the wardrobe menu's view, picker, selection, cape, hover and wheel-slot states and exposes
 * them as a no-argument callback that runs closePanels on them.
 */
package org.melmevik.polyplus.client.gui.menuwardrobe

import androidx.compose.runtime.MutableState
import org.melmevik.polyplus.client.cosmetics.MojangCape
import org.melmevik.polyplus.client.gui.wardrobe.WardrobeSelection
import org.melmevik.polyplus.client.network.http.responses.CosmeticType

private class ClosePanelsAction2(
    private val view: MutableState<WardrobeView>,
    private val pickerType: MutableState<CosmeticType?>,
    private val selected: MutableState<Pair<CosmeticType, Int>?>,
    private val selectedCape: MutableState<MojangCape?>,
    private val hovered: MutableState<PickerEntry?>,
    private val selection: MutableState<WardrobeSelection>,
    private val wheelSlot: MutableState<Int?>,
) : () -> Unit {
    /**
     * Each call forwards the very same state holders, so whatever closePanels changes is seen by
     * the composables observing them.
     */
    override fun invoke() {
        closePanels(view, pickerType, selected, selectedCape, hovered, selection, wheelSlot)
    }
}
