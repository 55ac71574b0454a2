package org.melmevik.polyplus.client.gui.widgets

import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

/**
 * Failure bookkeeping for widgets while they compose.
 *
 * A failing widget is fenced out for the rest of the session (until the menu reopens);
 * once it has failed three times it is hidden until the game restarts. The failure
 * count is not reset when a new session begins.
 */
object ShellWidgetGuard {
    /**
     * A weak reference, so the session does not keep its owner alive; a collected owner reads as a
     * change.
     */
    private var session: WeakReference<Any>? = null
    private val sessionFailed: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val hidden: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val failures = ConcurrentHashMap<String, Int>()

    /** True while this session has fenced the id out (failed, or permanently hidden). */
    fun blocked(id: String): Boolean = id in hidden || id in sessionFailed

    /**
     * Start a new failure session when the owner changes; repeated calls with the
     * same owner keep the current session.
     */
    fun begin(owner: Any?) {
        // A null owner keeps whatever session is current.
        if (owner == null) return
        if (session?.get() != owner) {
            session = WeakReference(owner)
            // Only session fences reset here; hidden and failures carry over.
            sessionFailed.clear()
        }
    }

    /**
     * Report the widget that entered but never exited, if any, as failed.
     * Does nothing when no widget is pending.
     */
    fun settle() {
        val stuck = composing ?: return
        composing = null
        fail(stuck, null)
    }

    // Id of the widget currently composing, between enter and exit.
    private var composing: String? = null

    fun enter(id: String) {
        // A widget that entered but never exited counts as failed, with no cause.
        settle()
        composing = id
    }

    // Clears the composing slot only if it still holds this id.
    fun exit(id: String) {
        // A late exit for another id leaves the pending one in place.
        if (composing == id) composing = null
    }

    /** Remove every failure record for [id]. */
    fun forget(id: String) {
        sessionFailed.remove(id)
        hidden.remove(id)
        failures.remove(id)
    }

    /** Run [block], recording any throw as a failure of [id]; rethrows. */
    inline fun <T> watch(id: String, block: () -> T): T {
        return try {
            block()
        } catch (t: Throwable) {
            fail(id, t)
            // Rethrown so the caller still sees the failure.
            throw t
        }
    }

    fun fail(id: String, cause: Throwable?) {
        // Each id counts at most once per session; repeat failures are ignored.
        if (!sessionFailed.add(id)) return
        // merge returns the new total, e.g. a third failing session gives 3 and hides the id.
        val count = failures.merge(id, 1, Int::plus) ?: 1
        if (count == 1) {
            if (cause != null) LOGGER.error("Widget {} failed and is hidden until the menu reopens", id, cause)
            else LOGGER.error("Widget {} failed while composing and is hidden until the menu reopens", id)
        }
        if (count >= 3) {
            if (hidden.add(id)) LOGGER.error("Widget {} failed {} times and is hidden until the game restarts", id, count)
        }
        ShellWidgetRegistry.invalidate()
    }
}
