package org.melmevik.polyplus.client.gui.menuwardrobe

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.ItemSelectionStyle
import org.melmevik.oneconfig.api.ui.v1.components.SelectionDefaults
import org.melmevik.oneconfig.api.ui.v1.components.SurfaceKind
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.rememberHoverState
import org.melmevik.oneconfig.api.ui.v1.components.selectableRow
import org.melmevik.oneconfig.api.ui.v1.components.themedSurface
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme

/** Corner radius of a picker tile's outline and selection shape. */
private val TileRadius = 0.dp

/**
 * One picker choice: the entry's art on a square field surface (with a check when equipped) above its
 * name. Hovering tries the entry on through [PickerModel.onHover]; an equipped but unselected tile gets an
 * accent outline.
 */
@Composable
private fun PickerTile(entry: PickerEntry, model: PickerModel, selected: Boolean, onClick: () -> Unit) {
    val hover = rememberHoverState()
    // The same interaction source feeds hoverable and selectableRow, so the try-on and the row's
    // hover styling follow one hover state.
    TryOnWhileHovered(entry, hover.hovered, model.onHover)
    val theme = OneConfigTheme.current
    val shape = OneConfigTheme.shape(TileRadius)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (entry.equipped && !selected) Modifier.border(1.5.dp, OneConfigTheme.accent, shape) else Modifier)
            .hoverable(hover.interactionSource)
            .selectableRow(
                selected,
                onClick,
                entry.name,
                shape,
                style = ItemSelectionStyle.Accent,
                interactionSource = hover.interactionSource,
            )
            .padding(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // aspectRatio after fillMaxWidth makes the art field a square as wide as the tile.
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
                .themedSurface(SurfaceKind.Field, OneConfigTheme.shape(8.dp), interactive = false),
        ) {
            EntryArt(entry, model, Modifier.fillMaxSize().padding(6.dp))
            // Declared after the art, so the Box draws the marker on top of it.
            if (entry.equipped) {
                EquippedCheck(Modifier.align(Alignment.TopEnd).padding(4.dp))
            }
        }
        // Held to one unwrapped line with an ellipsis, so a long name never makes one tile taller
        // than the others.
        Text(
            entry.name,
            Modifier.fillMaxWidth(),
            color = SelectionDefaults.itemContentColor(selected, ItemSelectionStyle.Accent),
            style = theme.typography.small.copy(fontWeight = FontWeight.Medium),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            textAlign = TextAlign.Center,
        )
    }
}

/** Reports hover changes of [entry] to [onHover]. */
@Composable
private fun TryOnWhileHovered(
    entry: PickerEntry,
    hovered: Boolean,
    onHover: (PickerEntry, Boolean) -> Unit,
) {
    // Keyed only on hovered, so it also runs on first composition and reports the entry as not
    // hovered. A new entry or callback arriving while the hover state stays the same is not
    // reported.
    LaunchedEffect(hovered) { onHover(entry, hovered) }
}

@Composable
private fun EntryArt(entry: PickerEntry, model: PickerModel, modifier: Modifier) {
    val mesh = entry.mesh
    // Order matters: a mesh wins over any texture, and the avatar handle must be matched before
    // the general texture branch, or it would be passed to Image as a texture.
    when {
        mesh != null -> WardrobeItemViewer(mesh, model.viewerGating, modifier, zoom = entry.zoom)
        entry.texture == ModelEditorCosmeticsModel.AVATAR_HANDLE -> AvatarPortrait(modifier, contain = true)
        entry.texture != null -> Image(entry.texture, modifier, contentScale = ContentScale.Fit)
        // The item itself is its art: banners (and any flat item) render as one.
        else -> InventoryItem(entry.item, modifier)
    }
}

/** The equipped marker: a small solid green dot at the tile's top-end corner. */
@Composable
private fun EquippedCheck(modifier: Modifier) {
    Box(modifier.size(14.dp).clip(CircleShape).background(Color(0xFF1DB954)))
}
