package org.melmevik.polyplus.client.gui.widgets

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.constrainWidth
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import org.melmevik.oneconfig.api.ui.v1.components.MenuAction
import org.melmevik.oneconfig.api.ui.v1.components.MenuEntry
import org.melmevik.oneconfig.api.ui.v1.components.MenuSeparator
import org.melmevik.oneconfig.api.ui.v1.components.ToggleControl
import org.melmevik.oneconfig.api.ui.v1.components.ToggleRow
import org.melmevik.oneconfig.api.ui.v1.components.contextMenu
import org.melmevik.oneconfig.api.ui.v1.components.withItemMoved
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.ThemedIcon
import org.melmevik.polyplus.client.gui.kitDangerColor
import org.melmevik.polyplus.client.gui.pausescreen.asset

/**
 * Dimensions of the widget frames and of the editor rows.
 */
private val FrameRadius = 16.dp
private val FramePadding = 12.dp
private val FrameGap = 8.dp

private val EditorGap = 4.dp
private val EditorRadius = 8.dp

private val HandleSize = 24.dp
private val HandleGlyph = 14.dp
private val EditorGlyph = 16.dp

private val LiftElevation = 14.dp

/** Drag handle icon. */
private const val HandleIcon = "/assets/oneconfig/ico/dots-grid.svg"

/**
 * Remembers a [ReorderList] for this composition and refreshes its ids and commit
 * callback on every recomposition.
 */
@Composable
private fun rememberReorderList(ids: List<String>, commit: (List<String>) -> Unit): ReorderList {
    val scope = rememberCoroutineScope()
    // The same list is kept across recompositions so an ongoing drag survives them. Ids and the
    // commit callback are reassigned below so the latest values are always used.
    val list = remember { ReorderList(scope) }
    list.base = ids
    list.commit = commit
    return list
}

/**
 * Places rows at the offsets [list] assigns them, matched by their layout id.
 *
 * Each row is measured with unbounded height; the layout's own height is the sum of the
 * row heights plus [gap] between them, and its width is the widest row.
 */
@Composable
private fun ReorderLayout(list: ReorderList, gap: Dp, modifier: Modifier, content: @Composable () -> Unit) {
    // The policy reads the list's state at measure time, so it only needs rebuilding when the list
    // or the gap changes.
    val measure = remember(list, gap) {
        MeasurePolicy { measurables, constraints ->
            val px = gap.roundToPx()
            // Rows get their natural height whatever the parent allows. Inside the column's
            // vertical scroll the incoming maximum is unbounded anyway.
            val rows = constraints.copy(minHeight = 0, maxHeight = Constraints.Infinity)
            val placeables = measurables.map { it.measure(rows) }
            // A row without a String layout id falls back to its position, so two such rows never
            // share an id within one measure pass.
            val ids = measurables.mapIndexed { index, it -> (it.layoutId as? String) ?: "#$index" }
            // The slots follow the measured order and are indexed in step with placeables and ids
            // below.
            val slots = list.arrange(ids, placeables.map { it.height.toFloat() }, px.toFloat())
            // With no rows the sum is -gap, so the height is floored at zero. For example, rows of
            // 40, 60 and 40 px with an 8 px gap give 140 + 2 × 8 = 156 px.
            val height = (placeables.sumOf { it.height } + (placeables.size - 1) * px).coerceAtLeast(0)
            val width = placeables.maxOfOrNull { it.width } ?: 0
            layout(constraints.constrainWidth(width), constraints.constrainHeight(height)) {
                placeables.forEachIndexed { index, placeable ->
                    // The lifted row is drawn above the others.
                    placeable.place(0, list.y(ids[index], slots[index]).roundToInt(), if (list.lifted(ids[index])) 1f else 0f)
                }
            }
        }
    }
    Layout(content, modifier, measure)
}

/**
 * Starts dragging row [id] of [list] once a press on it travels past the touch slop, and
 * follows the pointer until it is released.
 */
private fun Modifier.dragSource(list: ReorderList, id: String): Modifier =
    pointerInput(list, id) {
        awaitEachGesture {
            // Also accepts a press that the widget's own content has already consumed, so the
            // whole frame can start a drag.
            val down = awaitFirstDown(requireUnconsumed = false)
            // Nothing is dragged unless the press leaves the slop first.
            val start = awaitSlop(down.id, down.position) ?: return@awaitEachGesture
            // The slop overshoot is handed over. For example, a press at (10, 10) that crosses at
            // (10, 20) passes (0, 10).
            if (list.start(id)) list.move((start - down.position).y)
            while (true) {
                // The gesture ends when the tracked pointer drops out of the event, the same as a
                // release.
                val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                if (!change.pressed) break
                list.move(change.position.y - change.previousPosition.y)
                // Consuming each move keeps the enclosing scroll and other handlers from acting on
                // the drag.
                change.consume()
            }
            // Reached only after a drag started. A press that never left the slop returns earlier
            // and never reaches this.
            list.end()
        }
    }

/**
 * Follows [pointer] until it moves farther than the touch slop from [origin], and answers
 * with the pointer's position at that moment. `null` when the pointer is gone, lifted or
 * its change was consumed first.
 */
private suspend fun AwaitPointerEventScope.awaitSlop(pointer: PointerId, origin: Offset): Offset? {
    while (true) {
        val event = awaitPointerEvent()
        val change = event.changes.firstOrNull { it.id == pointer } ?: return null
        // Wheel ticks are skipped.
        if (event.type == PointerEventType.Scroll) continue
        // A change consumed elsewhere, such as by a scroll, means another handler owns the
        // gesture.
        if (!change.pressed || change.isConsumed) return null
        if ((change.position - origin).getDistance() > viewConfiguration.touchSlop) {
            // The move that crossed the slop is taken.
            change.consume()
            return change.position
        }
    }
}

/** Casts an animated shadow under [id] while it is lifted, when the theme enables shadows. */
@Composable
private fun Modifier.lift(list: ReorderList, id: String, radius: Dp): Modifier {
    val theme = OneConfigTheme.current
    // After a drop the elevation animates back to zero, so the shadow fades out rather than
    // vanishing.
    val elevation by animateDpAsState(if (list.lifted(id)) LiftElevation else 0.dp)
    // No shadow is drawn while resting at zero elevation.
    return if (theme.shadowEnabled && elevation > 0.dp)
        shadow(elevation, OneConfigTheme.shape(radius), clip = false, theme.shadowColor, theme.shadowColor)
    else this
}

/**
 * Context menu of a widget in the column: move it up or down, remove it, or open the editor.
 */
private fun widgetMenu(surface: WidgetSurface, id: String, shown: List<String>, scope: WidgetScope): List<MenuEntry> = buildList {
    // Each move entry is added only when withItemMoved yields a new order.
    val from = shown.indexOf(id)
    withItemMoved(shown, from, from - 1)?.let { add(MenuAction("Move up", { ShellWidgetRegistry.reorderVisible(surface, it) }, icon = asset("chevron-up"))) }
    withItemMoved(shown, from, from + 1)?.let { add(MenuAction("Move down", { ShellWidgetRegistry.reorderVisible(surface, it) })) }
    add(MenuAction("Remove", { ShellWidgetRegistry.remove(surface, id) }, icon = asset("trash-01"), danger = true, color = kitDangerColor))
    add(MenuSeparator)
    add(MenuAction("Edit widgets\u2026", { scope.openCustomize() }, icon = asset("edit-02")))
}

/**
 * One column entry: the acrylic frame, at least as tall as [widget] declares. The content
 * sits in a [BoxScope]; a bleeding widget gets no padding.
 */
@Composable
fun WidgetFrame(
    widget: ShellWidget,
    glass: @Composable (Modifier, Dp) -> Modifier,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    val shape = OneConfigTheme.shape(FrameRadius)
    Box(
        glass(
            modifier
                .fillMaxWidth()
                .heightIn(min = widget.size.height)
                .clip(shape),
            FrameRadius,
        )
            // Padded unless the widget bleeds to its edges.
            .then(if (widget.bleed) Modifier else Modifier.padding(FramePadding)),
        contentAlignment = Alignment.CenterStart,
        content = content,
    )
}

/**
 * Stacks a surface's visible widgets in the list's own order, each in an acrylic frame.
 * Renders nothing when the surface shows none.
 *
 * @param width the column's fixed width.
 * @param maxHeight a *ceiling*, not a size: the column stops at [maxHeight] and scrolls.
 */
@Composable
fun WidgetColumn(
    surface: WidgetSurface,
    width: Dp,
    maxHeight: Dp,
    glass: @Composable (Modifier, Dp) -> Modifier,
    scope: WidgetScope,
    modifier: Modifier = Modifier,
) {
    val shown = rememberShellWidgets(surface)
    // A surface that shows no widgets leaves no empty scroll box or frame behind.
    if (shown.isEmpty()) return
    // The menu's order is filtered to the widgets of this stack when the menu opens.
    val byId = shown.associateBy { it.id }
    val list = rememberReorderList(shown.map { it.id }) { ShellWidgetRegistry.reorderVisible(surface, it) }
    ReorderLayout(
        list = list,
        gap = FrameGap,
        // Caps the column at maxHeight and scrolls past it.
        modifier = modifier
            .width(width)
            .heightIn(max = maxHeight)
            .verticalScroll(rememberScrollState()),
    ) {
        shown.forEach { widget ->
            key(widget.id) { // /< Keeps one widget's remembered state with it across a reorder.
                WidgetFrame(
                    widget,
                    glass,
                    Modifier
                        .layoutId(widget.id)
                        .lift(list, widget.id, FrameRadius)
                        .shellWidgetGuard(widget.id)
                        .dragSource(list, widget.id)
                        // Right-click opens the widget's menu.
                        .contextMenu { widgetMenu(surface, widget.id, list.shown.filter { it in byId }, scope) },
                ) {
                    ShellWidgetGuarded(widget.id) { widget.Content(scope) }
                }
            }
        }
    }
}

/**
 * The edit-mode list of a surface's widgets: one [ToggleRow] per widget, enabled or not,
 * reorderable by dragging its handle.
 */
@Composable
fun WidgetListEditor(surface: WidgetSurface, modifier: Modifier = Modifier) {
    val revision = ShellWidgetRegistry.revision
    // Every arranged widget, enabled or not.
    val available = remember(surface, revision) { ShellWidgetRegistry.arranged(surface) }
    val enabled = remember(surface, revision) { ShellWidgetRegistry.ids(surface).toSet() }
    val list = rememberReorderList(available.map { it.id }) { ShellWidgetRegistry.reorderVisible(surface, it) }
    ReorderLayout(list, EditorGap, modifier.fillMaxWidth()) {
        available.forEach { widget ->
            key(widget.id) { // /< keeps each row's state with its widget across a reorder.
                // Disabled widgets keep their row and their place in the order. Only the toggle
                // reflects the enabled set.
                EditorRow(surface = surface, widget = widget, checked = widget.id in enabled, list = list, modifier = Modifier.layoutId(widget.id))
            }
        }
    }
}

/**
 * One editor entry: the widget's drag handle, its icon, and a toggle that enables it.
 */
@Composable
private fun EditorRow(surface: WidgetSurface, widget: ShellWidget, checked: Boolean, list: ReorderList, modifier: Modifier) {
    val theme = OneConfigTheme.current
    val muted = theme.mutedText
    val lifted = list.lifted(widget.id)
    // While lifted, the row gets a card background in the same shape its shadow uses.
    val card = if (lifted) Modifier.background(theme.componentBackground, OneConfigTheme.shape(EditorRadius)) else Modifier
    Row(
        modifier.lift(list, widget.id, EditorRadius).then(card).fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(HandleSize).dragSource(list, widget.id),
            contentAlignment = Alignment.Center,
        ) {
            ThemedIcon(HandleIcon, muted, HandleGlyph)
        }
        // The widget's own icon, when it has one.
        if (widget.icon.isNotEmpty()) {
            Box(Modifier.padding(horizontal = 6.dp).size(EditorGlyph), contentAlignment = Alignment.Center) {
                ThemedIcon(widget.icon, muted, EditorGlyph)
            }
        }
        ToggleRow(
            widget.title,
            checked,
            { ShellWidgetRegistry.set(surface, widget.id, it) },
            Modifier.weight(1f),
            control = ToggleControl.Switch,
        )
    }
}
