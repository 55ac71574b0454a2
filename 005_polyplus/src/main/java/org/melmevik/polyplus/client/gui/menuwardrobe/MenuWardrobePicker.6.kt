/*
 * Builds the footer under a wardrobe picker from a PickerModel. It can show a variant selector
 * with colour squares, a custom colours panel, an aura control and an apply button, and each
 * appears only when the model supplies its data. Custom colour state comes from the selected item,
 * or from the target when nothing is selected. Colour-saving flags relabel and disable the equip
 * button so it cannot be used while a save is pending.
 */
package org.melmevik.polyplus.client.gui.menuwardrobe

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.melmevik.design.ui.components.ControlSize
import org.melmevik.design.ui.components.ControlStyle
import org.melmevik.design.ui.components.TextButton
import org.melmevik.polyplus.client.gui.lobbyshell.CustomizeKit
import org.melmevik.polyplus.client.gui.wardrobe.CustomColoursPanel
import org.melmevik.polyplus.client.gui.wardrobe.coloursSaving
import org.melmevik.polyplus.client.gui.wardrobe.customPieces
import org.melmevik.polyplus.client.gui.wardrobe.rememberCustomColours

@Composable
private fun PickerFooter(model: PickerModel) {
    val variantItem = model.variantItem()
    val action = model.applyAction()
    val aura = model.aura
    // Colours are edited for the selected entry, falling back to the target
    val colourItem = (model.selected ?: model.target)?.item
    val colourVariant = colourItem?.let { model.variantOf(it) }
    // With no selected or target item, this receives null pieces and false ownership.
    val custom = rememberCustomColours(
        colourItem?.let { customPieces(it, colourVariant) },
        colourItem?.owned ?: false,
    )
    // Nothing to show in the footer
    if (variantItem == null && custom == null && aura == null && action == null) return

    val targetItem = model.target?.item
    // A null custom counts as not saving, because null == true is false.
    val coloursBusy = (variantItem?.let(::coloursSaving) ?: false) || custom?.saving == true
    // Only Equip can be busy, and this checks the target item's save, which may differ from the
    // colour item.
    val equipBusy = action == ApplyAction.Equip && targetItem != null && coloursSaving(targetItem)

    Column(
        modifier = Modifier.fillMaxWidth().padding(top = CustomizeKit.sectionGap),
        verticalArrangement = Arrangement.spacedBy(CustomizeKit.sectionGap),
    ) {
        // The wrapping row appears if either piece exists, so a lone selector still gets it.
        if (variantItem != null || custom != null) {
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                if (variantItem != null) {
                    VariantSelector(item = variantItem, model = model)
                }
                if (custom != null) {
                    PickedColourSquares(custom = custom, busy = coloursBusy, onStatus = model.onStatus)
                }
            }
        }
        if (custom != null) {
            CustomColoursPanel(custom, model.onStatus)
        }
        if (aura != null) {
            AuraControl(aura)
        }
        val target = model.target
        // Both values are required because every label reads target.name.
        if (action != null && target != null) {
            // For example, Equip on a target named Hat gives "Equip Hat". While that target's
            // colours save, it shows "Saving colors..." and is disabled, and Equipped is never
            // enabled.
            TextButton(
                when (action) {
                    ApplyAction.Equip -> if (equipBusy) "Saving colors..." else "Equip ${target.name}"
                    ApplyAction.Unequip -> "Unequip ${target.name}"
                    ApplyAction.Equipped -> "Equipped"
                },
                model.onApply,
                Modifier.fillMaxWidth(),
                if (action == ApplyAction.Equip) ControlStyle.Primary else ControlStyle.Secondary,
                ControlSize.Large,
                action != ApplyAction.Equipped && !equipBusy,
                true,
            )
        }
    }
}
