package org.melmevik.polyplus.client.gui.events

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.State
import org.melmevik.polyplus.client.events.SlotKey
import org.melmevik.polyplus.client.network.http.responses.SlotStatus

/** per-door identity, status and animation state */
internal class DoorState(
    val key: SlotKey,
    val status: SlotStatus,
    val ready: Boolean,
    val claiming: Boolean,
    /** reveal animation progress */
    val reveal: Animatable<Float, AnimationVector1D>,
    /** optional idle breathing animation */
    val breathe: State<Float>?,
)
