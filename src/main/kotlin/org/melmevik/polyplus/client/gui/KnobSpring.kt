package org.melmevik.polyplus.client.gui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import kotlin.math.exp

/**
 * A critically damped spring stepped by the frame's real time, so the follow is
 * framerate-independent and never overshoots.
 */
internal class KnobSpring {
    var position by mutableStateOf(Offset.Zero)
    private var velocity = Offset.Zero

    /** Steps [position] toward [target] by [dt] seconds. */
    fun step(target: Offset, dt: Float) {
        // Critically damped at 95 rad/s, using the frame's real dt.
        // Squared magnitudes are compared to avoid a square root.
        val delta = position - target
        // A squared threshold of 0.0001 means a 0.01-pixel distance; snapping there ends the
        // motion instead of decaying forever.
        if (delta.getDistanceSquared() < 0.0001f && velocity.getDistanceSquared() < 0.0001f) {
            // Written only when it differs, so a resting knob does not change state every frame.
            if (position != target) position = target
            velocity = Offset.Zero
        } else {
            val omega = 95f
            // At 60 fps, dt is about 0.0167, so decay is about exp(-1.58), which is 0.21 per
            // frame.
            val decay = exp(-omega * dt)
            val force = velocity + delta * omega
            // This is the exact critically damped solution (delta + (v + omega*delta)*t) *
            // exp(-omega*t), so a large dt cannot overshoot.
            position = target + (delta + force * dt) * decay
            velocity = (velocity - force * (omega * dt)) * decay
        }
    }
}
