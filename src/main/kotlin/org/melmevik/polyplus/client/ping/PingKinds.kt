package org.melmevik.polyplus.client.ping

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.roundToInt

/** The ping kinds offered on the wheel. */
val WHEEL_KINDS: List<PingKind> = listOf(
    PingKind.GO, PingKind.ENEMY, PingKind.LOOK, PingKind.LOOT, PingKind.DANGER,
)

/** The quick replies offered on the wheel. */
val WHEEL_REPLIES: List<PingReply> = listOf(
    PingReply.SEEN, PingReply.COMING, PingReply.CANT,
)

/** Side length, in blocks, of the grid the pixel-art icons are laid out on. */
const val PING_ICON_GRID = 8

/** Heavy stroke width, relative to the glyph radius. */
private const val BOLD = 0.26f

/** Outline stroke width, relative to the glyph radius. */
private const val OUTLINE = 0.16f

private const val CORNER = 0.16f

val PingReply.title: String
    get() = when (this) {
        PingReply.SEEN -> "Seen"
        PingReply.COMING -> "On my way"
        PingReply.CANT -> "Can't make it"
        // NONE has empty text and no icon, but it still maps to grey.
        PingReply.NONE -> ""
    }

val PingReply.hint: String
    get() = when (this) {
        PingReply.SEEN -> "Got it"
        PingReply.COMING -> "Heading there"
        PingReply.CANT -> "Not this time"
        PingReply.NONE -> ""
    }

val PingReply.color: Int
    get() = when (this) {
        PingReply.SEEN -> 0x55FF55
        PingReply.COMING -> 0x55FFFF
        PingReply.CANT -> 0xFF5555
        PingReply.NONE -> 0xAAAAAA
    }

val PingKind.title: String
    get() = when (this) {
        PingKind.GO -> "Go here"
        PingKind.ENEMY -> "Enemy"
        PingKind.LOOK -> "Look"
        PingKind.LOOT -> "Loot"
        PingKind.DANGER -> "Danger"
    }

val PingKind.hint: String
    get() = when (this) {
        PingKind.GO -> "Mark a spot"
        PingKind.ENEMY -> "Enemy spotted"
        PingKind.LOOK -> "Check this out"
        PingKind.LOOT -> "Loot here"
        PingKind.DANGER -> "Watch out"
    }

/** Accent colour of the ping kind, as 0xRRGGBB. */
val PingKind.color: Int
    get() = when (this) {
        PingKind.GO -> 0x55FFFF
        PingKind.ENEMY -> 0xFF5555
        PingKind.LOOK -> 0xFFFF55
        PingKind.LOOT -> 0xFF55FF
        PingKind.DANGER -> 0xFFAA00
    }

/**
 * Draws the icon for [kind] centred in a [size] box.
 *
 * [pixel] picks the style: block "pixel art" rendered on an integer grid
 * scaled to the box, or smooth vector glyphs sized to the box.
 */
fun DrawScope.drawPingIcon(kind: PingKind, size: Size, color: Color, pixel: Boolean) {
    if (pixel) drawPixelPingIcon(kind, size, color) else drawSmoothPingIcon(kind, size, color)
}

private fun glyph(size: Size): Glyph? {
    // r is half the shorter side, so sizes given as fractions of r fit a non-square box. A zero or
    // negative side yields null, and callers then draw nothing.
    val r = minOf(size.width, size.height) / 2f
    if (r <= 0f) return null
    return Glyph(Offset(size.width / 2f, size.height / 2f), r)
}

private fun DrawScope.line(g: Glyph, color: Color, x0: Float, y0: Float, x1: Float, y1: Float, width: Float) {
    // Stroke widths such as BOLD and OUTLINE are fractions of the radius, so width * g.r turns
    // them into pixels. Round caps keep the line ends from looking square.
    drawLine(color, g.at(x0, y0), g.at(x1, y1), width * g.r, cap = StrokeCap.Round)
}

/** Fills [shape] and strokes its outline so the corners come out rounded. */
private fun DrawScope.solid(g: Glyph, color: Color, shape: Path) {
    drawPath(shape, color)
    drawPath(shape, color, style = g.stroke(.16f))
}

// ---- Reply icons ----

/**
 * Draws the icon for [reply] centred in a [size] box. [pixel] selects the
 * block-art or smooth-vector style, just like [drawPingIcon].
 */
fun DrawScope.drawReplyIcon(reply: PingReply, size: Size, color: Color, pixel: Boolean) {
    if (pixel) {
        // For example, a 50×40 box gives floor(40 / 8) = 5 px blocks. A 5 px box gives 0, which is
        // raised to 1, so the 8-block icon spills past the box.
        val u = maxOf(1f, floor(minOf(size.width, size.height) / PING_ICON_GRID))
        // The centre is rounded to a whole pixel so block edges land on pixel boundaries.
        val cx = (size.width / 2f).roundToInt().toFloat()
        val cy = (size.height / 2f).roundToInt().toFloat()
        replyIconRects(reply) { x0, y0, x1, y1 ->
            drawRect(color, Offset(cx + x0 * u, cy + y0 * u), Size((x1 - x0) * u, (y1 - y0) * u))
        }
        return
    }
    val g = glyph(size) ?: return
    when (reply) {
        PingReply.SEEN -> {
            drawPath(
                g.path(false, -.60f, .02f, -.18f, .44f, .62f, -.40f),
                color, style = g.stroke(.26f),
            )
        }
        PingReply.COMING -> {
            // Two chevrons pointing right.
            drawPath(g.path(false, -.62f, -.50f, -.14f, 0f, -.62f, .50f), color, style = g.stroke(.26f))
            drawPath(g.path(false, .08f, -.50f, .56f, 0f, .08f, .50f), color, style = g.stroke(.26f))
        }
        PingReply.CANT -> {
            drawCircle(color, .74f * g.r, g.center, style = g.stroke(OUTLINE))
            line(g, color, .52f, -.52f, -.52f, .52f, OUTLINE)
        }
        PingReply.NONE -> {}
    }
}

/** Emits the reply icon's blocks as `[x0, y0, x1, y1)` rectangles on the grid, centred on the origin. */
fun replyIconRects(reply: PingReply, rect: (Int, Int, Int, Int) -> Unit) {
    when (reply) {
        PingReply.SEEN -> {
            // A check mark.
            rect(2, -2, 4, -1); rect(1, -1, 3, 0)
            rect(-4, 0, -2, 1); rect(0, 0, 2, 1)
            rect(-3, 1, 1, 2)
            rect(-2, 2, 0, 3)
        }
        PingReply.COMING -> {
            // Two stairstepped chevrons pointing right.
            for (y in -2..2) {
                // x = 2 - |y| puts each chevron's tip at y = 0 (x = 2) and pulls rows ±2 back to x
                // = 0. Each step is 2 blocks wide.
                val x = 2 - abs(y)
                rect(-4 + x, y, -2 + x, y + 1)
                rect(x, y, x + 2, y + 1)
            }
        }
        PingReply.CANT -> {
            // A ring with a diagonal slash through it.
            rect(-2, -4, 2, -3); rect(-2, 3, 2, 4)
            rect(-3, -3, -2, -2); rect(2, -3, 3, -2)
            rect(-3, 2, -2, 3); rect(2, 2, 3, 3)
            rect(-4, -2, -3, 2); rect(3, -2, 4, 2)
            // The slash steps one block per row from the upper right to the lower left.
            rect(1, -2, 2, -1); rect(0, -1, 1, 0); rect(-1, 0, 0, 1); rect(-2, 1, -1, 2)
        }
        PingReply.NONE -> {}
    }
}

private fun DrawScope.drawSmoothPingIcon(kind: PingKind, size: Size, color: Color) {
    val g = glyph(size) ?: return
    when (kind) {
        // The y axis grows downward in a DrawScope, so the apex at positive y makes the arrow
        // point down.
        PingKind.GO -> solid(g, color, g.path(true, -.66f, -.50f, .66f, -.50f, 0f, .56f)) // down arrow
        PingKind.ENEMY -> {
            line(g, color, -.56f, -.56f, .56f, .56f, .26f)
            line(g, color, .56f, -.56f, -.56f, .56f, .26f)
        }
        PingKind.LOOK -> {
            drawCircle(color, .78f * g.r, g.center, style = g.stroke(.16f))
            drawCircle(color, .24f * g.r, g.center)
        }
        PingKind.LOOT -> solid(g, color, g.path(true, 0f, -.60f, .60f, 0f, 0f, .60f, -.60f, 0f)) // diamond
        PingKind.DANGER -> {
            // The stem stops at .20 and the dot is centred at .68, which leaves a gap between
            // them.
            line(g, color, 0f, -.72f, 0f, .20f, .26f)
            drawCircle(color, .16f * g.r, g.at(0f, .68f))
        }
    }
}

// ---- Pixel-art variant: drawn as blocks on an integer grid ----

/**
 * Emits each icon's blocks as `[x0, y0, x1, y1)` rectangles on the grid,
 * centred on the origin. [small] draws a thinner, shorter X for [PingKind.ENEMY].
 */
fun pingIconRects(kind: PingKind, small: Boolean, rect: (Int, Int, Int, Int) -> Unit) {
    when (kind) {
        // Arrow pointing down.
        PingKind.GO -> for (r in 0 until 3) {
            // Each row is two blocks tall and narrows downward, with half-widths 3, 2 and 1 over
            // rows -3..-1, -1..1 and 1..3.
            val w = 3 - r
            rect(-w, -3 + r * 2, w, -1 + r * 2)
        }
        // An X.
        PingKind.ENEMY -> {
            // The large X uses m = 3 and pad = 1, giving 3-block-wide strokes over rows -3..2. The
            // small X uses m = 2 and pad = 0, giving 1-block strokes over rows -2..1. The second
            // rect mirrors the first across x = 0.
            val m = if (small) 2 else 3
            val pad = if (small) 0 else 1
            val w = pad * 2 + 1
            for (i in 0 until m * 2) {
                val left = i - m - pad
                rect(left, i - m, left + w, i - m + 1)
                rect(-(left + w), i - m, -left, i - m + 1)
            }
        }
        // A ring with a solid dot in the middle.
        PingKind.LOOK -> {
            rect(-2, -4, 2, -3); rect(-2, 3, 2, 4)
            rect(-3, -3, -2, -2); rect(2, -3, 3, -2)
            rect(-3, 2, -2, 3); rect(2, 2, 3, 3)
            rect(-4, -2, -3, 2); rect(3, -2, 4, 2)
            rect(-1, -1, 1, 1)
        }
        // Diamond.
        PingKind.LOOT -> for (r in -3 until 3) {
            // Row r spans r..r+1, so 2r+1 is twice its centre. Integer division gives half-widths
            // 1, 2, 3, 3, 2, 1 for r = -3..2, which is symmetric about y = 0.
            val w = 3 - abs(2 * r + 1) / 2
            rect(-w, r, w, r + 1)
        }
        // Exclamation.
        PingKind.DANGER -> {
            rect(-1, -4, 1, 1)
            rect(-1, 2, 1, 4)
        }
    }
}

private fun DrawScope.drawPixelPingIcon(kind: PingKind, size: Size, color: Color) {
    // Whole-pixel block size, at least 1, so the grid fits the box.
    val u = maxOf(1f, floor(minOf(size.width, size.height) / PING_ICON_GRID))
    // Rounding the centre keeps block edges on whole pixels. The grid spans -4..4, which is
    // PING_ICON_GRID blocks across.
    val cx = (size.width / 2f).roundToInt().toFloat()
    val cy = (size.height / 2f).roundToInt().toFloat()
    pingIconRects(kind, false) { x0, y0, x1, y1 ->
        drawRect(
            color,
            Offset(cx + x0 * u, cy + y0 * u),
            Size((x1 - x0) * u, (y1 - y0) * u),
        )
    }
}
