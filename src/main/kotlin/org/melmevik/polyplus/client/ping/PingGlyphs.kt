/*
 * Turns the 9x9 '#' pattern of each PingKind into rectangle lists for its outline and body, built
 * once on first use and looked up by ordinal. buildPingGlyphRects pads the pattern to 11x11,
 * treats '#' cells as filled and empty cells touching a filled one in any of eight directions as
 * outline, then hands each test to rects, which merges runs along a row and stretches a rectangle
 * down while the next row repeats its bounds.
 */
package org.melmevik.polyplus.client.ping

/** Side length of a ping glyph pattern, in cells. */
const val PING_GLYPH_SIZE = 9

private val cache: List<PingGlyphRects> by lazy {
    // entries come in ordinal order, so the list index matches kind.ordinal.
    PingKind.entries.map { kind ->
        buildPingGlyphRects(pingGlyph(kind))
    }
}

/** The cached rectangles of [kind]'s glyph. */
fun pingGlyphRects(kind: PingKind): PingGlyphRects = cache[kind.ordinal]

fun buildPingGlyphRects(rows: Array<String>): PingGlyphRects {
    // The 9x9 pattern plus one cell of padding on each side for the outline.
    val n = 11

    fun filled(x: Int, y: Int): Boolean {
        // Rows are read shifted by one, so the padding ring is never filled and leaves room for
        // the outline; each row needs at least nine chars.
        if (x < 1 || y < 1 || x > n - 2 || y > n - 2) return false
        return rows[y - 1][x - 1] == '#'
    }

    fun outlined(x: Int, y: Int): Boolean {
        if (filled(x, y)) return false
        for (dy in -1..1) {
            for (dx in -1..1) {
                if (filled(x + dx, y + dy)) return true
            }
        }
        return false
    }

    return PingGlyphRects(
        ink = rects(n, ::outlined),
        fill = rects(n, ::filled),
    )
}

private fun rects(n: Int, set: (Int, Int) -> Boolean): IntArray {
    val out = ArrayList<IntArray>()
    // Holds only the previous row's runs, so an empty row ends every open rectangle.
    var open = HashMap<Long, IntArray>()
    for (y in 0 until n) {
        val next = HashMap<Long, IntArray>()
        var x = 0
        while (x < n) {
            if (!set(x, y)) {
                x++
                continue
            }
            val left = x
            // x stops one past the run, an exclusive end that is packed with left into the key.
            while (x < n && set(x, y)) x++
            val key = (left.toLong() shl 32) or x.toLong()
            // Extend the rect from the row above when this run has identical
            // bounds; otherwise start a new one.
            val rect = open[key]
            // For GLYPH_DANGER's body, padded rows 1 to 6 repeat the run 4 to 7, giving one
            // rectangle 4,1,7,7; the blank row closes it, and rows 8 and 9 start 4,8,7,10.
            if (rect != null) {
                rect[3] = y + 1
                next[key] = rect
            } else {
                val fresh = intArrayOf(left, y, x, y + 1)
                out.add(fresh)
                next[key] = fresh
            }
        }
        open = next
    }
    return out.flatMap { it.asList() }.toIntArray()
}

/** The 9x9 pattern of [kind], '#' marking filled cells. */
fun pingGlyph(kind: PingKind): Array<String> = when (kind) {
    PingKind.GO -> GLYPH_GO
    PingKind.ENEMY -> GLYPH_ENEMY
    PingKind.LOOK -> GLYPH_LOOK
    PingKind.LOOT -> GLYPH_LOOT
    PingKind.DANGER -> GLYPH_DANGER
}

private val GLYPH_GO = arrayOf(
    "#########",
    "#########",
    ".#######.",
    ".#######.",
    "..#####..",
    "..#####..",
    "...###...",
    "...###...",
    "....#....",
)

private val GLYPH_ENEMY = arrayOf(
    "##.....##",
    "###...###",
    ".###.###.",
    "..#####..",
    "...###...",
    "..#####..",
    ".###.###.",
    "###...###",
    "##.....##",
)

private val GLYPH_LOOK = arrayOf(
    "..#####..",
    ".#######.",
    "##.....##",
    "##.###.##",
    "##.###.##",
    "##.###.##",
    "##.....##",
    ".#######.",
    "..#####..",
)

private val GLYPH_LOOT = arrayOf(
    "....#....",
    "...###...",
    "..#####..",
    ".#######.",
    "#########",
    ".#######.",
    "..#####..",
    "...###...",
    "....#....",
)

private val GLYPH_DANGER = arrayOf(
    "...###...",
    "...###...",
    "...###...",
    "...###...",
    "...###...",
    "...###...",
    ".........",
    "...###...",
    "...###...",
)
