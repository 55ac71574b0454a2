// Stand-in for OneConfig's text component (the maker's library, not served): the text in the
// given style (typography, textStyle and size are other names for it), colour and size, aligned
// (alignment, align), cut to maxLines as asked.
package org.melmevik.oneconfig.api.ui.v1.components

import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.BaselineShift
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme

@Composable
fun Text(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    style: TextStyle = OneConfigTheme.current.typography.body,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    softWrap: Boolean = true,
    textAlign: TextAlign = TextAlign.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    typography: TextStyle = style,
    textStyle: TextStyle = typography,
    size: TextStyle = textStyle,
    alignment: TextAlign = textAlign,
    align: TextAlign = alignment,
) {
    val drawn = size.merge(color = color, fontSize = fontSize, fontWeight = fontWeight, textAlign = align)
    BasicText(text, modifier, style = drawn, overflow = overflow, softWrap = softWrap, maxLines = maxLines.coerceAtLeast(1))
}

/** Text given its size (and weight) in place of a style. */
@Composable
fun Text(
    text: String,
    modifier: Modifier,
    color: Color,
    fontSize: TextUnit,
    fontWeight: FontWeight? = null,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
) {
    Text(text, modifier, color, style = OneConfigTheme.current.typography.body, maxLines = maxLines, overflow = overflow, fontSize = fontSize, fontWeight = fontWeight)
}

/** Text given its size, font style, baseline shift, weight and alignment in place of a style. */
@Composable
fun Text(
    text: String,
    modifier: Modifier,
    color: Color,
    fontSize: TextUnit,
    fontStyle: FontStyle?,
    baselineShift: BaselineShift,
    fontWeight: FontWeight?,
    textAlign: TextAlign = TextAlign.Unspecified,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
) {
    val style = OneConfigTheme.current.typography.body.merge(fontStyle = fontStyle, baselineShift = baselineShift)
    Text(text, modifier, color, style, maxLines, overflow, textAlign = textAlign, fontSize = fontSize, fontWeight = fontWeight)
}
