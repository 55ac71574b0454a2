// Stand-in for OneConfig's view of a loaded mod (the maker's library, not served), read from the
// loader's metadata.
package org.melmevik.oneconfig.api.platform.v1

import net.fabricmc.loader.api.FabricLoader

data class ModInfo(
    val id: String,
    val name: String,
    val version: String,
    val description: String,
    val authors: List<String>,
    val credits: List<String>,
) {
    companion object {
        /** The mods loaded now. */
        @JvmStatic
        val loadedMods: Set<ModInfo>
            get() = FabricLoader.getInstance().allMods.mapTo(LinkedHashSet()) { mod ->
                val meta = mod.metadata
                ModInfo(
                    meta.id, meta.name, meta.version.friendlyString, meta.description,
                    meta.authors.map { it.name }, meta.contributors.map { it.name },
                )
            }
    }
}
