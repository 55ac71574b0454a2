/*
 * Reads voice room joins and leaves aloud through the text-to-speech narrator. update() compares
 * each roster with the one kept in known and calls say(), which speaks on an IO coroutine. reset()
 * clears known so that the next roster is stored without announcements.
 */
package org.melmevik.polyplus.client.party

import com.mojang.text2speech.Narrator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.PolyPlusConfig
import org.melmevik.polyplus.client.social.PlayerNamesRepository

object VoiceAnnouncer {
    private val LOGGER: Logger = LogManager.getLogger()

    /** Whether voice announcements can be read out. */
    const val SUPPORTED = true

    /** Who was in the room as of the last roster. Null until the first one arrives so we don't announce everyone already there. */
    private var known: Set<String>? = null

    /** The narrator that speaks aloud, loaded on first use. */
    private val narrator by lazy {
        // If this fails, the lazy value is null and stays cached, so later speak() calls return
        // without retrying.
        runCatching { Narrator.getNarrator() }
            .onFailure { LOGGER.warn("Text-to-speech isn't available for voice announcements", it) }
            .getOrNull()
    }

    fun reset() {
        known = null
    }

    /**
     * Reads out who has joined and left, given the new roster of puid to name.
     */
    fun update(members: Map<String, String>) {
        val previous = known
        // known is updated even while announcements are off, so turning them on later doesn't read
        // out the whole room.
        known = members.keys
        if (previous == null || !PolyPlusConfig.voiceAnnounceJoins) return

        for (player in members.keys - previous) say("${members.getValue(player)} joined voice")
        // Players who left are absent from members, so their names come from
        // PlayerNamesRepository.
        for (player in previous - members.keys) say("${PlayerNamesRepository.nameOr(player)} left voice")
    }

    /** Reads out a line aloud on an io thread, since the narrator blocks until it has spoken. */
    fun say(text: String) {
        PolyPlusClient.SCOPE.launch(Dispatchers.IO) {
            runCatching { speak(text) }
                .onFailure { LOGGER.warn("Couldn't read out a voice announcement", it) }
        }
    }

    /** Speaks a line, resolving say by reflection since its parameter count differs between narrator versions. */
    private fun speak(text: String) {
        val tts = narrator ?: return
        if (!tts.active()) return
        // Takes the first public method named say; a three-parameter overload gets an extra 1.0f
        // argument.
        val say = Narrator::class.java.methods.firstOrNull { it.name == "say" } ?: return
        if (say.parameterCount == 3) say.invoke(tts, text, false, 1.0f) else say.invoke(tts, text, false)
    }
}
