package org.melmevik.polyplus.client.gui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxWithConstraints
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
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.emoji.EmojiRegistry

private const val GLYPH_SCALE = 1.25f

/**
 * renders one glyph from the emoji atlas; draws nothing when the atlas bitmap
 * is not available or the glyph has no cell in it.
 */
@Composable
fun EmojiGlyph(glyph: String, modifier: Modifier) {
    // Returning early emits no Canvas at all, so a missing glyph takes up no space.
    val image = EmojiAtlas.bitmap ?: return
    val cell = EmojiAtlas.cellOf(glyph) ?: return
    Canvas(modifier) {
        // cell is the top-left corner of a 48×48 square in the atlas; the destination is kept at
        // least 1×1 px so a tiny layout size does not round to zero.
        drawImage(
            image,
            srcOffset = cell,
            srcSize = IntSize(48, 48),
            dstOffset = IntOffset.Zero,
            dstSize = IntSize(size.width.roundToInt().coerceAtLeast(1), size.height.roundToInt().coerceAtLeast(1)),
            filterQuality = FilterQuality.High,
        )
    }
}

/**
 * splits text into words and whitespace runs so that wrapping can only fall
 * between runs.
 */
private val WORD = Regex("""\S+\s*|\s+""")

/**
 * text with colour emoji spliced in: runs of ordinary text render as [Text],
 * and each recognised emoji glyph renders at [fontSize] × [GLYPH_SCALE].
 * falls back to a plain [Text] when there are no emoji or the atlas is not loaded.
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
    val segments = remember(text) {
        if (EmojiRegistry.enabled()) EmojiRegistry.segments(text) else listOf(EmojiRegistry.Segment.Text(text))
    }
    // Falls back to plain text when the atlas is missing too, because EmojiGlyph would then draw
    // nothing and the emoji characters would vanish.
    if (segments.none { it is EmojiRegistry.Segment.Emoji } || EmojiAtlas.bitmap == null) {
        Text(
            text = text,
            modifier = modifier,
            color = color,
            style = OneConfigTheme.current.typography.body.copy(fontSize = fontSize, fontWeight = fontWeight),
            maxLines = maxLines,
            softWrap = maxLines != 1,
        )
        return
    }
    // each glyph paints at GLYPH_SCALE × the font size.
    val density = LocalDensity.current
    // For example, 16.sp becomes 20.sp, which is 20.dp at a font scale of 1.
    val glyphSize = with(density) { (fontSize * GLYPH_SCALE).toDp() }
    // The single-line case skips word measuring entirely, and clipping cuts off anything past the
    // width.
    if (maxLines == 1) {
        // single line: lay the segments out in a clipped row.
        Row(modifier.clipToBounds(), verticalAlignment = Alignment.CenterVertically) {
            for (segment in segments) when (segment) {
                is EmojiRegistry.Segment.Text -> Text(
                    text = segment.text,
                    color = color,
                    style = OneConfigTheme.current.typography.body.copy(fontSize = fontSize, fontWeight = fontWeight),
                    maxLines = 1,
                    softWrap = false,
                )
                is EmojiRegistry.Segment.Emoji -> EmojiGlyph(segment.glyph, Modifier.size(glyphSize))
            }
        }
        return
    }
    BoxWithConstraints(modifier) {
        // the wrap width comes from the constraints.
        val available = constraints.maxWidth
        // The measurer is remembered, so the pieces cache below is not invalidated on every
        // recomposition.
        val measurer = rememberTextMeasurer()
        val fontFamily = OneConfigTheme.current.fontFamily
        // one FlowRow item per word/space run, so the wrap boundary can only fall between runs.
        // a word wider than the line is split at character boundaries.
        val pieces = remember(segments, available, fontSize, fontWeight, fontFamily) {
            val style = TextStyle(fontSize = fontSize, fontWeight = fontWeight, fontFamily = fontFamily)
            segments.flatMap { segment ->
                when (segment) {
                    is EmojiRegistry.Segment.Text -> WORD.findAll(segment.text)
                        .flatMap { fitToWidth(it.value, measurer, style, available) }
                        .map { EmojiRegistry.Segment.Text(it) }
                        .toList()
                    is EmojiRegistry.Segment.Emoji -> listOf(segment)
                }
            }
        }
        // Pieces that would fall past maxLines are not shown.
        FlowRow(maxLines = maxLines) {
            pieces.forEach { piece ->
                // both kinds of piece are centred vertically within their flow line.
                when (piece) {
                    is EmojiRegistry.Segment.Text -> Text(
                        text = piece.text,
                        modifier = Modifier.align(Alignment.CenterVertically),
                        color = color,
                        style = OneConfigTheme.current.typography.body.copy(fontSize = fontSize, fontWeight = fontWeight),
                        maxLines = 1,
                        softWrap = false,
                    )
                    is EmojiRegistry.Segment.Emoji -> EmojiGlyph(
                        piece.glyph,
                        modifier = Modifier.align(Alignment.CenterVertically).size(glyphSize),
                    )
                }
            }
        }
    }
}

// splits a word at character boundaries into pieces no wider than [maxWidth].
private fun fitToWidth(word: String, measurer: TextMeasurer, style: TextStyle, maxWidth: Int): List<String> {
    // Int.MAX_VALUE means the width is unbounded, so nothing needs splitting; whitespace-only runs
    // are never split.
    if (maxWidth == Int.MAX_VALUE || word.isBlank()) return listOf(word)
    // Measuring under the width constraint makes the layout break the word wherever it overflows.
    val laid = measurer.measure(word, style, constraints = Constraints(maxWidth = maxWidth))
    if (laid.lineCount <= 1) return listOf(word)
    // Each laid-out line becomes one piece, and the pieces join back into the word: a word that
    // lays out on three lines gives three pieces.
    return List(laid.lineCount) { word.substring(laid.getLineStart(it), laid.getLineEnd(it)) }
}
