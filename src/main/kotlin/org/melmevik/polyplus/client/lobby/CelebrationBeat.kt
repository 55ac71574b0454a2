package org.melmevik.polyplus.client.lobby

/** One kind of effect in a celebration burst. */
internal enum class CelebrationBeat { SPARKS, TOTEMS, GLEAMS, TWINKLE }
