package org.melmevik.polyplus.client.gui.pausescreen

/**
 * Declaration order fixes the ordinals, so reordering changes ordinal and compareTo results.
 */
internal enum class MediaGlyph { PREVIOUS, NEXT, PLAY, PAUSE }
