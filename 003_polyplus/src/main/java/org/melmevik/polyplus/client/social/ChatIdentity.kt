package org.melmevik.polyplus.client.social

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import net.minecraft.class_310
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.network.http.GroupsApi
import org.melmevik.polyplus.libs.ktor.client.request.HttpRequestBuilder
import org.melmevik.polyplus.libs.ktor.client.request.header

/**
 * The account chat actions run as. Requests carry the active identity in the
 * `x-polyplus-act-as` header. Null means the player's own account.
 */
object ChatIdentity {
    private val LOGGER: Logger = LogManager.getLogger()

    private val _actAs = MutableStateFlow<String?>(null)
    val actAs: StateFlow<String?> = _actAs.asStateFlow()

    private val _delegations = MutableStateFlow<List<String>>(emptyList())
    val delegations: StateFlow<List<String>> = _delegations.asStateFlow()

    /** Our own account id (the local Minecraft session), or empty if unavailable. */
    fun localId(): String = try {
        class_310.method_1551().method_1548().method_44717().toString()
    } catch (_: Throwable) {
        ""
    }

    /** The id of the active chat identity. */
    fun selfId(): String = _actAs.value ?: localId()

    /** Loads the accounts the player can act as. */
    fun refreshDelegations(): Job = PolyPlusClient.SCOPE.launch {
        GroupsApi.delegations().onSuccess { owners ->
            _delegations.value = owners
            PlayerNamesRepository.resolve(owners)
            // When no identity is active, this still matches and calls switchTo(null), which
            // returns at once because the value is unchanged.
            if (owners.none { it == _actAs.value }) {
                // The active identity is no longer delegated to us.
                switchTo(null)
            }
        }.onFailure { LOGGER.error("Failed to load chat delegations", it) }
    }

    fun switchTo(owner: String?) {
        // Returning on an unchanged owner keeps repeated calls from clearing and reloading the
        // repositories.
        if (_actAs.value == owner) return
        _actAs.value = owner
        // Cached groups belong to the previous identity, so they are dropped before targets are
        // reloaded for the new one.
        GroupsRepository.reset()
        SpecialChatRepository.refreshTargets()
    }

    fun HttpRequestBuilder.applyActAs() {
        // Acting as our own account sends no header at all.
        _actAs.value?.let { header("x-polyplus-act-as", it) }
    }
}
