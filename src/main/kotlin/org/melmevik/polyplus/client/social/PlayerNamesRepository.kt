package org.melmevik.polyplus.client.social

import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.http.HttpStatusCode
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import org.apache.logging.log4j.LogManager
import org.melmevik.polyplus.client.PolyPlusClient

/**
 * Names of the players the social lists name by id, looked up on the session server's profile
 * route (the `polyplus.sessionserver.url` setting) once each, in the background.
 */
object PlayerNamesRepository {
    private val LOGGER = LogManager.getLogger("PolyPlus/PlayerNames")

    @Serializable
    private class Profile(val id: String, val name: String)

    private val _names = MutableStateFlow<Map<String, String>>(emptyMap())

    /** Player id → name, for every id resolved so far. */
    val names: StateFlow<Map<String, String>> = _names.asStateFlow()

    private val pending = ConcurrentHashMap.newKeySet<String>()

    private val finished = MutableStateFlow(0)

    private val profileUrl: String
        get() = System.getProperty("polyplus.sessionserver.url", "https://sessionserver.mojang.com").trimEnd('/') + "/session/minecraft/profile/"

    /** Looks up the ids not known or being looked up yet; a failed lookup may be asked again. */
    fun resolve(ids: Collection<String>) {
        for (id in ids.distinct()) {
            if (id in _names.value || !pending.add(id)) continue
            PolyPlusClient.SCOPE.launch {
                try {
                    val response = PolyPlusClient.HTTP.get(profileUrl + id.replace("-", ""))
                    if (response.status == HttpStatusCode.OK) {
                        val name = response.body<Profile>().name
                        _names.update { it + (id to name) }
                    }
                } catch (e: Exception) {
                    LOGGER.debug("Could not look up the name of {}", id, e)
                } finally {
                    pending.remove(id)
                    finished.update { it + 1 }
                }
            }
        }
    }

    /** Runs [block] with the player's name once it is known (at once if it already is). */
    fun whenResolved(id: String, block: (String) -> Unit) {
        _names.value[id]?.let { return block(it) }
        resolve(listOf(id))
        PolyPlusClient.SCOPE.launch {
            finished.first { id in _names.value || id !in pending }
            _names.value[id]?.let(block)
        }
    }

    /** The player's name once resolved, else the id itself. */
    fun nameOr(id: String): String = _names.value[id] ?: id
}
