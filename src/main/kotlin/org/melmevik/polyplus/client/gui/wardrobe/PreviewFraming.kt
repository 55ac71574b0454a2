/*
 * Bundles yaw in degrees, model scale and vertical anchor for framing a preview.
 */
package org.melmevik.polyplus.client.gui.wardrobe

internal data class PreviewFraming(
	val yawDeg: Float,
	val modelScale: Float,
	val verticalAnchor: Float,
)
