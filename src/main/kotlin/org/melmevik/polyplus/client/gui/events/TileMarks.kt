package org.melmevik.polyplus.client.gui.events

/**
 * The marks on a reward day tile. [selected] is the opened tile, [next] the reward
 * the streak is walking toward, [today] the current day, [held] a reward that is
 * held rather than earned.
 */
internal class TileMarks(val selected: Boolean, val next: Boolean, val today: Boolean, val held: Boolean)
