@file:JvmName("HudComposeHostKt")

package org.melmevik.polyplus.client.gui

import org.melmevik.oneconfig.api.platform.v1.Platform

// Screen accessors are read defensively and fall back to defaults when they cannot be read.

/** True when the backend supports backdrop glass. */
val hudBackdropGlass: Boolean
    get() = try { Platform.screen().supportsBackdropGlass() } catch (_: Throwable) { false }

/** Pixel ratio from the backend, or [1] when it cannot be read or is not positive. */
val hudPixelRatio: Float
    get() {
        // NaN also fails the positive check below and falls back to 1.
        val ratio = try { Platform.screen().pixelRatio() } catch (_: Throwable) { 1f }
        return if (ratio > 0f) ratio else 1f
    }
