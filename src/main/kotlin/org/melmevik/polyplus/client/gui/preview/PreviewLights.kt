package org.melmevik.polyplus.client.gui.preview

import org.joml.Vector3f

/** The two lights a preview shades the player with, as directions: the [key] light and the [fill]. */
data class PreviewLights(val key: Vector3f, val fill: Vector3f)
