package org.melmevik.polyplus.client.gui.menuwardrobe

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.polyplus.client.gui.lobbyshell.CustomizeKit
import org.melmevik.polyplus.client.gui.wardrobe.AuraColorPopup
import org.melmevik.polyplus.client.gui.wardrobe.AuraSwatchRow
import org.melmevik.polyplus.client.gui.wardrobe.ForceCapesToggle

/**
 * The picker's decided shape for the selected cosmetic.
 */
private class PickerModel(
    val category: CosmeticCategory?,
    val fit: FitDimension?,
    val headline: String?,
    val note: String?,
    val target: PickerEntry?,
    val activeColor: Boolean,
    val aura: AuraChoice?,
    val forceToggle: Boolean,
    val onApply: () -> Unit,
)

/**
 * An aura colour choice: the current colour and its preview/commit callbacks.
 */
private class AuraChoice(
    val color: Int?,
    val active: Boolean,
    val onPreview: (Int?) -> Unit,
    val onCommit: (Int?) -> Unit,
)

/**
 * Footer of the picker: variant row, aura control, force-capes toggle and the
 * apply button. Renders nothing when none of them applies.
 */
@Composable
private fun PickerFooter(model: PickerModel) {
    val variantItem = model.variantItem()
    val action = model.applyAction()
    val aura = model.aura
    /**
     * Bail out before the Column so an empty footer never adds its top padding to the picker.
     */
    if (variantItem == null && aura == null && !model.forceToggle && action == null) return

    Column(
        modifier = Modifier.fillMaxWidth().padding(top = CustomizeKit.sectionGap),
        verticalArrangement = Arrangement.spacedBy(CustomizeKit.sectionGap),
    ) {
        if (variantItem != null) {
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                VariantChips(variantItem, model)
            }
        }
        if (aura != null) {
            AuraControl(aura)
        }
        if (model.forceToggle) {
            ForceCapesToggle()
        }
        val target = model.target
        // The label needs the target's name, so the button appears only when both an action and a
        // target exist.
        if (action != null && target != null) {
            val label = when (action) {
                ApplyAction.Equip -> "Equip ${target.name}"
                ApplyAction.Unequip -> "Unequip ${target.name}"
                ApplyAction.Equipped -> "Equipped"
            }
            // Only Equip gets the primary style; Equipped passes false to the flag after the size,
            // unlike the other two actions.
            TextButton(
                label,
                model.onApply,
                Modifier.fillMaxWidth(),
                if (action == ApplyAction.Equip) ControlStyle.Primary else ControlStyle.Secondary,
                ControlSize.Large,
                action != ApplyAction.Equipped,
                true,
            )
        }
    }
}

/**
 * Aura swatch row; the trailing swatch toggles the custom colour popup.
 */
@Composable
private fun AuraControl(aura: AuraChoice) {
    // Remembered per AuraControl, so the popup stays open across recompositions until toggled off
    // or dismissed.
    var customOpen by remember { mutableStateOf(false) }
    Box {
        AuraSwatchRow(aura.color, customOpen, { customOpen = !customOpen }, aura.onCommit)
        if (customOpen) {
            // The popup gets onPreview for in-progress colours as well as onCommit, and its
            // dismiss callback only closes it, never toggles.
            AuraColorPopup(aura.color, aura.onPreview, aura.onCommit, { customOpen = false })
        }
    }
}
