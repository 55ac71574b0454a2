/*
 * Maps a tick number to the burst effects due on it, filtered by three display settings. Callers
 * step the tick from 0 up to LAST_TICK and play whatever list comes back. Ticks with no entry,
 * such as 7 or 35, give an empty list.
 */
package org.melmevik.polyplus.client.lobby

/**
 * The burst's script: which effects fire on which tick.
 *
 * Pure data: [at] decides which beats fit the settings in force. Nothing
 * plays without particles, reduced keeps only the calm beats, and the
 * crowned beats only play when crowned.
 */
internal object BurstPlan {
	/** The last tick that has any cues. */
	const val LAST_TICK = 34

	private val CALM = setOf(BurstBeat.GLEAMS, BurstBeat.GLINT)
	/**
	 * GLINT is in both sets, so with reduced true and crowned false only GLEAMS survive; tick 20
	 * then returns just GLEAMS 2.
	 */
	private val CROWNED = setOf(BurstBeat.CROWN, BurstBeat.GLINT)

	fun at(tick: Int, reduced: Boolean, crowned: Boolean, particles: Boolean): List<BurstCue> {
		// Checked before the lookup, so no tick yields anything with particles off.
		if (!particles) return emptyList()
		val cues = SCHEDULE[tick] ?: return emptyList()
		// Both settings must allow a cue; with reduced set, tick 0 loses all three cues.
		return cues.filter { (!reduced || it.kind in CALM) && (crowned || it.kind !in CROWNED) }
	}

	/**
	 * Keys are sparse, and LAST_TICK has to stay equal to the highest key, 34.
	 */
	private val SCHEDULE: Map<Int, List<BurstCue>> = mapOf(
		0 to listOf(BurstCue(BurstBeat.COLUMN, 6), BurstCue(BurstBeat.SHOWER, 12), BurstCue(BurstBeat.CONFETTI, 36)),
		1 to listOf(BurstCue(BurstBeat.COLUMN, 5)),
		2 to listOf(BurstCue(BurstBeat.COLUMN, 5), BurstCue(BurstBeat.CONFETTI, 18)),
		3 to listOf(BurstCue(BurstBeat.COLUMN, 4)),
		4 to listOf(BurstCue(BurstBeat.COLUMN, 4), BurstCue(BurstBeat.GLEAMS, 2), BurstCue(BurstBeat.CONFETTI, 10)),
		5 to listOf(BurstCue(BurstBeat.COLUMN, 3), BurstCue(BurstBeat.CROWN, 10)),
		6 to listOf(BurstCue(BurstBeat.COLUMN, 3)),
		8 to listOf(BurstCue(BurstBeat.COLUMN, 2), BurstCue(BurstBeat.GLEAMS, 3)),
		10 to listOf(BurstCue(BurstBeat.COLUMN, 2)),
		12 to listOf(BurstCue(BurstBeat.GLINT, 2)),
		14 to listOf(BurstCue(BurstBeat.GLEAMS, 3)),
		20 to listOf(BurstCue(BurstBeat.GLEAMS, 2), BurstCue(BurstBeat.GLINT, 2)),
		26 to listOf(BurstCue(BurstBeat.GLEAMS, 2)),
		28 to listOf(BurstCue(BurstBeat.GLINT, 1)),
		34 to listOf(BurstCue(BurstBeat.GLEAMS, 2)),
	)
}
