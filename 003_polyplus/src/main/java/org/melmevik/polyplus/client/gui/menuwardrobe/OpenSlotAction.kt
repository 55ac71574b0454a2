/*
 * Turns a set of wardrobe menu states into a callback taking a CosmeticType; each invocation
 * forwards the states plus that type to openSlot.
 */
package org.melmevik.polyplus.client.gui.menuwardrobe

import androidx.compose.runtime.MutableState
import org.melmevik.polyplus.client.cosmetics.MojangCape
import org.melmevik.polyplus.client.gui.wardrobe.WardrobeSelection
import org.melmevik.polyplus.client.network.http.responses.CosmeticType

private class OpenSlotAction(
    private val pickerType: MutableState<CosmeticType?>,
    private val view: MutableState<WardrobeView>,
    private val selected: MutableState<Pair<CosmeticType, Int>?>,
    private val selectedCape: MutableState<MojangCape?>,
    private val hovered: MutableState<PickerEntry?>,
    private val selection: MutableState<WardrobeSelection>,
    private val wheelSlot: MutableState<Int?>,
) : (CosmeticType) -> Unit {
    /**
     * The cosmetic type goes last, after the seven states, and pickerType comes before view here,
     * in the same order as the constructor.
     */
    override fun invoke(cosmeticType: CosmeticType) {
        openSlot(pickerType, view, selected, selectedCape, hovered, selection, wheelSlot, cosmeticType)
    }
}
