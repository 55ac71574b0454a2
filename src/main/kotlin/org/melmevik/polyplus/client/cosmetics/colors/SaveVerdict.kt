/*
 * a save either succeeded, went unconfirmed, or was rejected with a code.
 */
package org.melmevik.polyplus.client.cosmetics.colors

//how a color save ended
sealed interface SaveVerdict {
    data object Saved : SaveVerdict
    data object Unconfirmed : SaveVerdict
    data class Rejected(val code: String) : SaveVerdict
}
