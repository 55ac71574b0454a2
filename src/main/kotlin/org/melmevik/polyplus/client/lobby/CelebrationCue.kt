package org.melmevik.polyplus.client.lobby

/** A single effect in the celebration: [count] of [kind]. */
internal class CelebrationCue(val kind: CelebrationBeat, val count: Int)
