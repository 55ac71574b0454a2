package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.melmevik.oneconfig.api.ui.v1.components.MenuList
import org.melmevik.polyplus.client.gui.lobbyshell.Label
import org.melmevik.polyplus.client.gui.mutedText
import kotlin.math.cos
import kotlin.math.sin

private val GAUGE_STROKE = 3.dp

// ---- menu --------------------------------------------------------------------------------

@Composable
private fun perfToolMenu(screen: OneClientPauseScreen, view: PerfView, refresh: () -> Unit, close: () -> Unit) {
    MenuList(menuItems(screen, view, refresh), close)
}

// ---- gauge -------------------------------------------------------------------------------

private const val GAUGE_START_ANGLE = 135f
private const val GAUGE_SWEEP = 270f

private fun DrawScope.gaugeCanvas(tint: Color, fraction: Float) {
    val stroke = GAUGE_STROKE.toPx()
    // Equals one full stroke width, e.g. 3.dp at density 2 gives a 6 px stroke and a 6 px inset on
    // each side.
    val inset = stroke / 2f + stroke / 2f
    // The arc fills the canvas, inset so the round-capped stroke stays inside it.
    val arcSize = Size(size.width - inset * 2f, size.height - inset * 2f)
    drawArc(tint, GAUGE_START_ANGLE, GAUGE_SWEEP, false, topLeft = Offset(inset, inset), size = arcSize, style = Stroke(stroke, cap = StrokeCap.Round))

    // Needle: from the centre towards the given fraction of the arc's sweep.
    val angle = Math.toRadians((GAUGE_START_ANGLE + GAUGE_SWEEP * fraction).toDouble())
    // Ends 1.5 strokes short of the arc radius so the round-capped tip stays clear of the arc,
    // e.g. a 100 px canvas gives arcSize 88 and needleLen 44 - 9 = 35.
    val needleLen = arcSize.width / 2f - stroke * 1.5f
    // Angles run clockwise from the +x axis because y grows downward, so fraction 0.5 gives 270°,
    // pointing straight up.
    val cx = center.x + (needleLen * cos(angle)).toFloat()
    val cy = center.y + (needleLen * sin(angle)).toFloat()
    val tip = Offset(cx, cy)
    drawLine(tint, center, tip, stroke, cap = StrokeCap.Round)
    drawCircle(tint, stroke, center)
}

@Composable
private fun perfToolPanel(view: PerfView) {
    PerfPanel(view = view)
}

@Composable
private fun ColumnScope.perfPanelBasics(view: PerfView) {
    PanelStat("FPS", view.fps.toString())
    PanelStat("Frame time", view.frameMs?.let { "${millis(it)} ms" } ?: "--")
}

@Composable
private fun ColumnScope.perfPanelServer(view: PerfView) {
    val stats = view.stats
    val server = stats?.server
    if (view.worldPaused) {
        // No live server stats while the world is paused.
        Label("Paused while this menu is open", 12.sp, color = mutedText)
    } else {
        // Missing stats, a missing server block or a null field each show "--".
        PanelStat("TPS, 10s", server?.tps10s?.let(::one) ?: "--")
        PanelStat("TPS, 1m", server?.tps1m?.let(::one) ?: "--")
        PanelStat("MSPT average", server?.msptMean?.let { "${millis(it)} ms" } ?: "--")
        PanelStat("MSPT max", server?.msptMax?.let { "${millis(it)} ms" } ?: "--")
    }
}

@Composable
private fun ColumnScope.perfPanelCpu(cpuProcess: Double?, cpuSystem: Double?) {
    PanelStat("Game", cpuProcess?.let(::percent) ?: "--")
    PanelStat("System", cpuSystem?.let(::percent) ?: "--")
}

private fun profilingDotAlpha(frame: State<Long>, graphicsLayer: GraphicsLayerScope) {
    // Alpha swings between 0.4 and 1.0 and never reaches zero, completing one cycle per 1.6e9 of
    // profilingDotFrame.
    graphicsLayer.alpha = (0.7f + 0.3f * cos(profilingDotFrame(frame) / 1.6e9 * 2.0 * Math.PI)).toFloat()
}
