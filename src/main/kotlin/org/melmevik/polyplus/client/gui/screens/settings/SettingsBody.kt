package org.melmevik.polyplus.client.gui.screens.settings

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import net.minecraft.client.gui.screens.Screen
import org.melmevik.oneconfig.api.ui.v1.components.ScrollContainer
import org.melmevik.oneconfig.api.ui.v1.components.Surface
import org.melmevik.oneconfig.api.ui.v1.components.TabItem
import org.melmevik.oneconfig.api.ui.v1.components.Tabs
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import org.melmevik.oneconfig.api.ui.v1.components.SectionHeader
import org.melmevik.oneconfig.api.ui.v1.components.SelectionDefaults
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.selectableRow
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.ThemedIcon
import org.melmevik.polyplus.client.gui.lobbyshell.LobbyIcon
import org.melmevik.polyplus.client.gui.screens.worldoptions.WorldOptionsPlatform
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.delay
import org.melmevik.oneconfig.api.ui.v1.components.EmptyState
import org.melmevik.polyplus.client.gui.screens.world.ConfirmDialog
import org.melmevik.polyplus.client.gui.lobbyshell.card
import androidx.compose.foundation.background
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.ui.draw.alpha
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.IconButton
import org.melmevik.oneconfig.api.ui.v1.components.TooltipBox
import org.melmevik.oneconfig.api.ui.v1.components.TooltipPlacement
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import org.melmevik.oneconfig.api.ui.v1.components.Select
import androidx.compose.foundation.layout.width
import androidx.compose.ui.graphics.Color
import org.melmevik.polyplus.client.gui.lobbyshell.Segmented
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Measurable
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.polyplus.client.gui.PolyPlusOneConfigIntegration
import org.melmevik.polyplus.client.gui.lobbyshell.UnderlineTabs
import org.melmevik.polyplus.client.gui.screens.worldoptions.WorldOptions
import org.melmevik.oneconfig.api.ui.v1.components.Badge
import org.melmevik.oneconfig.api.ui.v1.components.BadgeTone

private val TabGap = 0.dp

@Composable
internal fun ColumnScope.CategoryContent(node: SettingsNode, tab: SettingsTab, pick: (SettingsTab) -> Unit, leaving: () -> Screen) {
    // Keying on the node id drops the tab scroll state and restarts CategorySession whenever the
    // node changes.
    key(node.id) {
        CategorySession(node)
        // The tab bar only shows when the node has more than one tab.
        if (node.tabs.size > 1) {
            val tabScroll = rememberScrollState()
            ScrollContainer(
                state = tabScroll,
                modifier = Modifier.fillMaxWidth().wheelScrollsHorizontally(tabScroll),
                direction = Orientation.Horizontal,
                showScrollbar = tabScroll.maxValue > 0,
                enabled = true,
                reverseScrolling = false,
            ) {
                Tabs(
                    items = node.tabs.map { it.item() },
                    selected = tab.id,
                    onSelect = { id -> pick(node.tabs.first { it.id == id }) },
                    surface = Surface.Secondary,
                )
            }
            Spacer(Modifier.height(TabGap))
        }

        // weight(1f): the body takes the space left under the tab bar.
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            // The tab's owner is provided to everything the body composes.
            CompositionLocalProvider(LocalSettingsOwner provides tab.entry.owner) {
                CategoryTabEntry(tab, leaving)
            }
        }
    }
}

/** Measures the child within the parent's constraints and places nothing (unplacedMeasure). */
internal fun Modifier.unplaced(): Modifier = layout { measurable, constraints -> unplacedMeasure(this, measurable, constraints) }

/** Maps a saved id that names a tab to the node holding that tab; anything else stays as saved. */
internal fun resolve(nodes: List<SettingsNode>, saved: SettingsSelection): SettingsSelection {
    if (nodes.any { it.id == saved.category }) return saved
    // A saved tab id becomes (its node, that tab); for example, "fog" under node "video" resolves
    // to ("video", "fog").
    val home = nodes.firstOrNull { node -> node.tabs.any { it.id == saved.category } } ?: return saved
    return SettingsSelection(home.id, saved.category)
}

private fun SettingsTab.item(): TabItem<String> = TabItem(
    value = id,
    label = label,
    // External entries tell on the tab where they open.
    tooltip = if (entry.external != null) "Opens in ${entry.owner.name}'s own screen." else null,
)

/**
 * Swaps the render interpolation target while settings is open and restores it on dispose, and
 * tells the node's providers that it was opened and, when it leaves, closed.
 */
@Composable
private fun CategorySession(node: SettingsNode) {
    DisposableEffect(node.id) { categorySessionEffect(node, this) }
    // The previous target is captured per session and put back on dispose, so nested or successive
    // sessions restore in order.
    DisposableEffect(Unit) {
        val previous = Settings.renderInterpolationTarget
        Settings.renderInterpolationTarget = Settings.Entity.NULL_ATTACHES
        onDispose { Settings.renderInterpolationTarget = previous }
    }
}

/**
 * Turns vertical wheel input into horizontal scrolling of [state]. The wheel is consumed only
 * when it moves the row; at either end it stays unconsumed for an outer scroller.
 */
private fun Modifier.wheelScrollsHorizontally(state: ScrollState): Modifier =
    pointerInput(state) {
        var target = 0f
        coroutineScope {
            awaitPointerEventScope {
                while (true) {
                    val event = awaitPointerEvent()
                    if (event.type != PointerEventType.Scroll) continue
                    val delta = event.changes[0].scrollDelta
                    // While no animation runs, the target resyncs to the real offset;
                    // mid-animation, wheel ticks add onto the pending target so fast wheeling adds
                    // up instead of restarting from the current offset.
                    if (!state.isScrollInProgress) target = state.value.toFloat()
                    // Each wheel unit moves touchSlop pixels against delta.y. For example, with a
                    // slop of 8 px, a delta.y of -3 raises the target by 24 px, clamped to
                    // 0..maxValue.
                    val next = (target - delta.y * viewConfiguration.touchSlop)
                        .coerceIn(0f, state.maxValue.toFloat())
                    // At either end the clamp leaves the target unchanged, so the event stays
                    // unconsumed and an outer scroller can use it.
                    if (next == target) continue
                    target = next
                    event.changes.forEach { it.consume() }
                    // Each launch animates toward the latest target; a newer scroll on the same
                    // state takes over from the running animation.
                    launch { state.animateScrollTo(target.roundToInt()) }
                }
            }
        }
    }

@Composable
private fun EntryPage(entry: SettingsEntry, provider: SettingsEntryProvider?, parent: () -> Screen) {
    val category = entry.category
    // A provider takes precedence over the category. With neither, nothing is shown.
    if (provider != null) {
        provider.Page(entry, parent)
    } else if (category == SettingsCategory.Video) {
        if (SettingsPlatform.sodium) {
            ExternalVideo(
                onOpen = remember(parent, category) {
                    { parent()?.let { SettingsPlatform.open(category, it) } }
                },
            )
        } else {
            VideoPage_11()
        }
    } else if (category != null) {
        SettingsPages.provider(category)?.Page(category, parent)
    }
}

private val RailRowHeight = 34.dp

internal fun builtInEntries(): List<SettingsEntry> {
    // Mouse renders as an inner tab of Controls when Controls has an in-place provider.
    val controlsInPage = SettingsPages.provider(SettingsCategory.Controls) != null
    // World options is offered only when the platform reports it available. Otherwise no row is
    // shown rather than a dead one.
    val worldEntries = if (WorldOptionsPlatform.available)
        listOf(
            SettingsEntry(
                id = "minecraft:worldoptions", label = "World options", icon = "assets/polyplus/mainmenu/globe-01.svg",
                external = { host -> openWorldOptions(host) },
            )
        )
    else emptyList()
    // Mods is added separately; categories the platform doesn't support are left out.
    val entries = SettingsCategory.entries
        .filter { it != SettingsCategory.Mods && SettingsPlatform.supports(it) }
        .map { category ->
            val inPage = category == SettingsCategory.Video ||
                    SettingsPages.provider(category) != null
            // A null external marks the entry as rendered in the settings body; otherwise
            // activating it calls the category's own open.
            SettingsEntry(
                id = category.entryId,
                label = category.label,
                icon = category.icon,
                external = if (inPage) null else {
                    { host -> openCategoryOnHost(category, host) }
                },
                placement = if (category == SettingsCategory.Mouse && controlsInPage)
                    SettingsPlacement.TabIn(SettingsCategory.Controls.entryId)
                else SettingsPlacement.End,
                // Controls is labelled "Keybinds" in its inner tab.
                tabLabel = if (category == SettingsCategory.Controls) "Keybinds" else null,
                category = category,
            )
        }

    // World options, when the platform offers it, always comes after every category entry.
    return entries + worldEntries
}

internal fun trailingEntries(): List<SettingsEntry> {
    // Both entries belong to the OneClient group. The second reuses the Mods category's label and
    // icon and opens it through the category.
    return listOf(
        SettingsEntry(
            id = "oneclient:mods",
            label = "Mods",
            icon = "dots-grid",
            owner = SettingsOwner.oneClient,
            group = SettingsGroup.OneClient,
            external = { host -> openModsAndReturn(host) },
        ),
        SettingsEntry(
            id = "oneclient:more-from-mods", label = SettingsCategory.Mods.label,
            icon = SettingsCategory.Mods.icon,
            owner = SettingsOwner.oneClient, group = SettingsGroup.OneClient,
            external = { host -> openModsSettings(host) },
            category = SettingsCategory.Mods,
        ),
    )
}

// ─── rail ────────────────────────────────────────────────────────────

@Composable
internal fun SettingsRail(
    entries: List<SettingsEntry>,
    selected: String,
    activate: (SettingsEntry) -> Unit,
    modifier: Modifier,
) {
    // Remembered so the rail keeps its scroll position across recompositions.
    val scroll = rememberScrollState()
    ScrollContainer(scroll, modifier, showScrollbar = true) {
        PanelGroup {
            Column(Modifier.fillMaxWidth()) {
                entries.forEachIndexed { index, entry ->
                    // A header names whatever rows follow until the next header.
                    val opensGroup = index == 0 || entries[index - 1].group != entry.group
                    // The first header sits flush with the top, and each later header gets 10dp of
                    // space to set its group apart.
                    if (opensGroup) RailGroup(entry.group.title, Modifier.padding(top = if (index == 0) 0.dp else 10.dp))
                    // Only the row whose id equals selected is drawn active, and only entries with
                    // an external action get the chevron.
                    RailRow(entry.label, entry.icon, entry.id == selected, entry.external != null) {
                        activate(entry)
                    }
                }
            }
        }
    }
}

/** Display name of a [SettingsGroup]. */
val SettingsGroup.title: String
    get() = when (this) {
        SettingsGroup.Game -> "Game"
        SettingsGroup.OneClient -> "Gala Client"
    }

/** A small heading above a group of rail rows. */
@Composable
private fun RailGroup(title: String, modifier: Modifier = Modifier) {
    SectionHeader(
        title = title,
        modifier = modifier.padding(start = 10.dp, bottom = 4.dp),
        contentPadding = PaddingValues(0.dp),
    )
}

@Composable
private fun RailRow(label: String, icon: String, active: Boolean, external: Boolean, onClick: () -> Unit) {
    val theme = OneConfigTheme.current
    // Icon and label share this colour so both follow the selection state together.
    val ink = SelectionDefaults.itemContentColor(active)
    Row(
        Modifier
            .fillMaxWidth()
            .height(RailRowHeight)
            .selectableRow(active, onClick, label, theme.sideBarNavigationEntryShape)
            .padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ThemedIcon(icon, ink, 16.dp)
        // Weight 1f with a single ellipsized line lets a long label shrink instead of pushing the
        // chevron off the row.
        Text(
            label,
            Modifier.weight(1f),
            ink,
            theme.typography.body.copy(fontWeight = if (active) FontWeight.Medium else FontWeight.Normal),
            1,
            TextOverflow.Ellipsis,
            false,
        )
        // A trailing chevron marks an entry that opens another screen.
        if (external) LobbyIcon("chevron-right", SelectionDefaults.itemSecondaryColor(active, unselected = theme.mutedText), 14.dp)
    }
}

@Composable
private fun ExternalVideo(onOpen: () -> Unit) {
    val name = SettingsPlatform.videoModName ?: "Sodium"
    EmptyState(
        title = "$name handles video settings",
        description = "Video settings open in $name's own screen.",
        icon = SettingsCategory.Video.icon,
        modifier = Modifier.fillMaxSize(),
    ) {
        ExternalVideoButton(onOpen)
    }
}

@Composable
private fun VideoHeader(restart: Boolean) {
    SettingsPageHeader(SettingsCategory.Video.label, "Changes apply as you make them.") {
        if (restart) Text("Restart required")
    }
}

/**
 * Vertical gap between lines; ColumnGap spaces controls within one line.
 */
private val RowGap = 4.dp

private val ColumnGap = 8.dp

/** A section card: title up top, its rows laid out in [columns] columns below. */
@Composable
fun SectionBlock(section: SettingSection, columns: Int, changed: () -> Unit) {
    // An empty section draws nothing at all, not even its header, so no bare card is left on
    // screen.
    if (section.rows.isEmpty()) return
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        SectionHeader(section.title, Modifier.padding(start = 4.dp), contentPadding = PaddingValues(0.dp))
        Column(
            // Rows fill the card and each control lays out from the start.
            Modifier
                .fillMaxWidth()
                .card(14.dp)
                .padding(6.dp),
            verticalArrangement = Arrangement.spacedBy(RowGap),
            horizontalAlignment = Alignment.Start,
        ) {
            lines(section.rows, columns).forEach { line ->
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(ColumnGap),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Keying by row.key keeps each control's remembered state with its own setting
                    // when rows move between lines, such as when the column count changes. Equal
                    // weights split the line evenly among controls.
                    line.forEach { row -> Box(Modifier.weight(1f)) { key(row.key) { SettingControl(row, changed) } } }
                    // Pad a short line out so its control keeps a full column's width.
                    if (!line.first().wide) repeat(columns - line.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
    }
}

/**
 * Packs [rows] into ordered [columns]-wide lines. A [SettingRow.wide] row takes a full line on
 * its own; narrow rows share lines. **Order is preserved.**
 */
fun lines(rows: List<SettingRow>, columns: Int): List<List<SettingRow>> {
    val out = mutableListOf<List<SettingRow>>()
    val pending = mutableListOf<SettingRow>()
    fun flush() {
        if (pending.isNotEmpty()) {
            // chunked needs columns of at least 1 or it throws, and a run's last line can be
            // shorter. With columns 2, narrow a, b, c, wide w, narrow d gives [a, b], [c], [w],
            // [d].
            out.addAll(pending.chunked(columns))
            pending.clear()
        }
    }
    for (row in rows) {
        if (row.wide) {
            // Flushing first keeps narrow rows that came before a wide row ahead of it.
            flush()
            out.add(listOf(row))
        } else {
            pending.add(row)
        }
    }
    // Emits any trailing narrow rows; empty input yields an empty list.
    flush()
    return out
}

/**
 * Wraps a row's interactive control in a scroll target for its [focusKey]: it brings that control
 * into view when [LocalSettingsFocus] points at it, paints an accent tint behind it while focused,
 * and clears the focus again after a while.
 */
@Composable
fun SettingsFocusTarget(focusKey: String, content: @Composable () -> Unit) {
    val focus = LocalSettingsFocus.current
    val focused = focus.key == focusKey
    // Remembered so the Box keeps the same requester across recompositions.
    val requester = remember { BringIntoViewRequester() }

    if (focused) {
        // Keyed on Unit, so the effect starts once per focused stretch and is cancelled when the
        // row stops being focused.
        LaunchedEffect(Unit) {
            // Wait briefly, scroll the row into view, then drop the focus if it is still ours.
            delay(150)
            requester.bringIntoView()
            delay(2500)
            if (focus.key == focusKey) focus.key = null
        }
    }

    val theme = OneConfigTheme.current
    val bg = if (focused) {
        Modifier.background(
            color = OneConfigTheme.accent.copy(alpha = 0.14f),
            shape = theme.sideBarNavigationEntryShape,
        )
    } else {
        Modifier
    }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .bringIntoViewRequester(requester)
            .then(bg),
        contentAlignment = Alignment.TopStart,
    ) {
        content()
    }
}

/** Focus key for an action button. */
fun actionFocusKey(key: String): String = "action:$key"

@Composable
fun SettingControl(row: SettingRow, changed: () -> Unit) {
    SettingsFocusTarget(focusKey = row.key) {
        SettingControlContent(row, changed)
    }
}

@Composable
internal fun ResetButton(reset: SettingReset, enabled: Boolean, changed: () -> Unit) {
    val theme = OneConfigTheme.current
    // already-at-default resets are just invisible, still taking up the space.
    Row(modifier = Modifier.alpha(if (reset.atDefault) 0f else 1f), verticalAlignment = Alignment.Top) {
        // Disabled at default so the transparent button cannot still be clicked. The click lambda
        // is rebuilt whenever reset or changed changes.
        IconButton(
            "undo", "Reset to default", onClick = remember(reset, changed) { { reset.apply(); changed() } },
            enabled = enabled && !reset.atDefault, size = ControlSize.Compact, tint = theme.textColorSecondary,
            tooltip = "Reset to default",
        )
    }
}

@Composable
internal fun SettingKindControl(row: SettingRow, changed: () -> Unit) {
    val label = SettingsLabels.label(row.key, row.label)
    val tooltip = row.hint
    TooltipBox(
        tooltip,
        320.dp,
        placement = TooltipPlacement.AboveCenter,
    ) {
        // The row's kind (toggle, choice or range) picks the control.
        SettingKindContent(row, label, changed)
    }
}

/** Minimum height of a setting row. */
private val RowMinHeight = 34.dp

/** Maximum width of a [Select] in a row. */
private val SelectWidth = 240.dp

@Composable
private fun ChoiceRow(row: SettingRow, label: String, kind: SettingKind.Choice, changed: () -> Unit) {
    val theme = OneConfigTheme.current
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = RowMinHeight).padding(horizontal = 10.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label takes the remaining width and is cut to one line, so the select is never
        // pushed off the row.
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = theme.textColor,
            style = theme.typography.body,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Options are passed as indices, so two equal labels stay distinct and the pick is written
        // back as an index; an out-of-range index shows as empty text. The select is disabled when
        // the row is disabled or there are fewer than two options.
        Select(
            selected = kind.selected,
            options = kind.options.indices.toList(),
            onSelected = remember(kind, changed) { { i: Int -> kind.select(i); changed() } },
            modifier = Modifier.widthIn(max = SelectWidth),
            itemText = remember(kind) { { i: Int -> kind.options.getOrElse(i) { "" } } },
            enabled = row.enabled && kind.options.size > 1,
            accessibilityLabel = label,
        )
    }
}

// ── colours ──
private val SectionLabel = Color(0xFF7E8696)

private val RowBg = Color(0xFF171C23)

private val RowDivider = Color(0xFF222934)

private val RowTextDisabled = Color(0xFF5A606C)

// Minimum height shared by the setting rows.
private val RowMinHeight_8 = 58.dp

/** Width of the inlined segment-style picker. */
private val InlineSegmentWidth = 220.dp

/**
 * Shows a choice setting as a label plus an inline segmented picker that follows row.enabled.
 */
@Composable
private fun InlineSegmentRow(row: SettingRow, label: String, kind: SettingKind.Choice, changed: () -> Unit) {
    val t = OneConfigTheme.current
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = RowMinHeight_8).padding(horizontal = 10.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 gives the label whatever width the fixed 220dp picker leaves, so a long label
        // is cut to one line with an ellipsis instead of squeezing the picker.
        Text(
            label,
            modifier = Modifier.weight(1f),
            color = t.textColor,
            style = t.typography.body,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Options are passed as indices and labelled from kind.options, so selection is by
        // position. The callbacks are remembered per kind and changed to stay stable across
        // recompositions. kind.onSelect runs before changed(), so the change notice sees the new
        // value.
        Segmented(
            options = kind.options.indices.toList(),
            selected = kind.selected,
            onSelect = remember(kind, changed) { { i: Int -> kind.select(i); changed() } },
            modifier = Modifier.width(InlineSegmentWidth),
            label = remember(kind) { { i: Int -> kind.options[i] } },
            enabled = row.enabled,
        )
    }
}

private data class ConfirmSpec(val title: String, val body: String, val confirm: String, val destructive: Boolean)

/** Draws a setting's label above a segmented choice control. */
@Composable
private fun SegmentRow(row: SettingRow, label: String, kind: SettingKind.Choice, changed: () -> Unit) {
    val theme = OneConfigTheme.current
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(label, color = theme.textColor, style = theme.typography.body, maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false)
        // Segments carry option indices; empty options give no segments.
        val indices = kind.options.indices.toList()
        // Keyed on both kind and changed, so a new setting or callback rebuilds the lambda. The
        // selection is stored before changed() runs, so the callback sees the new value.
        val select = remember(kind, changed) {
            { i: Int -> kind.select(i); changed() }
        }
        // An index outside the options list gets an empty label instead of throwing.
        val name = remember(kind) { { i: Int -> kind.options.getOrElse(i) { "" } } }
        Segmented(indices, kind.selected, select, label = name, enabled = row.enabled)
    }
}

// This file holds one section of the settings body: the tab strip and tab pages,
// a measure helper, the session effect, the built-in and trailing entry openers,
// the rail column and the external video button. It uses these members, which
// are declared in other sections:
//   private fun SettingsTab.item(): TabItem<String>
//   private fun EntryPage(entry: SettingsEntry, provider: SettingsEntryProvider, parent: () -> Screen)
//   val SettingsGroup.title: String
//   private fun RailGroup(title: String, modifier: Modifier = Modifier)
//   private fun RailRow(label: String, icon: String, active: Boolean, external: Boolean, onClick: () -> Unit)
//   private fun categoryTabPicked(node: SettingsNode, pick: (SettingsTab) -> Unit, id: String)

/**
 * A node's tab strip.
 */
@Composable
private fun CategoryTabs(node: SettingsNode, tab: SettingsTab, pick: (SettingsTab) -> Unit) {
    val items = node.tabs.map { it.item() }
    // The picked tab id goes to categoryTabPicked along with the node and pick.
    UnderlineTabs(items, tab.id) { categoryTabPicked(node, pick, it) }
}

/** One tab's page. */
@Composable
private fun CategoryTabEntry(tab: SettingsTab, leaving: () -> Screen) = key(tab.id) { EntryPage(tab.entry, tab.provider, leaving) }

/** Measures the content for its size but places nothing. */
private fun unplacedMeasure(scope: MeasureScope, measurable: Measurable, constraints: Constraints): MeasureResult {
    val placeable = measurable.measure(constraints)
    // The placement block is empty, so the layout takes the content's measured size but nothing is
    // placed.
    return scope.layout(placeable.width, placeable.height) { }
}

/** Tells each of the node's providers that the node was opened, ignoring failures. */
private fun categorySessionEffect(node: SettingsNode, scope: DisposableEffectScope): DisposableEffectResult {
    val providers = node.providers
    // Each call is wrapped on its own, so one provider that throws still lets the rest be told the
    // node was opened.
    providers.forEach { runCatching { it.opened(node.id) } }
    // The same providers list goes to the disposer, so the providers told of the opening are the
    // ones handled on dispose.
    return CategorySessionDisposable(providers, scope, node)
}

/** Opens the world options screen. */
private fun openWorldOptions(host: Screen) = WorldOptions.open(host)

/** Opens the given category's settings over the host, if there is one. */
private fun openCategoryOnHost(category: SettingsCategory, host: Screen?) {
    // A null host opens nothing.
    host?.let { SettingsPlatform.open(category, it) }
}

private fun openModsAndReturn(host: Screen) = SettingsMemory.returnOnClose(host) { PolyPlusOneConfigIntegration.openMods() }

private fun openModsSettings(host: Screen?) {
    host?.let { SettingsPlatform.open(SettingsCategory.Mods, it) }
}

/**
 * The left column: each group that has entries gets its title, followed by
 * a row for each of its entries.
 */
@Composable
private fun SettingsRailColumn(entries: List<SettingsEntry>, selected: String, activate: (SettingsEntry) -> Unit) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // Groups appear in SettingsGroup declaration order, whatever order the entries arrive in.
        SettingsGroup.entries.forEachIndexed { index, group ->
            val groupEntries = entries.filter { it.group == group }
            // A group with no entries gets no title.
            if (groupEntries.isNotEmpty()) {
                // Padding depends on the group's position in SettingsGroup, so if the first group
                // is empty, the first title shown still gets top padding.
                RailGroup(group.title, if (index == 0) Modifier else Modifier.padding(top = 14.dp))
                groupEntries.forEach { entry ->
                    val external = entry.external != null
                    // External entries are never marked active, even when their id equals
                    // selected.
                    RailRow(entry.label, entry.icon, !external && entry.id == selected, external) { activate(entry) }
                }
            }
        }
    }
}

/**
 * A primary button that opens the video settings.
 */
@Composable
private fun ExternalVideoButton(onOpen: () -> Unit) {
    TextButton("Open video settings", onOpen, style = ControlStyle.Primary, size = ControlSize.Large)
}

private val TwoColumnWidth = 1100.dp

/** Vertical gap between video content blocks. */
private val SectionGap = 16.dp

/** Renders the loaded Video settings page body. */
@Composable
private fun VideoPage_11() {
    // Keeps a video session open for as long as the page is shown.
    DisposableEffect(Unit) {
        // Keyed on Unit, so the session opens once when the page enters composition, not on each
        // recomposition, and is closed when the page leaves.
        val session = SettingsPlatform.beginVideo()
        VideoSessionDisposable(session)
    }
    val registry = VideoSettingRegistry.registry
    val changed = rememberSettingsMutationTick()
    val restart = registry.restartRequired
    val sections = registry.sections
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // For example, 1100dp gives two columns and 1099dp gives one.
        val columns = if (maxWidth >= TwoColumnWidth) 2 else 1
        ScrollContainer(rememberScrollState(), Modifier.fillMaxSize(), showScrollbar = true) {
            Column(
                Modifier.fillMaxWidth().padding(bottom = 8.dp),
                verticalArrangement = Arrangement.spacedBy(SectionGap),
            ) {
                VideoHeader_11(restart)
                sections.forEach { section -> SectionBlock(section, columns, changed) }
            }
        }
    }
    registry.pendingDialog?.let { spec ->
        val onResult = remember(spec) {
            { accepted: Boolean ->
                spec.onResult(accepted)
                // Runs after spec.onResult so the tick advances only once the dialog's choice has
                // been applied.
                changed()
            }
        }
        ConfirmDialog(spec, onResult)
    }
}

@Composable
private fun VideoHeader_11(restart: Boolean) {
    SettingsPageHeader(SettingsPlatform.videoTitle(), SettingsPlatform.videoDescription()) {
        if (restart) {
            Badge(SettingsPlatform.restartNotice(), tone = BadgeTone.Warning)
        }
    }
}
