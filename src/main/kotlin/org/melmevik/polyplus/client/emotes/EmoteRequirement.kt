/*
 * Lists three placement kinds. The of() lookup matches a key exactly and case-sensitively.
 */
package org.melmevik.polyplus.client.emotes

/**
 * Where an emote may be started. Unknown or missing keys fall back to [FLOOR].
 */
enum class EmoteRequirement(val key: String) {
  FLOOR("floor"),
  LEDGE("ledge"),
  WALL("wall");

  companion object {
    fun of(key: String?): EmoteRequirement =
      entries.firstOrNull { it.key == key } ?: FLOOR
  }
}
