// Stand-in for OneConfig's config option (the maker's library, not served): one option of a config
// tree, read and set by value; setAs writes it as the config's own property.
package org.melmevik.oneconfig.api.config.v1

class Property<T>(val id: String, private val getter: () -> T, private val setter: (T) -> Unit) {
    fun get(): T = getter()

    /** Sets the option; a value of the wrong type throws. */
    @Suppress("UNCHECKED_CAST")
    fun setAs(value: Any?) = setter(value as T)
}
