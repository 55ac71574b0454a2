/*
 * Adds the per-release delta to the draw source's generation counter.
 */
package org.melmevik.polyplus.client.nameplate.engine

/**
 * `Int.plus` as a function: the step applied to the draw source's generation when a bundle is
 * released.
 */
internal object BundleReleasedGenerationStep : (Int, Int) -> Int {
    override fun invoke(left: Int, right: Int): Int = left + right
}
