package org.melmevik.polyplus.compat

import java.nio.file.Files
import net.fabricmc.loader.api.FabricLoader
import org.apache.logging.log4j.LogManager

/**
 * Writes PolyPlus's defaults for other mods' config files before those mods start. Each default
 * ships as a resource under `polyplus/mod-defaults/` named as the file in the config folder, and
 * is written only where the player has no such file yet, so their own settings stay.
 */
object ModConfigDefaults {
    private val LOGGER = LogManager.getLogger("PolyPlus/ModConfigDefaults")
    private const val FOLDER = "polyplus/mod-defaults/"

    fun apply() {
        val index = javaClass.classLoader.getResourceAsStream(FOLDER + "index.txt") ?: return
        val names = index.bufferedReader().use { it.readLines() }.map(String::trim).filter(String::isNotEmpty)
        val configDir = FabricLoader.getInstance().configDir
        for (name in names) {
            val target = configDir.resolve(name)
            if (Files.exists(target)) continue
            runCatching {
                Files.createDirectories(target.parent)
                javaClass.classLoader.getResourceAsStream(FOLDER + name)!!.use { Files.copy(it, target) }
            }.onFailure { LOGGER.warn("Could not write the default {}", name, it) }
        }
    }
}
