package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import org.melmevik.polyplus.client.gui.widgets.WidgetScope

/**
 * The bar and card tools of the built-in pause widgets ([RecordingWidget], [PerformanceWidget] and
 * [SceneWidget] objects): each shows the built widget's face. A card fills its column; a bar tool is
 * [PAUSE_WIDGET_NARROW_WIDTH] wide, with the pause glass behind it when [volume] (a bar row that has
 * its own glass passes false).
 */
@Composable
fun RecordingBarTool(screen: OneClientPauseScreen, volume: Boolean) =
    ToolFace(barTool(volume)) { RecordingWidget(rememberToolScope(screen, it)) }

@Composable
fun RecordingCardTool(screen: OneClientPauseScreen) =
    ToolFace(Modifier.fillMaxWidth()) { RecordingWidget(rememberToolScope(screen, it)) }

@Composable
fun PerformanceBarTool(screen: OneClientPauseScreen, volume: Boolean) =
    ToolFace(barTool(volume)) { PerformanceWidget(rememberToolScope(screen, it)) }

@Composable
fun PerformanceCardTool(screen: OneClientPauseScreen) =
    ToolFace(Modifier.fillMaxWidth()) { PerformanceWidget(rememberToolScope(screen, it)) }

@Composable
fun SceneBarTool(volume: Boolean) = ToolFace(barTool(volume)) { SceneWidget() }

@Composable
fun SceneCardTool() = ToolFace(Modifier.fillMaxWidth()) { SceneWidget() }

@Composable
private fun barTool(volume: Boolean): Modifier =
    Modifier.width(PAUSE_WIDGET_NARROW_WIDTH).then(if (volume) Modifier.pauseGlass() else Modifier)

/** [face] gets the width the tool is laid out in. */
@Composable
private fun ToolFace(modifier: Modifier, face: @Composable (Dp) -> Unit) =
    BoxWithConstraints(modifier) { face(maxWidth) }

/** The widget scope of [screen] for a tool [width] wide; kept while both stay the same. */
@Composable
private fun rememberToolScope(screen: OneClientPauseScreen, width: Dp): WidgetScope =
    remember(screen, width) { PauseWidgetScope(screen, width) }
