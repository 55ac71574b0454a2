/*
 * A critically damped spring advanced by the exact closed-form solution for elapsed time dt, so
 * large or uneven steps settle without overshoot or blow-up.
 */
package org.melmevik.polyplus.client.lobby

import kotlin.math.exp

/**
 * Critically damped spring toward its target, stepped by elapsed time.
 */
class LobbyEase(var value: Double = 0.0) {
    private var velocity = 0.0

    /**
     * Example: value 1, target 0, velocity 0, rate 1, dt 1 gives carry 1 and decay ≈0.368. Value
     * becomes 0.736 and velocity −0.368.
     */
    fun step(target: Double, rate: Double, dt: Double) {
        val offset = value - target
        val carry = (velocity + rate * offset) * dt
        val decay = exp(-rate * dt)

        value = target + (offset + carry) * decay
        velocity = (velocity - rate * carry) * decay
    }

    /**
     * Clearing velocity stops leftover momentum from pulling the next step away from the new
     * value.
     */
    fun snap(target: Double) {
        value = target
        velocity = 0.0
    }
}
