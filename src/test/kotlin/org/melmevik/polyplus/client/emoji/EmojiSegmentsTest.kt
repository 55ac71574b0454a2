/*
 * Tests how EmojiRegistry turns text into emoji. segments splits a string into text runs and
 * glyphs. MessageTimeline draws shortcodes as emoji in the social windows. transformForViewer
 * rewrites the shortcodes in a chat Component and keeps its style.
 */
package org.melmevik.polyplus.client.emoji

import androidx.compose.ui.Modifier
import java.time.Instant
import net.minecraft.ChatFormatting
import net.minecraft.network.chat.Component
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.client.emoji.EmojiRegistry.Segment
import org.melmevik.polyplus.client.gui.MessageTimeline
import org.melmevik.polyplus.client.gui.screens.drawn
import org.melmevik.polyplus.client.network.http.responses.GroupMessage

/** How chat text splits into text runs and emoji for the social windows' emoji text. */
class EmojiSegmentsTest {
    @Test
    fun `known glyphs split the text in order, plain text stays one run`() {
        // Two glyphs side by side give two Emoji segments, not one.
        assertEquals(
            listOf(Segment.Text("hi "), Segment.Emoji("\uD83D\uDE04"), Segment.Emoji("\uD83D\uDE01"), Segment.Text(" there")),
            EmojiRegistry.segments("hi \uD83D\uDE04\uD83D\uDE01 there"),
        )
        // Empty input still yields one empty Text segment, never an empty list.
        assertEquals(listOf(Segment.Text("")), EmojiRegistry.segments(""))
    }

    /** A picked emoji goes out as its `:shortcode:`; the conversation shows it as the emoji, an unknown word between colons as typed. */
    @Test
    fun `a conversation shows a known shortcode as its emoji and an unknown one as text`() {
        // The message text holds shortcodes as sent: one known and one not.
        val message = GroupMessage(1L, "bea", "picked :smile: :nosuchemoji:", Instant.now().toString())
        drawn({ MessageTimeline(Modifier, listOf(message), "alex", 1, emptyList(), group = false) }) {
            assertTrue(shows(":nosuchemoji:"))
            // A Regex match checks that no drawn text holds the raw :smile:, whatever surrounds
            // it.
            assertFalse(shows(Regex(".*:smile:.*")))
        }
    }

    @Test
    fun `a chat message shows its shortcodes as emoji and keeps its colours`() {
        val shown = EmojiRegistry.transformForViewer(Component.literal("hi :smile:").withStyle(ChatFormatting.RED)) as Component
        assertEquals("hi \uD83D\uDE04", shown.string)
        // Compares red's RGB value with the colour of the result's style, so the transform must
        // keep the original style.
        assertEquals(ChatFormatting.RED.color, shown.getStyle().color?.value)
    }
}
