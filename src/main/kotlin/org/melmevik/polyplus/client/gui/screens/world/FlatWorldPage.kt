package org.melmevik.polyplus.client.gui.screens.world

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.melmevik.design.ui.components.ControlSize
import org.melmevik.design.ui.components.ControlStyle
import org.melmevik.design.ui.components.Divider
import org.melmevik.design.ui.components.IconButton
import org.melmevik.design.ui.components.Text
import org.melmevik.design.ui.components.TextButton
import org.melmevik.design.ui.components.TextField
import org.melmevik.design.ui.theme.PolyTheme
import org.melmevik.oneconfig.internal.ui.components.item.ItemIcon
import org.melmevik.polyplus.client.gui.lobbyshell.PanelHint
import org.melmevik.polyplus.client.gui.lobbyshell.PanelPageColumn
import org.melmevik.polyplus.client.gui.lobbyshell.card

/**
 * Presets are laid out in rows of three cards in the preset grid.
 */
private const val PRESET_COLUMNS = 3
/**
 * Passed as maxLength to the code field, so typed or pasted codes are capped at this many
 * characters.
 */
private const val MAX_CODE = 1230

/**
 * The body of the flat world page: the layer stack at the top, the preset cards, and the preset code
 * for sharing or importing layers. Drives one shared [FlatWorldDraft]; the cancel / vanilla / done
 * buttons sit in a footer below the page column.
 */
@Composable
internal fun FlatWorldContent(draft: FlatWorldDraft) {
    WorldContentColumn {
        // Weight 1 gives the page column all the height the footer row does not use, so the footer
        // stays below the scrolling content.
        PanelPageColumn(modifier = Modifier.weight(1f)) {
            LayersBlock(draft)
            SectionSpace()
            WorldBlock(title = "Presets", description = "Picking one replaces your layers and biome.") {
                // A card shows as selected only when its code equals the draft's current code
                // exactly. The click lambda is remembered per draft and preset so it stays the
                // same object across recompositions.
                ChoiceGrid(draft.presets, columns = PRESET_COLUMNS) { preset ->
                    ChoiceCard(
                        title = preset.name,
                        subtitle = preset.biome,
                        selected = preset.code == draft.code,
                        onClick = remember(draft, preset) { { draft.usePreset(preset.code) } },
                        modifier = Modifier.fillMaxSize(),
                    ) {
                        ItemIcon(preset.item, Modifier.size(34.dp))
                    }
                }
            }
            SectionSpace()
            CodeBlock(draft)
        }
        // Footer buttons sit below the page column.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each footer action is a remembered method reference on the draft, so the buttons
            // keep stable callbacks until the draft itself changes.
            TextButton("Cancel", onClick = remember(draft) { draft::cancel }, style = ControlStyle.Ghost, size = ControlSize.Large)
            TextButton("Use vanilla screen", onClick = remember(draft) { draft::useVanilla }, style = ControlStyle.Ghost, size = ControlSize.Large)
            // The weighted spacer takes the free width, which pushes Done to the right edge while
            // Cancel and vanilla stay on the left.
            Spacer(modifier = Modifier.weight(1f))
            TextButton("Done", onClick = remember(draft) { draft::done }, style = ControlStyle.Primary, size = ControlSize.Large)
        }
    }
}

/**
 * Shows the draft's layers as one card of rows, or a hint when nothing is left.
 */
@Composable
private fun LayersBlock(draft: FlatWorldDraft) {
    val layers = draft.layers
    WorldBlock(title = "Layers", description = "Listed from top to bottom. Biome: ${draft.biome}.") {
        // An empty list gets a hint instead of an empty card, so the user can still recover
        // through the presets below.
        if (layers.isEmpty()) {
            PanelHint("No layers left. Pick a preset to start again.")
        } else {
            Column(
                modifier = Modifier.fillMaxWidth().card(WorldKit.CardRadius).padding(4.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // A divider is drawn before every row except the first, so dividers only ever sit
                // between two layers.
                layers.forEachIndexed { index, layer ->
                    if (index > 0) Divider(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp))
                    // A single layer gets no place label because it is both top and bottom. With
                    // three layers, index 0 is "Top layer", index 2 is "Bottom layer" and index 1
                    // has no label. The remove callback is keyed on the index, so it removes by
                    // position.
                    LayerRow(
                        layer = layer,
                        place = if (layers.size == 1) null else when (index) {
                            0 -> "Top layer"
                            layers.size - 1 -> "Bottom layer"
                            else -> null
                        },
                        onRemove = remember(draft, index) { { draft.removeLayer(index) } },
                    )
                }
            }
        }
    }
}

/**
 * One layer row: icon, name, a height and place line, and a remove button.
 */
@Composable
private fun LayerRow(layer: FlatLayer, place: String?, onRemove: () -> Unit) {
    val theme = PolyTheme.current
    // Picks singular or plural, so a height of 1 gives "1 block" and 5 gives "5 blocks".
    val height = if (layer.height == 1) "1 block" else "${layer.height} blocks"
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ItemIcon(layer.item, Modifier.size(32.dp))
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // The name is kept to one ellipsized line so a long name cannot push the remove button
            // out of the row.
            Text(
                text = layer.name,
                color = theme.textColor,
                style = theme.typography.bodyMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
            )
            // listOfNotNull drops a null place. For example, a top layer reads "3 blocks  ·  Top
            // layer", while a middle layer reads just "3 blocks".
            Text(
                text = listOfNotNull(height, place).joinToString("  ·  "),
                color = theme.textColorSecondary,
                style = theme.typography.small,
            )
        }
        IconButton(
            icon = "assets/polyplus/mainmenu/trash-01.svg",
            tooltip = "Remove ${layer.name}",
            onClick = onRemove,
            tint = theme.textColorSecondary,
            size = 28.dp,
            iconSize = 16.dp,
        )
    }
}

@Composable
private fun CodeBlock(draft: FlatWorldDraft) {
    // The draft's code is read here as the key for the field state below.
    val code = draft.code
    // The field is seeded from the draft's code and reset when that code changes; typing stays local
    // until the code is applied.
    var text by remember(code) { mutableStateOf(draft.code) }
    // Trimming first means stray spaces from a paste neither enable the button nor reach the
    // draft.
    val trimmed = text.trim()
    // The code is usable only when more than one character is left after trimming and it differs
    // from the current code. Re-pasting the current code leaves the button disabled.
    val usable = trimmed.length > 1 && trimmed != draft.code
    // The usable check runs again inside the lambda because submitting from the field is not gated
    // by the button's enabled flag.
    val apply = remember(usable, trimmed, draft) {
        { if (usable) draft.usePreset(trimmed) }
    }
    WorldBlock(title = "Preset code", description = "Copy this to share your layers, or paste a code to use it.") {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Edits change only the local text until apply runs.
            TextField(
                value = text,
                onValueChange = remember(text) { { value: String -> text = value } },
                modifier = Modifier.weight(1f),
                maxLength = MAX_CODE,
                onSubmit = apply,
            )
            TextButton("Use code", onClick = apply, enabled = usable)
        }
    }
}
