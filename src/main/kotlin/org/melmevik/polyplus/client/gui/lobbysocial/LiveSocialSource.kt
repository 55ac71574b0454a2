/*
 * Turns the live social repositories into one SocialSnapshot for the lobby social view, and sends
 * the view's actions (requests, blocking, world invites, opening chats) back to those
 * repositories. snapshot collects every relevant flow as Compose state. Effects reload the lists
 * and resolve names when they change, and the snapshot itself is rebuilt only when a collected
 * value changes. personOf and threadsOf turn ids into people and conversation rows, taking names
 * first from the collected name map and then from PlayerNamesRepository. Callbacks that open a
 * chat post openChat to the main thread, and openChat unhides the conversation before loading and
 * showing it.
 */
package org.melmevik.polyplus.client.gui.lobbysocial

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import org.melmevik.polyplus.client.gui.AddFriendDialog
import org.melmevik.polyplus.client.gui.CreateGroupDialog
import org.melmevik.polyplus.client.gui.InviteToGroupDialog
import org.melmevik.polyplus.client.gui.SocialNotices
import org.melmevik.polyplus.client.network.http.responses.Friend
import org.melmevik.polyplus.client.network.http.responses.GroupKind
import org.melmevik.polyplus.client.network.http.responses.GroupSummary
import org.melmevik.polyplus.client.network.http.responses.Party
import org.melmevik.polyplus.client.network.http.responses.SessionInvite
import org.melmevik.polyplus.client.network.p2p.P2PSessionManager
import org.melmevik.polyplus.client.party.PartyJoin
import org.melmevik.polyplus.client.party.PartyRepository
import org.melmevik.polyplus.client.social.ChatIdentity
import org.melmevik.polyplus.client.social.FriendsRepository
import org.melmevik.polyplus.client.social.GroupsRepository
import org.melmevik.polyplus.client.social.HiddenConversations
import org.melmevik.polyplus.client.social.PlayerNamesRepository
import org.melmevik.polyplus.client.social.SessionsRepository
import org.melmevik.polyplus.client.social.SocialRefresh
import org.melmevik.polyplus.client.social.SpecialChatRepository
import org.melmevik.polyplus.client.social.SpecialChatResponses
import org.melmevik.polyplus.client.utils.ClientPlatform

/** A [SocialSource] backed by the live social repositories. */
class LiveSocialSource : SocialSource {

    /**
     * Must run inside a composition. Each collectAsState subscribes there, so any emission
     * recomposes this function and may rebuild the snapshot.
     */
    @Composable
    override fun snapshot(): SocialSnapshot {
        // The six list states are kept as State objects as well as delegated values, so the effect
        // below can pass the live State objects to resolveSnapshotNames rather than the values
        // captured when the effect was launched.
        val friendsState = FriendsRepository.friends.collectAsState()
        val incomingState = FriendsRepository.incomingRequests.collectAsState()
        val outgoingState = FriendsRepository.outgoingRequests.collectAsState()
        val blockedState = FriendsRepository.blocked.collectAsState()
        val groupsState = GroupsRepository.groups.collectAsState()
        val invitesState = SessionsRepository.incomingInvites.collectAsState()
        val friends by friendsState
        val incoming by incomingState
        val outgoing by outgoingState
        val blockedIds by blockedState
        val groupList by groupsState
        val worldInvites by invitesState
        val names by PlayerNamesRepository.names.collectAsState()
        val myHost by P2PSessionManager.currentSessionIdFlow.collectAsState()
        // Evaluated on every recomposition. Its result is a key of the remember below, so a change
        // in who was invited rebuilds the snapshot.
        val worldInvited = SocialHosting.invited(myHost)
        val chatOwner by ChatIdentity.actAs.collectAsState()
        val delegations by ChatIdentity.delegations.collectAsState()
        val specialStatus by SpecialChatRepository.status.collectAsState()
        val responded by SpecialChatResponses.responded.collectAsState()
        val scanning by SpecialChatResponses.scanning.collectAsState()
        val partyInvites by PartyRepository.incomingInvites.collectAsState()
        val party by PartyRepository.party.collectAsState()
        val hiddenIds by HiddenConversations.hidden.collectAsState()
        val paging = rememberPaging()

        // Re-run whenever one of the social lists changes.
        LaunchedEffect(friends, incoming, outgoing, blockedIds, groupList, worldInvites) {
            // The six loads run one after another inside a single coroutine, in this order, then the names.
            FriendsRepository.loadFriends()
            FriendsRepository.loadIncomingRequests()
            FriendsRepository.loadOutgoingRequests()
            FriendsRepository.loadBlocked()
            GroupsRepository.loadGroups()
            SessionsRepository.loadIncoming()
            // The names of everyone the lists name by id.
            resolveSnapshotNames(friendsState, incomingState, outgoingState, blockedState, groupsState, invitesState)
        }
        // Keep public rooms and unread counts in step with the loaded group summaries.
        LaunchedEffect(groupList, hiddenIds) {
            // hiddenIds is only a key here: hiding or showing a conversation reruns both calls.
            // The ids passed are those of every loaded group, hidden ones included.
            GroupsRepository.syncPublicRooms()
            GroupsRepository.loadUnreads(groupList.map { it.id })
        }

        // Across recompositions the same snapshot instance is returned until one of these keys
        // changes by equality.
        return remember(
            friends, incoming, outgoing, blockedIds, groupList, worldInvites, names, myHost,
            worldInvited, chatOwner, delegations, specialStatus, responded, scanning, partyInvites,
            party, hiddenIds, paging,
        ) {
            // If two entries share a player, associateBy keeps the later one.
            val friendsById = friends.associateBy { it.player }
            // Senders of pending world invites and of party invites.
            val inviters = worldInvites.filter { it.status == "pending" }.map { it.sender } +
                partyInvites.map { it.sender }
            // Every person in the snapshot is built through this closure, so friends, requesters,
            // blocked players, thread members and inviters all get the same presence and name
            // rules.
            val personFor: (String) -> SocialPerson = { uuid ->
                personOf(uuid, friendsById[uuid], party, names, inviters)
            }

            // partition keeps the original order in both lists. Hidden groups are still turned
            // into rows, but under hiddenThreads.
            val (concealed, shown) = groupList.partition { HiddenConversations.isHidden(it, hiddenIds) }
            // The friends list puts online players first, because descending on a Boolean puts
            // true first, and then orders by name. For example, Bob online, Ann offline and Cara
            // online come out as Bob, Cara, Ann. Requests are incoming followed by outgoing,
            // unsorted. Worlds keep only pending or accepted invites, ordered by id.
            SocialSnapshot(
                friends = friends.map { personFor(it.player) }
                    .sortedWith(compareByDescending<SocialPerson> { it.online }.thenBy { it.name }),
                requests = incoming.map { SocialRequest(it.id, personFor(it.player), incoming = true) } +
                    outgoing.map { SocialRequest(it.id, personFor(it.player), incoming = false) },
                blocked = blockedIds.map { personFor(it.player) }.sortedBy { it.name },
                threads = threadsOf(shown, personFor, names, responded),
                worlds = worldInvites
                    .filter { it.status == "pending" || it.status == "accepted" }
                    .sortedBy { it.id }
                    .map {
                        // name is always null here, so join falls back to the host's name.
                        SocialWorld(
                            id = it.id,
                            host = personFor(it.sender),
                            name = null,
                            accepted = it.status == "accepted",
                            build = buildLabel(it),
                        )
                    },
                hosting = myHost?.let { "Your world" },
                actAs = chatOwner,
                delegations = delegations.map(personFor),
                specialTarget = specialStatus?.isSpecialChatTarget() ?: false,
                scanningReplies = scanning,
                partyInvites = partyInvites.map { SocialPartyInvite(it, personFor(it.sender)) },
                hiddenThreads = threadsOf(concealed, personFor, names, responded),
                paging = paging,
            )
        }
    }

    /** Presence comes from the party member when the player is in the party, else from the friend
     * entry; the player counts as invited when any of [inviters] is the same player. */
    private fun personOf(
        uuid: String,
        friend: Friend?,
        party: Party?,
        names: Map<String, String>,
        inviters: List<String>,
    ): SocialPerson {
        // Party membership wins over the friend entry, even when the friend entry has presence and
        // the party member does not.
        val partyMember = party?.member(uuid)
        // A null result means presence is unknown. online is true only for an explicit true.
        val online = if (partyMember != null) partyMember.online else friend?.online
        // A player missing from the collected map falls back to nameOr. since is set only for
        // friends, because friend is null for everyone else.
        return SocialPerson(
            id = uuid,
            name = names[uuid] ?: PlayerNamesRepository.nameOr(uuid),
            seed = seedOf(uuid),
            realSkin = true,
            online = online == true,
            worldInvited = uuid in SocialHosting.invited(P2PSessionManager.currentSessionId),
            since = friend?.since?.let { sinceLabel(it) },
            presenceKnown = online != null,
            pendingInvite = inviters.any { PartyRepository.samePlayer(it, uuid) },
        )
    }

    /** Builds the thread rows, most recent first; self is left out of titles and members. */
    private fun threadsOf(
        groups: List<GroupSummary>,
        personOf: (String) -> SocialPerson,
        names: Map<String, String>,
        responded: Set<Int>,
    ): List<SocialThread> {
        // Read on every build. It is not a remember key, so a change of self alone does not
        // rebuild the threads.
        val self = ChatIdentity.selfId()
        // Groups without a last message have a null sentAt. Null sorts below any value, so these
        // groups end up last. The sort is stable, so ties keep the list order.
        return groups.sortedByDescending { it.lastMessage?.sentAt }.map { group ->
            val senderId = group.lastMessage?.sender
            // Non-DM threads name the author of the last message unless it is self.
            val latestSender = senderId?.takeIf { group.kind != GroupKind.Dm && it != self }
                ?.let { names[it] ?: PlayerNamesRepository.nameOr(it) }
            // Unlike latestSender, this flag ignores the kind, so a DM sent by self still gets the
            // "You: " prefix in brief.
            val latestFromSelf = senderId == self
            // Party titles are fixed. Group titles use the explicit name, else the other members'
            // names joined, else "Group". Any other kind is titled by the first other member, or
            // "You" when self is the only member. For example, an unnamed group of self, Ann and
            // Ben is titled "Ann, Ben".
            val fixedTitle = when (group.kind) {
                GroupKind.Party -> "Party"
                GroupKind.Group -> group.name ?: group.members
                    .filter { it != self }
                    .takeIf { it.isNotEmpty() }
                    ?.joinToString(", ") { names[it] ?: PlayerNamesRepository.nameOr(it) }
                    ?: "Group"
                else -> group.members.firstOrNull { it != self }
                    ?.let { names[it] ?: PlayerNamesRepository.nameOr(it) } ?: "You"
            }
            // preview and brief differ. For a group message "hi" from Ann, both read "Ann: hi".
            // The same message from self gives a preview of "hi" and a brief of "You: hi".
            SocialThread(
                id = group.id,
                title = fixedTitle,
                people = group.members.filter { it != self }.map(personOf),
                group = group.kind != GroupKind.Dm,
                preview = group.lastMessage?.content?.let { content ->
                    latestSender?.let { "$it: $content" } ?: content
                },
                time = group.lastMessage?.sentAt?.let { relativeTime(it) },
                unread = group.unread,
                special = group.special,
                responded = group.id in responded,
                clock = group.lastMessage?.sentAt?.let { clockTime(it) },
                brief = group.lastMessage?.content?.let { content ->
                    // World invites arrive as this marker message.
                    val shown = if (content == "Invited you to their world") "Sent a world invite" else content
                    // The self prefix is checked before the sender name, and the plain text is
                    // used only when neither applies.
                    if (latestFromSelf) "You: $shown" else latestSender?.let { "$it: $shown" } ?: shown
                },
                party = group.kind == GroupKind.Party,
            )
        }
    }

    @Composable
    override fun Dialog(dialog: SocialDialog, onDismiss: () -> Unit) {
        // Collected before the when, so NewGroup and InviteToGroup share one subscription to the
        // friend list.
        val friends by FriendsRepository.friends.collectAsState()
        when (dialog) {
            SocialDialog.AddFriend -> AddFriendDialog(onDismiss)
            // The dialog is dismissed before the create request is made. Only a successful result
            // opens the new chat, and that work is posted to the main thread because the
            // callback's thread is not fixed here.
            SocialDialog.NewGroup -> CreateGroupDialog(
                friends = friends,
                onCreate = { title, members ->
                    onDismiss()
                    GroupsRepository.createGroup(title, members) { result ->
                        result.onSuccess { group ->
                            ClientPlatform.runOnMain { openChat(group.id, title) }
                        }
                    }
                },
                onDismiss = onDismiss,
            )
            is SocialDialog.NoteEdit -> NoteEditDialog(dialog.person, onDismiss)
            is SocialDialog.InviteToGroup -> {
                val groups by GroupsRepository.groups.collectAsState()
                // Looked up in the live list on each recomposition, so a removed group turns into
                // null here.
                val group = groups.firstOrNull { it.id == dialog.groupId }
                // Close the dialog once its group is no longer in the list.
                LaunchedEffect(group == null) { if (group == null) onDismiss() }
                // Nothing is drawn while the group is missing. The effect above closes the dialog
                // in that case.
                if (group != null) {
                    InviteToGroupDialog(
                        friends = friends.filter { it.player !in group.members },
                        onInvite = { player -> GroupsRepository.addMember(group.id, player) },
                        onDismiss = onDismiss,
                    )
                }
            }
        }
    }

    /**
     * Reloads every social list and then refreshes the delegations for chatting as another owner.
     */
    override fun refresh() {
        SocialRefresh.refreshAll()
        ChatIdentity.refreshDelegations()
    }

    override fun loadMore(list: SocialList) {
        pagedOf(list).loadMore()
    }

    override fun accept(request: SocialRequest) {
        FriendsRepository.acceptRequest(request.id)
    }

    override fun dismiss(request: SocialRequest) {
        // The request's direction picks the call: incoming requests are declined and outgoing
        // requests are cancelled.
        if (request.incoming) FriendsRepository.declineRequest(request.id) else FriendsRepository.cancelRequest(request.id)
    }

    /** Unhides the conversation, loads its messages and opens it in the chat view. */
    private fun openChat(id: Int, title: String) {
        // The conversation is unhidden first so that it is no longer concealed by the time it is
        // shown.
        HiddenConversations.show(id)
        GroupsRepository.loadMessages(id)
        SocialChatLink.open(LiveConversation(id, title))
    }

    override fun open(thread: SocialThread) = openChat(thread.id, thread.title)

    override fun message(person: SocialPerson) = openDirect(person.id)

    override fun openDirect(player: String) {
        // The chat title is the player's name as known when the result arrives.
        GroupsRepository.openDirectMessage(player) { result ->
            result.onSuccess { group ->
                ClientPlatform.runOnMain { openChat(group.id, PlayerNamesRepository.nameOr(player)) }
            }
        }
    }

    /**
     * Reads the repository's current invites rather than the snapshot, so an invite that has since
     * left the repository yields null.
     */
    private fun inviteFor(world: SocialWorld): SessionInvite? =
        SessionsRepository.incomingInvites.value.firstOrNull { it.id == world.id }

    override fun join(world: SocialWorld) {
        // With no matching invite, the method returns without doing anything. Worlds from snapshot
        // have no name, so host Ann gives "Ann's world". Accepting the invite is handed to
        // PartyJoin as a lambda rather than called here.
        val invite = inviteFor(world) ?: return
        val hostName = world.name ?: "${world.host.name}'s world"
        PartyJoin.world(hostName) { SessionsRepository.accept(invite) }
    }

    override fun decline(world: SocialWorld) {
        inviteFor(world)?.let { SessionsRepository.decline(it) }
    }

    override fun inviteToWorld(person: SocialPerson) {
        SocialHosting.invite(person.id)
    }

    override fun remove(person: SocialPerson) {
        FriendsRepository.removeFriend(person.id)
    }

    override fun addFriend(person: SocialPerson) {
        // The notice uses the person's name from the snapshot and is emitted only from the send
        // callback.
        FriendsRepository.sendRequest(person.id) { SocialNotices.emit("Friend request sent to ${person.name}") }
    }

    override fun hide(thread: SocialThread) {
        // Unknown ids are ignored. If the thread is open in the chat view, that view is closed
        // before the conversation is hidden.
        val group = GroupsRepository.groups.value.firstOrNull { it.id == thread.id } ?: return
        if (SocialChatLink.active?.id == thread.id) SocialChatLink.close()
        HiddenConversations.hide(group)
    }

    override fun block(person: SocialPerson) {
        FriendsRepository.block(person.id)
    }

    override fun unblock(person: SocialPerson) {
        FriendsRepository.unblock(person.id)
    }

    override fun chatAs(owner: String?) {
        ChatIdentity.switchTo(owner)
    }

    override fun scanReplies() {
        // Uses the groups and self id at the moment of the call, not the snapshot's values.
        SpecialChatResponses.refresh(GroupsRepository.groups.value, ChatIdentity.selfId())
    }
}
