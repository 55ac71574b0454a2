package org.melmevik.polyplus.client.lobby

/**
 * Decides what a motd line paints with.
 *
 * In:  the line, and one callback.
 * Out: one `(color, codePoint)` call per code point in reading order, with the color
 *      `null` where nothing painted it. `§r` clears; an unknown code is swallowed,
 *      so color codes never reach the callback as characters.
 */
internal object LobbyMotd {
    private const val SECTION = '§'
    private const val PALETTE = "0123456789abcdef"

    /** The chat palette, codes 0..f. */
    private val COLORS = intArrayOf(
        0x000000, 0x0000AA, 0x00AA00, 0x00AAAA,
        0xAA0000, 0xAA00AA, 0xFFAA00, 0xAAAAAA,
        0x555555, 0x5555FF, 0x55FF55, 0x55FFFF,
        0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF,
    )

    fun forEach(text: String, visit: (Int?, Int) -> Unit) {
        var color: Int? = null
        var i = 0
        while (i < text.length) {
            val ch = text[i]
            // A § at the very end has no code after it, so it is passed through as a character.
            if (ch == SECTION && i + 1 < text.length) {
                val code = PALETTE.indexOf(text[i + 1].lowercaseChar())
                // Codes are case-insensitive. Any code other than a palette digit or r is dropped
                // and leaves the color unchanged.
                when {
                    code >= 0 -> color = COLORS[code]
                    text[i + 1].lowercaseChar() == 'r' -> color = null
                }
                i += 2
            } else {
                visit(color, text.codePointAt(i))
                // Steps over both halves of a surrogate pair, so each code point is visited once.
                i += Character.charCount(text.codePointAt(i))
            }
        }
    }
}
