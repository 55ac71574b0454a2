// Stand-in for OneConfig's config tree (the maker's library, not served): one registered config,
// by id and title, with metadata that the mod list reads (card title, aliases, authors...), and the
// options that config loads on this thread left unread while a failure collection runs. Its options
// can be read and set by id (getProp), and the tree saved through ConfigManager.
package org.melmevik.oneconfig.api.config.v1

import java.util.concurrent.ConcurrentHashMap

class Tree(val id: String, val title: Any?) {
    private val metadata = ConcurrentHashMap<String, Any>()

    fun addMetadata(key: String, value: Any?) {
        if (value == null) metadata.remove(key) else metadata[key] = value
    }

    fun getMetadata(key: String): Any? = metadata[key]

    /** The config's options, and how the config writes them; set by the config that owns the tree. */
    internal var options: () -> List<Property<*>> = { emptyList() }
    internal var saver: () -> Unit = {}

    /** Calls [action] with each option's id and the option. */
    fun onAllProps(action: (String, Property<*>) -> Unit) = options().forEach { action(it.id, it) }

    /** The option of that id, or null when the config has none. */
    fun getProp(id: String): Property<*>? = options().firstOrNull { it.id == id }

    companion object {
        private val failures = ThreadLocal<MutableList<String>>()

        @JvmStatic
        fun beginFailureCollection() = failures.set(ArrayList())

        /** Ends the collection and gives the options that could not be read since it began. */
        @JvmStatic
        fun endFailureCollection(): List<String> = failures.get().orEmpty().also { failures.remove() }

        /** Records an option that could not be read; false when no collection runs. */
        internal fun collectFailure(option: String): Boolean = failures.get()?.add(option) ?: false
    }
}
