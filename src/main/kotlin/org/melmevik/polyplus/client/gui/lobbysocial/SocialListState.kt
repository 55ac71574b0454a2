package org.melmevik.polyplus.client.gui.lobbysocial

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.melmevik.polyplus.client.social.SpecialChatResponses

/**
 * What the conversation list shows: the chosen tab, the reply filter of the Special tab, unread-only,
 * and the search query. Party threads are left out when [hideParty] is set (the in-game window shows
 * the party in its own pane).
 */
class SocialListState(val hideParty: Boolean = false) {
    var chosen by mutableStateOf(ThreadFilter.All)
    var replies by mutableStateOf(SpecialChatResponses.Filter.All)
    var unreadOnly by mutableStateOf(false)
    var searching by mutableStateOf(false)
    var query by mutableStateOf("")

    fun cycleReplies() {
        replies = nextReplyFilter(replies)
    }

    fun toggleUnread() {
        unreadOnly = !unreadOnly
    }

    /** Closing the search also clears it, so no hidden query keeps filtering the list. */
    fun toggleSearch() {
        searching = !searching
        if (!searching) query = ""
    }

    /** The Special tab is offered only to a player who is a Special Chat target or has special threads. */
    fun tabs(snapshot: SocialSnapshot): List<ThreadFilter> =
        ThreadFilter.entries.filter { it != ThreadFilter.Special || snapshot.specialTarget || snapshot.threads.any { t -> t.special } }

    /** The chosen tab, or All when the snapshot no longer offers it. */
    fun filter(snapshot: SocialSnapshot): ThreadFilter = chosen.takeIf { it in tabs(snapshot) } ?: ThreadFilter.All

    /** A tab shows a dot while one of its threads is unread. */
    fun badged(tab: ThreadFilter, snapshot: SocialSnapshot): Boolean =
        snapshot.threads.any { it.unread && inTab(it, tab) && (!hideParty || !it.party) }

    /** The threads the list shows for [snapshot], in the snapshot's order. */
    fun threads(snapshot: SocialSnapshot): List<SocialThread> {
        val tab = filter(snapshot)
        val text = query.trim()
        return snapshot.threads.filter { thread ->
            inTab(thread, tab) &&
                (!hideParty || !thread.party) &&
                (!unreadOnly || thread.unread) &&
                (tab != ThreadFilter.Special || when (replies) {
                    SpecialChatResponses.Filter.Awaiting -> !thread.responded
                    SpecialChatResponses.Filter.Responded -> thread.responded
                    SpecialChatResponses.Filter.All -> true
                }) &&
                (text.isEmpty() || thread.title.contains(text, ignoreCase = true) ||
                    thread.people.any { it.name.contains(text, ignoreCase = true) })
        }
    }

    /** How many conversations of the list are unread (party ones left out when [hideParty]). */
    fun unread(snapshot: SocialSnapshot): Int = snapshot.threads.count { it.unread && (!hideParty || !it.party) }

    /**
     * Conversations whose title or people match the query, the open one ([activeId]) first; [filtered]
     * keeps them to the chosen tab and the list's filters.
     */
    fun matching(snapshot: SocialSnapshot, activeId: Int?, filtered: Boolean): List<SocialThread> {
        val text = query.trim()
        val pool = if (filtered) threads(snapshot) else snapshot.threads.filter { !hideParty || !it.party }
        return pool.filter { thread ->
            text.isEmpty() || thread.title.contains(text, ignoreCase = true) ||
                thread.people.any { it.name.contains(text, ignoreCase = true) }
        }.sortedByDescending { it.id == activeId }
    }

    private fun inTab(thread: SocialThread, tab: ThreadFilter): Boolean = when (tab) {
        ThreadFilter.All -> true
        ThreadFilter.Direct -> !thread.group
        ThreadFilter.Groups -> thread.group && !thread.special
        ThreadFilter.Special -> thread.special
    }
}
