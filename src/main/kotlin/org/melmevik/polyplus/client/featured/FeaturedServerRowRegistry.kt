package org.melmevik.polyplus.client.featured

/** Finds the featured row a multiplayer list entry shows, held on the entry (FeaturedServerEntryAccess). */
object FeaturedServerRowRegistry {
    /** A featured server's row, or a header row above them. */
    class Row(private val server: FeaturedServer?) {
        fun server(): FeaturedServer? = server

        fun header(): Boolean = server == null
    }

    @JvmStatic
    fun get(entry: Any?): Row? = (entry as? FeaturedServerEntryAccess)?.`polyplus$featuredRow`()
}
