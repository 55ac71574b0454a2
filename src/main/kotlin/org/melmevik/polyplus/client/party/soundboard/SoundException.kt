package org.melmevik.polyplus.client.party.soundboard

/** A user-facing soundboard failure. */
class SoundException(message: String) : Exception(message)
