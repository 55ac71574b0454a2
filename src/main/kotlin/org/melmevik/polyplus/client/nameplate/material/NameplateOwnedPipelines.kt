/*
 * Tracks pipelines by identity through an IdentityHashMap-backed set. Two distinct objects that
 * compare equal are both kept, a lookup matches only the very same object, and null is never
 * stored or contained.
 */
package org.melmevik.polyplus.client.nameplate.material

import java.util.Collections
import java.util.IdentityHashMap

/**
 * A set of render pipelines, compared by identity rather than by equality.
 */
class NameplateOwnedPipelines {
    private val items = Collections.newSetFromMap(IdentityHashMap<Any, Boolean>())

    /** Null is ignored. */
    fun add(pipeline: Any?) {
        if (pipeline != null) items.add(pipeline)
    }

    fun remove(pipeline: Any?) {
        if (pipeline != null) items.remove(pipeline)
    }

    fun contains(pipeline: Any?): Boolean = pipeline != null && items.contains(pipeline)

    fun clear() = items.clear()
}
