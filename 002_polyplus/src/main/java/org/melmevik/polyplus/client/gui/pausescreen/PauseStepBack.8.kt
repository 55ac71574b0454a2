package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.PolyPlusPauseConfig

/** Alpha of the flat tint drawn behind a non-staged screen. */
private const val TINT_ALPHA = 0.45f

/**
 * The gradient stays fully clear up to 0.5, then rises through stops at 0.66 and 0.80 to 0.96 at
 * the right edge.
 */
private const val GRADIENT_LEFT_ALPHA = 0f
private const val GRADIENT_MID_ALPHA = 0.72f
private const val GRADIENT_RIGHT_ALPHA = 0.92f
private const val GRADIENT_EDGE_ALPHA = 0.96f

/** Height of the top vignette band. */
private const val BAND_DEPTH = 150f
private const val VIGNETTE_STOP = 0.42f
private const val VIGNETTE_ALPHA = 0.74f

/** Height of the bottom fade. */
private val FOOTER_DEPTH = 200.dp

private const val FOOTER_ALPHA = 0.6f

/** Horizontal shift applied as the step-back-away progress rises. */
private val AWAY_SHIFT = (-56).dp

// Each layer's graphics layer is driven by the reveal progress.

/**
 * The dark backdrop stack: a flat tint, a left-to-right gradient, and an optional top vignette band plus
 * bottom fade.
 */
@Composable
private fun BoxScope.stepBackLayers(screen: OneClientPauseScreen, reveal: Float) {
	// Every use below replaces this alpha, so only the colour channels of the theme's page
	// background carry through.
	val bg = OneConfigTheme.current.pageBackground.copy(alpha = 1f)

	// Flat tint, drawn only when the screen isn't staged
	if (!screen.staged) {
		Box(Modifier.matchParentSize().graphicsLayer { revealTintLayer(reveal, this) }.background(bg.copy(alpha = TINT_ALPHA)))
	}

	// Clear on the left half, darkening toward the right edge
	Box(
		Modifier.matchParentSize().graphicsLayer { revealGradientLayer(reveal, this) }.background(
			Brush.horizontalGradient(
				0.5f to bg.copy(alpha = GRADIENT_LEFT_ALPHA),
				0.66f to bg.copy(alpha = GRADIENT_MID_ALPHA),
				0.80f to bg.copy(alpha = GRADIENT_RIGHT_ALPHA),
				1.0f to bg.copy(alpha = GRADIENT_EDGE_ALPHA),
			),
		),
	)

	if (PolyPlusPauseConfig.pauseVignette) {
		// Top vignette band and bottom fade, toggled by the config
		Box(Modifier.graphicsLayer { revealVignetteLayer(reveal, this) }.fillMaxWidth().height(BAND_DEPTH.dp).background(Brush.verticalGradient(0f to bg.copy(alpha = 0.92f), VIGNETTE_STOP to bg.copy(alpha = VIGNETTE_ALPHA), 1f to bg.copy(alpha = 0f))))

		Box(Modifier.align(Alignment.BottomCenter).graphicsLayer { revealFooterLayer(reveal, this) }.fillMaxWidth().height(FOOTER_DEPTH).background(Brush.verticalGradient(colors = listOf(bg.copy(alpha = 0f), bg.copy(alpha = FOOTER_ALPHA)))))
	}
}

/** Drives a layer's alpha from the reveal progress. */
private fun revealAlphaLayer(reveal: Float, layer: GraphicsLayerScope) {
	// The alpha follows reveal directly, so the layer is hidden at 0 and fully drawn at 1.
	layer.alpha = reveal
}

/** Fades a layer out as the step-back-away progress rises. */
private fun awayAlphaLayer(away: Float, layer: GraphicsLayerScope) {
	// Progress 0 leaves the layer opaque and 1 hides it completely.
	layer.alpha = 1f - away
}

/** Content slot that hosts the step-back navigation. */
@Composable
private fun stepBackNavContent(screen: OneClientPauseScreen) {
	StepBackNav(screen)
}

/** Fades a layer out and shifts it sideways as the step-back-away progress rises. */
private fun awayShiftLayer(away: Float, layer: GraphicsLayerScope) {
	layer.alpha = 1f - away
	// GraphicsLayerScope is a Density, so dp converts to pixels here. At away = 0.5 the layer
	// moves 28dp left at half opacity, and at away = 1 it moves the full 56dp and is invisible.
	layer.translationX = away * with(layer) { AWAY_SHIFT.toPx() }
}

/** Records the resume control's bounds in root coordinates. */
private fun updateResumeBounds(screen: OneClientPauseScreen, coordinates: LayoutCoordinates) {
	// The bounds are relative to the Compose root, not the window.
	screen.resumeBounds = coordinates.boundsInRoot()
}
