/*
 * Pairs a recording view, which may be null, with a callback that refreshes it.
 */
package org.melmevik.polyplus.client.gui.pausescreen

internal class RecordingHandle(
    val view: RecordingView?,
    /** Forces a refresh. */
    val refresh: () -> Unit,
)
