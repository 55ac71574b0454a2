/*
 * Caps how many bytes an archive entry may be read into, and works out how many equal frames a
 * texture strip stacks vertically, falling back to one frame whenever the sizes don't line up.
 */
package org.melmevik.polyplus.client.cosmetics.assets

import java.io.InputStream

/** Reads up to [limit] bytes, throwing if the stream holds more than that. */
fun InputStream.readAtMost(limit: Int): ByteArray {
    // Asking for one byte past the limit separates an over-limit stream from one exactly at it.
    val bytes = readNBytes(limit + 1)
    if (bytes.size > limit) throw RejectedArchiveException("Archive entry is over the $limit byte limit")
    return bytes
}

/**
 * Detects the frame count of a vertical strip from declared and actual
 * dimensions, falling back to a single frame when they don't fit evenly.
 */
fun detectVerticalTextureFrameCount(
    declaredWidth: Int,
    declaredHeight: Int,
    actualWidth: Int,
    actualHeight: Int,
): Int =
    when {
        // This also keeps the later modulo and division away from a zero divisor.
        declaredWidth <= 0 || declaredHeight <= 0 -> 1
        actualWidth == declaredWidth && actualHeight > declaredHeight -> {
            // Declared 16x16 with actual 16x64 gives 4 frames, while 16x40 leaves a remainder of 8
            // and falls back to 1.
            if (actualHeight % declaredHeight != 0) {
                1
            } else {
                actualHeight / declaredHeight
            }
        }
        else -> 1
    }
