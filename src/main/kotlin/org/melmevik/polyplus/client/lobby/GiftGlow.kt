/*
 * Maps flags to a level: inside gives 0 even when above, above alone gives 1, else null.
 */
package org.melmevik.polyplus.client.lobby

object GiftGlow {
    fun rise(above: Boolean, inside: Boolean): Int? = when {
        inside -> 0
        above -> 1
        else -> null
    }
}
