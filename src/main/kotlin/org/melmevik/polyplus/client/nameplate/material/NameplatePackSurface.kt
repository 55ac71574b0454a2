package org.melmevik.polyplus.client.nameplate.material

/**
 * The shader pack surface nameplate effects are drawn through while a pack is in use.
 */
interface NameplatePackSurface {
    /** Whether everything this surface needs was found. */
    fun resolve(): Boolean

    /** Unlocks blending for the nameplate effects being drawn. */
    fun unlockBlend()

    /** Redirects drawing for the nameplate effects; true when it did. */
    fun redirect(): Boolean

    /** Undoes [redirect]. */
    fun restore()

    /** Whether the surface is active right now. */
    fun active(): Boolean
}
