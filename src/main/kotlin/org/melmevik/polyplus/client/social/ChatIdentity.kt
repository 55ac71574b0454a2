package org.melmevik.polyplus.client.social

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import net.minecraft.client.Minecraft
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.network.http.AccountApi
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header

/**
 * Which PolyPlus account outgoing chat runs as. By default that is the local player; switching to a
 * [delegated][delegations] account makes every outgoing chat request carry the
 * `x-polyplus-act-as: <uuid>` header (see [applyActAs]).
 */
object ChatIdentity {

    private val LOGGER: Logger = LogManager.getLogger()

    /**
     * The account outgoing chat runs as, or null for the local player. Not persisted: an app restart
     * always starts back on your own account.
     */
    private val _actAs = MutableStateFlow<String?>(null)
    val actAs: StateFlow<String?> = _actAs.asStateFlow()

    /** Uuids the signed-in account may send chat as. Empty until the first successful refresh. */
    private val _delegations = MutableStateFlow<List<String>>(emptyList())
    val delegations: StateFlow<List<String>> = _delegations.asStateFlow()

    /** The signed-in account's own uuid, or an empty string when it cannot be read. */
    fun localId(): String = runCatching { Minecraft.getInstance().user.profileId.toString() }.getOrDefault("")

    /** The uuid outgoing chat actually runs as: [actAs] if set, otherwise [localId]. */
    fun selfId(): String = _actAs.value ?: localId()

    /**
     * Re-fetches the accounts the signed-in player may send chat as. Failures are logged and otherwise
     * ignored.
     */
    fun refreshDelegations(): Job = PolyPlusClient.SCOPE.launch {
        // On failure the previous list stays in place rather than being emptied.
        AccountApi.delegations().fold(
            { _delegations.value = it },
            { LOGGER.warn("Failed to load chat identities", it) },
        )
    }

    /**
     * Switches the account outgoing chat runs as: null for the local player, otherwise one of
     * [delegations]. The chat caches are cleared because they belong to the old identity.
     */
    fun switchTo(owner: String?) {
        // Re-selecting the current identity returns here, so the chat caches are not cleared and
        // reloaded for nothing.
        if (_actAs.value == owner) return
        // The new identity is stored before the reset and refresh below, so anything they read
        // through selfId or applyActAs already sees it.
        _actAs.value = owner
        GroupsRepository.reset()
        SpecialChatRepository.refreshTargets()
    }

    /** Runs an outgoing chat request as the selected identity, when there is one. */
    fun HttpRequestBuilder.applyActAs() {
        // With no identity selected, no header is added at all.
        _actAs.value?.let { header("x-polyplus-act-as", it) }
    }
}
