// Stand-in for OneConfig's config tree (the maker's library, not served): one registered config,
// by id and title, with metadata that the mod list reads (card title, aliases, authors...).
package org.melmevik.oneconfig.api.config.v1

import java.util.concurrent.ConcurrentHashMap

class Tree(val id: String, val title: Any?) {
    private val metadata = ConcurrentHashMap<String, Any>()

    fun addMetadata(key: String, value: Any?) {
        if (value == null) metadata.remove(key) else metadata[key] = value
    }

    fun getMetadata(key: String): Any? = metadata[key]
}
