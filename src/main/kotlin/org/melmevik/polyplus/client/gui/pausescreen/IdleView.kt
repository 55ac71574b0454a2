/*
 * RecordingView state that carries the replay providers offered as starters.
 */
package org.melmevik.polyplus.client.gui.pausescreen

import org.melmevik.polyplus.compat.replay.ReplayProvider

internal data class IdleView(val starters: List<ReplayProvider>) : RecordingView
