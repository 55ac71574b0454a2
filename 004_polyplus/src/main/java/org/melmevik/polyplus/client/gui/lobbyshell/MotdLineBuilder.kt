package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import org.melmevik.oneconfig.api.ui.v1.theme.legibleOn

/**
 * builds one description line into one [AnnotatedString], joining codepoints of equal style into one span.
 */
private class MotdLineBuilder(private val fallback: Color, private val surface: Color) {
    private val builder = AnnotatedString.Builder()
    private val run = StringBuilder()
    private var runStyle: SpanStyle? = null

    /**
     * appends [codepoint], starting a new span when its style differs from the current run.
     */
    fun add(color: Int?, bold: Boolean, italic: Boolean, underlined: Boolean, struck: Boolean, codepoint: Int) {
        // left empty when neither is set, so the decoration becomes null and plain styles compare
        // equal.
        val decorations = buildList {
            if (underlined) add(TextDecoration.Underline)
            if (struck) add(TextDecoration.LineThrough)
        }
        // the given colour, or the fallback, made legible on the surface
        val colour = color?.let { Color(0xFF000000L or it.toLong()) } ?: fallback
        val style = SpanStyle(
            color = colour.legibleOn(surface),
            fontWeight = FontWeight.Bold.takeIf { bold },
            fontStyle = FontStyle.Italic.takeIf { italic },
            textDecoration = TextDecoration.combine(decorations).takeIf { decorations.isNotEmpty() },
        )
        // styles compare by value, so equal neighbours keep growing one span.
        if (style != runStyle) flush()
        runStyle = style
        run.appendCodePoint(codepoint)
    }

    private fun flush() {
        // nothing is written before the first codepoint or for an empty run.
        val style = runStyle ?: return
        if (run.isEmpty()) return
        builder.withStyle(style) { append(run.toString()) }
        run.clear()
    }

    fun build(): AnnotatedString {
        // the last run is still pending until this flush.
        flush()
        return builder.toAnnotatedString()
    }
}
