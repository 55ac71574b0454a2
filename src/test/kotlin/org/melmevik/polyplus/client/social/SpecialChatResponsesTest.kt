/*
 * Checks SpecialChatResponses.refresh over three DM summaries. Only group 1 lands in responded: it
 * is special and its newest message is from "target", not from self. Group 2's newest message is
 * from self, and group 3 is not special. join() waits for the refresh job, after which scanning
 * must be false again.
 */
package org.melmevik.polyplus.client.social

import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.client.network.http.responses.GroupKind
import org.melmevik.polyplus.client.network.http.responses.GroupLastMessage
import org.melmevik.polyplus.client.network.http.responses.GroupSummary

class SpecialChatResponsesTest {
    private fun group(id: Int, special: Boolean, lastSender: String) = GroupSummary(
        id = id, kind = GroupKind.Dm, members = listOf("me", "target"), special = special,
        lastMessage = GroupLastMessage("hi", lastSender, "2026-12-18T20:00:00Z"),
    )

    @Test
    fun onlySpecialChatsWhoseNewestMessageIsFromSomeoneElseCountAsAnswered() = runBlocking {
        SpecialChatResponses.refresh(
            listOf(group(1, true, "target"), group(2, true, "me"), group(3, false, "target")),
            self = "me",
        ).join()
        assertEquals(setOf(1), SpecialChatResponses.responded.value)
        assertFalse(SpecialChatResponses.scanning.value)
    }
}
