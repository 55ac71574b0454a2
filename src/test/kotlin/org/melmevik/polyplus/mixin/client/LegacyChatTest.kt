package org.melmevik.polyplus.mixin.client

import link.e4mc.E4mcClient
import link.e4mc.QuiclimeSession
import net.minecraft.network.chat.Component
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.client.gui.screens.client
import org.melmevik.polyplus.compat.E4mcCompat
import org.melmevik.polyplus.mixin.handler

/** 1.8.9's chat box (ChatComponent) as MixinChatComponent changes it. */
class LegacyChatTest {
    /** The lines the chat wraps come from the message with its shortcodes as emoji. */
    @Test
    fun `the chat wraps a message with its shortcodes shown as emoji`() {
        val message = Component.literal("gg :fire:").append(Component.literal(" :nope:"))
        val shown = MixinChatComponent().handler("emojiLines", message) as Component
        assertEquals("gg \uD83D\uDD25 :nope:", shown.string)
        assertEquals("gg :fire: :nope:", message.string)
    }

    /** The public address e4mc announces in chat (the chat box runs MixinChatComponent's hook) is offered while that e4mc session runs. */
    @Test
    fun `the address e4mc announces in chat is kept while its session runs`() {
        val session = QuiclimeSession()
        E4mcClient.session = session
        try {
            val announce = Component.translatable("text.e4mc_minecraft.domainAssigned", Component.literal(" quiet-fox.eu.e4mc.link "))
            client().gui.getChat().addMessage(announce)
            assertNull(E4mcCompat.link, "the session has not started yet")
            session.state = QuiclimeSession.State.STARTED
            assertEquals("quiet-fox.eu.e4mc.link", E4mcCompat.link?.address)
            E4mcClient.session = QuiclimeSession().apply { state = QuiclimeSession.State.STARTED }
            assertNull(E4mcCompat.link, "a new session has its own address")
        } finally {
            E4mcClient.session = null
        }
    }
}
