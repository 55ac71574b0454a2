package org.melmevik.polyplus.client.gui.lobbyshell

import net.minecraft.client.multiplayer.ServerData
import java.nio.file.Path

/** What a play click resolved to. */
internal class PlayChoice(
    val source: PlaySource,
    val server: ServerData?,
    val worldId: String?,
    val replay: Path?,
)
