package org.melmevik.polyplus.client.gui.lobbysocial

import java.util.UUID

/** The head seed of a player id, as [seedOf] gives it; the receiver form the party and inbox rows call. */
internal fun String.seedOf(): UUID = seedOf(this)
