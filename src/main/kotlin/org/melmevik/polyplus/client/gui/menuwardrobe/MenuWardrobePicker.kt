package org.melmevik.polyplus.client.gui.menuwardrobe

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.melmevik.oneconfig.api.ui.v1.components.Badge
import org.melmevik.oneconfig.api.ui.v1.components.Button
import org.melmevik.oneconfig.api.ui.v1.components.Chip
import org.melmevik.oneconfig.api.ui.v1.components.ControlIndication
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.EmptyState
import org.melmevik.oneconfig.api.ui.v1.components.IconButton
import org.melmevik.oneconfig.api.ui.v1.components.IconButtonStyle
import org.melmevik.oneconfig.api.ui.v1.components.ItemSelectionStyle
import org.melmevik.oneconfig.api.ui.v1.components.ScrollContainer
import org.melmevik.oneconfig.api.ui.v1.components.SearchField
import org.melmevik.oneconfig.api.ui.v1.components.SelectionDefaults
import org.melmevik.oneconfig.api.ui.v1.components.SurfaceKind
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.oneconfig.api.ui.v1.components.oneConfigClickable
import org.melmevik.oneconfig.api.ui.v1.components.rememberHoverState
import org.melmevik.oneconfig.api.ui.v1.components.selectableRow
import org.melmevik.oneconfig.api.ui.v1.components.themedSurface
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.cosmetics.MojangCape
import org.melmevik.polyplus.client.gui.ThemedIcon
import org.melmevik.polyplus.client.gui.lobbyshell.CustomizeKit
import org.melmevik.polyplus.client.gui.lobbyshell.LobbyIcon
import org.melmevik.polyplus.client.gui.lobbyshell.PanelHint
import org.melmevik.polyplus.client.gui.lobbyshell.Segmented
import org.melmevik.polyplus.client.gui.wardrobe.AuraColorPopup
import org.melmevik.polyplus.client.gui.wardrobe.AuraSwatchRow
import org.melmevik.polyplus.client.gui.wardrobe.CosmeticUiItem
import org.melmevik.polyplus.client.gui.wardrobe.ForceCapesToggle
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

/**
 * Picker body for browsing the wardrobe entries of one cosmetic type.
 *
 * Renders, in order:
 *  - A search field and filter chips, with an optional note below them.
 *  - A grid of the entries matching the current filter and query.
 *  - An optional status badge.
 *  - A footer.
 */
@Composable
internal fun SlotPicker(model: PickerModel, modifier: Modifier = Modifier) {
    // The key handler reads the model through this state, so a key event handled later still sees
    // the newest model rather than the one captured when the modifier was built.
    val latestModel = rememberUpdatedState(model)
    // Keyed on the type, so switching type resets the query, filter, cursor and scroll position,
    // while recompositions for the same type keep them.
    val searchQuery = remember(model.type) { mutableStateOf("") }
    val filter = remember(model.type) { mutableStateOf(PickerFilter.All) }
    val cursorKey = remember(model.type) { mutableStateOf(model.selected?.key) }
    val gridState = remember(model.type) { LazyGridState() }
    // The grid's last click, for telling a double click.
    val lastClickKey = remember { mutableStateOf<String?>(null) }
    val lastClickAt = remember { mutableLongStateOf(0L) }
    // Not keyed on the type, because the same requester is reattached to the box and asked for
    // focus again for each type.
    val focusRequester = remember { FocusRequester() }
    val scope = rememberCoroutineScope()

    val filters = filtersFor(model.type)

    val visible = model.entries.filter { it.matches(filter.value, searchQuery.value) }

    val currentSelected = model.selected
    val currentSelectedKey = currentSelected?.key
    // Move the cursor to the selected entry whenever the selection changes.
    LaunchedEffect(currentSelectedKey) {
        model.selected?.key?.let { cursorKey.value = it }
    }
    // With no entries the focusable box is not composed, so the requester is unattached and
    // requestFocus throws; runCatching ignores that case.
    LaunchedEffect(model.type) { runCatching { focusRequester.requestFocus() } }

    Column(modifier = modifier.fillMaxSize()) {
        // With no entries, search and key handling are skipped, but the status and footer still
        // show.
        if (model.entries.isEmpty()) {
            EmptySlot(model = model, modifier = Modifier.fillMaxWidth().weight(1f))
        } else {
            // Search field and filter chips above the grid.
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(CustomizeKit.sectionGap),
            ) {
                SearchField(
                    value = searchQuery.value,
                    onValueChange = { searchQuery.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = "Search ${model.type.displayName.lowercase()}",
                    size = ControlSize.Regular,
                )
                Segmented(
                    options = filters,
                    selected = filter.value,
                    onSelect = { filter.value = it },
                    label = { it.label },
                )
                val note = model.note
                if (note != null) {
                    PanelHint(text = note)
                }
            }

            Box(
                Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .padding(top = CustomizeKit.sectionGap)
                    .focusRequester(focusRequester)
                    .onPreviewKeyEvent { event -> slotPickerOnKey(scope, gridState, latestModel, filter, searchQuery, cursorKey, event) }
                    .focusable(),
            ) {
                // When a marketplace action exists, the grid is still shown with no matching
                // entries, and the no-matches text sits 140dp below its top.
                if (visible.isEmpty() && model.onMarketplace == null) {
                    NoMatches(modifier = Modifier.fillMaxSize())
                } else {
                    // A clicked tile takes the cursor and hands the keys back to the grid.
                    pickerGrid(gridState, visible, model, cursorKey.value.orEmpty(), { cursorKey.value = it.key; runCatching { focusRequester.requestFocus() } }, latestModel, lastClickKey, lastClickAt)
                    if (visible.isEmpty()) {
                        NoMatches(modifier = Modifier.fillMaxWidth().padding(top = 140.dp))
                    }
                }
            }
        }

        val status = model.status
        if (status != null) {
            Box(
                Modifier.fillMaxWidth().padding(vertical = 6.dp),
                contentAlignment = Alignment.Center,
            ) {
                Badge(text = status, compact = true)
            }
        }
        PickerFooter(model)
    }
}

// Scrolls the grid to the item unless it already lies fully inside the viewport.
private fun CoroutineScope.revealItem(grid: LazyGridState, index: Int) {
    val visible = grid.layoutInfo.visibleItemsInfo
    val viewport = grid.layoutInfo.viewportEndOffset
    // If the item is not in the visible list it is off screen, and the grid always scrolls to it.
    val info = visible.firstOrNull { it.index == index }
    val isFullyVisible = info != null &&
        info.offset.y >= 0 &&
        info.offset.y + info.size.height <= viewport
    // `animateScrollToItem` moves the item to the top of the viewport, so returning here keeps an
    // already visible tile from jumping.
    if (isFullyVisible) return
    // The scroll is suspending, so it runs in the caller's scope, which also owns its
    // cancellation.
    launch { grid.animateScrollToItem(index) }
}

/** Corner radius of a picker tile's outline and selection shape. */
private val TileRadius_4 = 0.dp

/**
 * One picker choice: the entry's art on a square field surface (with a check when equipped) above its
 * name. Hovering tries the entry on through [PickerModel.onHover]; an equipped but unselected tile gets an
 * accent outline.
 */
@Composable
internal fun PickerTile(entry: PickerEntry, model: PickerModel, selected: Boolean, onClick: () -> Unit) {
    val hover = rememberHoverState()
    // The same interaction source feeds hoverable and selectableRow, so the try-on and the row's
    // hover styling follow one hover state.
    TryOnWhileHovered_4(entry, hover.hovered, model.onHover)
    val theme = OneConfigTheme.current
    val shape = OneConfigTheme.shape(TileRadius_4)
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
private fun TryOnWhileHovered_4(
    entry: PickerEntry,
    hovered: Boolean,
    onHover: (PickerEntry, Boolean) -> Unit,
) {
    // Reports a start while hovered and the matching end when hover ends, the entry changes or
    // the tile leaves composition.
    TryOnWhileHovered(entry, hovered, onHover)
}

/** The equipped marker: a small solid green dot at the tile's top-end corner. */
@Composable
private fun EquippedCheck(modifier: Modifier) {
    Box(modifier.size(14.dp).clip(CircleShape).background(Color(0xFF1DB954)))
}

/**
 * Zero radius keeps tiles square. Every tile shape derives from this value, so clip, border and
 * hover outline line up.
 */
private val TileRadius_5: Dp = 0.dp

// Hover feedback for tiles: outline only, no background change.
private val OutlineOnHover_5: ControlIndication = ControlIndication(
    bg = ControlIndication.Bg.None,
    outline = ControlIndication.Outline(ControlIndication.OutlineColor.Border, 1.dp),
)

// Round accent badge with a check mark, drawn on the equipped tile.
@Composable
private fun EquippedCheck_5(modifier: Modifier) {
    Box(
        modifier = modifier
            .size(18.dp)
            .clip(CircleShape)
            .background(OneConfigTheme.accent),
        contentAlignment = Alignment.Center,
    ) {
        // A 12dp icon in the 18dp badge leaves 3dp on each side. The selected accent content color
        // keeps it readable on the accent fill.
        LobbyIcon("check", SelectionDefaults.itemContentColor(selected = true, style = ItemSelectionStyle.Accent), 12.dp)
    }
}

@Composable
private fun GetMoreTile(onClick: () -> Unit) {
    val theme = OneConfigTheme.current
    val tertiary = theme.textColorSecondary
    val shape = OneConfigTheme.shape(TileRadius_5)
    // Modifier order matters: clip and border cover the full tile, the hover outline uses the same
    // shape, and padding comes last so only the content is inset. Height is width / 0.8, so an
    // 80dp-wide tile is 100dp tall.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(0.8f)
            .clip(shape)
            .border(1.dp, theme.textColorSecondary.copy(alpha = 0.25f), shape)
            .oneConfigClickable(
                label = "Get more in the Marketplace",
                shape = shape,
                indication = OutlineOnHover_5,
                onClick = onClick,
            )
            .padding(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Icon and label share one muted color.
        ThemedIcon("plus", tertiary, 16.dp)
        Text("Get more", color = tertiary, style = theme.typography.small, textAlign = TextAlign.Center)
    }
}

@Composable
private fun NoMatches(modifier: Modifier) = Box(modifier, contentAlignment = Alignment.TopCenter) {
    Text(
        "Nothing matches",
        color = OneConfigTheme.current.textColorSecondary,
        style = OneConfigTheme.current.typography.small,
    )
}

// Shown when the player owns nothing of the model's cosmetic type.
@Composable
private fun EmptySlot(model: PickerModel, modifier: Modifier) {
    val kind = model.type.displayName.lowercase()
    Box(modifier, contentAlignment = Alignment.Center) {
        // A non-null note replaces the default Marketplace description. The cape title is fixed
        // text rather than built from kind.
        EmptyState(
            title = if (model.type == CosmeticType.Cape) "No capes yet" else "No $kind yet",
            description = model.note ?: "You don't own any $kind yet. Find one you like in the Marketplace.",
            action = model.onMarketplace?.let { open -> {
                Button(onClick = open) { Text("Open Marketplace") }
            } },
        )
    }
}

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
                LabeledPickerChips(variantItem, model)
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

/**
 * Placeholder tile content: a small plus icon in the theme's secondary text color.
 */
@Composable
fun SlotPlaceholder() {
    val theme = OneConfigTheme.current
    ThemedIcon("plus", theme.textColorSecondary, 14.dp)
}

/**
 * Moves the keyboard cursor [delta] cells through the filtered entries - no wrap, clamped to
 * the first and last cell - picks the new entry unless the picker feeds the wheel, and scrolls
 * it into view. A cursor that isn't in the filtered entries starts again from the first cell.
 */
private fun slotPickerMove(
    scope: CoroutineScope,
    grid: LazyGridState,
    current: State<PickerModel>,
    filter: MutableState<PickerFilter>,
    query: MutableState<String>,
    cursor: MutableState<String?>,
    delta: Int,
) {
    val target = current.value
    val shown = target.entries.filter { it.matches(filter.value, query.value) }
    if (shown.isEmpty()) return
    // The anchor falls back from the cursor to the selected entry, then to the target's key.
    val anchor = cursor.value ?: target.selected?.key ?: target.target?.key
    val from = shown.indexOfFirst { it.key == anchor }
    // A cursor missing from the filtered list restarts at cell 0. Otherwise the step is clamped:
    // from index 1 with delta -3, -2 becomes 0, and on 5 entries index 4 plus 3 stays at 4.
    val next = if (from < 0) 0 else (from + delta).coerceIn(0, shown.lastIndex)
    val entry = shown[next]
    cursor.value = entry.key
    // A picker that feeds the wheel only moves the cursor here, and Enter does the pick.
    if (!target.picksToWheel) target.onPick(entry)
    // next indexes the filtered list, so the grid must show the same entries in the same order.
    scope.revealItem(grid, next)
}

/**
 * Confirms the cursor: a picker that feeds the wheel picks the entry under the cursor,
 * otherwise the model is applied unless it is already equipped. Returns false (the key stays
 * unconsumed) when there's nothing to pick or apply.
 */
private fun slotPickerConfirm(
    current: State<PickerModel>,
    cursor: MutableState<String?>,
): Boolean {
    val target = current.value
    if (target.picksToWheel) {
        // This looks up all entries, not just the filtered ones. A null or unknown cursor returns
        // false.
        target.onPick(target.entries.firstOrNull { it.key == cursor.value } ?: return false)
        return true
    }
    val action = target.applyAction() ?: return false
    // An already equipped model returns false, so Enter stays unconsumed.
    if (action == ApplyAction.Equipped) return false
    target.onApply()
    return true
}

/**
 * Grid keyboard map: arrows move the cursor (up and down by a row of three cells), Enter
 * confirms; every other key stays unconsumed.
 */
private fun slotPickerOnKey(
    scope: CoroutineScope,
    grid: LazyGridState,
    current: State<PickerModel>,
    filter: MutableState<PickerFilter>,
    query: MutableState<String>,
    cursor: MutableState<String?>,
    event: KeyEvent,
): Boolean {
    // Key-up events return false, so a press is handled once.
    if (event.type != KeyEventType.KeyDown) return false
    return when (event.key) {
        Key.DirectionLeft -> { slotPickerMove(scope, grid, current, filter, query, cursor, -1); true }
        Key.DirectionRight -> { slotPickerMove(scope, grid, current, filter, query, cursor, 1); true }
        Key.DirectionUp -> { slotPickerMove(scope, grid, current, filter, query, cursor, -3); true }
        Key.DirectionDown -> { slotPickerMove(scope, grid, current, filter, query, cursor, 3); true }
        Key.Enter, Key.NumPadEnter -> slotPickerConfirm(current, cursor)
        else -> false
    }
}

/**
 * Routes one grid click. Every click goes to [onTileClick] and records time+identity. A picker
 * that feeds the wheel picks on every click; otherwise a single click picks, and a second click
 * on the SAME entry within 400 ms applies it when it is the selected one and the model doesn't
 * unequip.
 */
internal fun pickerGridClick(
    onTileClick: (PickerEntry) -> Unit,
    lastClickKey: MutableState<String?>,
    lastClickAt: MutableLongState,
    current: State<PickerModel>,
    entry: PickerEntry,
) {
    val target = current.value
    val now = System.currentTimeMillis()
    // A double click needs the same key and at most 400 ms between clicks, inclusive.
    val isDouble = lastClickKey.value == entry.key &&
        now - lastClickAt.longValue <= 400L
    lastClickKey.value = entry.key
    lastClickAt.longValue = now
    // onTileClick runs before any pick or apply, on double clicks too.
    onTileClick(entry)
    if (target.picksToWheel) {
        target.onPick(entry)
        return
    }
    if (!isDouble) {                                // single click: pick
        target.onPick(entry)
        return
    }
    // double click: reset the pair, then apply if the clicked entry is the selected one
    lastClickKey.value = null
    // Only the selected entry can be applied this way, and never by a model that unequips.
    if (target.selected?.key == entry.key && !target.unequips) {
        target.onApply()
    }
}

/**
 * Zero gap, so adjacent tiles touch; the same value sets both row and column spacing.
 */
private val TileGap_9: Dp = 0.dp

@Composable
private fun BoxScope.pickerGrid(
    grid: LazyGridState,
    shown: List<PickerEntry>,
    model: PickerModel,
    cursor: String,
    onTileClick: (PickerEntry) -> Unit,
    current: State<PickerModel>,
    lastClickKey: MutableState<String?>,
    lastClickAt: MutableLongState,
) {
    // Always three columns whatever the width; the bottom padding leaves 8dp of space after the
    // last row when scrolled to the end.
    LazyVerticalGrid(
        columns = GridCells.Fixed(3),
        state = grid,
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(top = 2.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(TileGap_9),
        verticalArrangement = Arrangement.spacedBy(TileGap_9),
    ) {
        // The last-click key and time are state owned by the caller, not created here, so they are
        // shared with it.
        pickerGridItems(shown, model, cursor, onTileClick, current, lastClickKey, lastClickAt)
    }
}

@Composable
private fun EmptySlotOpenButton(open: () -> Unit) {
    TextButton(
        text = "Open Marketplace",
        onClick = open,
        style = ControlStyle.Primary,
    )
}

// One chip per variant of the item; the chip of the currently picked variant is selected.
@Composable
private fun FlowRowScope.LabeledPickerChips(variantItem: CosmeticUiItem, model: PickerModel) {
    for (variant in variantItem.variants) {
        Chip(
            variant.name,
            model.variantOf(variantItem) == variant.id,
            { model.onPickVariant(variantItem, variant.id) },
        )
    }
}

