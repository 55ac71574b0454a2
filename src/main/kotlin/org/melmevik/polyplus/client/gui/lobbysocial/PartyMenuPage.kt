package org.melmevik.polyplus.client.gui.lobbysocial

/**
 * Lists the five pages the party menu can show, starting from Main.
 */
enum class PartyMenuPage { Main, Microphone, Speaker, Voice, Soundboard }
