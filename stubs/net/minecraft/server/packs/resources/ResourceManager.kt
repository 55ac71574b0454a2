// Stand-in for Minecraft's resource manager (host interface, not rebuilt): the resource an id
// names (assets/<namespace>/<path>), if any pack has it.
package net.minecraft.server.packs.resources

import java.util.Optional
import net.minecraft.resources.Identifier

fun interface ResourceManager {
    fun getResource(id: Identifier): Optional<Resource>

    /** Every pack's copy of [id], lowest pack first (here: the one [getResource] finds). */
    fun getResourceStack(id: Identifier): List<Resource> = getResource(id).map { listOf(it) }.orElse(emptyList())

    /** Intermediary name of [getResource]. */
    fun method_14486(id: Identifier): Optional<Resource> = getResource(id)

    companion object {
        /** The assets on the class path: the game's and the mods' own jars. */
        @JvmField val CLASSPATH = ResourceManager { id ->
            val path = "/assets/${id.namespace}/${id.path}"
            Optional.ofNullable(ResourceManager::class.java.getResource(path)?.let { url -> Resource("classpath") { url.openStream() } })
        }
    }
}
