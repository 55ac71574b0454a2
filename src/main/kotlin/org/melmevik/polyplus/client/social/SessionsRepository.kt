package org.melmevik.polyplus.client.social

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.apache.logging.log4j.LogManager
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.network.http.SessionsApi
import org.melmevik.polyplus.client.network.http.responses.SessionInvite
import org.melmevik.polyplus.client.network.p2p.P2PSessionManager

/** The invites into friends' hosted worlds that this account has received, as the backend lists them. */
object SessionsRepository {
    private val LOGGER = LogManager.getLogger("PolyPlus/Sessions")

    private val _incomingInvites = MutableStateFlow<List<SessionInvite>>(emptyList())
    val incomingInvites: StateFlow<List<SessionInvite>> = _incomingInvites.asStateFlow()

    /** Reads the incoming invites again; a failed read keeps the last list. */
    suspend fun loadIncoming() {
        SessionsApi.incomingInvites()
            .onSuccess { _incomingInvites.value = it }
            .onFailure { LOGGER.debug("Could not load the incoming world invites", it) }
    }

    /** [loadIncoming] in the background, e.g. after signing in or reconnecting. */
    fun refreshIncoming() {
        PolyPlusClient.SCOPE.launch { loadIncoming() }
    }

    /** Invites [player] into this client's hosted world [session]; [onDone] runs once the backend answered. */
    fun invite(session: String, player: String, onDone: () -> Unit) {
        PolyPlusClient.SCOPE.launch {
            SessionsApi.invite(session, player).onFailure {
                LOGGER.warn("Could not invite {} to world {}", player, session, it)
                SocialErrors.emit("Couldn't invite ${PlayerNamesRepository.nameOr(player)}")
            }
            onDone()
        }
    }

    /** Turns [invite] down: the backend is told, then it leaves the list. */
    fun decline(invite: SessionInvite) {
        PolyPlusClient.SCOPE.launch {
            SessionsApi.decline(invite.id)
                .onSuccess { _incomingInvites.value = _incomingInvites.value - invite }
                .onFailure {
                    LOGGER.warn("Could not decline world invite {}", invite.id, it)
                    SocialErrors.emit("Couldn't decline the invite")
                }
        }
    }

    /** Takes up [invite]: it leaves the list and the hosted world is joined over P2P. */
    fun accept(invite: SessionInvite) {
        _incomingInvites.value = _incomingInvites.value - invite
        if (!P2PSessionManager.join(invite.sessionId)) SocialErrors.emit("Couldn't join the world: Epic Online Services isn't available")
    }
}
