// Stand-in: org.melmevik.design's text component is OneConfig's under another name.
package org.melmevik.design.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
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
    fontFamily: FontFamily? = null,
    lineHeight: TextUnit = TextUnit.Unspecified,
    textStyle: TextStyle = style,
    align: TextAlign = textAlign,
    typography: TextStyle? = null,
) = org.melmevik.oneconfig.api.ui.v1.components.Text(
    text, modifier, color, (typography ?: textStyle).merge(fontFamily = fontFamily, lineHeight = lineHeight), maxLines, overflow, softWrap, align,
    fontSize = fontSize, fontWeight = fontWeight,
)
