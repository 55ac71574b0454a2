/*
 * Tabs shown inside the voice view: settings or soundboard.
 */
package org.melmevik.polyplus.client.gui.gamesocial

internal enum class VoiceTab {
    Settings, Soundboard
}
