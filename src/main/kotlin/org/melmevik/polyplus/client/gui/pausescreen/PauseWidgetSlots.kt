/*
 * Renders the pause screen's widget areas: a horizontal bar, a vertical card stack and a column of
 * panel-mode widgets, each built from the view of a PauseWidgetsHandle. Each strip passes its
 * user-added widgets through rememberWidgetDrag, which shows a locally reordered copy during a
 * drag and, on release, writes the id order to PauseWidgetRegistry and then calls the handle's
 * refresh. Context menus from widgetMenu and the add popup from AddWidget also change the
 * registry, and each change is followed by refresh. Built-in widgets are drawn first and get
 * neither drag handling nor a menu.
 */
package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import org.melmevik.oneconfig.api.ui.v1.components.rememberHoverState
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import org.melmevik.polyplus.client.gui.lobbyshell.Label
import org.melmevik.polyplus.client.gui.mutedText
import org.melmevik.polyplus.client.gui.socialTextPrimary
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import org.melmevik.oneconfig.api.ui.v1.a11y.Motion
import org.melmevik.oneconfig.api.ui.v1.components.ContextMenuHost
import org.melmevik.oneconfig.api.ui.v1.components.EscapeCloses
import org.melmevik.oneconfig.api.ui.v1.components.MenuAction
import org.melmevik.oneconfig.api.ui.v1.components.MenuList
import org.melmevik.oneconfig.api.ui.v1.components.contextMenu
import org.melmevik.oneconfig.api.ui.v1.components.reorderItem
import org.melmevik.oneconfig.api.ui.v1.components.rememberReorderState
import org.melmevik.oneconfig.api.ui.v1.components.withItemMoved
import org.melmevik.polyplus.api.pause.PauseWidget
import org.melmevik.polyplus.client.gui.ppShape
import org.melmevik.polyplus.client.gui.socialBorderColor
import org.melmevik.polyplus.client.gui.lobbyshell.LobbyLayout

/** Card glyph size. */
internal val CARD_GLYPH = 16.dp

/**
 * Height of the vertical divider between bar entries; BarTile also uses it plus 8dp, giving 32dp
 * tall buttons.
 */
private val BAR_RULE = 24.dp
/**
 * Vertical spacing between entries in the card stack.
 */
private val CARD_GAP = 2.dp

/**
 * Returns the id order with id shifted by `by` places, or null from withItemMoved; callers use
 * null to leave out that Move entry.
 */
private fun movedBy(list: List<PauseWidget>, id: String, by: Int): List<String>? {
    val ids = list.map { it.id }
    val from = ids.indexOf(id)
    return withItemMoved(ids, from, from + by)
}

/**
 * Live drag-reorder for one strip. Mid-drag the held copy is shown; [commit] persists the
 * order once on release, then [refresh] runs.
 */
@Composable
private fun rememberWidgetDrag(
    orientation: Orientation,
    widgets: List<PauseWidget>,
    refresh: () -> Unit,
    commit: (List<String>) -> Unit = PauseWidgetRegistry::reorder,
): WidgetDrag {
    // Held copy while dragging; rows render from it until release.
    var dragged by remember { mutableStateOf<List<PauseWidget>?>(null) }
    // Before any move, dragged is null and the caller's list is shown unchanged.
    val shown = dragged ?: widgets
    // rememberUpdatedState lets the callbacks handed to rememberReorderState read the newest list,
    // refresh and commit even if that state keeps the lambdas from its first composition.
    val current by rememberUpdatedState(shown)
    val latest by rememberUpdatedState(refresh)
    val store by rememberUpdatedState(commit)
    // Each move works on the list currently shown, so successive moves build on each other. For
    // example, [A,B,C] moved 0→1 gives [B,A,C], and a further 1→2 gives [B,C,A]. A null result
    // leaves dragged as it was.
    val onMove: (Int, Int) -> Unit = { from, to -> withItemMoved(current, from, to)?.let { dragged = it } }
    // Does nothing unless at least one move set dragged, so a drag that never moved commits
    // nothing. Otherwise it clears dragged first so rows fall back to the refreshed list, stores
    // the ids, then refreshes.
    val onDragEnd: () -> Unit = {
        dragged?.let { order ->
            dragged = null
            store(order.map { widget -> widget.id })
            latest()
        }
    }
    // The reorder state and the shown list travel together so rows can both render and be keyed
    // against the same order.
    val state = rememberReorderState(orientation, onMove, onDragEnd)
    return WidgetDrag(state, shown)
}

/** Lift + slide one dragged row along the strip axis. */
private fun Modifier.reorderable(drag: WidgetDrag, key: String, index: Int): Modifier =
    this.reorderItem(drag.state, key, index).graphicsLayer { if (drag.state.draggingKey == key) alpha = LIFTED_ALPHA }

/** Move/remove menu for an active widget; null [asPanel] omits the panel-mode toggle. */
private fun widgetMenu(
    widget: PauseWidget,
    current: List<PauseWidget>,
    vertical: Boolean,
    refresh: () -> Unit,
    commit: (List<String>) -> Unit = PauseWidgetRegistry::reorder,
    asPanel: Boolean? = null,
): List<MenuAction> = buildList {
    // Commits and refreshes only when a move produced an order; a null order does nothing.
    fun reorder(ids: List<String>?) { ids?.let { commit(it); refresh() } }
    // asPanel true offers "Show as panel" and calls setPanel(id, true); false offers "Show in bar"
    // and calls setPanel(id, false).
    if (asPanel != null) add(
        MenuAction(if (asPanel) "Show as panel" else "Show in bar") {
            PauseWidgetRegistry.setPanel(widget.id, asPanel)
            refresh()
        },
    )
    // Indices are taken from `current`, the list on screen, so during a drag the menu moves
    // relative to the held order.
    movedBy(current, widget.id, -1)?.let { add(
        MenuAction(if (vertical) "Move up" else "Move left", if (vertical) asset("chevron-up") else asset("chevron-left")) { reorder(it) },
    ) }
    // Same as above with +1. The label and chevron follow the strip's axis: up/down in columns,
    // left/right in the bar.
    movedBy(current, widget.id, +1)?.let { add(
        MenuAction(if (vertical) "Move down" else "Move right", if (vertical) asset("chevron-down") else asset("chevron-right")) { reorder(it) },
    ) }
    // Removal is always offered; the action calls the registry directly and then refreshes.
    add(MenuAction("Remove widget", asset("trash-01"), destructive = true) {
        PauseWidgetRegistry.remove(widget.id)
        refresh()
    })
}

/** Trigger that pops the addable list; selecting one adds it to the registry. */
@Composable
private fun AddWidget(
    addable: List<PauseWidget>,
    side: Boolean,
    refresh: () -> Unit,
    trigger: @Composable (onClick: () -> Unit, open: Boolean) -> Unit,
) {
    // Whether the popup is showing. The trigger receives this value as its second argument, so an
    // open popup renders the trigger lit.
    var open by remember { mutableStateOf(false) }
    Box {
        // Remembered so the trigger gets the same toggle lambda on every recomposition.
        val toggle = remember { { open = !open } }
        trigger(toggle, open)
        if (open) {
            val close = remember { { open = false } }
            // Escape closes the popup while it is showing.
            EscapeCloses(close)
            // side picks the anchor placement: false for the bar, true for the card stack. The
            // popup takes focus and dismisses through close.
            Popup(rememberToolAnchor(side), close, PopupProperties(focusable = true)) {
                // Each addable widget becomes one action; close is passed so the list can close
                // the popup.
                MenuList(
                    addable.map { widget ->
                        val onClick = remember(widget, refresh) {
                            {
                                // Adds by id, then refreshes so the widget leaves the addable list
                                // and shows among the active ones.
                                PauseWidgetRegistry.add(widget.id)
                                refresh()
                            }
                        }
                        // An empty icon string is passed as null, so the action has no icon.
                        MenuAction(widget.title, widget.icon.ifEmpty { null }, onClick = onClick)
                    },
                    close,
                )
            }
        }
    }
}

/**
 * 1dp by 24dp vertical divider in the border colour, drawn between bar entries.
 */
@Composable
private fun BarRule() = Box(Modifier.width(1.dp).height(BAR_RULE).background(socialBorderColor))

/** The widget strip: a glass row of built-ins, active widgets, then the add button. */
@Composable
fun PauseWidgetBar(
    screen: OneClientPauseScreen,
    widgets: PauseWidgetsHandle = rememberPauseWidgets(),
    panelled: Set<String> = emptySet(),
    panelArea: Boolean = false,
) {
    val view = widgets.view
    // Nothing at all is drawn when the view is empty, not even the add button.
    if (view.empty) return
    // One widget context per pause screen, rebuilt only if the screen instance changes.
    val context = remember(screen) { PauseScreenWidgetContext(screen) }
    // Bar-mode actives exclude panel-mode ones.
    val drag = rememberWidgetDrag(
        Orientation.Horizontal,
        view.added.filter { it.id !in panelled },
        widgets.refresh,
    )
    val added = drag.shown
    // Ids of widgets currently in panel mode; barPanelToggle uses it to choose between "Show in
    // bar" and "Show as panel".
    val panelModes = view.panels.mapTo(HashSet()) { it.id }
    Box {
    ContextMenuHost {
        Row(
            Modifier.height(LobbyLayout.barHeight).pauseGlass(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Built-ins are separated by a rule before every entry but the first.
            view.builtIns.forEachIndexed { index, widget ->
                key(widget.id) {
                    if (index > 0) BarRule()
                    widget.Bar(context)
                }
            }
            // An added row gets a leading rule unless it is the very first entry in the bar, that
            // is, index 0 with no built-ins.
            added.forEachIndexed { index, widget ->
                // Stable identity across reorders: a row's widget state follows its widget.
                key(widget.id) {
                    Row(
                        Modifier.widgetGuard(widget.id).reorderable(drag, widget.id, index).contextMenu {
                            widgetMenu(
                                widget, added, vertical = false, widgets.refresh,
                                asPanel = barPanelToggle(widget, panelModes, panelArea),
                            )
                        },
                        verticalAlignment = Alignment.CenterVertically,
                    ) { if (index > 0 || view.builtIns.isNotEmpty()) BarRule(); WidgetGuard(widget.id) { widget.Bar(context) } }
                }
            }
            // The add button appears only when something can be added, with a rule before it if
            // any entry precedes it.
            if (view.addable.isNotEmpty()) {
                if (view.builtIns.isNotEmpty() || added.isNotEmpty()) BarRule()
                AddWidget(view.addable, side = false, refresh = widgets.refresh, trigger = addWidgetTriggerBar)
            }
        }
    }
    }
}

/** Each widget's card in a glass stack: built-ins, then active widgets, then the add button. */
@Composable
fun PauseWidgetCard(screen: OneClientPauseScreen, modifier: Modifier, width: Dp) {
    // The card stack takes its own handle instead of one passed in. It shows every added widget
    // with no panel filtering, and its menus have no panel toggle.
    val widgets = rememberPauseWidgets()
    val view = widgets.view
    if (view.empty) return
    val context = remember(screen) { PauseScreenWidgetContext(screen) }
    val drag = rememberWidgetDrag(Orientation.Vertical, view.added, widgets.refresh)
    val added = drag.shown
    Box(modifier) {
    ContextMenuHost {
        Column(
            Modifier.width(width).pauseGlass(16.dp).padding(6.dp),
            verticalArrangement = Arrangement.spacedBy(CARD_GAP),
            horizontalAlignment = Alignment.Start,
        ) {
            // Built-ins come first, without a guard, drag handling or menu.
            view.builtIns.forEach { widget -> key(widget.id) { widget.Card(context) } }
            added.forEachIndexed { index, widget ->
                key(widget.id) {
                    Box(
                        Modifier.fillMaxWidth().widgetGuard(widget.id).reorderable(drag, widget.id, index).contextMenu {
                            // No asPanel argument here, so the card menu has only the move and
                            // remove actions.
                            widgetMenu(widget, added, vertical = true, widgets.refresh)
                        },
                    ) { WidgetGuard(widget.id) { widget.Card(context) } }
                }
            }
            if (view.addable.isNotEmpty()) {
                // side = true anchors the popup for the vertical stack.
                AddWidget(view.addable, side = true, refresh = widgets.refresh, trigger = addWidgetTriggerCard)
            }
        }
    }
    }
}

/** Full-bleed panels ([FullBleedPanel] or a registered full-bleed widget) skip the panel padding. */
private fun fullBleed(widget: PauseWidget) =
    widget is FullBleedPanel || (widget as? RegisteredPauseWidget)?.fullBleed == true

/** Panel-mode toggle for a bar widget: false moves it back to the bar, true offers panel mode, null hides the toggle. */
private fun barPanelToggle(widget: PauseWidget, panelModes: Set<String>, panelArea: Boolean): Boolean? =
    with(PauseWidgetRegistry) {
        // Returns null for widgets that are not panel-capable. A capable widget already in panel
        // mode gets false ("Show in bar"). A capable widget with a panel area present gets true.
        // Any other case gets null.
        when {
            !widget.panelCapable() -> null
            widget.id in panelModes -> false
            panelArea -> true
            else -> null
        }
    }

/** The column of panel-mode widgets. */
@Composable
fun PauseWidgetPanels(
    screen: OneClientPauseScreen,
    widgets: PauseWidgetsHandle,
    panels: List<PauseWidget>,
    width: Dp,
    maxHeight: Dp,
    modifier: Modifier = Modifier,
) {
    // Draws nothing with no panels, so no drag state or context is created.
    if (panels.isEmpty()) return
    val context = remember(screen) { PauseScreenWidgetContext(screen) }
    // Panel order is saved through reorderPanels, so panels are stored apart from the bar order.
    val drag = rememberWidgetDrag(Orientation.Vertical, panels, widgets.refresh, PauseWidgetRegistry::reorderPanels)
    val shown = drag.shown
    Box(modifier) {
    ContextMenuHost {
        Column(
            Modifier.width(width),
            verticalArrangement = Arrangement.spacedBy(LobbyLayout.gap),
            horizontalAlignment = Alignment.Start,
        ) {
            // Rows render from the drag's list, which is the held copy mid-drag.
            shown.forEachIndexed { index, widget ->
                key(widget.id) {
                    // Inside key(widget.id), so each panel keeps its animation across reorders and
                    // animates only when it first enters composition.
                    val enter = rememberPanelEnter()
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .heightIn(max = maxHeight)
                            .widgetGuard(widget.id)
                            .reorderable(drag, widget.id, index)
                            .contextMenu { widgetMenu(widget, shown, vertical = true, widgets.refresh, PauseWidgetRegistry::reorderPanels, asPanel = false) }
                            .graphicsLayer {
                                // At enter 0 the panel is invisible and 12dp lower; at 0.5 it is
                                // half opaque and 6dp lower; at 1 it is in place.
                                alpha = enter.value
                                // toPx converts the 12dp rise into pixels for the current density
                                // inside the layer block.
                                translationY = (1f - enter.value) * PANEL_RISE.toPx()
                            }
                            .clip(ppShape(PANEL_RADIUS))
                            .pauseGlass(PANEL_RADIUS)
                            // Full-bleed panels reach the edges; ordinary cards keep their padding.
                            .then(if (fullBleed(widget)) Modifier else Modifier.padding(PANEL_PADDING)),
                    ) { WidgetGuard(widget.id) { widget.Panel(context) } }
                }
            }
        }
    }
    }
}

/**
 * Distance in dp a panel travels upward while it fades in.
 */
private val PANEL_RISE = 12.dp
/**
 * Length of the fade-and-rise tween in milliseconds.
 */
private const val PANEL_ENTER_MILLIS = 180

/** Entry animation: panels fade and rise in, or snap in under reduced motion. */
@Composable
private fun rememberPanelEnter(): Animatable<Float, AnimationVector1D> {
    // Read on each composition; a change restarts the effect below.
    val reduced = Motion.reduced
    // Starts fully shown under reduced motion, so there is no first frame at zero.
    val enter = remember { Animatable(if (reduced) 1f else 0f) }
    LaunchedEffect(reduced) {
        // If reduced motion turns on mid-animation, the restarted effect snaps straight to 1.
        if (reduced) enter.snapTo(1f) else enter.animateTo(1f, tween(PANEL_ENTER_MILLIS))
    }
    return enter
}

/**
 * Opacity of the row being dragged, so the held row stands out from the rest.
 */
private const val LIFTED_ALPHA = 0.85f
/**
 * Corner radius used both to clip a panel and to shape its glass background.
 */
private val PANEL_RADIUS = 16.dp
/**
 * Inner padding for panels that are not full-bleed.
 */
private val PANEL_PADDING = 10.dp

/**
 * The bar's add-widget trigger. A locked slot gets no label and keeps the plus glyph at primary
 * colour whatever the glow state. An unlocked slot brightens the glyph only while glowing. Accent is
 * always off.
 */
private val addWidgetTriggerBar: @Composable (() -> Unit, Boolean) -> Unit =
    { slot, locked ->
        BarTile(
            glyph = { glowing ->
                PauseGlyph(
                    asset("plus"),
                    if (glowing || locked) socialTextPrimary else mutedText,
                    20.dp
                )
            },
            label = if (locked) null else "Add widget",
            locked = locked,
            onClick = slot,
            accent = false
        )
    }

/**
 * The card list's add-widget trigger. Here the second argument drives the row's `light` flag, so
 * `locked` being true renders the card lit.
 */
private val addWidgetTriggerCard: @Composable (() -> Unit, Boolean) -> Unit =
    { slot, locked ->
        CardRow(
            active = locked,
            onClick = slot,
            content = addWidgetCardTitle
        )
    }

/**
 * Draws the plus glyph centred in a CARD_GLYPH box, followed by the "Add widget" label. Both are
 * primary-coloured when textLit is true and muted otherwise.
 */
private val addWidgetCardTitle: @Composable RowScope.(Boolean) -> Unit =
    { textLit ->
        Box(
            modifier = Modifier.size(CARD_GLYPH),
            contentAlignment = Alignment.Center
        ) {
            // The glyph is drawn at CARD_GLYPH, the same size as its box, so it fills the 16dp
            // slot.
            PauseGlyph(
                asset("plus"),
                if (textLit) socialTextPrimary else mutedText,
                CARD_GLYPH
            )
        }
        Label(text = "Add widget", fontSize = 13.sp, color = if (textLit) socialTextPrimary else mutedText, fontWeight = FontWeight.Medium)
    }

/**
 * A bar button, declared in no part: its glyph, lit ([glowing]) while hovered or [locked], and an
 * optional label beside it; [accent] fills it with the accent colour.
 */
@Composable
private fun BarTile(glyph: @Composable (glowing: Boolean) -> Unit, label: String?, locked: Boolean, onClick: () -> Unit, accent: Boolean) {
    val hover = rememberHoverState()
    // Hover or locked lights the tile; both the glyph and the label read this one flag.
    val glowing = hover.hovered || locked
    // 32dp tall with an 8dp shape. Hover and click share one interaction source, and indication is
    // null, so the tile's own lit state is the only hover feedback.
    Row(
        Modifier.height(BAR_RULE + 8.dp).clip(ppShape(8.dp))
            .then(if (accent) Modifier.background(OneConfigTheme.current.accent) else Modifier)
            .hoverable(hover.interactionSource)
            .clickable(interactionSource = hover.interactionSource, indication = null, onClick = onClick)
            .padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The glyph lambda decides its own colour from glowing.
        glyph(glowing)
        // The label is left out when null, which the bar trigger does for a locked slot.
        if (label != null) Label(text = label, fontSize = 13.sp, color = if (glowing) socialTextPrimary else mutedText, fontWeight = FontWeight.Medium)
    }
}
