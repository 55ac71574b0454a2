/*
 * Holds a color as hue, saturation, brightness and alpha, each in its own Compose float state so
 * that readers see updates. The constructor and applyFrom split an ARGB int into these four
 * values, and currentArgb joins them back.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.runtime.mutableFloatStateOf

/** Mutable picker state (HSBA). */
internal class AuraPickerState(argb: Int) {
    private val hueState = mutableFloatStateOf(0f)
    private val saturationState = mutableFloatStateOf(0f)
    private val brightnessState = mutableFloatStateOf(0f)
    private val alphaState = mutableFloatStateOf(1f)

    var hue: Float
        get() = hueState.floatValue
        set(value) { hueState.floatValue = value }

    var saturation: Float
        get() = saturationState.floatValue
        set(value) { saturationState.floatValue = value }

    var brightness: Float
        get() = brightnessState.floatValue
        set(value) { brightnessState.floatValue = value }

    var alpha: Float
        get() = alphaState.floatValue
        set(value) { alphaState.floatValue = value }

    /** Last emitted ARGB value, if any. */
    var lastEmitted: Int? = null

    init {
        applyFrom(argb)
    }

    /** Sets the HSBA values from an ARGB color. */
    fun applyFrom(argb: Int) {
        val floats = argbToHsb(argb)
        hue = floats[0]
        saturation = floats[1]
        brightness = floats[2]
        // Alpha comes from the top byte, so 0x80 gives 128/255, about 0.502.
        alpha = (argb ushr 24 and 0xFF) / 255f
    }

    /**
     * Rebuilds ARGB from the four current values, so any edit to them shows in the next call.
     */
    fun currentArgb(): Int = hsbToColor(hue, saturation, brightness).toArgb(alpha)
}
