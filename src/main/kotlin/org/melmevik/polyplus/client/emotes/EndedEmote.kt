package org.melmevik.polyplus.client.emotes

/**
 * The post-end snapshot used to stop the emote generation the server ended.
 */
class EndedEmote(
  val emoteId: Int,
  val startTime: Long?,
  val playRequests: Long,
  val automatic: Boolean,
  val dev: Boolean = false,
)
