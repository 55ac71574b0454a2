package org.melmevik.polyplus.compat.replay

/** A recording in progress, as reported by [ReplayProvider.recording]. */
class RecordingState(val paused: Boolean, val elapsedMillis: Long?)
