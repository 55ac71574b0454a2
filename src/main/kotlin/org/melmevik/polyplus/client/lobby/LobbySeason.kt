/*
 * A single volatile flag, so a write on one thread is seen by reads on other threads.
 */
package org.melmevik.polyplus.client.lobby

// Whether the lobby shows its snowy season.
object LobbySeason {
    @Volatile
    var snow: Boolean = false
}
