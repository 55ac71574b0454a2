// Stand-in for Minecraft's resource manager (host interface, not rebuilt): the resource an id
// names (assets/<namespace>/<path>), if any pack has it; the game's own assets (the minecraft
// namespace) are the vanilla pack's, the mods' the class path's.
package net.minecraft.server.packs.resources

import java.util.Optional
import net.minecraft.resources.Identifier

fun interface ResourceManager {
    fun getResource(id: Identifier): Optional<Resource>

    /** Every pack's copy of [id], lowest pack first (here: the one [getResource] finds). */
    fun getResourceStack(id: Identifier): List<Resource> = getResource(id).map { listOf(it) }.orElse(emptyList())

    /** The namespaces that have assets: every assets/<namespace>/ folder on the class path. */
    fun getNamespaces(): Set<String> = classpathNamespaces

    /** Intermediary name of [getResource]. */
    fun method_14486(id: Identifier): Optional<Resource> = getResource(id)

    companion object {
        /** The assets on the class path: the game's (the vanilla pack) and the mods' own jars. */
        @JvmField val CLASSPATH = ResourceManager { id ->
            val path = "/assets/${id.namespace}/${id.path}"
            val pack = if (id.namespace == "minecraft") "vanilla" else "classpath"
            Optional.ofNullable(ResourceManager::class.java.getResource(path)?.let { url -> Resource(pack) { url.openStream() } })
        }
    }
}

/** The namespaces of the class path's assets (each assets/<namespace>/ folder of a folder or jar). */
private val classpathNamespaces: Set<String> by lazy {
    ResourceManager::class.java.classLoader.getResources("assets").toList().flatMap { url ->
        when (url.protocol) {
            "file" -> java.io.File(url.toURI()).list()?.toList().orEmpty()
            "jar" -> (url.openConnection() as java.net.JarURLConnection).apply { useCaches = false }.jarFile.use { jar ->
                jar.entries().toList().map { it.name.split('/') }.filter { it.size > 2 && it[0] == "assets" }.map { it[1] }
            }
            else -> emptyList()
        }
    }.toSortedSet()
}
