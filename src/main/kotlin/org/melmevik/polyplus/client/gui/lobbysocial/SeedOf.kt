package org.melmevik.polyplus.client.gui.lobbysocial

import java.util.UUID

/**
 * The head seed of a player id: the id itself when it is a UUID, else a name-based UUID of it (the
 * rule of SocialLiveSource's seedOf(id)); the receiver form the party and inbox rows call.
 */
internal fun String.seedOf(): UUID = runCatching { UUID.fromString(this) }.getOrElse { UUID.nameUUIDFromBytes(toByteArray()) }
