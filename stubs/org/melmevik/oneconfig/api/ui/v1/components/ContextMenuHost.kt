// Stand-in for OneConfig's context menus (the maker's library, not served): a right click on an
// element with Modifier.contextMenu opens its entries at the pointer, in the nearest
// ContextMenuHost (every OneConfig screen has one round its content); a click outside, or Escape,
// closes it.
package org.melmevik.oneconfig.api.ui.v1.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

/** The open context menu of a host: its entries and where (in the host) it opened. */
class ContextMenuState {
    internal var open by mutableStateOf<Pair<List<MenuEntry>, Offset>?>(null)
    internal var origin: LayoutCoordinates? = null

    fun close() {
        open = null
    }
}

val LocalContextMenu = staticCompositionLocalOf<ContextMenuState?> { null }

@Composable
fun ContextMenuHost(modifier: Modifier = Modifier, content: @Composable BoxScope.() -> Unit) {
    val state = remember { ContextMenuState() }
    Box(modifier.onGloballyPositioned { state.origin = it }) {
        androidx.compose.runtime.CompositionLocalProvider(LocalContextMenu provides state) { content() }
        val (items, at) = state.open ?: return@Box
        EscapeCloses(state::close)
        Popup(offset = IntOffset(at.x.toInt(), at.y.toInt()), onDismissRequest = state::close, properties = PopupProperties(focusable = true)) {
            MenuList(items, state::close)
        }
    }
}

/** Opens the entries [items] builds (when it builds any) at the pointer on a right click. */
fun Modifier.contextMenu(items: () -> List<MenuEntry>): Modifier = composed {
    val host = LocalContextMenu.current
    var place by remember { mutableStateOf<LayoutCoordinates?>(null) }
    val current by rememberUpdatedState(items)
    onGloballyPositioned { place = it }.pointerInput(host) {
        awaitPointerEventScope {
            while (true) {
                val event = awaitPointerEvent()
                if (host == null || event.type != PointerEventType.Press || !event.buttons.isSecondaryPressed) continue
                val entries = current()
                if (entries.isEmpty()) continue
                val pointer = event.changes.first().position
                val inRoot = (place?.positionInRoot() ?: Offset.Zero) + pointer
                host.open = entries to inRoot - (host.origin?.positionInRoot() ?: Offset.Zero)
                event.changes.forEach { it.consume() }
            }
        }
    }
}

/** A context menu given its entries under another name. */
fun Modifier.contextMenu(menuItems: () -> List<MenuEntry>, enabled: Boolean = true): Modifier =
    if (enabled) contextMenu(menuItems) else this

/** A context menu given its entries under another name. */
fun Modifier.contextMenu(entries: () -> List<MenuEntry>, enabled: Boolean = true, keepOpen: Boolean = false): Modifier =
    if (enabled) contextMenu(entries) else this

/** A context menu given its entries under another name. */
fun Modifier.contextMenu(menu: () -> List<MenuEntry>, enabled: Boolean = true, keepOpen: Boolean = false, size: MenuItemSize = MenuItemSize.Regular): Modifier =
    if (enabled) contextMenu(menu) else this
