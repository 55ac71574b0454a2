/*
 * Renders a single selectable tile of the menu wardrobe picker. One hover state is shared by
 * `hoverable` and `selectableRow`, so the row's hover feedback matches the hovered flag that
 * drives both the try-on call and art animation. Gaining focus calls `onFocus`. Equipped entries
 * get an accent ring (only while unselected) and a corner check mark.
 */
package org.melmevik.polyplus.client.gui.menuwardrobe

import androidx.compose.foundation.border
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.melmevik.design.ui.components.ItemSelectionStyle
import org.melmevik.design.ui.components.SelectionDefaults
import org.melmevik.design.ui.components.SurfaceKind
import org.melmevik.design.ui.components.Text
import org.melmevik.design.ui.components.rememberHoverState
import org.melmevik.design.ui.components.selectableRow
import org.melmevik.design.ui.components.themedSurface
import org.melmevik.design.ui.theme.PolyTheme

// Draws one wardrobe entry with its hover state, selection, art, equipped mark and name.
@Composable
private fun PickerTile(
    entry: PickerEntry,
    model: PickerModel,
    selected: Boolean,
    onFocus: () -> Unit,
    onClick: () -> Unit,
) {
    val hover = rememberHoverState()
    // Receives the live hovered flag and the model's `onHover` callback, so each hover change
    // reaches the model through recomposition.
    TryOnWhileHovered(entry, hover.hovered, model.onHover)
    val theme = PolyTheme.current
    val tileShape = PolyTheme.shape(TileRadius)
    // an equipped tile that isn't selected gets a ring in the accent colour
    val equippedRing = if (entry.equipped && !selected) {
        // Uses the same `tileShape` as the selection highlight, so the ring and the selected
        // outline trace the same rounded corners.
        Modifier.border(1.5.dp, PolyTheme.accent, tileShape)
    } else {
        Modifier
    }
    // Modifier order matters: the ring wraps everything, and `padding` comes last so the 6dp inset
    // sits inside both the ring and the selection background. Keying `remember` on `onFocus` keeps
    // the focus lambda stable until the callback changes. Losing focus does nothing.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .then(equippedRing)
            .hoverable(hover.interactionSource)
            .onFocusChanged(remember(onFocus) { { state: FocusState -> if (state.isFocused) onFocus() } })
            .selectableRow(
                selected = selected,
                onClick = onClick,
                name = entry.name,
                shape = tileShape,
                style = ItemSelectionStyle.Accent,
                interactionSource = hover.interactionSource,
            )
            .padding(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // animate the art while the tile is hovered or selected
        val animate = hover.hovered ||
            selected
        // `aspectRatio(1f)` makes the art area square, with its height equal to the tile's width.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
                .themedSurface(SurfaceKind.Field, PolyTheme.shape(8.dp), border = false),
            contentAlignment = Alignment.TopStart,
        ) {
            EntryArt(entry, model, animate, Modifier.fillMaxSize().padding(6.dp))
            // Drawn after the art inside the `Box`, so it overlays it. It shows for every equipped
            // entry, so a selected equipped tile loses its ring but keeps this mark.
            if (entry.equipped) EquippedCheck(Modifier.align(Alignment.TopEnd).padding(4.dp))
        }
        // Uses the same `Accent` selection style as the row, so the name's colour tracks
        // selection. Long names stay on one line and end in an ellipsis.
        Text(
            text = entry.name,
            modifier = Modifier.fillMaxWidth(),
            color = SelectionDefaults.itemContentColor(selected, ItemSelectionStyle.Accent),
            style = theme.typography.small.copy(fontWeight = FontWeight.Medium),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            textAlign = TextAlign.Center,
        )
    }
}
