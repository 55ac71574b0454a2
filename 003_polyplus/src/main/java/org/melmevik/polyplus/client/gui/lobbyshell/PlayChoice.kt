package org.melmevik.polyplus.client.gui.lobbyshell

import net.minecraft.class_642
import java.nio.file.Path

/**
 * What PLAY points at: the source page plus the server, world or replay chosen there.
 */
internal class PlayChoice(
    /** The page the choice comes from. */
    val source: PlaySource,
    /** The chosen server, or null. */
    val server: class_642?,
    /** The chosen world id, or null. */
    val worldId: String?,
    /** The chosen replay file, or null. */
    val replay: Path?,
)
