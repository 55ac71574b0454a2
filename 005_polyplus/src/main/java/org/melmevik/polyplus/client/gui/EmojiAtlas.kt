/*
 * Renders social text with emoji inline, drawing plain runs as text and each emoji as an image cut
 * from the shared EmojiAtlas bitmap. SocialEmojiText picks one of four paths: a Column that
 * recurses once per hard line, a plain Text when there is no emoji segment or no atlas bitmap, a
 * single clipped Row when maxLines is 1, or otherwise a FlowRow of word and emoji slots.
 * fitToWidth and the WORD regex prepare the slots for the flow path. EmojiGlyph does the drawing
 * for both emoji paths, reading EmojiAtlas each time it composes.
 */
package org.melmevik.polyplus.client.gui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.TextUnit
import kotlin.math.roundToInt
import org.melmevik.design.ui.components.Text
import org.melmevik.design.ui.theme.PolyTheme
import org.melmevik.polyplus.client.emoji.EmojiRegistry

/**
 * Size of an emoji glyph relative to the font size.
 */
private const val GLYPH_SCALE = 1.25f

/**
 * Recursive calls pass the default maxLines, so each child takes the unlimited-lines check again,
 * but its text holds no '\n', which ends the recursion after one level.
 */
@Composable
fun SocialEmojiText(
    text: String,
    fontSize: TextUnit,
    modifier: Modifier = Modifier,
    color: Color = socialTextPrimary,
    fontWeight: FontWeight? = FontWeight.Normal,
    maxLines: Int = Int.MAX_VALUE,
) {
    // With unlimited lines, hard line breaks are kept by rendering each
    // source line on its own, so each one gets its own word-wrap layout.
    if (maxLines == Int.MAX_VALUE && '\n' in text) {
        // The caller's modifier applies to the Column only; children get a bare Modifier, so size
        // or padding isn't repeated for every line.
        Column(modifier) {
            // lines() yields one entry per break, so "a\n\nb" gives "a", "" and "b", which makes
            // three children.
            for (line in text.lines()) {
                // An empty source line would render as a zero-height child;
                // a single space keeps the blank line visible.
                SocialEmojiText(
                    text = line.ifEmpty { " " },
                    fontSize = fontSize,
                    modifier = Modifier,
                    color = color,
                    fontWeight = fontWeight,
                )
            }
        }
        return
    }

    // Segments are recomputed only when text changes; with emoji disabled the whole string becomes
    // one Text segment, which always takes the plain fallback below.
    val segments = remember(text) {
        if (EmojiRegistry.enabled()) EmojiRegistry.segments(text) else listOf(EmojiRegistry.Segment.Text(text))
    }

    // Without any emoji to draw (or without the atlas), a plain `Text` is enough.
    if (segments.none { segment -> segment is EmojiRegistry.Segment.Emoji } || EmojiAtlas.bitmap == null) {
        // softWrap is off only for a one-line request, so that case never wraps onto a second
        // line.
        Text(
            text = text,
            modifier = modifier,
            color = color,
            style = PolyTheme.current.typography.body.copy(fontSize = fontSize, fontWeight = fontWeight),
            maxLines = maxLines,
            softWrap = maxLines != 1,
        )
        return
    }

    val density = LocalDensity.current
    // For example, a 16 sp font gives a 20 sp glyph, converted to dp with the current density, so
    // emoji scale with the text.
    val glyphSize = with(density) { (fontSize * GLYPH_SCALE).toDp() }

    if (maxLines == 1) {
        // A single clipped row; no width measuring is needed since it never
        // grows past one line.
        Row(
            modifier = modifier.clipToBounds(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Segments are emitted in source order, so each emoji sits between the text runs it
            // split.
            for (segment in segments) {
                when (segment) {
                    is EmojiRegistry.Segment.Text -> Text(
                        text = segment.text,
                        color = color,
                        style = PolyTheme.current.typography.body.copy(fontSize = fontSize, fontWeight = fontWeight),
                        maxLines = 1,
                        softWrap = false,
                    )

                    is EmojiRegistry.Segment.Emoji -> EmojiGlyph(segment.glyph, Modifier.size(glyphSize))
                }
            }
        }
        return
    }

    // Multi-line text reflows in a `FlowRow`: each word (with its trailing
    // whitespace) and each emoji is one flow slot, so text and emoji wrap
    // the same way.
    BoxWithConstraints(modifier) {
        // maxWidth is Int.MAX_VALUE when the parent leaves the width unbounded, and fitToWidth
        // then skips splitting.
        val maxWidthPx = constraints.maxWidth
        val textMeasurer = rememberTextMeasurer()
        val font = PolyTheme.current.fontFamily
        // A single word can still be wider than the available width; such
        // words are pre-broken into pieces that each fit.
        val pieces = remember(segments, maxWidthPx, fontSize, fontWeight, font) {
            // This style is used only for measuring; it is built from exactly the values in the
            // remember keys, so a change to any of them re-splits the pieces.
            val style = TextStyle(fontSize = fontSize, fontWeight = fontWeight, fontFamily = font)
            // With WORD, the text run "hi  there " becomes "hi  " and "there ", so trailing spaces
            // stay attached and count toward each slot's width.
            segments.flatMap { segment ->
                when (segment) {
                    is EmojiRegistry.Segment.Text -> WORD.findAll(segment.text)
                        .flatMap { fitToWidth(it.value, textMeasurer, style, maxWidthPx) }
                        .map { EmojiRegistry.Segment.Text(it) }
                        .toList()

                    is EmojiRegistry.Segment.Emoji -> listOf(segment)
                }
            }
        }
        // `maxLines` caps how many flow lines are shown.
        FlowRow(maxLines = maxLines) {
            // Each piece is a non-wrapping single-line Text, so line breaks happen only between
            // slots, never inside one.
            for (segment in pieces) {
                when (segment) {
                    is EmojiRegistry.Segment.Text -> Text(
                        text = segment.text,
                        modifier = Modifier.align(Alignment.CenterVertically),
                        color = color,
                        style = PolyTheme.current.typography.body.copy(fontSize = fontSize, fontWeight = fontWeight),
                        maxLines = 1,
                        softWrap = false,
                    )

                    is EmojiRegistry.Segment.Emoji -> EmojiGlyph(
                        segment.glyph,
                        Modifier.align(Alignment.CenterVertically).size(glyphSize),
                    )
                }
            }
        }
    }
}

/**
 * Breaks a word that's wider than [maxWidth] into pieces that each fit on one
 * line, using the line breaks of the measurer's own layout.
 */
private fun fitToWidth(word: String, textMeasurer: TextMeasurer, style: TextStyle, maxWidth: Int): List<String> {
    // An unbounded width or a blank word needs no splitting.
    if (maxWidth == Int.MAX_VALUE || word.isBlank()) return listOf(word)
    // Measuring the lone word under maxWidth lets the text layout choose where it must break.
    val layout = textMeasurer.measure(word, style, constraints = Constraints(maxWidth = maxWidth))
    // A one-line layout means the word already fits, and it is returned whole.
    if (layout.lineCount <= 1) return listOf(word)
    // A word laid out over three lines yields three substrings, cut at each line's start and end
    // offsets in order.
    return (0 until layout.lineCount).map {
        val start = layout.getLineStart(it)
        val end = layout.getLineEnd(it)
        word.substring(start, end)
    }
}

// A run of non-whitespace with its trailing whitespace, or a whitespace run on its own.
private val WORD = "\\S+\\s*|\\s+".toRegex()

/**
 * Draws one emoji at its atlas cell offset.
 */
@Composable
internal fun EmojiGlyph(glyph: String, modifier: Modifier) {
    // Either early return composes no Canvas, so the glyph takes no space and the size modifier
    // has no effect.
    val bitmap = EmojiAtlas.bitmap ?: return
    val cell = EmojiAtlas.cellOf(glyph) ?: return
    // Size the cell from the live modifier size — no transform.scale / layout scale.
    Canvas(modifier = modifier) {
        // The canvas size in pixels is rounded and kept at least 1, so drawImage never gets a
        // zero-sized destination; 27.5 px becomes 28.
        val dst = IntSize(size.width.roundToInt().coerceAtLeast(1), size.height.roundToInt().coerceAtLeast(1))
        // Copies a fixed 48 by 48 source region starting at the cell offset and scales it into the
        // canvas with high-quality filtering.
        drawImage(
            image = bitmap,
            srcOffset = cell,
            srcSize = IntSize(48, 48),
            dstOffset = IntOffset.Zero,
            dstSize = dst,
            filterQuality = FilterQuality.High,
        )
    }
}
