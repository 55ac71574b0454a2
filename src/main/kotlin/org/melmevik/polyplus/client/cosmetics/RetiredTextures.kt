/*
 * Defers releasing replaced textures: `retire` queues them, `forget` takes back one being reused,
 * and `sweep` decides each queued texture's fate. The queue is a set, so retiring a texture twice
 * queues it once.
 */
package org.melmevik.polyplus.client.cosmetics

/**
 * Holds textures that were replaced but may still be in use, until a sweep finds them
 * neither current nor held and releases them.
 */
class RetiredTextures<T : Any> {
    private val waiting = LinkedHashSet<T>()

    fun retire(textures: Collection<T>) {
        waiting += textures
    }

    /** Drop a texture that is being reused, so a sweep can never release it. */
    fun forget(texture: T) {
        waiting -= texture
    }

    val isEmpty: Boolean get() = waiting.isEmpty()

    fun clear() = waiting.clear()

    /**
     * Release every retired texture still in neither [current] nor [held]; one that [held] still
     * guards waits for a later sweep, one [current] reclaimed is forgotten.
     */
    fun sweep(current: Set<T>, held: Set<T>, release: (T) -> Unit) {
        val it = waiting.iterator()
        while (it.hasNext()) {
            val texture = it.next()
            when {
                // A texture that became current again is dropped without release.
                texture in current -> it.remove()
                // Held textures stay queued and are checked again on the next sweep.
                texture !in held -> {
                    it.remove()
                    release(texture)
                }
            }
        }
    }
}
