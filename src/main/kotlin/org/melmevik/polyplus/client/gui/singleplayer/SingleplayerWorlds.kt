/*
 * Shared helpers for the singleplayer world list: a logger, translation of a key into plain text,
 * and the "played" phrase used in world metadata.
 */
package org.melmevik.polyplus.client.gui.singleplayer

import net.minecraft.network.chat.Component
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.melmevik.oneconfig.api.platform.v1.Platform
import org.melmevik.polyplus.client.gui.lobbyshell.relativeDayText

internal val LOGGER: Logger = LogManager.getLogger("PolyPlus/SingleplayerWorlds")

internal fun tr(key: String): String = Platform.i18n().getUnformattedText(Component.translatable(key))

private const val META_SEPARATOR = " · "

/**
 * When relativeDayText returns null, the text falls back to "not played yet".
 */
fun playedText(lastPlayed: Long): String =
    relativeDayText(lastPlayed)?.let { "played $it" } ?: "not played yet"
