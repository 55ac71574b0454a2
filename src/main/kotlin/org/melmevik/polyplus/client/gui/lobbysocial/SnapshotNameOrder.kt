/*
 * Sorts people by name without regard to case, by comparing lowercased copies.
 */
package org.melmevik.polyplus.client.gui.lobbysocial

internal class SnapshotNameOrder : Comparator<SocialPerson> {
    override fun compare(a: SocialPerson, b: SocialPerson): Int =
        compareValues(a.name.lowercase(), b.name.lowercase())
}
