package org.melmevik.polyplus

import net.fabricmc.loader.api.FabricLoader

/** The versions the client reports to the backend, read from the loaded mods. */
object PolyPlusConstants {
    val VERSION: String by lazy { version("polyplus") }

    val MINECRAFT_VERSION: String by lazy { version("minecraft") }

    private fun version(id: String): String =
        FabricLoader.getInstance().getModContainer(id).map { it.metadata.version.friendlyString }.orElse("unknown")
}
