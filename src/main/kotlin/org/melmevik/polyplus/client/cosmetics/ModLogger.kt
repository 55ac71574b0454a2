package org.melmevik.polyplus.client.cosmetics

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

/** The mod's loggers, named under PolyPlus. */
internal object ModLogger {
    fun create(name: String): Logger = LogManager.getLogger("PolyPlus/$name")
}
