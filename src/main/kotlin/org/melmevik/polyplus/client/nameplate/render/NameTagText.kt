/*
 * Draws nameplate text either as one finished string or glyph by glyph. redraw() walks the glyphs
 * of a NameTagLayout and looks up per-letter data in the NameplateDrawList for glyphs inside the
 * name. It then places each glyph with place() and draws an optional shadow, followed by the glyph
 * with or without an outline. Every glyph is placed through a single shared matrix that is
 * overwritten each time, so calls to redraw must not overlap.
 */
package org.melmevik.polyplus.client.nameplate.render

import net.minecraft.class_327
import net.minecraft.client.gui.Font
import net.minecraft.class_4597
import net.minecraft.class_5481
import org.joml.Matrix4f

/**
 * Draws the name as separate glyphs: one advance each, the caller's offset added on top,
 * and each one transformed about its own centre.
 */
object NameTagText {
    private const val RGB = 0xFFFFFF
    private val matrix = Matrix4f()

    /**
     * Redraw the laid-out text glyph by glyph, applying the per-letter offsets, colours, alpha, scale
     * and rotation held in [list].
     */
    fun redraw(
        font: class_327,
        pose: Matrix4f,
        buffers: class_4597,
        x: Float,
        y: Float,
        color: Int,
        light: Int,
        layout: NameTagLayout,
        list: NameplateDrawList,
        mode: Font.DisplayMode = class_327.class_6415.field_33993,
    ) {
        // The caller's alpha is the default for every glyph; a letter's own alpha value is
        // combined with it below.
        val textAlpha = color ushr 24
        val letters = list.letters
        // positions must hold count + 1 entries, because each glyph's advance is taken as
        // positions[i + 1] - positions[i].
        for (i in 0 until layout.count) {
            val tone = layout.styled(i)
            // styled() returns -1 when a glyph has no tone of its own, in which case the caller's
            // colour is used.
            val hasOwn = tone != -1

            val base = if (hasOwn) tone else color
            val named = layout.named(i)

            var rgb = if (named) list.glyphRgb(hasOwn, base) else base and RGB
            var alpha = textAlpha
            var dx = 0f
            var dy = 0f
            var scaleRot = 0x04
            var letter = -1

            if (named) {
                letter = i - layout.nameStart
                // Name letters past letterCount keep the defaults: no offset, base colour, caller
                // alpha.
                if (letter < list.letterCount) {
                    // Each letter takes seven ints in the list.
                    val at = letter * 7
                    dx = letters[at + 0].toFloat()
                    dy = letters[at + 1].toFloat()
                    // A stored colour of zero means no override; otherwise it replaces the RGB.
                    if (letters[at + 2] != 0) rgb = letters[at + 2] and RGB
                    alpha = NameplateDrawList.letterAlpha(textAlpha, letters[at + 4])
                    scaleRot = letters[at + 5]
                }
            }
            // Skipping here also skips the shadow, so an invisible glyph leaves nothing behind.
            if (alpha < NameTagSupport.VISIBLE_ALPHA) continue

            place(pose, x + layout.positions[i] + dx, y + dy, layout.positions[i + 1] - layout.positions[i], scaleRot)
            val glyph = layout.glyph(i)

            // Zero means no shadow. The shadow is drawn first, one unit right and down in glyph
            // space, so the glyph covers it.
            val shadow = if (named) list.shadow(letter, rgb) else list.plainShadow(rgb)
            if (shadow != 0) {
                val shadowColor = NameplateDrawList.guard((alpha shl 24) or (shadow and RGB))
                font.method_22942(
                    glyph,
                    1f,
                    1f,
                    shadowColor,
                    false,
                    this.matrix,
                    buffers,
                    mode,
                    0,
                    light
                )
            }
            val glyphColor = NameplateDrawList.guard((alpha shl 24) or rgb)
            val outline = if (named) list.outline(letter) else 0
            if (outline != 0) {
                val ocol = NameplateDrawList.guard((alpha shl 24) or (outline and RGB))
                // With an outline, the glyph and its outline are drawn in one call, replacing the
                // plain draw.
                font.method_37296(glyph, 0f, 0f, glyphColor, ocol, this.matrix, buffers, light)
            } else {
                font.method_22942(
                    glyph,
                    0f,
                    0f,
                    glyphColor,
                    false,
                    this.matrix,
                    buffers,
                    mode,
                    0,
                    light
                )
            }
        }
    }

    /**
     * Draw a finished string as it is, skipping it when its alpha is below [NameTagSupport.VISIBLE_ALPHA].
     */
    fun plain(
        font: class_327,
        text: class_5481,
        x: Float,
        y: Float,
        color: Int,
        pose: Matrix4f,
        buffers: class_4597,
        light: Int,
        mode: Font.DisplayMode = class_327.class_6415.field_33993,
    ) {
        // For example, 0x10FFFFFF has alpha 16, which is below 0x1A (26), so nothing is drawn.
        if ((color ushr 24) < NameTagSupport.VISIBLE_ALPHA) return
        font.method_22942(text, x, y, color, false, pose, buffers, mode, 0, light)
    }

    /**
     * Writes the result into the shared matrix, starting from pose each time, so earlier glyphs
     * leave no transform behind.
     */
    private fun place(pose: Matrix4f, x: Float, y: Float, advance: Float, scaleRot: Int) {
        matrix.set(pose)
        // Unscaled, unrotated glyphs only need a translate.
        val quarters = NameplateDrawList.scaleQuarters(scaleRot)
        val degrees = NameplateDrawList.rotationDegrees(scaleRot)
        if (quarters == 4 && degrees == 0) {
            matrix.translate(x, y, 0f)
            return
        }
        val half = 4f
        val scale = quarters / 4f
        // Moves to the glyph's centre (half its advance across, four units down), rotates and
        // scales there, then moves back. For example, with advance 6 and quarters 2, the glyph
        // shrinks to half size about (x + 3, y + 4).
        matrix.translate(x + advance / 2f, y + half, 0f)
            .rotateZ(Math.toRadians(degrees.toDouble()).toFloat()) // JOML takes radians.
            .scale(scale, scale, 1f)
            .translate(-advance / 2f, -half, 0f)
    }
}
