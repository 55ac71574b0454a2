/*
 * Builds a styled AnnotatedString one codepoint at a time, merging consecutive codepoints that
 * share a style into one span. Callers call add for each character with its legacy formatting
 * flags, then call build once. The pending run and its style stay in the builder between calls
 * until a style change or build flushes them.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import org.melmevik.design.ui.theme.legibleOn

/** Accumulates Minecraft-style legacy text formatting into a styled [AnnotatedString]. */
private class MotdLineBuilder(private val fallback: Color, private val surface: Color) {
    private val builder = AnnotatedString.Builder()
    private val run = StringBuilder()
    private var runStyle: SpanStyle? = null

    fun add(color: Int?, bold: Boolean, italic: Boolean, underlined: Boolean, struck: Boolean, codepoint: Int) {
        val decorations =
            listOfNotNull(
                if (underlined) TextDecoration.Underline else null,
                if (struck) TextDecoration.LineThrough else null,
            )
        val style =
            SpanStyle(
                color =
                    (if (color != null) {
                        // ORs in a full alpha byte so a 0xRRGGBB colour becomes opaque: for
                        // example, 0x55FF55 becomes 0xFF55FF55.
                        Color(0xFF000000L or color.toLong())
                    } else {
                        fallback
                    }).legibleOn(surface),
                fontWeight = if (bold) FontWeight.Bold else null,
                fontStyle = if (italic) FontStyle.Italic else null,
                textDecoration = decorations.takeIf { it.isNotEmpty() }?.let { TextDecoration.combine(it) },
            )
        // SpanStyle compares by value, so any change in colour, weight, italics or decoration
        // closes the current run before this codepoint starts a new one.
        if (style != runStyle) flush()
        runStyle = style
        run.appendCodePoint(codepoint)
    }

    private fun flush() {
        // Before the first add there is no style yet, so there is nothing to emit.
        val style = runStyle ?: return
        if (run.isEmpty()) return
        builder.withStyle(style) { append(run.toString()) }
        run.clear()
    }

    fun build(): AnnotatedString {
        // Without this flush the last run would never reach the builder and its text would be
        // lost.
        flush()
        return builder.toAnnotatedString()
    }
}
