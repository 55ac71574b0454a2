package org.melmevik.polyplus.client.gui

import org.melmevik.oneconfig.api.ui.v1.OneConfigPrefs

/** Scales PolyPlus's custom UI by a global factor. */
internal object MenuScale {
    private const val MIN_FACTOR = 0.5f
    private const val MAX_FACTOR = 2.0f
    private const val MIN_SCALE = 0.25f

    /** The UI scale preference (0.5–2.0), defaulting to 1; non-finite or non-positive values become 1. */
    val factor: Float
        get() {
            val raw = runCatching { OneConfigPrefs.uiScale }.getOrDefault(1f)
            return if (!raw.isFinite() || raw <= 0f) 1f else raw.coerceIn(MIN_FACTOR, MAX_FACTOR)
        }

    /**
     * Scale [base] by the global factor, capped at [fit] and never below [MIN_SCALE]
     * (or [fit], if that is smaller).
     */
    fun scale(
        fit: Float,
        base: Float = fit,
    ): Float {
        val safeFit = if (fit.isFinite() && fit > 0f) fit else 1f
        val safeBase = if (base.isFinite() && base > 0f) base else safeFit
        // The lower bound drops to fit when fit is under 0.25, so coerceIn never gets a minimum
        // above its maximum; e.g. fit 1, base 1, factor 2 gives 1.
        return (safeBase * factor).coerceIn(minOf(MIN_SCALE, safeFit), safeFit)
    }
}
