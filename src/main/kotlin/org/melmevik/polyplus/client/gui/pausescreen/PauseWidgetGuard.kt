package org.melmevik.polyplus.client.gui.pausescreen

import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

import net.minecraft.class_437

/**
 * Keeps one failing pause widget from taking the screen with it. A widget
 * that fails is hidden until the pause menu reopens; after three failures
 * it stays hidden until the game restarts.
 */
object PauseWidgetGuard {

    /** The widget currently composing, or null. */
    private var composing: String? = null

    /** The screen the session failures belong to. */
    private var session: WeakReference<class_437>? = null

    /** Widgets that failed on the current screen. */
    private val sessionFailed: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Widgets hidden until the game restarts. */
    private val hidden: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Failure count per widget, across screens. */
    private val failures = ConcurrentHashMap<String, Int>()

    /** Whether a widget is hidden: permanently, or for the current screen. */
    fun blocked(id: String): Boolean = id in hidden || id in sessionFailed

    /** Starts a new session, clearing the session failures, when a different screen opens. */
    fun begin(screen: class_437?) {
        // A null screen leaves the current session and its failures unchanged.
        if (screen == null) return
        // Screens are compared by identity. The same screen keeps its session failures; a new or
        // collected screen clears them.
        if (session?.get() !== screen) {
            session = WeakReference(screen)
            sessionFailed.clear()
        }
    }

    /** A widget still marked as composing never exited, so it is failed. */
    fun settle() {
        val stuck = composing ?: return
        composing = null
        fail(stuck, null)
    }

    /** A widget is entering composition. */
    fun enter(id: String) {
        // A widget still marked when another enters never exited, so it is failed first.
        settle()
        composing = id
    }

    /** A widget finished composing; clears the mark if it was the one composing. */
    fun exit(id: String) {
        // An exit for a different id leaves the current mark in place.
        if (composing == id) composing = null
    }

    /** Drops every failure record for [id]. */
    fun forget(id: String) {
        sessionFailed.remove(id)
        hidden.remove(id)
        failures.remove(id)
    }

    /** Runs [block]; any throw fails [id] and is rethrown. */
    inline fun <T> watch(id: String, block: () -> T): T =
        try {
            block()
        } catch (t: Throwable) {
            fail(id, t)
            // The same throwable is rethrown, so callers still see the failure after it is
            // recorded.
            throw t
        }

    /**
     * Records a failure of [id], at most once per screen. The first failure
     * is logged; the third hides the widget until the game restarts.
     */
    fun fail(id: String, cause: Throwable?) {
        // Repeat failures on one screen count once, since the widget is already hidden there.
        if (!sessionFailed.add(id)) return
        // merge returns the new count. For example, failing on three different screens gives 1, 2,
        // then 3.
        val count = failures.merge(id, 1, Int::plus) ?: 1
        if (count == 1) {
            if (cause != null) LOGGER.error(
                "Pause widget {} failed and is hidden until the pause menu reopens", id, cause
            ) else LOGGER.error("Pause widget {} failed while composing and is hidden until the pause menu reopens", id)
        }
        // hidden.add is false on repeats, so this message is logged once per widget until forget.
        if (count >= 3 && hidden.add(id)) LOGGER.error(
            "Pause widget {} failed {} times and is hidden until the game restarts", id, count
        )
        PauseWidgetRegistry.invalidate()
    }
}
