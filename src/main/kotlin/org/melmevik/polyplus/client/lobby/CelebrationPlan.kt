/*
 * Looks up the celebration effects due on a tick and drops sparks and totems when reduced. Unlike
 * the burst, it takes no particles switch. Ticks missing from the schedule give an empty list,
 * including 0 and anything past LAST_TICK.
 */
package org.melmevik.polyplus.client.lobby

/**
 * The celebration's script: which effect fires on which tick.
 *
 * Pure data — the [at] filter keeps only gleams and twinkles when reduced.
 */
internal object CelebrationPlan {
	/** The last tick that has any cues. */
	const val LAST_TICK = 22

	fun at(tick: Int, reduced: Boolean): List<CelebrationCue> {
		val cues = SCHEDULE[tick] ?: return emptyList()
		// With reduced set, tick 1 yields an empty list and tick 4 still yields GLEAMS 3.
		return if (reduced) {
			cues.filter { it.kind == CelebrationBeat.GLEAMS || it.kind == CelebrationBeat.TWINKLE }
		} else {
			cues
		}
	}

	/**
	 * The schedule starts at tick 1, not 0, and LAST_TICK must be kept equal to the highest key,
	 * 22.
	 */
	private val SCHEDULE: Map<Int, List<CelebrationCue>> = mapOf(
		1 to listOf(CelebrationCue(CelebrationBeat.SPARKS, 7)),
		2 to listOf(CelebrationCue(CelebrationBeat.TOTEMS, 4)),
		3 to listOf(CelebrationCue(CelebrationBeat.SPARKS, 6)),
		4 to listOf(CelebrationCue(CelebrationBeat.GLEAMS, 3)),
		5 to listOf(CelebrationCue(CelebrationBeat.SPARKS, 5)),
		6 to listOf(CelebrationCue(CelebrationBeat.TWINKLE, 1)),
		7 to listOf(CelebrationCue(CelebrationBeat.SPARKS, 4)),
		8 to listOf(CelebrationCue(CelebrationBeat.TOTEMS, 3)),
		10 to listOf(CelebrationCue(CelebrationBeat.GLEAMS, 3)),
		16 to listOf(CelebrationCue(CelebrationBeat.GLEAMS, 2)),
		22 to listOf(CelebrationCue(CelebrationBeat.GLEAMS, 2)),
	)
}
