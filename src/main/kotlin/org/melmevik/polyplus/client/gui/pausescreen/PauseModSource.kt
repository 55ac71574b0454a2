package org.melmevik.polyplus.client.gui.pausescreen

import java.nio.file.Path
import java.nio.file.Paths
import net.fabricmc.loader.api.FabricLoader

/**
 * Works out which mod a widget's class comes from.
 */
object PauseModSource {
    /**
     * Mods with these ids are never indexed, so their classes get no owner name.
     */
    private val ignored = setOf("minecraft", "java", "fabricloader")

    // Each loaded mod's origin paths mapped to its display name, built once.
    private val origins: Map<Path, String> by lazy {
        val index = HashMap<Path, String>()
        for (mod in FabricLoader.getInstance().allMods) {
            val info = mod.metadata
            if (info.id in ignored) continue
            // A mod whose origin paths can't be read is skipped. If two mods share a path, the
            // later one wins.
            runCatching { mod.origin.paths }.getOrNull()?.forEach { jar -> index[normal(jar)] = info.name }
        }
        index
    }

    /**
     * Paths are made absolute and normalized so that lookups match the index keys. Failures keep
     * the raw path.
     */
    private fun normal(path: Path) = runCatching { path.toAbsolutePath().normalize() }.getOrDefault(path)

    private fun owner(type: Class<*>): String? = runCatching {
        // A class with no protection domain or code source has no owner.
        val home = type.protectionDomain?.codeSource?.location ?: return@runCatching null
        origins[normal(Paths.get(home.toURI()))]
    }.getOrNull()

    /** The display name of the mod that holds [handler], or else [widget], or `null` if neither is known. */
    fun of(widget: Class<*>, handler: Class<*>?): String? = handler?.let { owner(it) } ?: owner(widget)
}
