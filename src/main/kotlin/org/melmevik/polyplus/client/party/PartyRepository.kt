package org.melmevik.polyplus.client.party

import java.util.HashMap
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.melmevik.oneconfig.api.event.v1.eventHandler
import org.melmevik.oneconfig.api.notifications.v1.Notification
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.network.http.PartyApi
import org.melmevik.polyplus.client.network.http.PartyApiException
import org.melmevik.polyplus.client.network.http.responses.MemberState
import org.melmevik.polyplus.client.network.http.responses.Party
import org.melmevik.polyplus.client.network.http.responses.PartyInvite
import org.melmevik.polyplus.client.network.http.responses.PartyInvitePolicy
import org.melmevik.polyplus.client.network.http.responses.PartyInviteStatus
import org.melmevik.polyplus.client.network.http.responses.PartyLeftReason
import org.melmevik.polyplus.client.network.http.responses.PartyMember
import org.melmevik.polyplus.client.network.http.responses.PartyVoiceMode
import org.melmevik.polyplus.client.social.ChatIdentity
import org.melmevik.polyplus.client.social.NotificationDedup
import org.melmevik.polyplus.client.social.PlayerNamesRepository
import org.melmevik.polyplus.client.social.SocialErrors
import org.melmevik.polyplus.client.social.SocialOverlay

/** Shared party state: current party, invites, the confirm-leave prompt, and the invite notices. */
object PartyRepository {

    private val LOGGER: Logger = LogManager.getLogger()

    /** Most members a party can hold. */
    const val MAX_MEMBERS = 8

    private val _party = MutableStateFlow<Party?>(null)
    /** The party this client is in, or null. */
    val party: StateFlow<Party?> = _party.asStateFlow()

    /** Pending party invites you've received. */
    private val _incomingInvites = MutableStateFlow<List<PartyInvite>>(emptyList())
    val incomingInvites = _incomingInvites.asStateFlow()

    /** Pending invites you've sent. */
    private val _outgoingInvites = MutableStateFlow<List<PartyInvite>>(emptyList())
    val outgoingInvites = _outgoingInvites.asStateFlow()

    /** Set when accepting an invite while already in a party; drives the leave-confirm prompt. */
    private val _confirmLeave = MutableStateFlow<PartyInvite?>(null)
    val confirmLeave = _confirmLeave.asStateFlow()

    /** Emits the reason whenever the current party is torn down by a leave event. */
    private val _left = MutableSharedFlow<PartyLeftReason>(extraBufferCapacity = 4)
    val left = _left.asSharedFlow()

    /** Emits when the party state has been re-pulled. */
    private val _refreshed = MutableSharedFlow<Unit>(extraBufferCapacity = 4)
    val refreshed = _refreshed.asSharedFlow()

    /** Live "invited you to their party" notices, keyed by invite id, so they retire when the invite resolves. */
    private val inviteNotices = ConcurrentHashMap<String, Notification>()

    /** Invite ids with an accept in flight. */
    private val accepting: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()

    /** Registers the handler that feeds party socket events into this repository. */
    fun earlyInitialize() {
        eventHandler { event: PartySocketEvent ->
            when (event) {
                is PartySocketEvent.Updated -> applyParty(event.party)
                is PartySocketEvent.MemberStateChanged -> applyMemberState(event.partyId, event.player, event.state)
                is PartySocketEvent.Left -> onLeft(event.partyId, event.reason)
                is PartySocketEvent.InviteReceived -> onInviteReceived(event.invite)
                is PartySocketEvent.InviteUpdated -> onInviteUpdated(event.inviteId, event.status)
            }
        }.register()
    }

    /** Who this client is. */
    fun localId(): String = ChatIdentity.localId()

    /** True if [player] is the local player, regardless of the id format they arrived by. */
    fun isSelf(player: String): Boolean = samePlayer(player, localId())

    /** True if [a] and [b] name the same player: case-insensitively equal, or equal UUIDs when both parse. */
    fun samePlayer(a: String, b: String): Boolean {
        // Catches the same name or UUID written in a different case.
        if (a.equals(b, ignoreCase = true)) {
            return true
        }
        // An id that doesn't parse as a UUID can only match by the text comparison above.
        val uuidA = runCatching { UUID.fromString(a) }.getOrNull() ?: return false
        val uuidB = runCatching { UUID.fromString(b) }.getOrNull() ?: return false
        return uuidA == uuidB
    }

    /** True if the local player leads [party] (defaults to the current one). */
    fun isLeader(party: Party? = _party.value): Boolean = party != null && isSelf(party.leader)

    /** Whether the local player may invite anyone else in (the party has room and its invite policy allows). */
    fun canInvite(party: Party? = _party.value): Boolean = when {
        // With no party, inviting is allowed because `invite` creates a party first.
        party == null -> true
        // A full party blocks invites even for the leader, so this check must stay above the
        // leader check.
        party.members.size >= MAX_MEMBERS -> false
        isLeader(party) -> true
        else -> party.settings.invitePolicy == PartyInvitePolicy.Members
    }

    /** The local player's [PartyMember] row, or null when not in [party]. */
    fun self(party: Party? = _party.value): PartyMember? = party?.members?.firstOrNull { isSelf(it.player) }

    /** Everyone in [party] except the local player. */
    fun others(party: Party? = _party.value): List<PartyMember> = party?.members?.filterNot { isSelf(it.player) } ?: emptyList()

    /** Load the party and both invite lists in parallel. */
    fun refresh(): Job = PolyPlusClient.SCOPE.launch {
        coroutineScope {
            val version = partyVersion
            val party = async { PartyApi.current() }
            val incoming = async { refreshInvites() }
            // Returning here still waits for the invite refresh, because `coroutineScope` joins
            // every child first. A null from `resolve` leaves the party untouched.
            val loadedParty = party.await().resolve { "Couldn't load your party" } ?: return@coroutineScope
            @Suppress("DeferredResultUnused")
            incoming.await()
            // Installed after the invites load, against the captured version. A party update that
            // arrived in the meantime is kept.
            applyParty(loadedParty, version)
        }
        _refreshed.emit(Unit)
    }

    /** Reload both invite lists, snapshotted against [inviteVersion] so winning socket edits survive the race. */
    private suspend fun refreshInvites() {
        // Both lists share one captured version. `inviteVersion` is volatile, so this read needs
        // no lock.
        val version = inviteVersion
        // A 404 is taken as "no invites" and empties the list. Any other failure keeps the current
        // list and is only logged.
        PartyApi.incomingInvites().onSuccess { list -> applyInvites(_incomingInvites, list.filter { it.status == PartyInviteStatus.Pending }, version) }.onFailure { error ->
            if (missing(error)) applyInvites(_incomingInvites, emptyList(), version) else LOGGER.error("Failed to refresh incoming party invites", error)
        }
        PartyApi.outgoingInvites().onSuccess { list -> applyInvites(_outgoingInvites, list.filter { it.status == PartyInviteStatus.Pending }, version) }.onFailure { error ->
            if (missing(error)) applyInvites(_outgoingInvites, emptyList(), version) else LOGGER.error("Failed to refresh outgoing party invites", error)
        }
        // Resolve display names for every sender and recipient in the lists.
        PlayerNamesRepository.resolve(_incomingInvites.value.map { it.sender } + _outgoingInvites.value.map { it.recipient })
    }

    /** Apply a [snapshot]. Skip it for a response from before the last reset, and for any id a socket event removed or added since it was issued. */
    private fun applyInvites(target: MutableStateFlow<List<PartyInvite>>, snapshot: List<PartyInvite>, since: Long) {
        // The merge keeps socket edits that came after the snapshot was requested. Example: a
        // refresh captures version 5, a socket event removes A at 6 and adds B at 7, and the
        // response still lists A but not B. The result drops A and keeps B.
        synchronized(inviteLock) {
            // The snapshot was requested before a reset, so it describes lists that no longer
            // exist. It is discarded whole.
            if (since < inviteResetAt) return
            // Nothing changed since the request, so the snapshot replaces the list as is.
            if (since == inviteVersion) {
                target.value = snapshot
                return
            }
            // Drop a snapshot entry only when its removal happened after the request. A removal
            // recorded at or before `since` was already known to the server.
            val merged = snapshot.filter { invite -> removedInvites[invite.id]?.let { it > since } != true }
            val present = merged.mapTo(HashSet()) { it.id }
            // Keep a current entry only when it was added after the request and the snapshot lacks
            // it. Checking the id against the snapshot stops duplicates. Older additions are left
            // to the snapshot.
            val survived = target.value.filter { invite -> invite.id !in present && (addedInvites[invite.id] ?: 0L) > since }
            target.value = merged + survived
        }
    }

    /** Fold a new pending invite into [target] right away, replacing any copy with the same id. */
    private fun addInvite(target: MutableStateFlow<List<PartyInvite>>, invite: PartyInvite) {
        synchronized(inviteLock) {
            inviteVersion++
            removedInvites.remove(invite.id)
            addedInvites[invite.id] = inviteVersion
            target.update { invites -> (invites.filterNot { it.id == invite.id }) + invite }
        }
    }

    /** Drop an invite from both lists, recording the removal so a stale refresh can't bring it back. */
    private fun removeInvite(inviteId: String) {
        synchronized(inviteLock) {
            inviteVersion++
            removedInvites[inviteId] = inviteVersion
            addedInvites.remove(inviteId)
            _incomingInvites.update { invites -> invites.filterNot { it.id == inviteId } }
            _outgoingInvites.update { invites -> invites.filterNot { it.id == inviteId } }
        }
    }

    /** True if [error] is the API reporting a 404. */
    private fun missing(error: Throwable): Boolean = error is PartyApiException && error.status == 404

    /** Clear the party, both invite lists, the leave prompt and every live invite notice. */
    fun reset() {
        updateParty { null }
        synchronized(inviteLock) {
            // The reset takes a version of its own and marks it as the floor. Any refresh that
            // captured an earlier version then fails the `since < inviteResetAt` check.
            inviteVersion++
            inviteResetAt = inviteVersion
            // Records from before the reset can no longer match any response that is still allowed
            // to apply.
            removedInvites.clear()
            addedInvites.clear()
            _incomingInvites.value = emptyList()
            _outgoingInvites.value = emptyList()
        }
        _confirmLeave.value = null
        // Iterates a copy of the keys, because `retireNotice` removes entries from the map.
        inviteNotices.keys.toList().forEach(::retireNotice)
    }

    /** Bumps with every party change; a response with a version ships only if nothing moved since it was issued. */
    @Volatile
    private var partyVersion = 0L

    /** Same idea for the invite lists, bumped by every invite add, removal and reset. */
    @Volatile
    private var inviteVersion = 0L

    /** Invite ids a socket event removed, by the version that did it. a response only wins for an id whose removal is older. */
    private val removedInvites = HashMap<String, Long>()

    /** Invite ids a socket event inserted, by the version that did it. The mirror of [removedInvites]. */
    private val addedInvites = HashMap<String, Long>()

    /** Versions below which a reset wiped the lists: there is nothing for a response to apply into. */
    private var inviteResetAt = 0L
    /**
     * Party and invite state use separate locks and are never held together here.
     */
    private val partyLock = Any()
    private val inviteLock = Any()

    /** Install [transform]'s result only if nothing has mutated state since [since]. Returns whether it shipped. */
    private fun updateParty(since: Long? = null, transform: (Party?) -> Party?): Boolean {
        synchronized(partyLock) {
            // A response based on an older version is refused. A null `since` always applies. True
            // means "not refused", even when nothing changed.
            if (since != null && since != partyVersion) return false
            val old = _party.value
            val new = transform(old)
            // The version bumps only on a real change. An unchanged or equal result leaves
            // in-flight responses that carry a version still valid. The identity test skips the
            // equality check for the common no-op case.
            if (new !== old && new != old) {
                partyVersion++
                _party.value = new
            }
            return true
        }
    }

    /** Install [party] if it contains the local player, otherwise clear the party; skipped when state moved since [since]. */
    private fun applyParty(party: Party?, since: Long? = null) {
        // A party without the local player is installed as null. For example, an update received
        // after a kick clears the party instead of showing it.
        val accepted = party?.takeIf { next -> next.members.any { isSelf(it.player) } }
        if (!updateParty(since, transform = { accepted })) return
        accepted?.let { PlayerNamesRepository.resolve(it.members.map { m -> m.player }) }
    }

    /** Apply a member state change to the matching member of the current party. */
    private fun applyMemberState(partyId: String, player: String, state: MemberState) {
        // For a different party or no party, the current value is returned unchanged, so no
        // version bump happens.
        updateParty { current ->
            if (current?.id != partyId) current
            else current.copy(members = current.members.map { member -> if (samePlayer(member.player, player)) member.copy(state = state) else member })
        }
    }

    /** React to leaving [partyId]: tear down the party locally when it is the current one. */
    private fun onLeft(partyId: String, reason: PartyLeftReason) {
        val current = _party.value
        if (current?.id != partyId) {
            // Not our current party: still bump the version while partyless so an in-flight response can't install it.
            synchronized(partyLock) {
                // Checked under the lock so the bump only happens while the state really is
                // partyless.
                if (_party.value == null) partyVersion++
            }
            return
        }
        updateParty { null }
        // `tryEmit` never suspends. Once 4 reasons are buffered for a slow collector, further
        // reasons are dropped. With no collector, the reason is discarded.
        _left.tryEmit(reason)

        when (reason) {
            PartyLeftReason.Kicked -> SocialErrors.emit("You were removed from the party")
            PartyLeftReason.Disbanded -> SocialErrors.emit("The party was disbanded")
            PartyLeftReason.Expired -> SocialErrors.emit("You left the party while offline")
            else -> Unit
        }
        // The invite lists are pulled again in the background after the party is torn down.
        PolyPlusClient.SCOPE.launch { refreshInvites() }
    }

    /** React to a received invite: track it and show an inline "join" notice, unless the social overlay is showing. */
    private fun onInviteReceived(invite: PartyInvite) {
        // The invite is tracked even when the overlay hides the notice.
        addInvite(_incomingInvites, invite)
        if (SocialOverlay.isShowing()) return
        // Notify at most once per invite.
        if (!NotificationDedup.shouldNotify("party_invite:${invite.id}")) return

        fun text(name: String) = "$name invited you to their party"

        // The notice also retires as soon as this invite resolves (see [retireNotice]).
        val notice = PartyNotices.send(
            text(PlayerNamesRepository.nameOr(invite.sender)),
            30000f,
            "Join party",
            { acceptFromNotice(invite) },
            "Decline",
            { decline(invite) },
        )
        // A redelivered invite replaces the live notice rather than stacking a second copy.
        inviteNotices.put(invite.id, notice)?.let(PartyNotices::retire)
        // Swap in the sender's name once it resolves.
        PlayerNamesRepository.whenResolved(invite.sender) { name -> notice.update(body = text(name)) }
    }

    /** Drop the live notice for [inviteId], if any. Called whenever the invite resolves however it resolves. */
    private fun retireNotice(inviteId: String) {
        inviteNotices.remove(inviteId)?.let(PartyNotices::retire)
    }

    /** The notice's join button: prompts (and shows the dialogs) when already in a party, otherwise accepts. */
    private fun acceptFromNotice(invite: PartyInvite) {
        if (_party.value != null) {
            // Unlike `accept`, the notice path also opens the dialogs so the prompt is visible.
            _confirmLeave.value = invite
            PartyNotices.showDialogs()
            return
        }
        acceptNow(invite, false, true)
    }

    /** React to an invite status change. A non-pending status is terminal: the invite is dropped everywhere it was shown. */
    private fun onInviteUpdated(inviteId: String, status: PartyInviteStatus) {
        // Pending is not a resolution, so the invite stays shown.
        if (status == PartyInviteStatus.Pending) return
        removeInvite(inviteId)
        // A prompt for this invite would otherwise accept one that no longer exists.
        if (_confirmLeave.value?.id == inviteId) _confirmLeave.value = null
        retireNotice(inviteId)
    }

    /** The value, or null once the failure is logged and toasted ([fallback] when the API gave no message). */
    private inline fun <T> Result<T>.resolve(fallback: () -> String): T? = getOrElse { error ->
        report("request", fallback(), error)
        null
    }

    /** Log [error] and toast its message for a failed user-initiated [action]. */
    private fun report(action: String, fallback: String, error: Throwable) {
        LOGGER.error("Party action '{}' failed", action, error)
        SocialErrors.emit(PartyErrors.message(error, fallback))
    }

    /** Pre-create a party with the local player as leader. */
    fun create(onDone: (Party) -> Unit = {}): Job = PolyPlusClient.SCOPE.launch {
        PartyApi.create().resolve { "Couldn't create the party" }?.let { party ->
            applyParty(party)
            onDone(party)
        }
    }

    /** Invite [player] to the local party, creating one first when not already in it. */
    fun invite(player: String): Job = PolyPlusClient.SCOPE.launch {
        val myParty = _party.value ?: run {
            val created = PartyApi.create().resolve { "Couldn't create the party" }
            if (created != null) {
                applyParty(created)
            }

            created
        }
        // The capacity and policy check also runs on a freshly created party.
        if (myParty == null || !canInvite(myParty)) return@launch
        PartyApi.invite(player).resolve { "Couldn't send the invite" }?.let { invite ->
            addInvite(_outgoingInvites, invite)
        }
    }

    /** Try to accept [invite]; prompts the "leave current party?" confirmation instead if the local player is already in one. */
    fun accept(invite: PartyInvite) {
        if (_party.value != null) {
            _confirmLeave.value = invite
            return
        }
        acceptNow(invite, false)
    }

    /** Resolve a pending leave-confirmation; with [leaveCurrent] the invite is accepted, leaving the current party. */
    fun confirmAccept(leaveCurrent: Boolean) {
        val invite = _confirmLeave.value ?: return
        // The prompt is cleared before accepting. False just dismisses it.
        _confirmLeave.value = null
        if (leaveCurrent) acceptNow(invite, true)
    }

    /** Accept [invite] in the background, once at a time per invite. */
    private fun acceptNow(invite: PartyInvite, leaveCurrent: Boolean, fromNotice: Boolean = false): Job = PolyPlusClient.SCOPE.launch {
        // A second accept of the same id is dropped while one is in flight, not queued. `finally`
        // frees the id after failure or cancellation too.
        if (!accepting.add(invite.id)) return@launch
        try {
            acceptInvite(invite, leaveCurrent, fromNotice)
        } finally {
            accepting.remove(invite.id)
        }
    }

    /**
     * Accept [invite], optionally leaving the current party. On success apply the joined party and drop the invite.
     * An `already_in_party` failure without [leaveCurrent] surfaces the confirm-leave prompt and refreshes.
     */
    private suspend fun acceptInvite(invite: PartyInvite, leaveCurrent: Boolean, fromNotice: Boolean) {
        PartyApi.acceptInvite(invite.id, leaveCurrent).fold(onSuccess = { party ->
            removeInvite(invite.id)
            retireNotice(invite.id)
            applyParty(party)
        }, onFailure = { e ->
            if (e is PartyApiException && e.code == "already_in_party" && !leaveCurrent) {
                // The server says the local player is in a party this client didn't know about.
                // The prompt is shown and the state is re-pulled. With `leaveCurrent`, this code
                // is reported as an error instead.
                _confirmLeave.value = invite
                if (fromNotice) PartyNotices.showDialogs()
                refresh()
            } else {
                // A missing or gone invite is dropped from the lists.
                if (e is PartyApiException && (e.status == 404 || e.status == 410)) {
                    // 404 and 410 mean the invite no longer exists, so it leaves the lists before
                    // the error is shown.
                    removeInvite(invite.id)
                    retireNotice(invite.id)
                }
                report("accept", "Couldn't join the party", e)
            }
        })
    }

    /** Decline [invite] and drop it from the list. */
    fun decline(invite: PartyInvite): Job = PolyPlusClient.SCOPE.launch {
        PartyApi.declineInvite(invite.id).resolve { "Couldn't decline the invite" }?.let {
            removeInvite(invite.id)
            retireNotice(invite.id)
        }
    }

    /** Cancel an outgoing [invite] and drop it from the list. */
    fun cancel(invite: PartyInvite): Job = PolyPlusClient.SCOPE.launch {
        PartyApi.cancelInvite(invite.id).resolve { "Couldn't cancel the invite" }?.let { removeInvite(invite.id) }
    }

    /** Clear the party state, but only if it is still the party [partyId] names. Reports whether it did. */
    private fun clearParty(partyId: String?): Boolean {
        var cleared = false
        // Clears only when the current party still has this id. If a socket event moved the player
        // to another party during the request, that party stays. A null id never clears.
        updateParty { current ->
            if (partyId != null && current?.id == partyId) {
                cleared = true
                // `cleared` is set inside the transform, which runs under `partyLock`.
                null
            } else current
        }
        return cleared
    }

    /** Leave the current party. */
    fun leave(): Job = PolyPlusClient.SCOPE.launch {
        val partyId = _party.value?.id ?: return@launch
        PartyApi.leave().fold(
            onSuccess = {
                clearParty(partyId)
            },
            onFailure = { error ->
                report("leave", "Couldn't leave the party", error)
            },
        )
    }

    /** Disband the current party (leader only). */
    fun disband(): Job = PolyPlusClient.SCOPE.launch {
        val partyId = _party.value?.id ?: return@launch
        PartyApi.disband().fold(
            onSuccess = {
                clearParty(partyId)
            },
            onFailure = { error ->
                report("disband", "Couldn't disband the party", error)
            },
        )
    }

    /** Kick [player] from the party (leader only). */
    fun kick(player: String): Job = PolyPlusClient.SCOPE.launch {
        val myParty = _party.value ?: return@launch
        // Only the leader acts, and never on themselves.
        if (!isLeader(myParty) || isSelf(player)) return@launch
        PartyApi.kick(player).onFailure { error ->
            report("kick", "Couldn't kick ${PlayerNamesRepository.nameOr(player)}", error)
        }
    }

    /** Transfer leadership to [player] (leader only). */
    fun makeLeader(player: String): Job = PolyPlusClient.SCOPE.launch {
        val myParty = _party.value ?: return@launch
        if (!isLeader(myParty) || isSelf(player)) return@launch
        PartyApi.transferLeader(player).onFailure { error ->
            report("transfer leadership", "Couldn't transfer leadership to ${PlayerNamesRepository.nameOr(player)}", error)
        }
    }

    /** Hard-mute a member ([muted] true) or clear a hard-mute (false). */
    fun setHardMuted(player: String, muted: Boolean): Job = PolyPlusClient.SCOPE.launch {
        val myParty = _party.value ?: return@launch
        if (!isLeader(myParty) || isSelf(player)) return@launch
        PartyApi.setHardMuted(player, muted).resolve { "Couldn't update the mute" } ?: return@launch
        // Mirror the new hard-mute into the local member.
        updateParty { current ->
            if (current?.id != myParty.id) current
            else current.copy(members = current.members.map { if (samePlayer(it.player, player)) it.copy(voiceHardMuted = muted) else it })
        }
    }

    /** Mute or unmute [player]'s soundboard sounds for the whole party (leader only). */
    fun setSoundboardMuted(player: String, muted: Boolean): Job = PolyPlusClient.SCOPE.launch {
        val myParty = _party.value ?: return@launch
        if (!isLeader(myParty) || isSelf(player)) return@launch
        PartyApi.setSoundboardMuted(player, muted).resolve { "Couldn't update the sound mute" } ?: return@launch
        updateParty { current ->
            if (current?.id != myParty.id) current
            else current.copy(members = current.members.map { if (samePlayer(it.player, player)) it.copy(soundboardMuted = muted) else it })
        }
    }

    /** Change the party's voice access mode (leader only). */
    fun setVoiceMode(mode: PartyVoiceMode): Job = PolyPlusClient.SCOPE.launch {
        val myParty = _party.value ?: return@launch
        // Skipped when the mode is already set, so no request is sent.
        if (!isLeader(myParty) || myParty.settings.voiceMode == mode) return@launch
        PartyApi.updateSettings(voiceMode = mode).resolve { "Couldn't change the voice mode" } ?: return@launch
        // Mirror the change into the local session.
        updateParty { current ->
            if (current?.id != myParty.id) current else current.copy(settings = current.settings.copy(voiceMode = mode))
        }
    }

    /** Change the party's invite policy (leader only). */
    fun setInvitePolicy(policy: PartyInvitePolicy): Job = PolyPlusClient.SCOPE.launch {
        val myParty = _party.value ?: return@launch
        if (!isLeader(myParty) || myParty.settings.invitePolicy == policy) return@launch
        PartyApi.updateSettings(invitePolicy = policy).resolve { "Couldn't change the invite policy" } ?: return@launch
        // The id check keeps the change off a party joined while the request was running.
        updateParty { current ->
            if (current?.id != myParty.id) current else current.copy(settings = current.settings.copy(invitePolicy = policy))
        }
        // Refresh so the outgoing list reflects the new policy.
        if (policy == PartyInvitePolicy.Leader) refreshInvites()
    }
}
