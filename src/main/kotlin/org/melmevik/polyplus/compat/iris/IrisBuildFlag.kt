package org.melmevik.polyplus.compat.iris

/**
 * Single-method view of whether Iris is building right now.
 */
fun interface IrisBuildFlag {
    /** Whether Iris is currently building. */
    fun building(): Boolean
}
