/*
 * Provides the helpers and small composables behind the menu wardrobe's cosmetic picker. Entries
 * are filtered by an All or Equipped filter plus a name search, and a model yields its apply
 * action and variant item. TryOnWhileHovered ties a hover flag to a preview callback, so a preview
 * started on hover is reverted by the effect's disposal.
 */
package org.melmevik.polyplus.client.gui.menuwardrobe

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.melmevik.design.ui.components.ControlIndication
import org.melmevik.design.ui.components.IconButton
import org.melmevik.design.ui.components.IconButtonStyle
import org.melmevik.design.ui.theme.PolyTheme
import org.melmevik.polyplus.client.gui.wardrobe.CosmeticUiItem

/** Number of columns in the picker grid. */
private const val GRID_COLUMNS = 3

/** A second click within this many milliseconds counts as a double click. */
private const val DOUBLE_CLICK_MS = 400L

/** Key of the synthetic "get more" entry. */
private const val GET_MORE_KEY = "get-more"

/** Space between grid tiles. */
internal val TileGap = 8.dp

/** Rounded corner of a grid tile card. */
internal val TileRadius = 12.dp

/** Hover indication for wardrobe controls: an outline rather than a fill. */
val OutlineOnHover = ControlIndication(0f, outlineOnHover = true)

private val PickerFilters = listOf(PickerFilter.All, PickerFilter.Equipped)

/** Whether this entry passes [filter] and its name contains [query], ignoring case. */
private fun PickerEntry.matches(filter: PickerFilter, query: String): Boolean =
    when (filter) {
        PickerFilter.All -> true
        // Equipped keeps only equipped entries. The query is trimmed before the case-insensitive
        // search, so " hat " matches "Top Hat".
        PickerFilter.Equipped -> equipped
    } &&
        (query.isBlank() || name.contains(query.trim(), ignoreCase = true))

/** The apply action for this model, or null when there is no target. */
private fun PickerModel.applyAction(): ApplyAction? = when {
    // Order matters: a missing target wins over unequips, and unequips with no selection yields
    // Equipped rather than Unequip.
    target == null -> null
    unequips && selected == null -> ApplyAction.Equipped
    unequips -> ApplyAction.Unequip
    else -> ApplyAction.Equip
}

/** The selected (or else target) item, if it has variants. */
private fun PickerModel.variantItem(): CosmeticUiItem? = (selected ?: target)?.item?.takeIf { it.hasVariants }

@Composable
private fun EntryArt(entry: PickerEntry, model: PickerModel, animate: Boolean, modifier: Modifier) {
    // Entries without an item draw nothing.
    val item = entry.item ?: return
    CosmeticArt(item, variant = model.variantOf(item), modifier = modifier, animate = animate)
}

/** Previews [entry] while [hovered] and reverts it when the cursor leaves. */
@Composable
private fun TryOnWhileHovered(entry: PickerEntry, hovered: Boolean, onHover: (PickerEntry, Boolean) -> Unit) {
    // The effect reads the latest onHover without restarting when only the lambda changes.
    val callback = rememberUpdatedState(onHover)
    // When the key or hover flag changes, the old effect is disposed first. For example, going
    // from true to false reverts the preview, and the new effect then does nothing.
    DisposableEffect(entry.key, hovered) {
        if (hovered) callback.value(entry, true)
        onDispose { if (hovered) callback.value(entry, false) }
    }
}

/** Hairline icon button whose description is derived from the icon name. */
@Composable
fun OutlineIconButton(
    icon: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Other icons are described by their name with dashes as spaces, so "heart-outline" becomes
    // "heart outline".
    val description = when (icon) {
        "left-arrow" -> "Back"
        "close" -> "Close"
        else -> icon.replace('-', ' ')
    }
    // The icon is drawn at 70% of the text alpha, so an opaque theme color gives 0.7.
    val text = PolyTheme.current.textColor
    IconButton(
        icon = icon,
        description = description,
        onClick = onClick,
        modifier = modifier,
        style = IconButtonStyle.Hairline,
        indication = null,
        iconColor = text.copy(alpha = text.alpha * 0.7f),
        buttonSize = 26.dp,
        iconSize = 18.dp,
    )
}
