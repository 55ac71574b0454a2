/*
 * Enumerates the customize panel's pages, each paired with a fixed title string; ordinals follow
 * declaration order.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

/** One page of the customize panel. */
enum class CustomizePage(val title: String) {
    Home("Customize your lobby"),
    AllScenes("All scenes"),
    ServerScenes("Server scenes"),
    Music("Music"),
    Capture("Capture"),
    Reveal("Opening animation"),
    Widgets("Widgets"),
}
