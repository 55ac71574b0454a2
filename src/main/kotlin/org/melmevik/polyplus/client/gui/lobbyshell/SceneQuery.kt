package org.melmevik.polyplus.client.gui.lobbyshell

/** Search text, filter and sort applied to scenes. */
internal class SceneQuery(val text: String, val filter: SceneFilter, val sort: SceneSort)
