/*
 * Immutable holder of a gain, a pan value and a silenced flag.
 */
package org.melmevik.polyplus.client.party

class PeerMix(val gain: Float, val pan: Float, val silenced: Boolean)
