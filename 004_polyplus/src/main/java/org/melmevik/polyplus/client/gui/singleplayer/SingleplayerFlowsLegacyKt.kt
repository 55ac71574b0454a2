/*
 * Holds the Log4j logger that SingleplayerFlows uses for backup and recreate failures.
 */
@file:JvmName("SingleplayerFlowsLegacyKt")

package org.melmevik.polyplus.client.gui.singleplayer

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

/**
 * JvmField makes this a plain static field for Java, with no getter.
 */
@JvmField
internal val LOGGER: Logger = LogManager.getLogger("PolyPlus/SingleplayerFlows")
