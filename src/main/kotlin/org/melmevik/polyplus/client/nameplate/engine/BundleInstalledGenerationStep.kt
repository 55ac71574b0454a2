/*
 * Adds the per-install delta to the draw source's generation counter.
 */
package org.melmevik.polyplus.client.nameplate.engine

/**
 * `Int.plus` as a function: the step applied to the draw source's generation when a bundle is
 * installed.
 */
internal object BundleInstalledGenerationStep : (Int, Int) -> Int {
    override fun invoke(left: Int, right: Int): Int = left + right
}
