/*
 * Shows text notices one at a time, each for showMs of counted time, with a backlog bounded by
 * limit. Every method is synchronized on the instance.
 */
package org.melmevik.polyplus.client.emotes.duo

import androidx.compose.runtime.internal.StabilityInferred
import kotlin.collections.ArrayDeque

@StabilityInferred(parameters = 0)
internal class NoticeQueue(private val showMs: Long, private val limit: Int = LIMIT) {
    private val pending = ArrayDeque<String>()
    private var current: String? = null
    private var shownMs = 0L
    private var lastShown = 0L

    @Synchronized
    fun add(text: String) {
        if (pending.isEmpty() && text == current) {
            shownMs = 0L
            return
        }
        if (pending.lastOrNull() == text) return
        pending.addLast(text)
        while (pending.size > limit) pending.removeFirst()
    }

    @Synchronized
    fun show(now: Long): String? {
        current?.let {
            shownMs += (now - lastShown).coerceIn(0L, MAX_STEP_MS)
            lastShown = now
            if (shownMs < showMs) return it
        }
        current = pending.removeFirstOrNull()
        shownMs = 0L
        lastShown = now
        return current
    }

    @Synchronized
    fun clear() {
        pending.clear()
        current = null
        shownMs = 0L
    }

    private companion object {
        const val LIMIT = 4
        const val MAX_STEP_MS = 100L
    }
}
