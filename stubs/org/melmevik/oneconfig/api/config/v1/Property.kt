// Stand-in for OneConfig's config option (the maker's library, not served): one option of a config
// tree, read and set by value (setAs writes it as the config's own property), with its value type,
// title, description and metadata (the option annotation's visualizer, subcategory, options, min, max,
// step; hidden; dependencyNames). Callbacks hear each new value; display listeners hear when the
// option is shown, disabled (a dependency is off) or hidden.
package org.melmevik.oneconfig.api.config.v1

import java.util.concurrent.CopyOnWriteArrayList
import java.util.function.Consumer
import java.util.function.Predicate

class Property<T>(
    val id: String,
    private val getter: () -> T,
    private val setter: (T) -> Unit,
    val type: Class<*>? = null,
    val title: Any? = null,
    val description: Any? = null,
    private val metadata: Map<String, Any?> = emptyMap(),
    private val displayOf: () -> Display = { Display.SHOWN },
) {
    enum class Display { SHOWN, DISABLED, HIDDEN }

    private val callbacks = CopyOnWriteArrayList<Predicate<T>>()
    private val displayListeners = CopyOnWriteArrayList<Consumer<Display>>()

    var display: Display = displayOf()
        private set

    fun get(): T = getter()

    fun set(value: T) {
        setter(value)
        // A callback that returns true is done and is removed.
        callbacks.removeIf { it.test(value) }
    }

    /** Sets the option; a value of the wrong type throws. */
    @Suppress("UNCHECKED_CAST")
    fun setAs(value: Any?) = set(value as T)

    fun getMetadata(key: String): Any? = metadata[key]

    fun addCallback(callback: Predicate<T>) {
        callbacks += callback
    }

    fun removeCallback(callback: Predicate<*>) {
        callbacks.removeIf { it == callback }
    }

    fun addDisplayListener(listener: Consumer<Display>) {
        displayListeners += listener
    }

    fun removeDisplayListener(listener: Consumer<*>) {
        displayListeners.removeIf { it == listener }
    }

    /** Works the display out again and tells the listeners when it changed. */
    fun revaluateDisplay() {
        val now = displayOf()
        if (now == display) return
        display = now
        displayListeners.forEach { it.accept(now) }
    }
}
