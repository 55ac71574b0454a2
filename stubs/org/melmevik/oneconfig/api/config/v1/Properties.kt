// Stand-in for OneConfig's property factory (the maker's library, not served): an option whose
// value lives in the caller's get and set functions rather than in a config.
package org.melmevik.oneconfig.api.config.v1

object Properties {
    @JvmStatic
    fun <T> functional(get: () -> T, set: (T) -> Unit, id: String, title: String?, description: String?, type: Class<*>?): Property<T> =
        Property(id, get, set, type, title, description)
}
