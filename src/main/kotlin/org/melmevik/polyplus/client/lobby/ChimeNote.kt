package org.melmevik.polyplus.client.lobby

/** One instrument note, fired [tick] ticks after its phrase starts. */
internal class ChimeNote(val tick: Int, val sound: ChimeSound, val pitch: Float, val volume: Float)
