package org.melmevik.polyplus.client.emotes

/**
 * One device's role in a shared emote: the animation roster slot it plays, plus an
 * optional placement offset ([dx], [dy], [dz]) and [yaw].
 */
data class EmoteRole(
  val index: Int,
  val dx: Float = 0f,
  val dy: Float = 0f,
  val dz: Float = 0f,
  val yaw: Float = 0f,
)
