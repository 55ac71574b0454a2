package org.melmevik.polyplus.client.emotes

/** One emote timing mark. Every field but [id] defaults to `0`, and [loops] defaults to `null`. */
data class EmoteMark(
    val id: String,
    val x: Float = 0f,
    val y: Float = 0f,
    val z: Float = 0f,
    val yaw: Float = 0f,
    val seconds: Float = 0f,
    val loops: Boolean? = null,
    val delay: Float = 0f,
)
