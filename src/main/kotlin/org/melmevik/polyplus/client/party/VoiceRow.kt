package org.melmevik.polyplus.client.party

import org.melmevik.compose.render.PolyBitmap

/** One row in the voice roster. */
internal data class VoiceRow(
    val id: String,
    val name: String,
    val self: Boolean,
    val face: PolyBitmap?,
    val speaking: Boolean,
    val muted: Boolean,
    val deafened: Boolean,
)
