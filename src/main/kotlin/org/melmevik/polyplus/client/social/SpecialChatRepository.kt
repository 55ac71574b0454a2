package org.melmevik.polyplus.client.social

import io.ktor.client.call.body
import io.ktor.client.request.url
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.apache.logging.log4j.LogManager
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.PolyPlusConfig
import org.melmevik.polyplus.client.network.http.SocialApi
import org.melmevik.polyplus.client.social.ChatIdentity.applyActAs

/**
 * Special Chat as the backend reports it for the identity chat runs as ([ChatIdentity]): whether that
 * account is a Special Chat target (others write to it in one special conversation each), the
 * conversation the account has open with its target, and when its next message may go out.
 */
object SpecialChatRepository {
    private val LOGGER = LogManager.getLogger()

    @Serializable
    data class Status(
        @SerialName("group_id") val groupId: Int? = null,
        @SerialName("special_chat_target") val specialChatTarget: Boolean = false,
        /** Epoch millis before which no further Special Chat message may be sent. */
        @SerialName("cooldown_until") val cooldownUntil: Long? = null,
    ) {
        fun isSpecialChatTarget(): Boolean = specialChatTarget
    }

    private val _status = MutableStateFlow<Status?>(null)
    val status: StateFlow<Status?> = _status.asStateFlow()

    /** Reloads the status for the current identity; a failure leaves none, so no Special Chat is shown. */
    fun refreshTargets(): Job = PolyPlusClient.SCOPE.launch {
        _status.value = runCatching {
            SocialApi.authorized {
                url("${PolyPlusConfig.apiUrl}/social/special-chat")
                applyActAs()
            }.body<Status>()
        }.onFailure { LOGGER.warn("Failed to load the Special Chat status", it) }.getOrNull()
    }
}
