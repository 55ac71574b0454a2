package org.melmevik.polyplus.client.gui

import kotlin.math.min
import kotlin.ranges.coerceIn
import org.melmevik.oneconfig.internal.ui.themes.uiScalePercent

object MenuScale {
    // Clamp UI scale to a safe range so we never upscale beyond a sane limit.
    private const val MIN_FACTOR = 0.5f
    private const val MAX_FACTOR = 2.0f

    // Lower bound for the scaled size.
    private const val MIN_SCALE = 0.25f

    // Convert the UI scale percentage to a usable multiplier.
    val factor: Float
        get() {
            // A failed read falls back to 100%, which is a factor of 1.
            val percent = runCatching { uiScalePercent }.getOrElse { 100f }
            if (!percent.isFinite() || percent <= 0f) return 1f
            return (percent / 100f).coerceIn(MIN_FACTOR, MAX_FACTOR)
        }

    fun scale(fit: Float, base: Float = fit): Float {
        val safeFit = if (fit.isFinite() && fit > 0f) fit else 1f
        val safeBase = if (base.isFinite() && base > 0f) base else safeFit
        // Taking the smaller of MIN_SCALE and fit keeps the lower bound at or below fit, because
        // coerceIn throws when min exceeds max.
        val min = min(MIN_SCALE, safeFit)
        // Cap at `fit` so ui scale never causes overflow.
        return (safeBase * factor).coerceIn(min, safeFit)
    }
}
