package org.melmevik.polyplus.client.lobby

/** A single effect in the burst: [count] of [kind]. */
internal class BurstCue(val kind: BurstBeat, val count: Int)
