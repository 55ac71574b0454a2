/*
 * Holds two shared composable lambdas: one draws an SVG close icon and the other shows the
 * notifications center panel.
 */
package org.melmevik.polyplus.client.gui

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.melmevik.design.ui.components.ButtonDefaults
import org.melmevik.design.ui.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.NotificationsCenterPanel

/**
 * The 11 dp icon is tinted with the ghost style's button content color.
 */
internal val closeIconLambda: @Composable () -> Unit = {
	val contentColor = ButtonDefaults.contentColor(ControlStyle.Ghost)
	Icon(
		"assets/polyplus/mainmenu/x-close.svg",
		contentColor,
		Modifier.size(11.dp),
	)
}
/**
 * Callers pass this lambda into any slot that takes a plain composable.
 */
internal val notificationsCenterLambda: @Composable () -> Unit =
	{
		NotificationsCenterPanel()
	}
