/*
 * Gives an entity a single nullable slot for its pending NameTagBinding.
 */
package org.melmevik.polyplus.client.nameplate.render

/** The per entity slot a [NameTagBinding] parks under. */
interface NameTagState {
    fun `polyplus$nameTag`(): NameTagBinding?
    fun `polyplus$setNameTag`(binding: NameTagBinding?)
}
