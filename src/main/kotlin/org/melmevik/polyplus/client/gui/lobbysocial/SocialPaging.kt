package org.melmevik.polyplus.client.gui.lobbysocial

/** Per-list paging state. */
data class SocialPaging(
    /** Lists that may hold further pages. */
    val more: Set<SocialList> = emptySet(),
    /** Lists with a page fetch in flight. */
    val loading: Set<SocialList> = emptySet(),
)
