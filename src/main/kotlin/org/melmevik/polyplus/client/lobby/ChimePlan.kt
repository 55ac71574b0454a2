/*
 * Builds the chime's note lists once and serves them per tick. Callers ask rise, arpeggio or burst
 * for a tick number and play whatever matches. Each phrase counts ticks from its own start.
 */
package org.melmevik.polyplus.client.lobby

import kotlin.math.pow

/**
 * The door's chime: a four-note rise, an arpeggio, and a flourish that
 * plays alongside the arpeggio unless reduced. Pitch steps are equal
 * temperament, with semitone 12 at a pitch of 1.0.
 */
internal object ChimePlan {
	/** Semitone the arpeggio is built on. */
	private const val ROOT = 7

	/**
	 * Semitone 12 gives 2^0 = 1.0, semitone 0 gives 0.5 and 24 gives 2.0, so every 12 steps
	 * doubles the pitch.
	 */
	fun pitch(semitone: Int): Float = 2.0.pow((semitone - 12) / 12.0).toFloat()

	/**
	 * Climbs by two semitones from 0 to 6, one note every 15 ticks, each a little louder.
	 */
	private val RISE: List<ChimeNote> = listOf(
		ChimeNote(0, ChimeSound.CHIME, pitch(0), 0.20f),
		ChimeNote(15, ChimeSound.CHIME, pitch(2), 0.24f),
		ChimeNote(30, ChimeSound.CHIME, pitch(4), 0.28f),
		ChimeNote(45, ChimeSound.CHIME, pitch(6), 0.32f),
	)

	/** Root, major third, fifth and octave, the octave doubled by a chime. */
	private val ARPEGGIO: List<ChimeNote> = listOf(
		ChimeNote(0, ChimeSound.BELL, pitch(ROOT), 0.45f),
		ChimeNote(2, ChimeSound.BELL, pitch(ROOT + 4), 0.45f),
		ChimeNote(4, ChimeSound.BELL, pitch(ROOT + 7), 0.45f),
		ChimeNote(6, ChimeSound.BELL, pitch(ROOT + 12), 0.50f),
		ChimeNote(6, ChimeSound.CHIME, pitch(ROOT + 12), 0.30f),
	)

	/**
	 * Uses raw pitch values instead of semitones, so ROOT has no effect on these notes.
	 */
	private val FLOURISH: List<ChimeNote> = listOf(
		ChimeNote(3, ChimeSound.BLAST, 1.00f, 0.30f),
		ChimeNote(10, ChimeSound.BLAST, 1.15f, 0.22f),
		ChimeNote(18, ChimeSound.TWINKLE, 1.10f, 0.30f),
	)

	/** The latest tick of any note in the chime. */
	val LAST_TICK: Int = (RISE + ARPEGGIO + FLOURISH).maxOf { it.tick }

	/**
	 * Each call scans the whole list; notes sharing a tick all come back, so arpeggio(6) returns
	 * both the bell and the chime.
	 */
	fun rise(tick: Int): List<ChimeNote> = RISE.filter { it.tick == tick }
	fun arpeggio(tick: Int): List<ChimeNote> = ARPEGGIO.filter { it.tick == tick }
	/**
	 * With reduced set the flourish is dropped: tick 3 gives BLAST at 1.0 normally and nothing
	 * when reduced.
	 */
	fun burst(tick: Int, reduced: Boolean): List<ChimeNote> =
		if (reduced) arpeggio(tick) else arpeggio(tick) + FLOURISH.filter { it.tick == tick }
}
