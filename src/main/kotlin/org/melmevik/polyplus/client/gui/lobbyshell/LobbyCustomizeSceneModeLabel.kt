/*
 * Exposes modeLabel as a function that turns a SceneMode into a String.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

import org.melmevik.polyplus.client.lobby.SceneMode

private val sceneModeLabelAction: (SceneMode) -> String = ::modeLabel
