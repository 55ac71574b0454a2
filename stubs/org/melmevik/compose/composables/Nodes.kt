// Stand-in for the maker's node composables (org.melmevik.compose, not served): box, row, column,
// canvas and text nodes as the Compose layouts and text they stand for. Minecraft text drops its §
// formatting codes (the stand-in has no Minecraft font); a given shadow colour draws the shadow.
package org.melmevik.compose.composables

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.melmevik.compose.render.PolyColor
import org.melmevik.compose.render.RenderContext

@Composable
fun NodeBox(modifier: PolyModifier = PolyModifier, content: @Composable () -> Unit) {
    Box(modifier.modifier) { content() }
}

@Composable
fun NodeRow(gap: Float, modifier: PolyModifier = PolyModifier, content: @Composable () -> Unit) {
    Row(modifier.modifier, horizontalArrangement = Arrangement.spacedBy(gap.dp)) { content() }
}

@Composable
fun NodeColumn(gap: Float, modifier: PolyModifier = PolyModifier, content: @Composable () -> Unit) {
    Column(modifier.modifier, verticalArrangement = Arrangement.spacedBy(gap.dp)) { content() }
}

/** A canvas; [draw] gets the context and the node's x, y, width and height. */
@Composable
fun NodeCanvas(modifier: PolyModifier = PolyModifier, draw: (RenderContext, Float, Float, Float, Float) -> Unit) {
    Canvas(modifier.modifier) { draw(RenderContext(this), 0f, 0f, size.width, size.height) }
}

/** Minecraft-font text at [scale] (8 units a line); [obfuscate] would honour §k, which the stand-in draws plain. */
@Composable
fun NodeMcText(
    text: String,
    shadowColor: PolyColor?,
    color: PolyColor,
    shadow: Boolean,
    scale: Float,
    modifier: PolyModifier = PolyModifier,
    obfuscate: Boolean = true,
) {
    val shade = shadowColor?.toColor() ?: Color(0xFF3F3F3F).takeIf { shadow }
    BasicText(
        text.replace(Regex("§."), ""),
        modifier.modifier,
        TextStyle(color.toColor(), fontSize = (8f * scale).sp, fontFamily = FontFamily.Monospace, shadow = shade?.let { Shadow(it, Offset(scale, scale)) }),
    )
}

/** Text in the font [fontId], [pxPerUnit] high, its shadow [shadowOffset] to the right and down. */
@Composable
fun NodeText(
    text: String,
    color: PolyColor,
    pxPerUnit: Float,
    shadow: Boolean,
    shadowColor: PolyColor,
    shadowOffset: Float,
    fontId: String,
    modifier: PolyModifier = PolyModifier,
) {
    BasicText(
        text,
        modifier.modifier,
        TextStyle(color.toColor(), fontSize = pxPerUnit.sp, shadow = if (shadow) Shadow(shadowColor.toColor(), Offset(shadowOffset, shadowOffset)) else null),
    )
}
