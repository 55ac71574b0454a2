package org.melmevik.polyplus.client.gui.singleplayer

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.melmevik.oneconfig.api.platform.v1.Platform
import org.melmevik.oneconfig.internal.legacy.chat.Component
import org.melmevik.polyplus.client.gui.lobbyshell.relativeDayText

/** Translates a key to plain text. */
internal fun tr(key: String): String =
    Platform.i18n().getUnformattedText(Component.translatable(key))

/** Relative "played ..." text for a world, or a fallback when it was never played. */
fun playedText(lastPlayed: Long): String =
    relativeDayText(lastPlayed)?.let { "played $it" } ?: "not played yet"

/**
 * Shared logger for the singleplayer world screens.
 */
val LOGGER: Logger = LogManager.getLogger("PolyPlus/SingleplayerWorlds")

private const val META_SEPARATOR = " \u00b7 "
