/*
 * Suspends while one telemetry window and its settings go to PerfTelemetry.upload.
 */
package org.melmevik.polyplus.client.features

internal suspend fun perfTelemetryUpload(window: PerfTelemetry.Window, settings: PerfTelemetry.Settings?) {
    PerfTelemetry.upload(window, settings)
}
