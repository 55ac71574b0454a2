package org.melmevik.polyplus.client.gui.widgets

import androidx.compose.runtime.mutableIntStateOf
import org.melmevik.oneconfig.api.ui.v1.components.withItemMoved
import org.melmevik.polyplus.api.pause.PauseWidget
import org.melmevik.polyplus.client.PolyPlusLobbyConfig
import org.melmevik.polyplus.client.PolyPlusPauseConfig
import org.melmevik.polyplus.client.gui.pausescreen.PauseEvergreenMedia
import org.melmevik.polyplus.compat.Mods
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

/**
 * The widgets a surface has. Built-ins stay at its top in their own order, third-party ones below, each
 * group arranged the way the person arranged it.
 */
object ShellWidgetRegistry {
    private val lock = Any()

    private val extras = LinkedHashMap<String, ShellWidget>()

    private val revisionState = mutableIntStateOf(0)

    private val pauseIds: IdList = IdList { PolyPlusPauseConfig.pauseWidgets }

    private val lobbyIds: IdList = IdList { PolyPlusLobbyConfig.lobbyWidgets }

    private val pauseOrder: IdList = IdList { PolyPlusPauseConfig.pauseWidgetOrder }

    private val lobbyOrder: IdList = IdList { PolyPlusLobbyConfig.lobbyWidgetOrder }

    /** backed by snapshot state, so reading it from a composition recomposes on [invalidate] */
    val revision: Int get() = revisionState.intValue

    fun invalidate() {
        revisionState.intValue++
    }

    @Volatile
    private var snapshot: List<ShellWidget> = emptyList()

    // by lazy so the list is built on first use
    private val builtIns by lazy {
        listOf(
            MediaCardWidget,
            PerformanceShellWidget,
            RecordingShellWidget,
            SceneShellWidget,
            ClockWidget,
        )
    }

    /** keeps the media card warm in a world when EvergreenHUD is loaded */
    fun registerBuiltIns() {
        if (Mods.evergreenHud) PauseEvergreenMedia.keepWarmInWorld(MediaCardWidget.id)
    }

    fun isBuiltIn(id: String): Boolean = builtIns.any { it.id == id }

    fun registered(): List<ShellWidget> = snapshot

    /**
     * Built-ins are checked first. register rejects their ids, so the two never overlap.
     */
    fun find(id: String): ShellWidget? = builtIns.firstOrNull { it.id == id } ?: snapshot.firstOrNull { it.id == id }

    /** false and a logged reason when the widget is rejected */
    fun register(w: ShellWidget): Boolean {
        val type = w.javaClass.name
        val id = runCatching { w.id }
            .onFailure { LOGGER.warn("Rejected widget {}: reading its id threw", type, it) }
            .getOrNull() ?: return false
        if (!WIDGET_ID.matches(id)) {
            LOGGER.warn("Rejected widget {} ({}): the id must be a lowercase namespace:path", id, type)
            return false
        }
        if (isBuiltIn(id)) {
            LOGGER.warn("Rejected widget {} ({}): the id belongs to a built-in widget", id, type)
            return false
        }
        synchronized(lock) {
            extras[id]?.let {
                LOGGER.warn("Rejected widget {} ({}): the id is already registered by {}", id, type, it.javaClass.name)
                return false
            }
            extras[id] = w
            // A fresh copy is published through the volatile field, so readers of registered()
            // never see the map while it changes.
            snapshot = extras.values.toList()
        }
        // The guard and recomposition run outside the lock.
        ShellWidgetGuard.forget(id)
        invalidate()
        return true
    }

    /** a legacy PauseWidget reaches the shell through the same door. false when it cannot */
    fun registerLegacy(widget: PauseWidget): Boolean {
        // Unlike register, a failing id read here returns false without a log.
        val id = runCatching { widget.id }.getOrNull() ?: return false
        if (isBuiltIn(id)) return false
        return register(
            LegacyPauseShellWidget(
                delegate = widget,
                id = id,
                title = runCatching { widget.title }.getOrNull().orEmpty().ifBlank { id },
                icon = runCatching { widget.icon }.getOrNull().orEmpty(),
            )
        )
    }

    fun unregister(id: String): Boolean {
        val removed = synchronized(lock) {
            // The snapshot is rebuilt only when something was actually removed.
            extras.remove(id).also { if (it != null) snapshot = extras.values.toList() } != null
        }
        if (removed) invalidate()
        return removed
    }

    /** the enabled ids, arranged the way the person arranged them */
    fun ids(s: WidgetSurface): List<String> = when (s) {
        WidgetSurface.PAUSE -> pauseIds.get()
        WidgetSurface.LOBBY -> lobbyIds.get()
    }

    fun contains(s: WidgetSurface, id: String): Boolean = id in ids(s)

    /** every id in place, enabled or not; a surface that has never been arranged starts from the defaults */
    fun order(s: WidgetSurface): List<String> {
        val enabled = ids(s)
        val stored = when (s) {
            WidgetSurface.PAUSE -> pauseOrder.get()
            WidgetSurface.LOBBY -> lobbyOrder.get()
        }
        // With nothing stored, the enabled ids come first and then the defaults that are not
        // enabled.
        val order = stored.ifEmpty { enabled + WidgetMigration.DEFAULT_ORDER.filter { it !in enabled } }
        // Enabled ids missing from the stored order are appended, and then the enabled ones are
        // seated in the enabled list's order. The enabled list therefore decides how visible rows
        // are ordered.
        return arrange(order + enabled.filter { it !in order }, enabled)
    }

    /** every widget bound to [s], enabled or not, in order */
    fun arranged(s: WidgetSurface): List<ShellWidget> {
        val available = all(s)
        val byId = available.associateBy { it.id }
        // Widgets missing from the order are placed as new ones. Ids that have no available widget
        // are dropped.
        return available.fold(order(s)) { order, w -> place(order, w.id) }.mapNotNull { byId[it] }
    }

    /** toggled on keeps its stored place, or is placed like a new widget when it has none */
    fun add(s: WidgetSurface, id: String) {
        val enabled = ids(s)
        if (id in enabled) return
        store(s, place(order(s), id), enabled.toSet() + id)
    }

    /** toggled off keeps its place, so switching it back on brings it back where the person had it */
    fun remove(s: WidgetSurface, id: String) {
        val enabled = ids(s)
        if (id !in enabled) return
        // The stored order still holds the id, so only the enabled set shrinks.
        store(s, order(s), enabled.toSet() - id)
    }

    fun set(s: WidgetSurface, id: String, shown: Boolean) = if (shown) add(s, id) else remove(s, id)

    /** moves a visible row; the slots of hidden ids do not move */
    fun reorder(s: WidgetSurface, from: Int, to: Int) {
        // Nothing happens when withItemMoved returns null.
        withItemMoved(ids(s), from, to)?.let { reorderVisible(s, it) }
    }

    fun reorderVisible(s: WidgetSurface, visible: List<String>) {
        // Every visible id is placed first so that arrange has a seat for each one.
        val order = visible.fold(order(s)) { order, id -> place(order, id) }
        store(s, arrange(order, visible), ids(s).toSet())
    }

    /** what the screen reads: the widgets it draws, in the order it draws them */
    fun view(s: WidgetSurface): List<ShellWidget> = ids(s)
        .mapNotNull { find(it) }
        .filter { on(it, s) && !ShellWidgetGuard.blocked(it.id) && available(it, s) }

    /** every widget bound to [s], for the menu that switches them on. A widget that throws is left out. */
    fun all(s: WidgetSurface): List<ShellWidget> =
        (builtIns + snapshot).filter { on(it, s) && available(it, s) }

    /**
     * a third-party widget joins the built-ins, so it goes above the first built-in rather than wherever it
     * was registered; a new built-in goes to the end.
     */
    private fun place(order: List<String>, id: String): List<String> {
        // Already placed ids stay put. A third-party id goes just before the first built-in: order
        // [x, B1, B2] with B1 built-in places y as [x, y, B1, B2]. With no built-in in the order,
        // it goes to the end.
        if (id in order) return order
        if (isBuiltIn(id)) return order + id
        val anchor = order.indexOfFirst { isBuiltIn(it) }.takeIf { it >= 0 } ?: order.size
        return order.take(anchor) + id + order.drop(anchor)
    }

    /** ids land in the visible ids' slots; the slots a hidden id stands in do not move */
    private fun arrange(order: List<String>, visible: List<String>): List<String> {
        // Seats are filled with the visible ids in their given order. Order [a, h, b, c] with
        // hidden h and visible [c, a, b] becomes [c, h, a, b].
        val seats = visible.toSet()
        val incoming = visible.iterator()
        return order.map { if (it in seats && incoming.hasNext()) incoming.next() else it }
    }

    private fun store(s: WidgetSurface, order: List<String>, enabled: Set<String>) {
        // The full order keeps hidden ids. The active list is that order filtered, so enabled ids
        // follow it.
        val all = WidgetMigration.join(order)
        val active = WidgetMigration.join(order.filter { it in enabled })
        when (s) {
            WidgetSurface.PAUSE -> {
                PolyPlusPauseConfig.pauseWidgetOrder = all
                PolyPlusPauseConfig.pauseWidgets = active
                // A failed save is swallowed. The values set above stay in memory.
                runCatching { PolyPlusPauseConfig.save() }
            }

            WidgetSurface.LOBBY -> {
                PolyPlusLobbyConfig.lobbyWidgetOrder = all
                PolyPlusLobbyConfig.lobbyWidgets = active
                runCatching { PolyPlusLobbyConfig.save() }
            }
        }
        invalidate()
    }

    /** registration is third-party code: one throwing .surfaces must not take the rest of the menu with it */
    private fun on(widget: ShellWidget, s: WidgetSurface): Boolean = runCatching { s in widget.surfaces }.getOrDefault(false)

    private fun available(widget: ShellWidget, s: WidgetSurface): Boolean = runCatching { widget.isAvailable(s) }.getOrDefault(false)
}

/** Well-formed widget ids: `namespace:path`. */
private val WIDGET_ID = Regex("[a-z0-9_.-]+:[a-z0-9_./-]+")

internal val LOGGER: Logger = LoggerFactory.getLogger("polyplus/widgets")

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
