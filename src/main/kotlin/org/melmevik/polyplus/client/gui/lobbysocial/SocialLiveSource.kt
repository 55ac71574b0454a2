package org.melmevik.polyplus.client.gui.lobbysocial

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import java.util.UUID
import org.melmevik.polyplus.client.gui.messageClock
import org.melmevik.polyplus.client.network.http.responses.SessionInvite
import org.melmevik.polyplus.client.social.FriendsRepository
import org.melmevik.polyplus.client.social.GroupsRepository
import org.melmevik.polyplus.client.social.PagedList

private const val MINUTES_PER_HOUR = 60L
private const val HOURS_PER_DAY = 24L

private const val INVITE_PENDING = "pending"
private const val INVITE_ACCEPTED = "accepted"

// The fixed system line for an arriving world invite.
private const val WORLD_INVITE_MESSAGE = "Invited you to their world"

// Parses the id as a UUID, falling back to a name-based UUID so the same id always gives the same seed.
internal fun seedOf(id: String): UUID =
    runCatching { UUID.fromString(id) }.getOrElse { UUID.nameUUIDFromBytes(id.toByteArray()) }

// Month-and-year format for friend dates ("Oct 2023").
private val SINCE_FORMAT: DateTimeFormatter =
    DateTimeFormatter.ofPattern("MMM yyyy", Locale.ENGLISH).withZone(ZoneId.systemDefault())

// Compact elapsed time: "Now", minutes, hours or days; null when the timestamp can't be parsed.
internal fun relativeTime(sentAt: String): String? = runCatching {
    // A future timestamp gives a negative duration, which falls under "Now".
    val elapsed = Duration.between(Instant.parse(sentAt), Instant.now())
    when {
        elapsed.toMinutes() < 1 -> "Now"
        // Units truncate: 90 minutes is past the hour and gives "1h".
        elapsed.toMinutes() < MINUTES_PER_HOUR -> "${elapsed.toMinutes()}m"
        elapsed.toHours() < HOURS_PER_DAY -> "${elapsed.toHours()}h"
        else -> "${elapsed.toDays()}d"
    }
}.getOrNull()

private const val DAYS_PER_WEEK = 7L

private val WEEKDAY_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("EEE", Locale.ENGLISH)
private val DATE_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("MMM d", Locale.ENGLISH)

// Thread-row clock: time today, "Yesterday", weekday this week, a date beyond that.
internal fun clockTime(sentAt: String): String? = runCatching {
    val sent = Instant.parse(sentAt).atZone(ZoneId.systemDefault())
    // Counts calendar days in the local zone rather than elapsed hours, so 23:59 yesterday reads
    // "Yesterday" a minute later; a future timestamp gives a negative count and shows the clock
    // time.
    val days = ChronoUnit.DAYS.between(sent.toLocalDate(), LocalDate.now(sent.zone))
    when {
        days < 1 -> messageClock(sent)
        days == 1L -> "Yesterday"
        days < DAYS_PER_WEEK -> WEEKDAY_FORMAT.format(sent)
        else -> DATE_FORMAT.format(sent)
    }
}.getOrNull()

// "Oct 2023" from a raw ISO friends.since; null on anything unparseable.
internal fun sinceLabel(since: String): String? =
    runCatching { SINCE_FORMAT.format(Instant.parse(since)) }.getOrNull()

/**
 * Joins the present parts, e.g. "1.20.4" and "fabric" give "1.20.4 Fabric"; null when both are
 * absent.
 */
internal fun buildLabel(invite: SessionInvite): String? =
    listOfNotNull(
        invite.minecraftVersion,
        invite.loader?.let { loader -> loader.replaceFirstChar { it.uppercase() } },
    ).joinToString(" ").ifEmpty { null }

// The live group conversation for the party chat, loading its messages once per group.
@Composable
internal fun rememberPartyConversation(groupId: Int): ChatConversation {
    // Keyed on groupId, so switching groups cancels this load and starts one for the new group.
    LaunchedEffect(groupId) { GroupsRepository.loadMessages(groupId) }
    return remember(groupId) { LiveConversation(id = groupId, title = "Party") }
}

internal fun pagedOf(list: SocialList): PagedList<*, *> = when (list) {
    SocialList.Friends -> FriendsRepository.friendsPaging
    SocialList.Incoming -> FriendsRepository.incomingPaging
    SocialList.Outgoing -> FriendsRepository.outgoingPaging
    SocialList.Blocked -> FriendsRepository.blockedPaging
    SocialList.Threads -> GroupsRepository.groupsPaging
}

// Snapshot of every list's paging state (one collect per source), recomputed when any of them changes.
@Composable
internal fun rememberPaging(): SocialPaging {
    val states = SocialList.entries.map { list ->
        val paged = pagedOf(list)
        // SocialList.entries is fixed, so the same number of collectAsState calls runs in the same
        // order on every recomposition, as Compose requires.
        Triple(list, paged.hasMore.collectAsState().value, paged.loading.collectAsState().value)
    }
    // Triple compares by value, so the sets are rebuilt only when some list's hasMore or loading
    // flag actually changes.
    return remember(states) {
        SocialPaging(
            more = states.filter { it.second }.mapTo(HashSet()) { it.first },
            loading = states.filter { it.third }.mapTo(HashSet()) { it.first },
        )
    }
}
