package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.layout.layout
import kotlinx.coroutines.delay
import org.melmevik.polyplus.api.pause.PauseWidget
import org.melmevik.polyplus.api.pause.PauseWidgetContext
import org.melmevik.polyplus.client.utils.ClientPlatform
import org.slf4j.Logger
import org.slf4j.LoggerFactory

private const val AVAILABILITY_MILLIS = 2_000L
private const val HIDE_AFTER_FAILURES = 3
private const val SEPARATOR = ","

/**
 * Lower-case namespace, a colon, then a path that may contain slashes, e.g. "polyplus:stats/fps".
 */
internal val WIDGET_ID = Regex("[a-z0-9_.-]+:[a-z0-9_./-]+")

internal val LOGGER: Logger = LoggerFactory.getLogger("polyplus/pause-widgets")

/**
 * Skips [content] when the guard has blocked [id]; otherwise runs it between the guard's enter and exit.
 */
@Composable
fun WidgetGuard(id: String, content: @Composable () -> Unit) {
    PauseWidgetGuard.settle()
    if (PauseWidgetGuard.blocked(id)) return
    PauseWidgetGuard.enter(id)
    content()
    PauseWidgetGuard.exit(id)
}

/** Reports throws from measuring, placing and drawing the modified content to the guard. */
fun Modifier.widgetGuard(id: String): Modifier = layout { measurable, constraints ->
    val placeable = PauseWidgetGuard.watch(id) { measurable.measure(constraints) }
    layout(placeable.width, placeable.height) { PauseWidgetGuard.watch(id) { placeable.place(0, 0) } }
}.drawWithContent { PauseWidgetGuard.watch(id) { drawContent() } }

@Composable
fun rememberPauseWidgets(): PauseWidgetsHandle {
    PauseWidgetGuard.begin(ClientPlatform.currentScreen())
    PauseWidgetGuard.settle()
    val revision = PauseWidgetRegistry.revision
    val view = remember(revision) { PauseWidgetRegistry.view() }
    // Re-reads the view periodically so changes show up without a new revision.
    var polled by remember { mutableStateOf<PolledView?>(null) }
    // Keyed on revision so the loop restarts with each new revision; its first poll lands two
    // seconds later.
    LaunchedEffect(revision) {
        while (true) {
            delay(AVAILABILITY_MILLIS)
            polled = PolledView(revision, PauseWidgetRegistry.view())
        }
    }
    // A poll from an earlier revision stays in state until the restarted loop first writes, so it
    // is used only when its revision matches; otherwise the freshly remembered view wins.
    val current = polled?.takeIf { it.revision == revision }?.view ?: view
    WidgetPresence(current.added)
    // Remembered so callers get the same refresh instance on every recomposition.
    val refresh = remember { PauseWidgetRegistry::invalidate }
    return PauseWidgetsHandle(current, refresh)
}

/** Tells widgets implementing [PauseWidgetPresence] when they enter and leave the view. */
@Composable
private fun WidgetPresence(widgets: List<PauseWidget>) {
    widgets.forEach { widget ->
        val registered = widget as? RegisteredPauseWidget ?: return@forEach
        val presence = registered.delegate as? PauseWidgetPresence ?: return@forEach
        // Keying by id keeps each widget's effect with that widget when the list reorders, so
        // shown and hidden are not called on reshuffles.
        key(registered.id) {
            DisposableEffect(presence) {
                // A throwing shown or hidden callback must not abort composition of the other
                // widgets.
                runCatching { presence.shown() }
                onDispose { runCatching { presence.hidden() } }
            }
        }
    }
}

internal val PauseWidgetContext.pause: OneClientPauseScreen
    get() = (this as PauseScreenWidgetContext).screen
