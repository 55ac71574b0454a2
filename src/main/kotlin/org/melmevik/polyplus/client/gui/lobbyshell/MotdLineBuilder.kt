/*
 * Turns a stream of styled codepoints into one AnnotatedString line: add maps each codepoint's
 * color and flags to a SpanStyle, grouping consecutive codepoints with equal style into one run,
 * and build flushes the last run before returning the result.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import org.melmevik.polyplus.client.gui.legibleOn

internal class MotdLineBuilder(
    private val fallback: Color,
    private val ink: Color,
    private val surface: Color,
) {
    private val builder = AnnotatedString.Builder()
    private val run = StringBuilder()
    private var runStyle: SpanStyle? = null

    fun add(color: Int?, bold: Boolean, italic: Boolean, underlined: Boolean, struck: Boolean, codepoint: Int) {
        // An RGB int gets full alpha, so 0x55FF55 becomes 0xFF55FF55; a null color uses fallback,
        // and either one is passed through legibleOn with ink and surface.
        val style = SpanStyle(
            color = legibleOn(color?.let { Color(0xFF000000L or it.toLong()) } ?: fallback, ink, surface),
            fontWeight = if (bold) FontWeight.Bold else null,
            fontStyle = if (italic) FontStyle.Italic else null,
            textDecoration = listOfNotNull(if (underlined) TextDecoration.Underline else null, if (struck) TextDecoration.LineThrough else null).takeIf { it.isNotEmpty() }?.let { TextDecoration.combine(it) },
        )
        // Consecutive codepoints with an equal style are collected into one span.
        if (style != runStyle) flush()
        runStyle = style
        run.appendCodePoint(codepoint)
    }

    private fun flush() {
        // There is nothing to write before the first add.
        val style = runStyle ?: return
        if (run.isEmpty()) return
        builder.withStyle(style) { append(run.toString()) }
        run.clear()
    }

    /**
     * Flushing here keeps the final run from being dropped.
     */
    fun build(): AnnotatedString { flush(); return builder.toAnnotatedString() }
}
