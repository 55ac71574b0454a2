package org.melmevik.polyplus.client.emoji

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.client.emoji.EmojiRegistry.Segment

/** How chat text splits into text runs and emoji for the social windows' emoji text. */
class EmojiSegmentsTest {
    @Test
    fun `known glyphs split the text in order, plain text stays one run`() {
        assertEquals(
            listOf(Segment.Text("hi "), Segment.Emoji("\uD83D\uDE04"), Segment.Emoji("\uD83D\uDE01"), Segment.Text(" there")),
            EmojiRegistry.segments("hi \uD83D\uDE04\uD83D\uDE01 there"),
        )
        assertEquals(listOf(Segment.Text("no emoji :smile:")), EmojiRegistry.segments("no emoji :smile:"))
        assertEquals(listOf(Segment.Text("")), EmojiRegistry.segments(""))
    }
}
