package org.melmevik.polyplus.client.ping

/**
 * A ping glyph's outline ([ink]) and body ([fill]) as flat arrays of
 * rectangles, four ints each: x0, y0, x1, y1.
 */
class PingGlyphRects(val ink: IntArray, val fill: IntArray)
