package org.melmevik.polyplus.client.stats

/** A world (by folder) or server (by address) with its name and the time played there. */
class RankedPlace(val id: String, val name: String, val millis: Long)
