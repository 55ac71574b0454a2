/*
 * Lets an entity object hold at most one DisplayTagBinding, read through the getter and replaced
 * through the setter.
 */
package org.melmevik.polyplus.client.nameplate.render

/** The per entity slot a [DisplayTagBinding] parks under. */
interface DisplayTagState {
    /**
     * A null return means nothing is parked.
     */
    fun `polyplus$displayTag`(): DisplayTagBinding?
    fun `polyplus$setDisplayTag`(binding: DisplayTagBinding?)
}
