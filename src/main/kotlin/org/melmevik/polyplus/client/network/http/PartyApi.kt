/*
 * Exposes the party endpoints, under the configured API URL plus "/v1/party", as suspend functions
 * that return Result. Every public function goes through send, which makes an authorized request.
 * send turns a thrown ResponseException or a non-success status into PartyApiException, carrying
 * the status code and any JSON error fields. call decodes a typed body, unit ignores the body, and
 * current maps 204 to no party. Failures are caught into Result, but each wrapper rethrows
 * cancellation when the calling coroutine itself was cancelled, so cancelling the caller still
 * stops it.
 */
package org.melmevik.polyplus.client.network.http

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.PolyPlusConfig
import org.melmevik.polyplus.client.network.http.responses.ApiErrorBody
import org.melmevik.polyplus.client.network.http.responses.HostedJoinRequest
import org.melmevik.polyplus.client.network.http.responses.Party
import org.melmevik.polyplus.client.network.http.responses.PartyAcceptRequest
import org.melmevik.polyplus.client.network.http.responses.PartyHardMuteRequest
import org.melmevik.polyplus.client.network.http.responses.PartySoundboardMuteRequest
import org.melmevik.polyplus.client.network.http.responses.PartyInvite
import org.melmevik.polyplus.client.network.http.responses.PartyInvitePolicy
import org.melmevik.polyplus.client.network.http.responses.PartyPlayerRequest
import org.melmevik.polyplus.client.network.http.responses.PartySettingsRequest
import org.melmevik.polyplus.client.network.http.responses.PartyVoiceMode
import org.melmevik.polyplus.client.network.http.responses.SessionInvite
import org.melmevik.polyplus.client.network.http.responses.VoicePass
import org.melmevik.polyplus.client.network.http.responses.VoiceToken
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.decodeFromString

object PartyApi {

    /**
     * This is a getter, so apiUrl is read again on every request and a changed setting applies
     * from the next call.
     */
    private val base: String get() = PolyPlusConfig.apiUrl + "/v1/party"

    private suspend fun send(
        path: String,
        method: HttpMethod,
        block: HttpRequestBuilder.() -> Unit = {},
    ): HttpResponse {
        val response = try {
            // A ResponseException thrown by the authorized request is converted in the catch
            // block; a returned response is checked for success below.
            PolyPlusClient.HTTP.requestAuthorized(base + path, method, block)
        } catch (e: ResponseException) {
            // A failure only propagates cancellation when this coroutine itself was cancelled
            val text = runCatching { e.response.bodyAsText() }
                .onFailure { if (it is CancellationException) currentCoroutineContext().ensureActive() }
                .getOrNull()
            // The error body comes from the response text first. If that is missing or fails to
            // parse, it falls back to the exception message, taking what follows `Text: "` and
            // dropping a trailing quote. For example, `... Text: "{"error":"x"}"` yields
            // `{"error":"x"}`. Without the marker, substringAfter returns "", which parseError
            // treats as no body.
            val body = parseError(text) ?: parseError(e.message?.substringAfter("Text: \"", "")?.removeSuffix("\""))
            // The original exception is kept as the cause, and the status code is reported even
            // when no error body could be read.
            throw PartyApiException(e.response.status.value, body?.error, body?.message, e)
        }
        // The response is returned unread so the caller can still decode its body.
        if (response.status.isSuccess()) return response
        // A failure to read the body is dropped to null, so the status still reaches the
        // exception; only cancellation of this coroutine propagates.
        val text = runCatching { response.bodyAsText() }
            .onFailure { if (it is CancellationException) currentCoroutineContext().ensureActive() }
            .getOrNull()
        val body = parseError(text)
        throw PartyApiException(response.status.value, body?.error, body?.message)
    }

    /**
     * Blank, null or malformed text all give null instead of throwing, so building the error can't
     * itself fail on a bad body.
     */
    private fun parseError(text: String?): ApiErrorBody? {
        if (text.isNullOrBlank()) return null
        return runCatching { PolyPlusClient.JSON.decodeFromString<ApiErrorBody>(text) }.getOrNull()
    }

    /**
     * Inline and reified so body<T>() keeps the full type, such as List<PartyInvite>. API errors
     * and decode errors both become a failed Result. ensureActive rethrows only if this
     * coroutine's job is cancelled, so a CancellationException raised for another reason stays an
     * ordinary failure.
     */
    private suspend inline fun <reified T> call(
        path: String,
        method: HttpMethod,
        noinline block: HttpRequestBuilder.() -> Unit = {},
    ): Result<T> = runCatching { send(path, method, block).body<T>() }
        .onFailure { if (it is CancellationException) currentCoroutineContext().ensureActive() }

    /**
     * Same failure handling as call, but any response body is ignored and success yields Unit.
     */
    private suspend fun unit(
        path: String,
        method: HttpMethod,
        block: HttpRequestBuilder.() -> Unit = {},
    ): Result<Unit> = runCatching { send(path, method, block); Unit }
        .onFailure { if (it is CancellationException) currentCoroutineContext().ensureActive() }

    /**
     * Marks the request as JSON so the client serializes the request object as its body.
     */
    private fun HttpRequestBuilder.json(body: Any) {
        contentType(ContentType.Application.Json)
        setBody(body)
    }

    /**
     * Status 204 means the player is in no party and gives a successful null; any other success
     * status is decoded as Party.
     */
    suspend fun current(): Result<Party?> = runCatching {
        val response = send("", HttpMethod.Get)
        if (response.status == HttpStatusCode.NoContent) null else response.body<Party>()
    }.onFailure { if (it is CancellationException) currentCoroutineContext().ensureActive() }

    suspend fun create(
        voiceMode: PartyVoiceMode? = null,
        invitePolicy: PartyInvitePolicy? = null,
    ): Result<Party> = call("", HttpMethod.Post) { json(PartySettingsRequest(voiceMode, invitePolicy)) }

    suspend fun updateSettings(
        voiceMode: PartyVoiceMode? = null,
        invitePolicy: PartyInvitePolicy? = null,
    ): Result<Party> = call("/settings", HttpMethod.Put) { json(PartySettingsRequest(voiceMode, invitePolicy)) }

    suspend fun leave(): Result<Unit> = unit("/leave", HttpMethod.Post)

    suspend fun disband(): Result<Unit> = unit("", HttpMethod.Delete)

    suspend fun transferLeader(player: String): Result<Party> =
        call("/leader", HttpMethod.Post) { json(PartyPlayerRequest(player)) }

    /**
     * The player string is placed into the path as given.
     */
    suspend fun kick(player: String): Result<Unit> = unit("/members/$player", HttpMethod.Delete)

    suspend fun setHardMuted(player: String, hardMuted: Boolean): Result<Unit> =
        unit("/members/$player/voice", HttpMethod.Put) { json(PartyHardMuteRequest(hardMuted)) }

    suspend fun setSoundboardMuted(player: String, muted: Boolean): Result<Unit> =
        unit("/members/$player/soundboard", HttpMethod.Put) { json(PartySoundboardMuteRequest(muted)) }

    suspend fun invite(player: String): Result<PartyInvite> =
        call("/invites", HttpMethod.Post) { json(PartyPlayerRequest(player)) }

    suspend fun incomingInvites(): Result<List<PartyInvite>> =
        call("/invites/incoming", HttpMethod.Get)

    suspend fun outgoingInvites(): Result<List<PartyInvite>> =
        call("/invites/outgoing", HttpMethod.Get)

    /**
     * leaveCurrent is sent in the JSON body, and the resulting party is returned.
     */
    suspend fun acceptInvite(id: String, leaveCurrent: Boolean): Result<Party> =
        call("/invites/$id/accept", HttpMethod.Post) { json(PartyAcceptRequest(leaveCurrent)) }

    suspend fun declineInvite(id: String): Result<Unit> =
        unit("/invites/$id/decline", HttpMethod.Post)

    suspend fun cancelInvite(id: String): Result<Unit> =
        unit("/invites/$id", HttpMethod.Delete)

    suspend fun voiceToken(): Result<VoiceToken> = call("/voice/token", HttpMethod.Post)

    suspend fun voicePass(): Result<VoicePass> = call("/voice/pass", HttpMethod.Post)

    /**
     * Returns the list of session invites decoded from the response; no request body is sent.
     */
    suspend fun inviteSession(sessionId: String): Result<List<SessionInvite>> =
        call("/sessions/$sessionId/invite", HttpMethod.Post)

    suspend fun requestHostedJoin(sessionId: String): Result<HostedJoinRequest> =
        call("/sessions/$sessionId/join-requests", HttpMethod.Post)

    suspend fun allowHostedJoin(requestId: String): Result<Unit> =
        unit("/join-requests/$requestId/allow", HttpMethod.Post)

    suspend fun denyHostedJoin(requestId: String): Result<Unit> =
        unit("/join-requests/$requestId/deny", HttpMethod.Post)
}
