package org.melmevik.polyplus.client.gui.pausescreen

import org.melmevik.polyplus.client.lobby.LobbySpotState

/** Scene-check trigger state. */
internal class SceneTrigger(
    val blocked: String?,
    val spot: LobbySpotState,
    val open: Boolean,
    val press: (() -> Unit)?,
)
