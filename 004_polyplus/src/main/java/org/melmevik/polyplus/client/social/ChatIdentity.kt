package org.melmevik.polyplus.client.social

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import net.minecraft.client.Minecraft
import org.apache.logging.log4j.LogManager
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.network.http.AccountApi
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header

/**
 * Who the local player is "acting as" in chat groups.
 *
 * [actAs] is null when we're acting as the local account. While it is set, chat-group requests
 * carry a header naming the account we act as.
 *
 * [delegations] is the list of other account uuids the local identity may act as, fetched from the
 * server via [refreshDelegations].
 */
object ChatIdentity {
    private val LOGGER = LogManager.getLogger()

    private val _actAs = MutableStateFlow<String?>(null)
    val actAs = _actAs.asStateFlow()

    private val _delegations = MutableStateFlow<List<String>>(emptyList())
    val delegations = _delegations.asStateFlow()

    /** The local player's real Minecraft uuid (read off the client's session). Empty if unknown. */
    fun localId(): String = runCatching {
        // Any failure reading the session falls back to the empty string.
        Minecraft.m_20213497().getUser().getProfileId().toString()
    }.getOrDefault("")

    /** The id chat-group operations should act as: the delegated account while switched, else the local one. */
    fun selfId(): String = _actAs.value ?: localId()

    /** Pull the delegated-account uuids from the server. */
    fun refreshDelegations(): Job = PolyPlusClient.SCOPE.launch {
        AccountApi.delegations().onSuccess {
            // Replaces the whole list. On failure the previous list is kept.
            _delegations.value = it
        }.onFailure {
            LOGGER.warn("Failed to load delegations", it)
        }
    }

    /** Switch the chat-group act-as identity. */
    fun switchTo(owner: String?) {
        // Switching to the current identity does nothing, so the repositories aren't reloaded
        // needlessly.
        if (_actAs.value == owner) return
        // Set before the reloads, since they read the identity through selfId and applyActAs.
        _actAs.value = owner
        // Reload group and special-chat state as the new identity.
        GroupsRepository.reset()
        SpecialChatRepository.refreshTargets()
    }

    /** Attach the act-as header to a chat-group request while switched. */
    fun HttpRequestBuilder.applyActAs() {
        // Without the header, requests act as the local account.
        actAs.value?.let { header("x-polyplus-act-as", it) }
    }
}
