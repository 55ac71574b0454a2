package org.melmevik.polyplus.mixin.client

import net.minecraft.client.GuiMessage
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.components.ComponentRenderUtils
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.FormattedText
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class EmojiChatTest {
    private val handler = MixinGuiMessage::class.java.getDeclaredMethod("emojiLines", FormattedText::class.java)
        .apply { isAccessible = true }

    /** GuiMessage.splitLines with the mixin's argument change, as the merged class runs it. */
    private fun lines(message: GuiMessage, width: Int): List<String> =
        ComponentRenderUtils.wrapComponents(handler.invoke(MixinGuiMessage(), message.content) as FormattedText, width, Font())

    @Test
    fun `a chat line shows known shortcodes as emoji before it is split`() {
        val message = GuiMessage(Component.literal("gg :fire: :tada: see :notanemoji:"))
        assertEquals(listOf("gg 🔥 🎉 see", ":notanemoji:"), lines(message, 80))
    }

    @Test
    fun `only literal text changes, in the message and in what is appended to it`() {
        val message = Component.translatable("chat.smile:").append(Component.literal(" :smile:"))
        assertEquals("chat.smile: 😄", (handler.invoke(MixinGuiMessage(), message) as FormattedText).string)
    }
}
