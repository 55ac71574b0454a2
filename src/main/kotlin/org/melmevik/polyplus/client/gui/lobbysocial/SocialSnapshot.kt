package org.melmevik.polyplus.client.gui.lobbysocial

import org.melmevik.polyplus.client.party.PartyRepository

/// Everything the panel renders: friends, requests both ways, blocked,
/// threads, and worlds shared with the player.
data class SocialSnapshot(
    val friends: List<SocialPerson>,
    val requests: List<SocialRequest>,
    val blocked: List<SocialPerson>,
    val threads: List<SocialThread>,
    val worlds: List<SocialWorld>,
    val hosting: String?,
    val actAs: String?,
    /** Profiles this player can speak as. */
    val delegations: List<SocialPerson>,
    val specialTarget: Boolean,
    val scanningReplies: Boolean,
    /** Party invites waiting for an answer. */
    val partyInvites: List<SocialPartyInvite> = emptyList(),
    /** Threads the player hid from their switcher. */
    val hiddenThreads: List<SocialThread> = emptyList(),
    /** Which lists answered partially. */
    val paging: SocialPaging = SocialPaging(),
) {
    /** Every thread the account knows of, visible or not. */
    val allThreads: List<SocialThread> get() = threads + hiddenThreads

    /** How many entries of one tab are loaded; threads count hidden ones too. */
    fun loaded(list: SocialList): Int = when (list) {
        SocialList.Friends -> friends.size
        // The requests list holds both directions, and the incoming flag splits it, so the
        // Incoming and Outgoing counts always add up to requests.size.
        SocialList.Incoming -> requests.count { it.incoming }
        SocialList.Outgoing -> requests.count { !it.incoming }
        SocialList.Blocked -> blocked.size
        // Hidden threads count as loaded, so this equals allThreads.size rather than what the
        // switcher shows.
        SocialList.Threads -> threads.size + hiddenThreads.size
    }

    /** What one tab shows on its badge: the plain number, or the number
     *  followed by a "+" when any of the given lists has more unseen. */
    fun countLabel(count: Int, vararg lists: SocialList): String =
        if (lists.any { it in paging.more }) "$count+" else "$count"

    /** Incoming requests, unaccepted worlds and party invites awaiting an answer. */
    val waiting: Int
        get() = requests.count { it.incoming } + worlds.count { !it.accepted } + partyInvites.size

    /**
     * Matches ids exactly, unlike the three checks below, which compare through
     * PartyRepository.samePlayer.
     */
    fun find(id: String?): SocialPerson? = friends.find { it.id == id }
    fun isFriend(id: String): Boolean = friends.any { PartyRepository.samePlayer(it.id, id) }
    fun isBlocked(id: String): Boolean = blocked.any { PartyRepository.samePlayer(it.id, id) }
    /**
     * Returns the first request with this player in either direction, or null when there is none.
     */
    fun requestWith(id: String): SocialRequest? = requests.find { PartyRepository.samePlayer(it.person.id, id) }
}
