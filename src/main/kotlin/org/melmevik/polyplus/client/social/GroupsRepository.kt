package org.melmevik.polyplus.client.social

import org.melmevik.polyplus.client.network.http.responses.GroupSummary

/** The player's conversations (direct messages and groups), paged from the Gala social bridge. */
object GroupsRepository {
    val groupsPaging = PagedList(label = "conversations", keyOf = GroupSummary::id, fetch = { cursor -> GalaSocialBridge.groupsPage(cursor) })

    val groups = groupsPaging.items

    /** Pulls the newest conversations into the list. */
    fun refreshGroups() = groupsPaging.syncHead()

    /** Drops every conversation (as when the player acts as another account) and loads them afresh. */
    fun reset() {
        groupsPaging.clear()
        groupsPaging.refresh()
    }
}
