/*
 * Covers the shortcode and emoji conversion in both directions. Incoming chat lines go through
 * MixinGuiMessage's emojiLines before wrapping. Outgoing chat packets go through
 * ClientPacketListener.send, which turns emoji back into shortcodes for plain chat and chat
 * commands only.
 */
package org.melmevik.polyplus.mixin.client

import net.minecraft.client.GuiMessage
import net.minecraft.client.multiplayer.ClientPacketListener
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.components.ComponentRenderUtils
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.FormattedText
import net.minecraft.network.protocol.game.ServerboundChatPacket
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.client.gui.screens.client

class EmojiChatTest {
    /**
     * Looked up once by its exact parameter type and opened for reflective calls in every case.
     */
    private val handler = MixinGuiMessage::class.java.getDeclaredMethod("emojiLines", FormattedText::class.java)
        .apply { isAccessible = true }

    /** GuiMessage.splitLines with the mixin's argument change, as the merged class runs it. */
    private fun lines(message: GuiMessage, width: Int): List<String> =
        ComponentRenderUtils.wrapComponents(handler.invoke(MixinGuiMessage(), message.content) as FormattedText, width, Font())

    @Test
    fun `a chat line shows known shortcodes as emoji before it is split`() {
        val message = GuiMessage(Component.literal("gg :fire: :tada: see :notanemoji:"))
        // :fire: and :tada: become emoji, :notanemoji: is left as typed, and at width 80 it wraps
        // onto its own line.
        assertEquals(listOf("gg 🔥 🎉 see", ":notanemoji:"), lines(message, 80))
    }

    @Test
    fun `only literal text changes, in the message and in what is appended to it`() {
        val message = Component.translatable("chat.smile:").append(Component.literal(" :smile:"))
        // The translatable key keeps its colon text untouched; only the appended literal's :smile:
        // turns into 😄.
        assertEquals("chat.smile: 😄", (handler.invoke(MixinGuiMessage(), message) as FormattedText).string)
    }

    /** Outgoing: what the client sends (ClientPacketListener.send, which MixinClientPacketListener hooks) carries emoji as shortcodes. */
    @Test
    fun `a chat message and a chat command go out with their emoji as shortcodes, another command as typed`() {
        val listener = ClientPacketListener(client())
        fun sent(packet: ServerboundChatPacket): ServerboundChatPacket {
            listener.send(packet)
            return listener.sentPackets.last() as ServerboundChatPacket
        }
        // 🔥 goes out as :fire:.
        assertEquals("gg :fire:", sent(ServerboundChatPacket("gg 🔥")).message())
        // Inside /msg the emoji is converted, while the unknown :nope: stays as typed.
        assertEquals("/msg Bea :fire: :nope:", sent(ServerboundChatPacket("/msg Bea 🔥 :nope:")).message())
        val command = ServerboundChatPacket("/give @s 🔥")
        // Any other command is sent as the very same packet instance, untouched.
        assertSame(command, sent(command))
    }
}
