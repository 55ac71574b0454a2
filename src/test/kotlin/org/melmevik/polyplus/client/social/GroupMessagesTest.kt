/*
 * Checks that GroupsRepository applies group events pushed over the realtime socket to a
 * conversation flow. The backend sends a received, an edited and a deleted event for message 1 of
 * group 7. The flow, taken before the first push, is waited on after each event. The socket is
 * reconnected, and the test waits until the backend sees the player online, so no event goes out
 * before the connection is up.
 */
package org.melmevik.polyplus.client.social

import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.SignedInBackend
import org.melmevik.polyplus.client.network.websocket.PolyConnection
import org.melmevik.polyplus.waitFor

/** Conversation messages the websocket tells of (GroupsRepository.earlyInitialize, at start) reach the open conversation. */
class GroupMessagesTest {
    @Test
    fun `a pushed message joins its conversation, an edit replaces it and a delete drops it`() {
        SignedInBackend("Alex").use { services ->
            val alex = services.steve.getProfileId()!!
            PolyConnection.reconnect()
            waitFor { services.backend.realtime.isOnline(alex) }
            // Builds the event JSON: received and edited events carry a full message object, while
            // a null text sends only message_id, as a delete does.
            fun push(type: String, text: String?) = runBlocking {
                services.backend.realtime.send(alex, buildJsonObject {
                    put("type", type); put("group_id", 7)
                    if (text == null) put("message_id", 1) else putJsonObject("message") {
                        put("id", 1); put("sender", "bea"); put("content", text); put("sent_at", "2026-12-19T06:00:00Z")
                    }
                })
            }
            // Taken before any push, so this same flow must update as each event arrives.
            val conversation = GroupsRepository.messagesFlow(7)
            push("group_message_received", "hi")
            waitFor { conversation.value.map { it.content } == listOf("hi") }
            push("group_message_edited", "hello")
            // The edit carries the same message id 1, so it replaces the entry rather than adding
            // one: a single "hello".
            waitFor { conversation.value.map { it.content } == listOf("hello") }
            push("group_message_deleted", null)
            // The delete names only message 1, so the conversation ends up empty.
            waitFor { conversation.value.isEmpty() }
        }
    }
}
