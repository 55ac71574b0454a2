package org.melmevik.polyplus.client.social

/** The social page's refresh: friends and requests, conversations, world invites and the Special Chat status (the caller refreshes the chat identity). */
object SocialRefresh {
    fun refreshAll() {
        FriendsRepository.refreshAll()
        GroupsRepository.refreshGroups()
        SessionsRepository.refreshIncoming()
        SpecialChatRepository.refreshTargets()
    }
}
