package org.melmevik.polyplus.client.gui.widgets

/**
 * A string-encoded id list read from [read], with a cheap string-equality cache
 * keyed on the raw value.
 */
internal class IdList(private val read: () -> String) {
    /**
     * Volatile so every thread sees the latest pair.
     */
    @kotlin.concurrent.Volatile
    private var cached: Pair<String, List<String>>? = null

    /** The ordered id list, re-parsed only when the stored string changed. */
    fun get(): List<String> {
        val raw = read()
        // The string and list sit in one pair, so they never mismatch.
        return cached?.takeIf { it.first == raw }?.second
            ?: WidgetMigration.parse(raw).also { cached = raw to it }
    }
}
