/*
 * The four media-control glyphs: previous, next, play and pause.
 */
package org.melmevik.polyplus.client.gui.pausescreen

enum class MediaGlyph { PREVIOUS, NEXT, PLAY, PAUSE }
