/*
 * Orders subscribed player id strings before unsubscribed ones, since false sorts before true.
 */
package org.melmevik.polyplus.client.cosmetics

class SubscribedFirstComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        !CosmeticSync.subscribedPlayers.contains(a as String),
        !CosmeticSync.subscribedPlayers.contains(b as String)
    )
}
