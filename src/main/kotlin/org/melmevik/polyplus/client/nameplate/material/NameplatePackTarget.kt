package org.melmevik.polyplus.client.nameplate.material

/**
 * The pipeline nameplate effects are bound to while a shader pack is in use.
 */
interface NameplatePackTarget {
    /** Whether the pipeline behind this target can be found. */
    fun resolve(): Boolean

    /** Whether [pipeline] belongs to this target. */
    fun owns(pipeline: Any): Boolean
}
