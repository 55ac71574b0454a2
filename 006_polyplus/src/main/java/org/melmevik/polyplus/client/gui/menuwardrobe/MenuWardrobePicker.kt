package org.melmevik.polyplus.client.gui.menuwardrobe

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.ControlIndication
import org.melmevik.oneconfig.api.ui.v1.components.IconButton
import org.melmevik.oneconfig.api.ui.v1.components.IconButtonStyle
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.cosmetics.MojangCape
import org.melmevik.polyplus.client.gui.wardrobe.CosmeticUiItem
import org.melmevik.polyplus.client.network.http.responses.CosmeticType

private const val GRID_COLUMNS = 3
private const val DOUBLE_CLICK_MS = 400L

private val TileGap = 8.dp
private val TileRadius = 12.dp
val OutlineOnHover: ControlIndication = ControlIndication(0f, outlineOnHover = true)

private fun filtersFor(type: CosmeticType): List<PickerFilter> =
    if (type == CosmeticType.Cape) listOf(PickerFilter.All, PickerFilter.PolyPlus, PickerFilter.Minecraft)
    else listOf(PickerFilter.All, PickerFilter.Equipped)

private fun PickerEntry.matches(filter: PickerFilter, query: String): Boolean {
    val typePass = when (filter) {
        PickerFilter.All -> true
        PickerFilter.Equipped -> equipped
        PickerFilter.PolyPlus -> item != null
        PickerFilter.Minecraft -> cape != null
    }
    if (!typePass) return false
    // A blank query matches every entry; otherwise the trimmed query is matched
    // case-insensitively.
    return query.isBlank() || name.contains(query.trim(), ignoreCase = true)
}

private fun PickerModel.applyAction(): ApplyAction? {
    target ?: return null
    return when {
        // With no target there is no action. Unequipping with nothing selected reports Equipped
        // instead of Unequip.
        unequips && selected == null -> ApplyAction.Equipped
        unequips -> ApplyAction.Unequip
        else -> ApplyAction.Equip
    }
}

/** The item of the selection (or else the target), if it has variants. */
private fun PickerModel.variantItem(): CosmeticUiItem? =
    (selected ?: target)?.item?.takeIf { it.hasVariants }

/** Renders either a PolyPlus [CosmeticUiItem] or a Mojang [MojangCape]. */
@Composable
private fun EntryArt(entry: PickerEntry, model: PickerModel, modifier: Modifier) {
    val item = entry.item
    val cape = entry.cape
    // The item wins when both are set; an entry with neither draws nothing.
    when {
        item != null -> CosmeticArt(item, model.variantOf(item), modifier)
        cape != null -> MojangCapeArt(cape, modifier)
    }
}

@Composable
private fun TryOnWhileHovered(entry: PickerEntry, hovered: Boolean, onHover: (PickerEntry, Boolean) -> Unit) {
    // Keeps the newest callback without restarting the effect, which would fire a spurious
    // end/start pair.
    val callback by rememberUpdatedState(onHover)
    // Keyed on hover state, so leaving hover disposes the effect that still saw true and reports
    // false for that entry. Switching entry while hovered also ends the old try-on before the new
    // one starts.
    DisposableEffect(entry.key, hovered) {
        if (hovered) callback(entry, true)
        onDispose {
            if (hovered) callback(entry, false)
        }
    }
}

@Composable
fun OutlineIconButton(icon: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val text = OneConfigTheme.current.textColor
    IconButton(
        icon,
        when (icon) {
            "left-arrow" -> "Back"; "close" -> "Close"; else -> icon.replace('-', ' ')
        },
        onClick,
        modifier,
        style = IconButtonStyle.Hairline,
        tint = text.copy(alpha = text.alpha * 0.7f),
        corners = 26.dp,
        iconSize = 18.dp,
    )
}
