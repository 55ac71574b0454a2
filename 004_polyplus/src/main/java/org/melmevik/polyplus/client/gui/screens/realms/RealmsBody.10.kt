package org.melmevik.polyplus.client.gui.screens.realms

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import net.minecraft.class_4877
import org.melmevik.oneconfig.api.ui.v1.components.ScrollContainer
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.lobbyshell.RealmEntry
import org.melmevik.polyplus.client.gui.lobbyshell.RealmState
import org.melmevik.polyplus.client.gui.socialDangerText

/** The text shown when there are no realms to list. */
private fun emptyRealmsText(trial: Boolean): String =
    if (trial) "Try a realm free, or ask a friend for an invite."
    else "Start your own realm, or ask a friend for an invite."

/**
 * The line under a realm card's title. Setup and expiry take precedence over the message of the day,
 * and an expired realm of your own reads differently from someone else's.
 */
private fun cardLine(
    server: net.minecraft.class_4877,
    entry: RealmEntry,
    mine: Boolean,
    setup: Boolean,
): String = when {
    // Setup is checked first, so a realm still awaiting setup never shows an expiry line.
    setup -> "Set it up to start playing."
    // field_22608 is the flag realmEntry maps to Expired. Your own realm is further split by
    // field_22609.
    server.field_22608 && mine -> if (server.field_22609) {
        "Your trial has ended."
    } else {
        "Your subscription has ended. Renew it to keep playing."
    }
    server.field_22608 -> "This realm has expired."
    else -> entry.motd.ifBlank { "No message set" }
}

/** The card detail: owner, game mode and version, skipping blank parts, joined with dots. */
private fun detail(
    server: net.minecraft.class_4877,
    entry: RealmEntry,
): String = listOfNotNull(
    if (entry.mine) "Your realm" else entry.owner.takeIf { it.isNotBlank() }?.let { "By $it" },
    server.gameModeLabel,
    server.field_46694.takeIf { it.isNotBlank() && !server.method_60315() },
).joinToString(" · ")

/**
 * The banner image for a realm: the minigame's image while a minigame runs, otherwise the slot image.
 * Null when the source is missing or blank.
 */
private fun bannerSource(server: net.minecraft.class_4877): String? {
    // This uses the same method_60315 switch as the motd in realmEntry, so the image and the text
    // agree.
    return if (server.method_60315()) {
        server.field_22615?.takeIf { it.isNotBlank() }
    } else {
        server.slotImage?.takeIf { it.isNotBlank() }
    }
}

/** Two color stops derived from the id, so the same realm always gets the same colors. */
private fun realmHues(id: Long): Pair<Color, Color> {
    // floorMod keeps the hue in 0..359 even for negative ids. For example, id 1 gives hue 47 and a
    // second stop at 95, while id -1 gives 313 and (313 + 48) % 360 = 1.
    val hue = Math.floorMod(id * 0x2F, 360L).toFloat()
    return Color.hsv(hue, 0.55f, 0.85f) to Color.hsv((hue + 48f) % 360f, 0.65f, 0.5f)
}

/** Builds the entry shown for a realm from the server data. */
private fun realmEntry(server: class_4877, mine: Boolean, online: Int): RealmEntry {
    val state = when {
        server.field_22608 -> RealmState.Expired
        // Any other field_22603 value, including field_19435, falls through to Unset.
        server.field_22603 == class_4877.class_4320.field_19434 -> RealmState.Open
        server.field_22603 == class_4877.class_4320.field_19433 -> RealmState.Closed
        else -> RealmState.Unset
    }

    val serverVersion: String? = server.field_46694.takeIf { it.isNotBlank() }
    val version = serverVersion

    val compatibility = server.field_46695
    val versionWarning = when (compatibility) {
        // The version is appended only when it is non-blank, and the bare label is shown
        // otherwise.
        class_4877.class_8842.field_41898 -> version?.let { "Older version, $it" } ?: "Older version"
        class_4877.class_8842.field_41899 -> version?.let { "Newer version, $it" } ?: "Newer version"
        class_4877.class_8842.field_41901,
        class_4877.class_8842.field_41900 -> version?.let { "Incompatible, $it" } ?: "Incompatible"
        else -> null
    }
    // No version warning for a realm in the field_19435 state.
    val warning = versionWarning.takeIf { server.field_22603 != class_4877.class_4320.field_19435 }

    // A missing minigame name or message becomes an empty string rather than null.
    val motd = if (server.method_60315()) {
        server.field_22613?.let { "Minigame: $it" }.orEmpty()
    } else {
        server.field_22602.orEmpty()
    }

    // Arguments are positional and must follow RealmEntry's parameter order. A blank or null name
    // falls back to "Realm".
    return RealmEntry(
        server.field_22599,
        server.field_22601?.takeIf { it.isNotBlank() } ?: "Realm",
        motd,
        state,
        server.field_22610,
        server.field_22604.orEmpty(),
        server.field_22605,
        mine,
        online,
        warning,
        server,
    )
}

@Composable
private fun ColumnScope.InviteList(screen: RealmsShellScreen) {
    val invites = screen.invites
    val inviteProblem = screen.inviteProblem

    // The problem text is shown above whichever state block follows, not instead of it.
    if (inviteProblem != null) {
        Text(inviteProblem, color = socialDangerText, style = OneConfigTheme.current.typography.small)
    }

    when {
        // Not yet fetched.
        invites == null -> StateBlock(title = "Loading invites", loading = true)

        // The fetch failed.
        screen.invitesFailed -> {
            StateBlock(
                "Couldn't load invites",
                "Check your connection and try again.",
                "assets/polyplus/mainmenu/globe-01.svg",
            ) { }
        }

        // The failure check comes before this one, so a failed fetch shows the error, not the
        // empty state.
        invites.isEmpty() -> StateBlock(
            "No invites right now",
            "When a friend invites you to their realm, it shows up here.",
            "assets/polyplus/mainmenu/log-in-04.svg",
        )

        else -> ScrollContainer(modifier = Modifier.fillMaxWidth().weight(1f)) {
            invites.forEach { invite ->
                InviteRow(
                    invite = invite,
                    onAccept = { screen.acceptInvite(invite.pendingInvite.id) },
                    onDecline = { screen.declineInvite(invite.pendingInvite.id) },
                )
            }
        }
    }
}
