package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.runtime.mutableIntStateOf
import org.melmevik.polyplus.api.pause.PauseWidget
import org.melmevik.polyplus.client.PolyPlusPauseConfig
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
import org.melmevik.polyplus.api.pause.PauseWidgetContext
import org.melmevik.polyplus.client.utils.ClientPlatform
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * The set of widgets that *can* be added to the pause screen: the three built-ins plus anything a
 * mod registers through the API under its own id.
 *
 * The added ones are kept as ids in [PolyPlusPauseConfig.pauseWidgets]; the built-ins are not stored
 * there and are shown while their toggle is on.
 */
object PauseWidgetRegistry {
    private val lock = Any()

    private val optional = LinkedHashMap<String, RegisteredPauseWidget>()

    /**
     * Bumped on every change. Composables read [revision] so they redraw when it moves.
     */
    private val revisionState = mutableIntStateOf(0)

    val revision: Int get() = revisionState.intValue

    fun invalidate() {
        revisionState.intValue++
    }

    private val savedIds = IdList { PolyPlusPauseConfig.pauseWidgets }

    private val savedPanelIds = IdList { PolyPlusPauseConfig.pauseWidgetPanels }

    /**
     * The registered widgets, copied on every change so readers don't need [lock].
     */
    @Volatile
    private var snapshot: List<RegisteredPauseWidget> = emptyList()

    private val builtIns: List<BuiltInPauseWidget> = listOf(RecordingWidget, PerformanceWidget, SceneWidget)

    fun isBuiltIn(id: String): Boolean = builtIns.any { it.id == id }

    // A widget's id is the handle `add` and `remove` use, so ids that are malformed, taken by a
    // built-in or already registered are rejected.
    fun register(widget: PauseWidget): Boolean {
        val type = widget.javaClass.name
        // The id getter is widget code and may throw; such a widget is rejected rather than
        // failing the caller.
        val id = runCatching { widget.id }.getOrElse {
            LOGGER.warn("Rejected pause widget {}: reading its id threw", type, it)
            return false
        }
        if (!WIDGET_ID.matches(id)) {
            LOGGER.warn("Rejected pause widget {} ({}): the id must be a lowercase namespace:path", id, type)
            return false
        }
        if (isBuiltIn(id)) {
            LOGGER.warn("Rejected pause widget {} ({}): the id belongs to a built-in widget", id, type)
            return false
        }
        // A null, blank or throwing title falls back to the id.
        val title = runCatching { widget.title }.getOrNull().orEmpty().ifBlank { id }
        val icon = runCatching { widget.icon }.getOrNull() ?: ""
        // The duplicate check and the insert share one lock, so two registrations of the same id
        // can't both succeed.
        synchronized(lock) {
            optional[id]?.let { taken ->
                LOGGER.warn(
                    "Rejected pause widget {} ({}): the id is already registered by {}",
                    id, type, taken.delegate.javaClass.name,
                )
                return false
            }
            optional[id] = RegisteredPauseWidget(widget, id, title, icon)
            snapshot = optional.values.toList()
        }
        // Runs after the lock is released, like invalidate, so neither is called while holding it.
        PauseWidgetGuard.forget(id)
        invalidate()
        return true
    }

    fun unregister(id: String): Boolean {
        val removed = synchronized(lock) {
            // Only the registration goes; the id stays in the saved list and the panels until
            // remove is called.
            val gone = optional.remove(id) != null
            if (gone) snapshot = optional.values.toList()
            gone
        }
        if (removed) invalidate()
        return removed
    }

    fun find(id: String): PauseWidget? = builtIns.find { it.id == id } ?: snapshot.find { it.id == id }?.delegate

    fun all(): List<PauseWidget> = builtIns + snapshot.map { it.delegate }

    /**
     * Built-ins always count as added, whatever their toggle.
     */
    fun isAdded(id: String): Boolean = isBuiltIn(id) || id in saved()

    fun view(): PauseWidgetsView {
        val saved = saved()
        // Registered widgets that the guard has not blocked.
        val live = snapshot.filter { !PauseWidgetGuard.blocked(it.id) }
        val livesById = live.associateBy { it.id }
        // Saved ids with no live registration are skipped here but stay in the config, so a widget
        // that registers again returns to its old slot.
        val savedLive = saved.mapNotNull { livesById[it] }
        // Added widgets, in saved order, that are currently available.
        val me = savedLive.filter { it.isAvailable }
        val meById = me.associateBy { it.id }
        return PauseWidgetsView(
            builtIns.filter { isBuiltInShown(it.id) && it.available() },
            me,
            // Registered but not added yet.
            live.filter { it.id !in saved && it.isAvailable },
            // Panels of added widgets, in panel order, that can take the panel layout.
            savedPanels().mapNotNull { meById[it] }.filter { it.panelCapable() },
        )
    }

    fun builtInToggledBy(option: String): BuiltInPauseWidget? = builtIns.find { it.toggle.name == option }

    fun isBuiltInShown(id: String): Boolean {
        // Ids that aren't built-ins, and built-ins without a toggle, count as shown.
        val built = builtIns.find { it.id == id } ?: return true
        val toggle = built.toggle ?: return true
        return toggle.get()
    }

    /** Whether the widget [id] is shown with the panel layout. */
    fun isPanel(id: String): Boolean = id in savedPanels()

    /** Adds [id] to or removes it from the saved panels. */
    fun setPanel(id: String, panel: Boolean) {
        val now = savedPanels()
        if (panel && id !in now) storePanels(now + id)
        if (!panel && id in now) storePanels(now - id)
    }

    /**
     * Re-seats the saved panels in the order [visible] gives them.
     *
     * Panels not in [visible] keep their own slots.
     */
    fun reorderPanels(visible: List<String>) {
        val shown = visible.toSet()
        val incoming = visible.iterator()
        // Same re-seating as reorder: panels not in visible stay put, and the visible ones fill
        // the shown slots in the given order.
        storePanels(savedPanels().map { if (it in shown && incoming.hasNext()) incoming.next() else it })
    }

    /** Whether this widget supports the panel layout; false if asking throws. */
    fun PauseWidget.panelCapable(): Boolean = runCatching { supportsPanel }.getOrDefault(false)

    /** Whether this widget is available; false if asking throws. */
    private fun PauseWidget.available(): Boolean = runCatching { isAvailable }.getOrDefault(false)

    fun add(id: String) {
        val saved = saved()
        if (id !in saved) store(saved + id)
    }

    fun remove(id: String) {
        store(saved() - id)
        // A removed widget also loses its panel entry.
        val panels = savedPanels()
        if (id in panels) storePanels(panels - id)
    }

    /**
     * Re-seats the saved widgets in the order [visible] gives them.
     *
     * Widgets not in [visible] keep their own slots.
     */
    fun reorder(visible: List<String>) {
        val shown = visible.toSet()
        val incoming = visible.iterator()
        // Each slot whose id is in visible takes the next id from visible, so saved [a, b, c, d]
        // with visible [c, a] becomes [c, b, a, d].
        store(saved().map { if (it in shown && incoming.hasNext()) incoming.next() else it })
    }

    private fun saved(): List<String> = savedIds.get()

    private fun store(ids: List<String>) {
        // distinct keeps the first occurrence, so a repeated id can't take two slots.
        PolyPlusPauseConfig.pauseWidgets = ids.distinct().joinToString(",")
        // Saved right away; a failed save is ignored.
        runCatching { PolyPlusPauseConfig.save() }
        invalidate()
    }

    private fun savedPanels(): List<String> = savedPanelIds.get()

    private fun storePanels(ids: List<String>) {
        PolyPlusPauseConfig.pauseWidgetPanels = ids.distinct().joinToString(",")
        runCatching { PolyPlusPauseConfig.save() }
        invalidate()
    }
}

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
