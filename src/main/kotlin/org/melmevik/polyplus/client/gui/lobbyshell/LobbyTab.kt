/*
 * Pairs the label a lobby tab shows with the page it stands for.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

internal class LobbyTab(val label: String, val page: LobbyPage)
