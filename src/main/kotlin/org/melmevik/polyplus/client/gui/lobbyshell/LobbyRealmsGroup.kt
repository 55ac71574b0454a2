/*
 * Bridges the Realms client to the lobby shell's realms group. fetchRealms reads the account's
 * realms through realmsClient() and turns each into a sorted RealmEntry. resetVanillaRealms clears
 * the cached client state so a newly signed-in account fetches its own. RealmEntry values then
 * feed the owner head, the status badge and the row and group menus. The empty-state card reads
 * the shared LobbyRealms flags (problem, loading, loaded, collapsed, refusedSignIn) to choose its
 * text and buttons, and most actions fall back to lobby.openRealms.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.util.UUID
import org.melmevik.oneconfig.api.ui.v1.components.Badge
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.MenuAction
import org.melmevik.oneconfig.api.ui.v1.components.PlayerHead
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.lobby.LOBBY_LOGGER
import org.melmevik.polyplus.mixin.client.access.MinecraftRealmsAccessor
import org.melmevik.polyplus.mixin.client.access.RealmsAvailabilityAccessor
import org.melmevik.polyplus.mixin.client.access.RealmsClientAccessor
import net.minecraft.class_310
import net.minecraft.class_4325
import net.minecraft.class_4341
import net.minecraft.class_4355
import net.minecraft.class_437
import net.minecraft.class_4877
import net.minecraft.class_7578

/**
 * Shared by the row menu and the group menu, so both "Manage realms" entries show the same icon.
 */
const val REALM_ICON = "assets/polyplus/mainmenu/minecraft-block.svg"


/**
 * Both fetchRealms and resetVanillaRealms get their client from here.
 */
private fun realmsClient(): class_4341 = class_4341.method_44616()


/** Fetches the account's realms and pending invite count, sorted: open first, expired last, then by name. */
internal fun fetchRealms(me: UUID): RealmsFetch {
    val client = realmsClient()

    // Only class_4355 is translated; any other exception escapes fetchRealms unchanged.
    val servers = try {
        // A null list is treated as an account with no realms.
        client.method_21015().field_22622 ?: emptyList()
    } catch (failure: class_4355) {
        // Rethrown as RealmsFailure, with field_36320.method_21037() as its first argument and the
        // original exception kept as the cause.
        throw RealmsFailure(failure.field_36320.method_21037(), failure)
    }

    // A failed invite count falls back to zero rather than failing the whole fetch.
    val invites = runCatching { client.method_21029() }.getOrDefault(0)

    // Only entries whose field_46692 is zero or less are kept. The sort puts Open first, then
    // drops Expired to the end, then orders by lowercase name. Example: Expired "a", Closed "A"
    // and Open "b" come out as b, A, a.
    val realms = servers
        .filter { it.field_46692 <= 0 }
        .map { realm -> realm.toRealmEntry(me) }
        .sortedWith(compareByDescending<RealmEntry> { it.state == RealmState.Open }
            .thenBy { it.state == RealmState.Expired }
            .thenBy { it.name.lowercase() })

    return RealmsFetch(realms, invites)
}


private fun class_4877.toRealmEntry(me: UUID): RealmEntry {
    // field_22608 is tested first, so an entry that is expired reports Expired whatever its
    // field_22603 holds.
    val state = when {
        field_22608 -> RealmState.Expired
        field_22603 == class_4877.class_4320.field_19434 -> RealmState.Open
        field_22603 == class_4877.class_4320.field_19433 -> RealmState.Closed
        else -> RealmState.Unset
    }

    // Players currently online; null when the server sends no player list.
    val online = field_22606?.count { it.method_25051() }

    // A blank version counts as absent, so the warning loses its suffix rather than ending in ",
    // ".
    val version = field_46694?.takeIf { it.isNotBlank() }
    // Example: field_46700 with version "1.20" gives "Older version, 1.20", and with a blank
    // version gives "Older version". Values outside the listed cases give a null warning.
    val warning = when (field_46695) {
        class_4877.class_8842.field_46700 -> version?.let { "Older version, $it" } ?: "Older version"
        class_4877.class_8842.field_46699 -> version?.let { "Newer version, $it" } ?: "Newer version"
        class_4877.class_8842.field_46698,
        class_4877.class_8842.field_51817 -> version?.let { "Incompatible, $it" } ?: "Incompatible"
        else -> null
    }

    // The snippet is never null. When method_60315() is true it is "Minigame: " plus field_22613,
    // or empty if that is null. Otherwise it is field_22602, or empty.
    val snippet = if (method_60315()) {
        field_22613?.let { "Minigame: $it" } ?: ""
    } else {
        field_22602 ?: ""
    }

    // Arguments are positional. A null or blank name becomes "Realm". The ownership flag is
    // field_22605 compared with me. The server object itself goes last as the entry's handle.
    return RealmEntry(
        field_22599,
        field_22601?.takeIf { it.isNotBlank() } ?: "Realm",
        snippet,
        state,
        field_22610,
        field_22604.orEmpty(),
        field_22605,
        field_22605 == me,
        online,
        warning,
        this,
    )
}


/** Hands the realm over to Vanilla's own join flow; anything that isn't a realm server is ignored. */
internal fun playRealm(handle: Any?, parent: class_437) {
    (handle as? class_4877)?.let { class_4325.method_20853(it, parent) }
}


/** Lets a freshly-authenticated account fetch realms of its own. */
internal fun resetVanillaRealms() {
    // Any step that throws skips the steps after it, and the failure is only logged, never passed
    // to the caller.
    runCatching {
        RealmsClientAccessor.`polyplus$setInstance`(null)
        RealmsAvailabilityAccessor.`polyplus$setFuture`(null)
        (class_310.method_1551() as MinecraftRealmsAccessor).`polyplus$setRealmsDataFetcher`(class_7578(realmsClient()))
    }.onFailure {
        LOBBY_LOGGER.warn("Unable to reset Realms for the new account", it)
    }
}


/** The realm owner's head, labelled with the owner's name when one is known. */
@Composable
fun RealmHead(realm: RealmEntry, size: Dp) {
    // A blank owner name is passed as null, so the head is drawn without a label.
    PlayerHead(
        realm.ownerId,
        size,
        Modifier,
        realm.owner.ifBlank { null },
        headShape(size),
    )
}


/** The realm's status as a badge; it pings while the realm is open and not about to expire. */
@Composable
fun RealmStatusBadge(realm: RealmEntry, modifier: Modifier = Modifier) {
    // The 18dp height is chained after the caller's modifier, so it is applied on top of anything
    // the caller set.
    Badge(
        text = realm.status,
        tone = realm.tone,
        modifier = modifier.height(18.dp),
        pinged = realm.state == RealmState.Open && !realm.expiring,
    )
}


/** The context menu of a realm row; includeJoin puts the join action at the top. */
fun realmMenuItems(lobby: LobbyShell, realm: RealmEntry, includeJoin: Boolean = true): List<MenuAction> {
    val servers = lobby.servers
    // Pin state is keyed by realm.id.
    val pinned = servers.isRealmPinned(realm.id)
    // takeIf turns the join item into null when includeJoin is false, and listOfNotNull drops it.
    // The label follows realm.joinable, but both labels call lobby.playRealm.
    return listOfNotNull(
        MenuAction(if (realm.joinable) "Join" else "Open in Realms",
            icon = "assets/polyplus/mainmenu/log-in-04.svg",
            onClick = { lobby.playRealm(realm) }).takeIf { includeJoin },
        MenuAction(if (pinned) "Unpin from home" else "Pin to home",
            icon = if (pinned) "star-filled" else "star",
            enabled = pinned || servers.canPin(),
            onClick = { servers.setRealmPinned(realm, !pinned) }),

        MenuAction("Manage realms", icon = REALM_ICON, onClick = lobby::openRealms),
    )
}


/** The right-click menu of the realms group; the manage entry shows the pending invite count. */
fun realmsGroupMenuItems(lobby: LobbyShell): List<MenuAction> = listOf(
    MenuAction(
        "Manage realms", icon = REALM_ICON, onClick = lobby::openRealms,
        badge = LobbyRealms.invites.takeIf { it > 0 }?.toString(),
    ),
    MenuAction("Create a realm", icon = "plus", onClick = lobby::openRealms),
    MenuAction("Refresh", icon = "refresh", onClick = { LobbyRealms.refresh(force = true) }),
)


/**
 * The realms group's empty state: a status line, a hint, and the way out. It is skipped when the
 * group is collapsed or lists any realm.
 */
@Composable
fun RealmsGroupBody(lobby: LobbyShell, modifier: Modifier = Modifier) {
    // Returning here composes nothing, so the group shows only its rows or stays collapsed.
    if (LobbyRealms.collapsed || LobbyRealms.realms.isNotEmpty()) return

    val problem = LobbyRealms.problem
    // Loading is shown only while there is no problem and a fetch is running or none has finished
    // yet.
    val loading = problem == null && (LobbyRealms.loading || !LobbyRealms.loaded)

    // A problem message wins over the loading text, which wins over the empty-account text.
    val heading = problem ?: if (loading) "Loading realms..." else "You're not in any realms yet"
    val hint = when {
        // refusedSignIn only changes the hint; the heading is still the problem text.
        problem != null && LobbyRealms.refusedSignIn -> "Try signing in again, or open Realms to check."
        problem != null -> "Check your connection and try again."
        // This empty hint is skipped by the isNotEmpty check below, so the loading card has a
        // single line.
        loading -> ""
        else -> "Create one, or ask a friend to invite you."
    }

    Row(
        modifier = modifier
            .fillMaxWidth()
            .cardFrame(false, false)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text all width the buttons leave, and ellipsis cuts long text
        // rather than pushing the buttons off.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                text = heading,
                style = OneConfigTheme.current.typography.body.copy(fontWeight = FontWeight.Medium),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
            )
            if (hint.isNotEmpty()) {
                Text(
                    text = hint,
                    style = OneConfigTheme.current.typography.small,
                    color = OneConfigTheme.current.mutedText,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }

        when {
            problem != null -> {
                // Forces a refresh, as the group menu's Refresh entry does.
                TextButton(
                    "Try again", style = ControlStyle.Secondary, size = ControlSize.Large,
                    onClick = { LobbyRealms.refresh(force = true) },
                )
                TextButton("Open Realms", style = ControlStyle.Secondary, size = ControlSize.Large, onClick = lobby::openRealms)
            }

            // While loading, neither branch matches, so the card shows no buttons.
            !loading -> {
                TextButton("Manage realms", style = ControlStyle.Secondary, size = ControlSize.Large, onClick = lobby::openRealms)
                TextButton("Create a realm", icon = "plus", style = ControlStyle.Primary, size = ControlSize.Large, onClick = lobby::openRealms)
            }
        }
    }
}
