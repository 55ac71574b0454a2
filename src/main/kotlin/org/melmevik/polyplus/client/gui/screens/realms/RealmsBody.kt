/*
 * Renders the Realms page as Compose UI driven by a RealmsShellScreen. RealmsBody checks the
 * availability result first, then shows either a state block or the toolbar, the notice cards and
 * the list for the selected tab, plus a leave confirmation while screen.leaving is set. A realm
 * card comes from server data through realmEntry, which reduces a server to the RealmEntry read by
 * the banner, status badge and text lines, while RealmActions picks buttons from ownership, setup
 * and expiry. Page state is read from the screen and FriendsRepository, and clicks go to screen
 * methods, except that the leave flow sets and clears screen.leaving directly.
 */
package org.melmevik.polyplus.client.gui.screens.realms

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.minecraft.class_8647
import net.minecraft.class_8648
import org.melmevik.oneconfig.api.ui.v1.components.ConfirmDialog
import org.melmevik.polyplus.client.gui.lobbyshell.PageGrid
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Alignment
import org.melmevik.oneconfig.api.ui.v1.components.EmptyState
import org.melmevik.oneconfig.api.ui.v1.components.LoadState
import org.melmevik.polyplus.client.gui.lobbyshell.cardFrame
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.graphics.Color
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.IconButton
import org.melmevik.oneconfig.api.ui.v1.components.TabItem
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.polyplus.client.gui.lobbyshell.UnderlineTabs
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.style.TextOverflow
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import net.minecraft.class_4877
import org.melmevik.oneconfig.api.ui.v1.components.ScrollContainer
import org.melmevik.polyplus.client.social.FriendsRepository
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.layout.height
import androidx.compose.ui.text.font.FontWeight
import org.melmevik.oneconfig.api.ui.v1.components.rememberHoverState
import org.melmevik.polyplus.client.gui.socialDangerText
import org.melmevik.polyplus.client.gui.lobbyshell.RealmEntry
import org.melmevik.polyplus.client.gui.lobbyshell.RealmStatusBadge
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.runtime.remember
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.layout.ContentScale
import java.util.Base64
import com.mojang.realmsclient.dto.RealmsServerImage as class_4888
import org.melmevik.polyplus.client.gui.ThemedIcon
import org.melmevik.polyplus.client.gui.cardSurface
import org.melmevik.polyplus.client.gui.rememberFavicon
import org.melmevik.polyplus.client.gui.socialBorderColor
import org.melmevik.polyplus.client.gui.lobbyshell.RealmHead
import org.melmevik.polyplus.client.gui.lobbyshell.RealmState
import org.melmevik.polyplus.client.gui.lobbyshell.headShape
import androidx.compose.foundation.layout.Spacer
import java.util.UUID
import org.melmevik.oneconfig.api.ui.v1.components.PlayerHead
import androidx.compose.runtime.State
import androidx.compose.ui.unit.Dp
import net.minecraft.class_4871
import org.melmevik.polyplus.client.network.http.responses.Friend
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.shape.RoundedCornerShape

/**
 * Smallest width a card may get when realmGridContent works out how many columns fit.
 */
private val CardMinWidth = 280.dp

private val BannerHeight = 92.dp

private val OwnerHead = 40.dp

/**
 * Height of the card-line slot, fixed so a card with one line of text is as tall as one with two,
 * which keeps cards in a row aligned.
 */
private val MotdHeight = 34.dp

/**
 * Height of each invite row; the 40dp head inside it leaves 12dp above and below.
 */
private val RowHeight = 64.dp

private val RowHead = 40.dp

private val FriendHead = 18.dp

private val RowGap = 6.dp

private const val MAX_FRIEND_HEADS = 3

// Wash retained around the sampled unicolor.
private const val STRIP_WASH = 0.3f

// Banner gradient alpha: stronger at the top, fainter at the bottom.
private const val BANNER_TOP_ALPHA = 0.85f

private const val BANNER_LOW_ALPHA = 0.35f

private const val EXPIRED_IMAGE_ALPHA = 0.45f

private const val MARK_ALPHA = 0.4f

// Per-realm hue derivation.
private const val HUE_STEP = 47L

private const val HUE_SHIFT = 48f

private const val FULL_TURN = 360f

private const val USERS_ICON = "assets/polyplus/mainmenu/users-01.svg"

private const val CONFIGURE_ICON = "assets/polyplus/mainmenu/settings-02.svg"

private const val INVITE_ICON = "assets/polyplus/mainmenu/user-plus-01.svg"

private const val INVITES_ICON = "assets/polyplus/mainmenu/log-in-04.svg"

private const val OFFLINE_ICON = "assets/polyplus/mainmenu/globe-01.svg"

/**
 * Top-level page body; everything is chosen from screen fields on each recomposition, so the
 * screen must expose observable state for changes to show.
 */
@Composable
fun RealmsBody(screen: RealmsShellScreen) {
    // A null availability means the check has not finished yet, so only a loading block is shown.
    val availability = screen.availability
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(PageGrid.gap)) {
        when {
            availability == null -> StateBlock("Checking Realms", loading = true)
            // Only the field_45185 result shows the toolbar and lists; any other result goes to
            // Unavailable, which picks its own message.
            availability.`comp_1593`() != class_8647.class_8649.field_45185 ->
                Unavailable(screen, availability)
            else -> {
                Toolbar(screen)
                // Keying each notice card by its id keeps remembered state with the right notice
                // when one is dismissed and the others shift up.
                screen.notices.forEach { key(it.id) { NoticeCard(screen, it) } }
                when (screen.tab) {
                    RealmsTab.Realms -> RealmList(screen)
                    RealmsTab.Invites -> InviteList(screen)
                }
            }
        }
    }

    // The dialog exists only while screen.leaving is non-null: confirming calls screen.leave,
    // dismissing clears the field. A null realm name reads as "this realm" in the title.
    screen.leaving?.let { pending ->
        ConfirmDialog(
            title = "Leave ${pending.field_22601 ?: "this realm"}?",
            text = "You'll need a new invite to join again.",
            confirmLabel = "Leave",
            onConfirm = { screen.leave(pending) },
            onDismiss = { screen.leaving = null },
            destructive = true,
        )
    }
}

/**
 * Centered empty, loading or error block. It is a ColumnScope extension because weight(1f) lets it
 * take all height left in the page column, so it can only be called from inside a Column.
 */
@Composable
private fun ColumnScope.StateBlock(
    title: String,
    text: String? = null,
    icon: String = "assets/polyplus/mainmenu/minecraft-block.svg",
    loading: Boolean = false,
    action: (@Composable () -> Unit)? = null,
) {
    Box(
        Modifier.fillMaxWidth().weight(1f).cardFrame(false, false).padding(24.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The icon is hidden while the loading indicator is shown
        EmptyState(
            title = title,
            icon = icon.takeIf { !loading },
            body = text,
            loadState = if (loading) LoadState.Loading else LoadState.Idle,
            action = action,
        )
    }
}

@Composable
private fun ColumnScope.Unavailable(screen: RealmsShellScreen, result: class_8648) {
    // Unsupported version and missing consent both offer a jump to the multiplayer tab, invalid
    // session has no action, and every other result shows an error text and reopens the realms tab
    // with a refresh.
    when (result.comp_1593()) {
        class_8647.class_8649.VERSION_UNSUPPORTED ->
            StateBlock(
                "Realms doesn't support this version",
                "Realms only works on the latest release of Minecraft.",
                action = { screen.gotoTab(RealmsShellScreen.TAB_MULTIPLAYER) },
            )
        class_8647.class_8649.NO_PARENTAL_CONSENT ->
            StateBlock(
                "A parent needs to allow Realms",
                "This account needs permission from a parent or guardian before it can use Realms.",
                action = { screen.gotoTab(RealmsShellScreen.TAB_MULTIPLAYER) },
            )
        class_8647.class_8649.INVALID_SESSION ->
            StateBlock(
                "Realms couldn't verify your account",
                "Sign in again, then reopen Realms.",
            )
        else -> {
            // A null anywhere in this chain falls back to the generic connection message.
            val detail = result.comp_1594()?.field_36320?.method_52657()?.string
                ?: "Check your connection and try again."
            StateBlock(
                title = "Couldn't reach Realms",
                text = detail,
                icon = "assets/polyplus/mainmenu/globe-01.svg",
                action = { screen.gotoTab(RealmsShellScreen.TAB_REALMS_EMBLIGHT, refresh = true) },
            )
        }
    }
}

/* ---------------- Toolbar + tab bar ---------------- */

@Composable
private fun Toolbar(screen: RealmsShellScreen) {
    // The Invites badge shows the count only when it is above zero, so zero shows no badge at all.
    val tabs = listOf(
        TabItem(value = RealmsTab.Realms, label = "Your realms"),
        TabItem(
            value = RealmsTab.Invites,
            label = "Invites",
            badge = if (screen.inviteCount > 0) screen.inviteCount.toString() else null,
        ),
    )
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The tabs take all leftover width, which pushes refresh, News and Buy to the right at
        // their natural size.
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            UnderlineTabs(tabs = tabs, selected = screen.tab, onSelect = { screen.selectTab(it) })
        }
        IconButton(name = "refresh", tooltip = "Refresh", onClick = { screen.refresh() }, size = ControlSize.Large)
        // News appears only when there is a link, and gets a 6dp red dot while unreadNews is true.
        if (screen.newsLink != null) {
            TextButton(
                text = "News",
                onClick = { screen.openNews() },
                size = ControlSize.Large,
                // Unread indicator shown next to the label
                trailing = if (screen.unreadNews) {
                    { Box(Modifier.size(6.dp).background(Color.Red, CircleShape)) }
                } else {
                    null
                },
            )
        }
        BuyButton(screen)
    }
}

@Composable
private fun BuyButton(screen: RealmsShellScreen) {
    // The label depends on trialAvailable, but both labels call screen.buy.
    TextButton(
        if (screen.trialAvailable) "Start free trial" else "Buy a realm",
        iconPath = "plus",
        style = ControlStyle.Primary,
        size = ControlSize.Large,
        onClick = screen::buy,
    )
}

/** A notice card: the message, an action button and, if dismissable, a close button. */
@Composable
private fun NoticeCard(screen: RealmsShellScreen, notice: RealmsNotice) {
    // The accent wash runs from 30% alpha at the left edge to transparent on the right. The
    // message takes the free width and is cut to three lines so the buttons keep their size.
    Row(
        Modifier.fillMaxWidth().cardFrame(false, false)
            .background(Brush.horizontalGradient(
                listOf(OneConfigTheme.accent.copy(alpha = 0.3f), Color.Transparent)))
            .padding(start = 14.dp, top = 10.dp, end = 8.dp, bottom = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            notice.message,
            Modifier.weight(1f),
            style = OneConfigTheme.current.typography.body,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis,
        )
        TextButton(notice.label, size = ControlSize.Large, onClick = { screen.openNotice(notice) })
        // Only dismissable notices get a close button, which removes the notice by id through the
        // screen.
        if (notice.dismissable) {
            IconButton("assets/polyplus/mainmenu/x-close.svg", contentDescription = "Dismiss", onClick = {
                screen.dismissNotice(notice.id)
            })
        }
    }
}

@Composable
private fun ColumnScope.RealmList(screen: RealmsShellScreen) {
    // Order matters: a null list with screen.slow shows the retry block before the plain loading
    // check, so a slow load replaces the spinner. An empty list shows a refresh action, and
    // anything else stacks one card per server in a scroll container.
    val servers = screen.servers
    when {
        servers == null && screen.slow -> StateBlock(
            "Realms is taking a while",
            "Check your connection, then try again.",
            "assets/polyplus/mainmenu/globe-01.svg",
        ) {
            PolyPlusButton("Retry", icon = PolyPlusIcons.Refresh, tone = ButtonTone.PRIMARY) {
                screen.refresh()
            }
        }
        servers == null -> StateBlock("Loading realms", loading = true)
        servers.isEmpty() -> StateBlock(
            "You're not in any realms yet",
            emptyRealmsText(screen.trialAvailable),
        ) {
            PolyPlusButton("Refresh", icon = PolyPlusIcons.Refresh, tone = ButtonTone.PRIMARY) {
                screen.refresh()
            }
        }
        else -> ScrollContainer(modifier = Modifier.fillMaxWidth().weight(1f)) {
            servers.forEach { server -> RealmCard(screen, server) }
        }
    }
}

@Composable
private fun RealmGrid(screen: RealmsShellScreen, servers: List<class_4877>) {
    // Reading the collected friends here subscribes this scope, so cards recompose and re-run the
    // FriendsRepository.isFriend filter when the friends list changes.
    val friends by FriendsRepository.friends.collectAsState()
    // Reading the state here makes this scope recompose when the friends list changes.
    friends
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Below 720dp the grid is one column wide, otherwise two.
        val columns = when {
            maxWidth >= 960.dp -> 2
            maxWidth < 720.dp -> 1
            else -> 2
        }
        FlowRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(PageGrid.gap), verticalArrangement = Arrangement.spacedBy(PageGrid.gap), maxItemsInEachRow = columns) {
            servers.forEach { server ->
                Box(Modifier.width((this@BoxWithConstraints.maxWidth - PageGrid.gap * (columns - 1)) / columns)) {
                    RealmCard(screen, server)
                }
            }
        }
    }
}

// === Realm card ===

@Composable
private fun RealmCard(screen: RealmsShellScreen, server: class_4877, modifier: Modifier = Modifier) {
    // Hover state drives the card frame highlight and is fed by the hoverable modifier below.
    val hover = rememberHoverState()
    val mine = screen.isMine(server)
    val online = screen.onlinePlayers
    // Without online data the card counts no one, so the people line reads "No one online" and
    // shows no friends.
    val here = if (online != null) playersIn(online, server.field_22599) else emptyList()
    val friends = here.filter { FriendsRepository.isFriend(it) }
    // The entry is rebuilt on every recomposition from the server, the ownership flag and the
    // number of players counted here.
    val entry = realmEntry(server, mine, here.size)
    // A field_19435 realm needs setting up: the title reads "New realm", and the card line and
    // actions switch to setup.
    val setUpNeeded = server.field_22603 == class_4877.class_4320.field_19435

    Column(modifier = modifier.cardFrame(selected = false, hovered = hover.hovered).hoverable(hover.interactionSource)) {
        Banner(server, entry)
        Column(
            modifier = Modifier.fillMaxWidth().padding(start = 14.dp, top = 4.dp, end = 14.dp, bottom = 14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = if (setUpNeeded) "New realm" else entry.name,
                    style = OneConfigTheme.current.typography.heading.copy(fontWeight = FontWeight.Medium),
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                RealmStatusBadge(entry)
            }
            // A version warning, when present, takes the place of the detail line and is drawn in
            // the danger color.
            val names = entry.warning ?: detail(server, entry)
            Text(
                text = names,
                style = OneConfigTheme.current.typography.small,
                color = if (entry.warning != null) socialDangerText else OneConfigTheme.current.mutedText,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )

            // Fixed-height slot for the card line.
            Box(modifier = Modifier.fillMaxWidth().height(MotdHeight)) {
                Text(
                    text = cardLine(server, entry, mine, setUpNeeded),
                    style = OneConfigTheme.current.typography.small,
                    color = OneConfigTheme.current.mutedText,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Friends are a subset of the players counted here, so the friend count never exceeds
            // the online count.
            PeopleLine(online = here.size, friends = friends)
            RealmActions(screen, server, mine, setUpNeeded)
        }
    }
}

private val BannerHeight_7 = 98.dp

private val OwnerHead_7 = 50.dp

@Composable
private fun Banner(server: class_4877, entry: RealmEntry) {
    val iconBase64 = bannerSource(server)
    // Keyed by the base64 string, so decoding runs again only when the image changes. runCatching
    // turns malformed data into null, which drops to the hue gradient. The MIME decoder skips line
    // breaks inside the data.
    val ownBytes = remember(iconBase64) {
        iconBase64?.let { runCatching { Base64.getMimeDecoder().decode(it) }.getOrNull() }
    }
    val ownFavicon = rememberFavicon(ownBytes)
    // Expired realms draw the image or gradient at 45% alpha.
    val dim = entry.state == RealmState.Expired

    Box(modifier = Modifier.fillMaxWidth().height(BannerHeight_7), contentAlignment = Alignment.TopStart) {
        if (ownFavicon != null) {
            Image(
                bitmap = ownFavicon, contentDescription = null,
                modifier = Modifier.fillMaxSize().alpha(if (dim) 0.45f else 1f),
                contentScale = ContentScale.Crop, filterQuality = FilterQuality.None,
            )
        } else {
            // Without a usable image, two colors derived from the realm id fill the banner, with a
            // block icon at 40% white in the middle.
            val (base, end) = realmHues(server.field_22599)
            Box(
                modifier = Modifier.fillMaxSize().alpha(if (dim) 0.45f else 1f).background(
                    Brush.linearGradient(listOf(base.copy(alpha = 0.85f), end.copy(alpha = 0.35f))),
                ),
                contentAlignment = Alignment.Center,
            ) {
                ThemedIcon(
                    path = "assets/polyplus/mainmenu/minecraft-block.svg",
                    color = Color.White.copy(alpha = 0.4f),
                    size = 30.dp,
                )
            }
        }
        // The overlay fades the banner into the card surface toward the bottom, where the owner
        // head overlaps it.
        Box(modifier = Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color.Transparent, cardSurface))))
        // The head sits at the bottom-left; clipping and border use the same headShape so the
        // outline follows the clipped edge.
        Box(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(start = 14.dp, bottom = 6.dp)
                .clip(headShape(OwnerHead_7))
                .border(1.dp, socialBorderColor, headShape(OwnerHead_7)),
        ) {
            RealmHead(entry, OwnerHead_7)
        }
    }
}

/**
 * Only the class_4889 image subtype with a non-empty comp_723 gives a source; every other case is
 * null, and the banner falls back to the gradient.
 */
private fun bannerSource(server: class_4877): String? = when (val image = server.field_22598) {
    is class_4888.class_4889 -> image.comp_723()?.takeIf { it.isNotEmpty() }
    else -> null
}

private fun realmHues(id: Long): Pair<Color, Color> {
    // The double modulo keeps negative ids in 0 to 359: id -10 gives -10 % 360 = -10, then +360 =
    // 350, and 350 % 360 = 350. The second stop sits 60 degrees further round, so a hue of 330
    // gives 390 % 360 = 30.
    val hue = ((id % 360L + 360L) % 360L).toFloat()
    return Color.hsv(hue, 0.55f, 0.90f) to Color.hsv((hue + 60f) % 360f, 0.60f, 0.80f)
}

// region composables
private val FriendHead_8 = 14.dp

/**
 * One line with the online count and, when there are friends, up to three
 * friend heads followed by the friend count.
 */
@Composable
private fun PeopleLine(
    online: Int,
    friends: List<UUID>,
) {
    // Fixed 20dp height so cards with and without friend heads line up.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(20.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ThemedIcon(
            "assets/polyplus/mainmenu/users-01.svg",
            color = OneConfigTheme.current.mutedText,
            size = 14.dp,
        )
        Text(
            text = if (online > 0) "$online online" else "No one online",
            color = OneConfigTheme.current.mutedText,
            style = OneConfigTheme.current.typography.small,
            maxLines = 1,
            softWrap = false,
        )
        // Right side of the row: up to three friend heads + a count, shown
        // only when there are friends.
        if (friends.isNotEmpty()) {
            // The weighted spacer pushes the friend heads and count to the right edge.
            Spacer(Modifier.weight(1f))
            Row(
                // Heads sit 2dp apart.
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // At most three heads are drawn, but the count uses the full list: five friends
                // show three heads and "5 friends".
                friends.take(3).forEach {
                    PlayerHead(
                        id = it,
                        size = FriendHead_8,
                        shape = headShape(FriendHead_8),
                    )
                }
            }
            Text(
                text = if (friends.size == 1) "1 friend" else "${friends.size} friends",
                color = OneConfigTheme.current.textColor,
                style = OneConfigTheme.current.typography.small.copy(fontWeight = FontWeight.Medium),
                maxLines = 1,
                softWrap = false,
            )
        }
    }
}

// endregion

// Lays out the row of action buttons for a realm: set up, renew, play or join, invite,
// configure, and leave, depending on the realm's state and the player's role.
@Composable
private fun RealmActions(
    screen: RealmsShellScreen,
    server: class_4877,
    mine: Boolean,
    setup: Boolean
) {
    // The primary button is chosen in order: Set up during setup, Renew for an owner's expired
    // realm, otherwise Play for owners and Join for others, enabled only when server.playable is
    // true.
    Row(
        Modifier.fillMaxWidth().padding(top = 4.dp),
        Arrangement.spacedBy(6.dp),
        Alignment.CenterVertically
    ) {
        val weight = Modifier.weight(1f)
        when {
            setup -> TextButton("Set up", { screen.setUp(server) }, weight, ControlStyle.Primary, ControlSize.Large, true, true)
            // field_22608: the realm's subscription has expired
            server.field_22608 && mine -> TextButton("Renew", { screen.renew(server) }, weight, ControlStyle.Primary, ControlSize.Large, true, true)
            else -> TextButton(if (mine) "Play" else "Join", { screen.play(server) }, weight, ControlStyle.Primary, ControlSize.Large, server.playable, true)
        }
        // Owners outside setup get Configure always, and Invite only while the realm has not
        // expired. During setup an owner gets only Set up. Non-owners get Leave, which sets
        // screen.leaving and so opens the confirmation in RealmsBody.
        if (mine && !setup) {
            if (!server.field_22608) {
                IconButton("assets/polyplus/mainmenu/user-plus-01.svg", "Invite players", { screen.invite(server) }, size = ControlSize.Large)
            }
            IconButton("assets/polyplus/mainmenu/settings-02.svg", "Configure", { screen.configure(server) }, size = ControlSize.Large)
        } else if (!mine) {
            TextButton("Leave", { screen.leaving = server }, style = ControlStyle.Ghost, size = ControlSize.Large)
        }
    }
}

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
    // Checked in order: setup first, then the owner's expired realm, split by field_22609 into
    // trial and subscription wording, then anyone else's expired realm, then the motd, with "No
    // message set" for a blank one.
    setup -> "Set it up to start playing."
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
private fun bannerSource_10(server: net.minecraft.class_4877): String? {
    // Both branches turn a blank string into null, so callers only need a null check.
    return if (server.method_60315()) {
        server.field_22615?.takeIf { it.isNotBlank() }
    } else {
        server.slotImage?.takeIf { it.isNotBlank() }
    }
}

/** Two color stops derived from the id, so the same realm always gets the same colors. */
private fun realmHues_10(id: Long): Pair<Color, Color> {
    // floorMod keeps the hue in 0 to 359 for negative ids, and multiplying by 47 spreads
    // neighboring ids apart: id 1 gives 47, id 2 gives 94, id 8 gives 376 mod 360 = 16. The second
    // stop is 48 degrees further round.
    val hue = Math.floorMod(id * 0x2F, 360L).toFloat()
    return Color.hsv(hue, 0.55f, 0.85f) to Color.hsv((hue + 48f) % 360f, 0.65f, 0.5f)
}

/** Builds the entry shown for a realm from the server data. */
private fun realmEntry(server: class_4877, mine: Boolean, online: Int): RealmEntry {
    // Expiry is checked first, so an expired realm shows Expired whatever its open or closed
    // value; unmatched values become Unset.
    val state = when {
        server.field_22608 -> RealmState.Expired
        server.field_22603 == class_4877.class_4320.field_19434 -> RealmState.Open
        server.field_22603 == class_4877.class_4320.field_19433 -> RealmState.Closed
        else -> RealmState.Unset
    }

    // A blank version counts as none, so the warning reads "Older version" with no suffix.
    val serverVersion: String? = server.field_46694.takeIf { it.isNotBlank() }
    val version = serverVersion

    val compatibility = server.field_46695
    // field_41901 and field_41900 share the "Incompatible" text; any other compatibility value
    // gives no warning.
    val versionWarning = when (compatibility) {
        class_4877.class_8842.field_41898 -> version?.let { "Older version, $it" } ?: "Older version"
        class_4877.class_8842.field_41899 -> version?.let { "Newer version, $it" } ?: "Newer version"
        class_4877.class_8842.field_41901,
        class_4877.class_8842.field_41900 -> version?.let { "Incompatible, $it" } ?: "Incompatible"
        else -> null
    }
    // No version warning for a realm in the field_19435 state.
    val warning = versionWarning.takeIf { server.field_22603 != class_4877.class_4320.field_19435 }

    // While method_60315() is true the motd is "Minigame: " plus the minigame name, or empty if
    // that name is null; otherwise it is field_22602, empty when null.
    val motd = if (server.method_60315()) {
        server.field_22613?.let { "Minigame: $it" }.orEmpty()
    } else {
        server.field_22602.orEmpty()
    }

    // Positional arguments follow RealmEntry's constructor order. The name falls back to "Realm"
    // when null or blank.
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
    // A non-null inviteProblem is shown above whichever state follows, so it can sit above the
    // list or a loading block.
    val invites = screen.invites
    val inviteProblem = screen.inviteProblem

    // The problem line is drawn as its own item in the page column, before the weighted block or
    // list below it.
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

        invites.isEmpty() -> StateBlock(
            "No invites right now",
            "When a friend invites you to their realm, it shows up here.",
            "assets/polyplus/mainmenu/log-in-04.svg",
        )

        else -> ScrollContainer(modifier = Modifier.fillMaxWidth().weight(1f)) {
            // Each row's buttons call screen.answer with true for accept and false for decline.
            invites.forEach { invite ->
                InviteRow(
                    invite = invite,
                    onAccept = { screen.answer(invite, true) },
                    onDecline = { screen.answer(invite, false) },
                )
            }
        }
    }
}

// Head of the player who sent the invite; a blank owner name is passed on as no name.
@Composable
private fun InviteHead(invite: class_4871, size: Dp) {
    // The head is looked up by the sender's id; a blank sender name becomes null so no empty name
    // is passed.
    PlayerHead(invite.inviteOwnerId, size, name = invite.inviteOwner.ifBlank { null },
        shape = headShape(size))
}

// One invite row in the form InviteList calls: the sender's head, the realm and who sent it, and
// the decline and accept buttons, which hand on to the given answers.
@Composable
private fun InviteRow(invite: class_4871, onAccept: () -> Unit, onDecline: () -> Unit) {
    // Hover state highlights the row frame, the same way realm cards do.
    val hover = rememberHoverState()
    Row(
        Modifier.fillMaxWidth().height(RowHeight).cardFrame(false, hover.hovered).hoverable(hover.interactionSource)
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        InviteHead(invite, RowHead)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(invite.inviteRealm.ifBlank { "Realm" }, style = OneConfigTheme.current.typography.body.copy(fontWeight = FontWeight.Medium), maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The subtitle joins "From <sender>" and the invite age with a dot, dropping the
            // sender part when the name is blank and the age when it is null.
            Text(listOfNotNull(invite.inviteOwner.takeIf { it.isNotBlank() }?.let { "From $it" }, invite.inviteAge).joinToString(" · "), color = OneConfigTheme.current.mutedText, style = OneConfigTheme.current.typography.small, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        TextButton("Decline", onClick = onDecline, size = ControlSize.Large, style = ControlStyle.Ghost)
        TextButton("Accept", onClick = onAccept, size = ControlSize.Large, style = ControlStyle.Primary)
    }
}

/**
 * Reads the current value of the friends state; called during composition, this also subscribes
 * the caller to changes.
 */
private fun realmGridFriends(friendsDelegate: State<List<Friend>>): List<Friend> = friendsDelegate.value

@Composable
private fun unavailableMoreInfoButton(screen: RealmsShellScreen) {
    // remember(screen) keeps the same function reference across recompositions until the screen
    // changes, so TextButton gets a stable onClick. "More info" and "Learn more" both open the
    // availability details.
    TextButton(text = "More info", style = ControlStyle.Primary, size = ControlSize.Large, onClick = remember(screen) {
        screen::openAvailabilityDetails
    })
}

@Composable
private fun unavailableLearnMoreButton(screen: RealmsShellScreen) {
    TextButton(text = "Learn more", style = ControlStyle.Primary, size = ControlSize.Large, onClick = remember(screen) {
        screen::openAvailabilityDetails
    })
}

@Composable
private fun unavailableRetryButton(screen: RealmsShellScreen) {
    // Retry through the screen's refresh, with the reference remembered per screen like the
    // buttons above.
    TextButton(
        text = "Try again",
        icon = "refresh",
        style = ControlStyle.Primary,
        size = ControlSize.Large,
        onClick = remember(screen) {
            screen::refresh
        },
    )
}

@Composable
private fun realmListRetryButton(screen: RealmsShellScreen) {
    TextButton(
        text = "Try again",
        icon = "refresh",
        style = ControlStyle.Primary,
        size = ControlSize.Large,
        onClick = remember(screen) {
            screen::refresh
        },
    )
}

@Composable
private fun realmListBuyButton(screen: RealmsShellScreen) {
    // Wrapper that reuses the toolbar's buy button, with the same trial-dependent label.
    BuyButton(screen)
}

@Composable
private fun realmListGrid(screen: RealmsShellScreen, servers: List<class_4877>) {
    // Wrapper around RealmGrid.
    RealmGrid(screen, servers)
}

// Lays out realm cards in rows, with as many columns as fit the available width.
@Composable
private fun BoxWithConstraintsScope.realmGridContent(screen: RealmsShellScreen, servers: List<class_4877>) {
    // With n cards of width w and n - 1 gaps of width g, the row fits when n(w + g) - g <=
    // maxWidth, so n = (maxWidth + g) / (w + g), rounded down and never below one. With 900dp and
    // a 12dp gap: (900 + 12) / (280 + 12) = 3.12, so three columns.
    val gap = PageGrid.gap
    val columns = maxOf(1, ((maxWidth + gap) / (CardMinWidth + gap)).toInt())
    Column(verticalArrangement = Arrangement.spacedBy(gap)) {
        // chunked splits the servers into rows of at most `columns` cards, and only the last row
        // can be shorter.
        servers.chunked(columns).forEach { rowServers ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(gap),
                verticalAlignment = Alignment.Top
            ) {
                rowServers.forEach {
                    // Keying by field_22599 keeps each card's remembered state, such as hover,
                    // with its realm when the list reorders.
                    key(it.field_22599) { RealmCard(screen, it, modifier = Modifier.weight(1f)) }
                }
                // Pad a short last row so its cards keep the same width as the rows above.
                repeat(columns - rowServers.size) { Spacer(modifier = Modifier.weight(1f)) }
            }
        }
    }
}
