package org.melmevik.polyplus.client.emotes.props

import net.minecraft.class_2960

/**
 * The props to draw for one wearer this frame, paired with its evaluated frame.
 */
class EmotePropDraw(
    val skin: EmotePropSkin,
    val frame: FloatArray,
    /** Texture the props are drawn with. */
    val texture: class_2960,
)
