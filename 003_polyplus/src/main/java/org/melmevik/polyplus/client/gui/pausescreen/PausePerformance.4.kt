package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.mutedText
import org.melmevik.polyplus.client.gui.socialTextPrimary

private class PerfLayout(val chipH: Dp, val chipPadX: Dp, val chipPadY: Dp, val barPadX: Dp) {
    companion object {
        /**
         * The portable layout uses a smaller chip height and tighter padding throughout.
         */
        fun compute(portable: Boolean): PerfLayout = if (portable) PerfLayout(
            chipH = 4.dp, chipPadX = 5.dp, chipPadY = 3.dp, barPadX = 17.dp,
        ) else PerfLayout(
            chipH = 5.dp, chipPadX = 6.dp, chipPadY = 5.dp, barPadX = 30.dp,
        )
    }
}

private val CHIP_TEXT = 12.sp
private val BAR_TEXT = 14.sp
private val BAR_DETAIL = 11.sp

private val GAUGE_SIZE = 48.dp

@Composable
private fun BarLines(
    top: String, bottom: String, topWidth: Dp, bottomWidth: Dp,
) {
    // Both lines share the wider of the two minimum widths
    val col = maxOf(topWidth, bottomWidth)
    Column(verticalArrangement = Arrangement.spacedBy(1.dp)) {
        ChipText(top, socialTextPrimary, FontWeight.Medium, Modifier.widthIn(min = col), size = BAR_TEXT)
        ChipText(bottom, mutedText, FontWeight.Normal, Modifier.widthIn(min = col), size = BAR_DETAIL)
    }
}

@Composable
private fun Gauge(fps: Int, tint: Color) {
    // 240 fps fills the gauge
    val fraction = (fps / 240f).coerceIn(0f, 1f)
    Canvas(Modifier.size(GAUGE_SIZE)) {
        val strip = size.width * 0.12f
        val box = Size(size.width - strip, size.height - strip)
        // The stroke is centred on the arc path, so insetting by half its width keeps it inside
        // the canvas. At 48dp, strip is 5.76dp and the arc box is 42.24dp square.
        val topLeft = Offset(strip / 2f, strip / 2f)
        // The track is drawn first so the tinted arc paints over it. Angles run clockwise from 3
        // o'clock, so starting at 135° and sweeping 270° ends at 45° and leaves a 90° gap at the
        // bottom.
        drawArc(
            SocialText.track, startAngle = 135f, sweepAngle = 270f, useCenter = false,
            topLeft = topLeft, size = box, style = Stroke(width = strip, cap = StrokeCap.Round),
        )
        // The sweep scales linearly: 120 fps gives 135°, and negative fps is clamped to an empty
        // arc.
        drawArc(
            tint, startAngle = 135f, sweepAngle = 270f * fraction, useCenter = false,
            topLeft = topLeft, size = box, style = Stroke(width = strip, cap = StrokeCap.Round),
        )
    }
}

@Composable
private fun ChipText(
    text: String,
    color: Color,
    weight: FontWeight,
    modifier: Modifier = Modifier,
    align: TextAlign = TextAlign.Start,
    size: TextUnit = CHIP_TEXT,
) {
    // Text stays on one line and is clipped at its bounds rather than wrapped or ellipsized.
    BasicText(
        text = text,
        style = chipStyle(OneConfigTheme.current.fontFamily, weight, color, size, align),
        modifier = modifier,
        overflow = TextOverflow.Clip,
        softWrap = false,
        maxLines = 1,
    )
}

@Immutable
private class Pix(val x0: Int, val y0: Int, val w: Int, val h: Int)

private fun chipStyle(
    family: FontFamily, weight: FontWeight, color: Color,
    size: TextUnit, align: TextAlign,
) = TextStyle(
    fontFamily = family, fontWeight = weight, fontSize = size, letterSpacing = 0.sp,
    color = color, textAlign = align,
)
