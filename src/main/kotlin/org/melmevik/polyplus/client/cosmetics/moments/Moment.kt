/*
 * Game events; effectName is fired on scenes, and ordinal seeds detached keys.
 */
package org.melmevik.polyplus.client.cosmetics.moments

/**
 * A game event that can play a cosmetic effect, keyed by its effect name.
 */
enum class Moment(val effectName: String) {
  Join("join"),
  Respawn("respawn"),
  Death("death"),
  Kill("kill")
}
