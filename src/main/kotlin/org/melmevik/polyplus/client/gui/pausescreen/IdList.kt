package org.melmevik.polyplus.client.gui.pausescreen

/** A comma-separated id setting, parsed once per distinct raw value. */
internal class IdList(private val read: () -> String) {
    @Volatile
    private var cached: Pair<String, List<String>>? = null

    fun get(): List<String> {
        val raw = read()
        cached?.let { if (it.first == raw) return it.second }
        // Example: " a, b,,a " becomes [a, b], dropping blanks and keeping first-seen order.
        val ids = raw.split(",").map { it.trim() }.filter { it.isNotEmpty() }.distinct()
        cached = raw to ids
        return ids
    }
}
