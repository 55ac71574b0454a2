package org.melmevik.polyplus.client.gui.lobbysocial

/** One message of a chat conversation as the chat box shows it: who wrote it and what. */
data class ChatLine(val name: String, val text: String)
