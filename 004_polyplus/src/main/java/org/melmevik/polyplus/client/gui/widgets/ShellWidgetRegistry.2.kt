package org.melmevik.polyplus.client.gui.widgets

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.layout.layout
import org.melmevik.polyplus.client.utils.ClientPlatform
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import kotlin.text.Regex
import kotlinx.coroutines.delay

/** Well-formed widget ids: `namespace:path`. */
private val WIDGET_ID = Regex("[a-z0-9_.-]+:[a-z0-9_./-]+")

private val LOGGER: Logger = LoggerFactory.getLogger("polyplus/widgets")

/** Draws [content] for the widget [id] unless the guard has blocked it. */
@Composable
fun ShellWidgetGuarded(id: String, content: @Composable () -> Unit) {
    // A blocked id never calls content, so the widget composes nothing.
    ShellWidgetGuard.settle()
    if (ShellWidgetGuard.blocked(id)) return
    ShellWidgetGuard.enter(id)
    content()
    ShellWidgetGuard.exit(id)
}

/** Reports measure, placement and draw failures of the widget [id] to the guard before rethrowing them. */
fun Modifier.shellWidgetGuard(id: String): Modifier = layout { measurable, constraints ->
    val placeable = try {
        measurable.measure(constraints)
    } catch (t: Throwable) {
        ShellWidgetGuard.fail(id, t)
        // Rethrown so the failure still reaches the caller; the guard only records it.
        throw t
    }
    layout(placeable.width, placeable.height) {
        try {
            placeable.place(0, 0)
        } catch (t: Throwable) {
            ShellWidgetGuard.fail(id, t)
            throw t
        }
    }
}.drawWithContent {
    try {
        drawContent()
    } catch (t: Throwable) {
        ShellWidgetGuard.fail(id, t)
        throw t
    }
}

/** What the polling floor last read: the registry [revision] a snapshot was taken at, and what it held. */
private class PolledWidgets(val revision: Int, val widgets: List<ShellWidget>)

/** The widgets to draw on [surface]: a view over the live registry, re-read periodically to pick up late-arrivers. */
@Composable
fun rememberShellWidgets(surface: WidgetSurface): List<ShellWidget> {
    ShellWidgetGuard.begin(ClientPlatform.currentScreen())
    ShellWidgetGuard.settle()
    val revision = ShellWidgetRegistry.revision
    /**
     * Keyed on revision so any registry change rebuilds the view at once.
     */
    val view = remember(surface, revision) { ShellWidgetRegistry.view(surface) }
    val polled = remember(surface) { mutableStateOf<PolledWidgets?>(null) }

    /**
     * A new revision cancels the old polling loop and starts a fresh one.
     */
    LaunchedEffect(surface, revision) {
        while (true) {
            delay(AVAILABILITY_MILLIS)
            polled.value = PolledWidgets(revision, ShellWidgetRegistry.view(surface))
        }
    }

    /**
     * A poll taken at an older revision is ignored, so the fresh view wins until the next poll.
     */
    return polled.value?.takeIf { it.revision == revision }?.widgets ?: view
}

/**
 * Polling period: late arrivals show up within two seconds.
 */
private const val AVAILABILITY_MILLIS = 2000L

/** Failures after which a widget is hidden. */
private const val HIDE_AFTER_FAILURES: Int = 3

private const val SEPARATOR = ","
