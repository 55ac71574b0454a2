package org.melmevik.polyplus.client.network.http

import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.PolyPlusConfig
import org.melmevik.polyplus.client.network.http.responses.CreateGroupRequest
import org.melmevik.polyplus.client.network.http.responses.GroupSummary
import org.melmevik.polyplus.client.network.http.responses.GroupMessage
import org.melmevik.polyplus.client.social.ChatIdentity.applyActAs
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The backend's group rooms: named conversations of several players, made by one of them, who
 * (as any member) may add friends to it; a member may remove another or leave. Players are named
 * as the social routes name them. Each room keeps its messages and each member's read mark. A
 * failure or non-2xx answer is a failed result.
 */
object GroupsApi {
    private val base: String get() = PolyPlusConfig.apiUrl + "/social/groups"

    /** Makes the group [name] of the signed-in player and [members]. */
    suspend fun createGroup(name: String, members: List<String>): Result<GroupSummary> = runSuspendCatching {
        SocialApi.authorized {
            url(base)
            method = HttpMethod.Post
            contentType(ContentType.Application.Json)
            setBody(CreateGroupRequest(name, members))
        }.body<GroupSummary>()
    }

    suspend fun addMember(groupId: Int, player: String): Result<Unit> = runSuspendCatching {
        SocialApi.authorized {
            url("$base/$groupId/members/$player")
            method = HttpMethod.Put
        }
        Unit
    }

    suspend fun removeMember(groupId: Int, player: String): Result<Unit> = runSuspendCatching {
        PolyPlusClient.HTTP.deleteAuthorized("$base/$groupId/members/$player")
        Unit
    }

    /** The room's messages, oldest first. */
    suspend fun messages(groupId: Int): Result<List<GroupMessage>> = PolyPlusClient.HTTP.getBodyAuthorized("$base/$groupId/messages")

    /** Sends [content] to the room as the chat identity; a send repeated with the same [idempotencyKey] is the one message. */
    suspend fun sendMessage(groupId: Int, content: String, idempotencyKey: String): Result<GroupMessage> = runSuspendCatching {
        SocialApi.authorized {
            url("$base/$groupId/messages")
            method = HttpMethod.Post
            header("Idempotency-Key", idempotencyKey)
            applyActAs()
            contentType(ContentType.Application.Json)
            setBody(JsonObject(mapOf("content" to JsonPrimitive(content))))
        }.body<GroupMessage>()
    }

    /** Records at the backend that the player read the room up to message [messageId]. */
    suspend fun markRead(groupId: Int, messageId: Long): Result<Unit> = runSuspendCatching {
        SocialApi.authorized {
            url("$base/$groupId/read")
            method = HttpMethod.Post
            contentType(ContentType.Application.Json)
            setBody(JsonObject(mapOf("message_id" to JsonPrimitive(messageId))))
        }
        Unit
    }

    /** The rooms the signed-in player may see: the groups they are in and those open to everyone. */
    suspend fun rooms(): Result<List<GroupSummary>> = PolyPlusClient.HTTP.getBodyAuthorized("${PolyPlusConfig.apiUrl}/v1/social/groups")
}
