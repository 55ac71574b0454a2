/*
 * Wraps another comparator and uses a case-insensitive name comparison only to break its ties, so
 * people it ranks equal end up alphabetical.
 */
package org.melmevik.polyplus.client.gui.lobbysocial

internal class SnapshotThenByName(private val previous: Comparator<SocialPerson>) : Comparator<SocialPerson> {
    override fun compare(a: SocialPerson, b: SocialPerson): Int {
        val byPrevious = previous.compare(a, b)
        return if (byPrevious != 0) byPrevious else compareValues(a.name.lowercase(), b.name.lowercase())
    }
}
