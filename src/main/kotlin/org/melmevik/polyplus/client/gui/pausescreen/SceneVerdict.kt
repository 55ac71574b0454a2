package org.melmevik.polyplus.client.gui.pausescreen

/** How the scene check's verdict reads: passed (accent), failed (danger) or still neutral (muted). */
internal enum class Tone { PASS, FAIL, NEUTRAL }

/** The scene check's one-line verdict on a lobby spot, with its [tone]. */
internal data class Verdict(val text: String, val tone: Tone)
