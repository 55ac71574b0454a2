/*
 * Holds the notes in a Compose state map, filled lazily from a properties file on first access,
 * and rewrites the whole file after each change made through set. A failed read leaves the map
 * empty or partly filled, and a failed write leaves the change in memory only; both are just
 * logged.
 */
package org.melmevik.polyplus.client.social

import androidx.compose.runtime.mutableStateMapOf
import java.nio.file.Files
import java.nio.file.Path
import java.util.Properties
import net.fabricmc.loader.api.FabricLoader
import org.apache.logging.log4j.LogManager

/**
 * The player's own notes on other players (the social window's friend notes), by player id. They
 * stay on this computer, in the config folder; a blank note removes it.
 */
object FriendNotes {
    private val LOGGER = LogManager.getLogger("PolyPlus/FriendNotes")

    private val file: Path get() = FabricLoader.getInstance().configDir.resolve("polyplus/friend-notes.properties")

    /**
     * Loaded on the first get or set, so the file is read once per run; a missing file gives an
     * empty map.
     */
    private val notes by lazy {
        val loaded = mutableStateMapOf<String, String>()
        runCatching {
            if (Files.isRegularFile(file)) {
                val stored = Properties()
                Files.newBufferedReader(file).use(stored::load)
                stored.stringPropertyNames().forEach { loaded[it] = stored.getProperty(it) }
            }
        }.onFailure { LOGGER.warn("Couldn't read the friend notes", it) }
        loaded
    }

    operator fun get(player: String): String? = notes[player]

    operator fun set(player: String, note: String) {
        val text = note.trim()
        // Trimming first means a note of only spaces, such as "  ", deletes the entry instead of
        // storing it.
        if (text.isEmpty()) notes.remove(player) else notes[player] = text
        save()
    }

    private fun save() {
        runCatching {
            val stored = Properties()
            notes.forEach { (player, note) -> stored.setProperty(player, note) }
            Files.createDirectories(file.parent)
            Files.newBufferedWriter(file).use { stored.store(it, "PolyPlus friend notes") }
        }.onFailure { LOGGER.warn("Couldn't save the friend notes", it) }
    }
}
