package org.melmevik.polyplus.client.lobby

/** The instruments a [ChimeNote] can play. */
internal enum class ChimeSound { BELL, CHIME, BLAST, TWINKLE }
