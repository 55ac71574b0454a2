/*
 * Builds the Compose main menu shown on a Minecraft screen. MainMenu remembers the root size, a
 * glass registry and whether the accounts dialog is open, provides the first two as composition
 * locals, and hands layout to MenuContent. MenuContent derives a scale from the window's dp size
 * and the GUI scale, lays the menu out in inner-sized dp, and provides a scaled density. Inside
 * that frame, boxContentLayer places a fixed 1240×720 centred frame for the logo and main buttons,
 * two swappable side columns, the window controls, the mod buttons and the footer. Config flags
 * and privacy consent decide which parts are composed. The quickplay list and the notification
 * panel each keep their own remembered open state.
 */
package org.melmevik.polyplus.client.gui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.toSize
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.Screen
import org.melmevik.oneconfig.api.ui.v1.components.Icon
import org.melmevik.oneconfig.api.ui.v1.components.NotificationsCenterPanel
import org.melmevik.polyplus.client.gui.lobbyshell.LocalGlassRegistry
import org.melmevik.polyplus.client.gui.lobbyshell.LocalRootSize
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.size
import net.minecraft.client.multiplayer.ServerData
import org.melmevik.oneconfig.api.ui.v1.a11y.Motion
import org.melmevik.oneconfig.api.ui.v1.components.TooltipPlacement
import org.melmevik.polyplus.client.PolyPlusMainMenuConfig
import org.melmevik.polyplus.privacy.PrivacyConsent
import org.melmevik.polyplus.client.utils.ClientPlatform
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.text.style.TextOverflow
import org.melmevik.polyplus.client.featured.FeaturedServers
import org.melmevik.polyplus.client.featured.MainMenuFeaturedServer
import androidx.compose.foundation.Image
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.animation.animateColorAsState
import org.melmevik.oneconfig.api.ui.v1.components.rememberHoverState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import org.melmevik.oneconfig.api.ui.v1.components.ButtonDefaults
import org.melmevik.oneconfig.api.ui.v1.components.IconButton
import org.melmevik.oneconfig.api.ui.v1.components.IconButtonStyle
import org.melmevik.polyplus.client.gui.lobbyshell.sceneBlur
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import kotlin.math.min
import org.melmevik.oneconfig.api.ui.v1.components.EscapeCloses
import org.melmevik.oneconfig.api.ui.v1.components.Placement
import org.melmevik.oneconfig.api.ui.v1.components.rememberAnchoredPosition
import org.melmevik.polyplus.client.featured.FeaturedServersSnapshot
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.requiredSize
import kotlin.ranges.coerceAtLeast
import androidx.compose.animation.AnimatedVisibilityScope
import org.melmevik.polyplus.client.PolyPlusRecentServers
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Shape
import org.melmevik.oneconfig.api.ui.v1.components.PlayerHead
import java.util.UUID
import androidx.compose.ui.platform.LocalDensity

/**
 * Width of the design frame in dp. boxContentLayer sizes the centred frame with it, and
 * mainMenuWidthDp and MenuContent use the same 1240 value.
 */
private const val BASE_WIDTH = 1240f

private const val QUICKPLAY_MAX = 3

private const val QUIT_COOLDOWN_MILLIS = 500L

private const val WORDMARK_SHADOW_ALPHA = 0.2f

private const val FOOTER_MUTED_ALPHA = 0.7f

/**
 * Height of the design frame in dp, paired with BASE_WIDTH. boxContentLayer also uses it to find
 * where the side columns start.
 */
private const val BASE_HEIGHT = 720f

private const val FULL_SIDE_COLUMN_HEIGHT = 446f

/**
 * Gap in dp between the frame's bottom edge and the bottom of the centre column. Added to the
 * frame's top offset, it also gives the top of the side columns.
 */
private const val COLUMN_INSET = 137f

/**
 * Reads the game window's integer GUI scale at the moment of the call. Nothing here caches the
 * value.
 */
fun mcGuiScale(): Int = Minecraft.getInstance().window.guiScale

/**
 * Root of the menu. accountsOpen, glass and rootSize are remembered here, so they survive child
 * recompositions and reset only when MainMenu leaves composition. rootSize is written by
 * onSizeChanged after layout, so the first composition still sees Size.Zero in LocalRootSize.
 */
@Composable
internal fun MainMenu(
    screen: Screen,
    guiScale: Int,
    actions: MenuActions,
    quickplay: List<QuickplayEntry>?,
    pingTick: Int,
) {
    var accountsOpen by remember { mutableStateOf(false) }
    val glass = remember { MenuGlass() }
    var rootSize by remember { mutableStateOf(Size.Zero) }
    Box(
        Modifier.fillMaxSize()
            .onSizeChanged { rootSize = it.toSize() }
            .trackScreenFocus()
            .wrapTabFocus()
    ) {
        // The panorama paints its own backdrop; otherwise draw the glass one.
        if (!MenuPanorama.panoramaBackdrop()) {
            MenuBackdrop(Modifier.fillMaxSize(), glass)
        }
        // Only MenuContent sits under these locals. MenuBackdrop gets the same glass instance as a
        // plain argument.
        CompositionLocalProvider(
            LocalGlassRegistry provides glass,
            LocalRootSize provides rootSize,
        ) {
            // accountsOpen is read here and written back only through onAccountsOpenChange. The
            // subtree below gets a value and a callback, not the state object.
            MenuContent(
                screen = screen,
                guiScale = guiScale,
                actions = actions,
                quickplay = quickplay,
                pingTick = pingTick,
                accountsOpen = accountsOpen,
                onAccountsOpenChange = { accountsOpen = it },
            )
        }
    }
}

/**
 * Shorthand that takes color before modifier and forwards to the library Icon with null as its
 * second argument. Calls in this file with a Color in second position, or with the named path,
 * color and modifier, resolve to this overload.
 */
@Composable
private fun Icon(path: String, color: Color, modifier: Modifier) {
    Icon(path, null, modifier, color)
}

/**
 * Fixed 440dp column holding the logo, the wordmark and then the main action buttons. Realms
 * appears only when actions.realms is non-null, and the button list closes up without it. Settings
 * and Mods split the last row by weight, so each is (440 − 15) / 2 = 212.5dp wide.
 */
@Composable
private fun CenterColumn(modifier: Modifier, actions: MenuActions) {
    Column(
        modifier = modifier.width(440.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        MainLogo()

        Spacer(Modifier.height(16.dp))

        // Drop shadow behind title: an offset, faded copy of the same text.
        Box(contentAlignment = Alignment.Center) {
            // This copy is composed first, so the Box paints the next Text over it. Both texts
            // must keep the same style and alignment, or the 3dp shadow stops lining up with the
            // wordmark.
            Text(
                text = "GALA CLIENT",
                color = OneConfigTheme.current.onMediaShadow.copy(alpha = 0.20f),
                style = OneConfigTheme.current.typography.body.copy(
                    fontSize = 42.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = Outfit,
                    letterSpacing = 2.5.sp,
                ),
                textAlign = TextAlign.Center,
                modifier = Modifier.offset(y = 3.dp),
            )
            Text(
                text = "GALA CLIENT",
                color = OneConfigTheme.current.onMedia,
                style = OneConfigTheme.current.typography.body.copy(
                    fontSize = 42.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = Outfit,
                    letterSpacing = 2.5.sp,
                ),
                textAlign = TextAlign.Center,
            )
        }

        Spacer(Modifier.height(48.dp))

        // Button container.
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            PillButton("Singleplayer", "assets/polyplus/mainmenu/user-01.svg", Modifier.fillMaxWidth(), actions.singleplayer)
            PillButton("Multiplayer", "assets/polyplus/mainmenu/users-01.svg",      Modifier.fillMaxWidth(), actions.multiplayer)
            actions.realms?.let { PillButton("Realms", "assets/polyplus/mainmenu/globe-01.svg", Modifier.fillMaxWidth(), it) }

            Row(
                horizontalArrangement = Arrangement.spacedBy(15.dp),
                verticalAlignment = Alignment.Top,
            ) {
                PillButton("Settings", "assets/polyplus/mainmenu/settings-02.svg", Modifier.weight(1f), actions.settings)
                PillButton("Mods", "settings", Modifier.weight(1f), actions.mods)
            }
        }
    }
}

/**
 * Uses the same shadow recipe as the wordmark: onMediaShadow at 0.20 alpha, moved 3dp down. Both
 * icons are 96dp inside a 96dp centred box.
 */
@Composable
private fun MainLogo() {
	// Shadow copy drawn slightly lower, then the logo on top
	Box(Modifier.size(96.dp), contentAlignment = Alignment.Center) {
		Icon(
			"assets/polyplus/mainmenu/logo.svg",
			OneConfigTheme.current.onMediaShadow.copy(alpha = 0.20f),
			Modifier.size(96.dp).offset(y = 3.dp),
		)
		Icon("assets/polyplus/mainmenu/logo.svg", OneConfigTheme.current.onMedia, Modifier.size(96.dp))
	}
}

/**
 * Quickplay header that toggles an animated list of recent servers and worlds. expanded starts
 * true and is remembered only while LeftColumn is composed. If the config hides quickplay and then
 * shows it again, the list comes back expanded.
 */
@Composable
private fun LeftColumn(
	modifier: Modifier,
	entries: List<QuickplayEntry>?,
	pingTick: Int,
	actions: MenuActions,
) {
	var expanded by remember { mutableStateOf(true) }

	Column(modifier.width(300.dp), Arrangement.Top, Alignment.Start) {
		DropdownPill(
			"Quickplay",
			"assets/polyplus/mainmenu/log-in-04.svg",
			expanded,
			onClick = { expanded = !expanded },
		)
		// Collapsing shrinks and fades the list. Once the exit animation finishes,
		// AnimatedVisibility drops RecentEntries from composition, and its favicons and click
		// lambdas go with it.
		AnimatedVisibility(
			visible = expanded,
			enter = Motion.enter(expandVertically() + fadeIn()),
			exit = Motion.exit(shrinkVertically() + fadeOut()),
		) {
			RecentEntries(entries, actions)
		}
	}
}

/** Server subtitle: player count when available, else the server address. */
private fun serverStatusText(server: ServerData): String =
	server.players?.let { "${"%,d".format(it.online())} players online" } ?: server.ip

/**
 * The stack runs player preview, account pill, host world, social, then wardrobe. Host world and
 * social need their hide flag off and PrivacyConsent.allowsOnlineServices() to return true. The
 * account pill and wardrobe need only their flag.
 */
@Composable
private fun RightColumn(modifier: Modifier, screen: Screen, onAccounts: () -> Unit) {
    Column(
        modifier = modifier.width(300.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        MenuPlayerPreview(modifier = Modifier.fillMaxWidth())
        if (!PolyPlusMainMenuConfig.hideMainMenuAltManager) {
            AccountPill(name = playerName(), onClick = onAccounts)
        }
        if (!PolyPlusMainMenuConfig.hideMainMenuHostWorld && PrivacyConsent.allowsOnlineServices()) {
            HostWorldButton(screen = screen)
        }
        if (!PolyPlusMainMenuConfig.hideMainMenuSocial && PrivacyConsent.allowsOnlineServices()) {
            SocialPill(screen, Modifier.fillMaxWidth())
        }
        if (!PolyPlusMainMenuConfig.hideMainMenuCosmetics) {
            WardrobePill(Modifier.fillMaxWidth())
        }
    }
}

/**
 * When no integration buttons are available, the function returns before emitting the Row. The
 * bottom bar then takes no space at all.
 */
@Composable
private fun ModIntegrationBar(modifier: Modifier, screen: Screen) {
    val buttons = ModIntegrationButtons.available()
    if (buttons.isEmpty()) return
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each click lambda is remembered under the key pair (button, screen). The same instance
        // is passed on each recomposition until either key changes.
        buttons.forEach { button ->
            MenuIconButton(
                icon = button.icon,
                label = button.tooltip,
                tooltipPlacement = TooltipPlacement.AboveCenter,
                onClick = remember(button, screen) { { button.onClick(screen) } },
            )
        }
    }
}

/**
 * Buttons run in this order: lobby, vanilla menu, theme toggle, notifications, fullscreen, quit.
 * Fullscreen is skipped when ClientPlatform.isMac() is true. Quit is marked danger, so its icon
 * takes the danger colour on hover.
 */
@Composable
private fun WindowControls(modifier: Modifier, actions: MenuActions) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        MenuIconButton(
            icon = "assets/polyplus/mainmenu/logo.svg",
            label = "Switch to the lobby",
            onClick = MainMenuReplacement::switchToLobby,
        )
        MenuIconButton(
            icon = "assets/polyplus/mainmenu/minecraft-block.svg",
            label = "Switch to vanilla main menu",
            onClick = MainMenuReplacement::switchToVanilla,
        )
        ThemeToggleButton()
        NotificationBell()
        if (!ClientPlatform.isMac()) {
            MenuIconButton(
                icon = "maximise",
                label = "Toggle fullscreen",
                onClick = actions.fullscreen,
            )
        }
        MenuIconButton(
            icon = "assets/polyplus/mainmenu/x-close.svg",
            label = "Quit game",
            danger = true,
            onClick = actions.quit,
        )
    }
}

/**
 * When themeToggle() returns null, no button is composed and the row's spacing closes up around
 * the gap.
 */
@Composable
private fun ThemeToggleButton() {
    val toggle = themeToggle() ?: return
    MenuIconButton(
        icon = toggle.icon,
        label = toggle.label,
        onClick = toggle.toggle,
    )
}

/**
 * Sponsored card for the featured server currently chosen by MainMenuFeaturedServer. It recomposes
 * whenever FeaturedServers.state changes, and pings its one server. The thumbnail falls back from
 * remote art, to favicon, to a bundled image. The call-to-action connects with that same
 * ServerData.
 */
@Composable
private fun FeaturedServerCard(
    modifier: Modifier,
    pingTick: Int,
    actions: MenuActions,
) {
    val featuredList by FeaturedServers.state.collectAsState()
    // The card emits nothing when there is no current server or the server has no featured
    // campaign. In that case the enclosing column adds no gap for it.
    val server = MainMenuFeaturedServer.current(featuredList) ?: return
    val campaign = server.featured ?: return
    // The ServerData is rebuilt only when the server's id or address changes. That keeps the
    // LaunchedEffect key below stable across ordinary recompositions.
    val entry = remember(server.id, server.address) { MainMenuFeaturedServer.serverData(server) }
    // start receives this effect's coroutine scope. Compose cancels that scope when entry changes
    // or the card leaves composition, and starts a new effect for a new entry.
    LaunchedEffect(entry) { MainMenuServerPings.start(this, listOf(entry)) }
    // Prefer the campaign artwork, then the catalog icon, before falling back to the server favicon
    val remote = rememberRemoteImage(campaign.imageUrl ?: FeaturedServers.iconUrl(server.id))
    val favicon = rememberFavicon(entry.iconBytes)
    Column(
        modifier = modifier
            .width(300.dp)
            .menuFrost(OneConfigTheme.current.modCardShape, MenuCardRadius, OneConfigTheme.current.modCardBackground, false)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                "SPONSORED",
                color = socialTextSecondary,
                style = OneConfigTheme.current.typography.caption.copy(
                    fontWeight = FontWeight.Medium,
                    letterSpacing = 0.8.sp,
                ),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
            )
            Spacer(Modifier.weight(1f))
            // The Dismiss button is shown only when isDismissible returns true. The weighted
            // Spacer keeps it pinned to the right of the label either way.
            if (MainMenuFeaturedServer.isDismissible(server)) {
                DismissButton { MainMenuFeaturedServer.dismiss(server) }
            }
        }
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // remote wins when it has loaded. Otherwise the server favicon is used, and when both
            // are null CardThumbnail draws the bundled server.png.
            CardThumbnail(remote ?: favicon)
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(
                    text = campaign.title,
                    style = OneConfigTheme.current.typography.body.copy(fontSize = 16.sp),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                )
                Text(
                    text = campaign.description,
                    color = socialTextSecondary,
                    style = OneConfigTheme.current.typography.label.copy(fontWeight = FontWeight.Normal),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // Connects with the same ServerData the effect above pings, not with a fresh copy built
        // from the campaign.
        CallToActionButton(campaign.ctaLabel) { actions.connect(entry) }
    }
}

/**
 * Draws a 42dp thumbnail clipped to 6dp corners. A bitmap is cropped with medium filtering, while
 * null goes to the bundled server.png through RasterImage at the same size and clip.
 */
@Composable
private fun CardThumbnail(image: ImageBitmap?) {
    val modifier = Modifier
        .size(42.dp)
        .clip(OneConfigTheme.shape(6.dp))
    if (image != null) {
        Image(
            bitmap = image,
            contentDescription = null,
            modifier = modifier,
            contentScale = ContentScale.Crop,
            filterQuality = FilterQuality.Medium,
        )
    } else {
        RasterImage(
            path = "assets/polyplus/mainmenu/server.png",
            modifier = modifier,
            contentScale = ContentScale.Crop,
        )
    }
}

/**
 * Compact ghost text button with a 12dp close icon, set in caption type so it fits the small
 * header row.
 */
@Composable
private fun DismissButton(onClick: () -> Unit) {
    TextButton(
        text = "Dismiss",
        onClick = onClick,
        style = ControlStyle.Ghost,
        size = ControlSize.Compact,
        icon = {
            RasterImage(
                path = "assets/polyplus/mainmenu/close.png",
                modifier = Modifier.size(12.dp),
            )
        },
        typography = OneConfigTheme.current.typography.caption,
    )
}

/**
 * Full-width primary button with a fixed 34dp height. The label comes straight from the campaign.
 */
@Composable
private fun CallToActionButton(label: String, onClick: () -> Unit) {
    TextButton(
        text = label,
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(34.dp),
        style = ControlStyle.Primary,
        fillWidth = true,
    )
}

/**
 * Shared frame for the account and dropdown pills: full width, frosted, secondary style,
 * extra-large size, 6dp rounding, centred content and no uppercasing. The caller owns
 * interactionSource, so its own hover state can tint the leading and trailing slots.
 */
@Composable
private fun EdgePinnedPill(
    label: String,
    onClick: () -> Unit,
    interactionSource: MutableInteractionSource,
    contentDescription: String? = null,
    leading: @Composable () -> Unit,
    trailing: @Composable () -> Unit,
) {
    TextButton(
        text = label,
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().menuButtonFrost(),
        style = ControlStyle.Secondary,
        size = ControlSize.ExtraLarge,
        leading = leading,
        trailing = trailing,
        interactionSource = interactionSource,
        contentDescription = contentDescription,
        textStyle = MenuButtonLabel,
        uppercase = false,
        rounding = 6.dp,
        centerContent = true,
    )
}

// Clickable row with a server icon, a title, a subtitle and a chevron.
@Composable
private fun ServerRow(
    title: String,
    subtitle: String,
    favicon: ImageBitmap?,
    fallbackPng: String,
    onClick: () -> Unit = {},
) {
    // The chevron's colour animates between socialTextPrimary on hover and menuMutedIcon
    // otherwise, driven by the row's own hover state.
    val hover = rememberHoverState()
    val chevronColor by animateColorAsState(
        if (hover.hovered) socialTextPrimary else menuMutedIcon,
        animationSpec = menuFade(),
    )

    // The row is fixed at 64dp. menuListRow gets the title and subtitle joined with a comma, for
    // example "Lobby, 1,204 players online".
    Row(
        modifier = Modifier.fillMaxWidth()
            .height(64.dp)
            .menuListRow(
                OneConfigTheme.current.buttonShape,
                OneConfigTheme.current.modCardBackground,
                "$title, $subtitle",
                hover.interactionSource,
                hover.hovered,
                onClick,
            )
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        val iconModifier = Modifier.size(42.dp).clip(OneConfigTheme.shape(6.dp))
        // A decoded favicon is cropped into the 42dp slot. With none, the caller's fallbackPng is
        // drawn with the same size and clip.
        if (favicon != null) {
            Image(
                bitmap = favicon,
                contentDescription = null,
                modifier = iconModifier,
                contentScale = ContentScale.Crop,
            )
        } else {
            RasterImage(fallbackPng, iconModifier, ContentScale.Crop)
        }
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                text = title,
                style = OneConfigTheme.current.typography.body.copy(fontSize = 16.sp),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
            )
            Text(
                text = subtitle,
                color = socialTextSecondary,
                style = OneConfigTheme.current.typography.label.copy(fontWeight = FontWeight.Normal),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
            )
        }
        Icon(
            path = "assets/polyplus/mainmenu/chevron-right.svg",
            color = chevronColor,
            modifier = Modifier.size(20.dp),
        )
    }
}

/**
 * Pill showing the signed-in name, the player's head and a down chevron. runCatching turns any
 * failure reading the profile id into null, and AccountPillHead then shows the bundled avatar
 * instead.
 */
@Composable
private fun AccountPill(name: String, onClick: () -> Unit) {
    // Profile id of the signed-in user, or null when it can't be read.
    val localId = runCatching { Minecraft.getInstance().user.profileId }.getOrNull()
    val headShape = OneConfigTheme.current.checkBoxShape
    val hover = rememberHoverState()
    val ink = ButtonDefaults.contentColor(ControlStyle.Secondary)
    // The chevron tint animates to the secondary button ink on hover and back to menuMutedIcon
    // otherwise.
    val chevronTint by animateColorAsState(
        if (hover.hovered) ink else menuMutedIcon,
        menuFade(),
    )
    EdgePinnedPill(
        label = name,
        onClick = onClick,
        interactionSource = hover.interactionSource,
        contentDescription = "Accounts, $name",
        leading = {
            AccountPillHead(localId, headShape)
        },
        trailing = { Icon("keyboard_arrow_down", chevronTint, Modifier) },
    )
}

/**
 * Builds the account actions and shows the switcher. Closing goes through onClose, which
 * MenuContent maps to onAccountsOpenChange(false).
 */
@Composable
private fun AccountsDialog(onClose: () -> Unit) {
    val actions = rememberAccountActions()
    AccountSwitcherContent(actions, onClose)
}

/**
 * Framed, extra-large icon button used for every window control and mod button. It keeps its own
 * interaction source to know when it is hovered. tooltip defaults to the label, and passing null
 * leaves the button without one.
 */
@Composable
private fun MenuIconButton(
    icon: String,
    label: String,
    modifier: Modifier = Modifier,
    danger: Boolean = false,
    tooltip: String? = label,
    tooltipPlacement: TooltipPlacement = TooltipPlacement.BelowEnd,
    onClick: () -> Unit = {},
) {
    val theme = OneConfigTheme.current
    val iconInteractionSource = remember { MutableInteractionSource() }
    val iconHovered by iconInteractionSource.collectIsHoveredAsState()
    // Only a danger button that is hovered turns socialDangerText. Other buttons ignore dangerTint
    // and use the tint that IconButton hands to the content lambda.
    val dangerTint by animateColorAsState(
        if (danger && iconHovered) socialDangerText else theme.textColor,
        menuFade(),
    )
    IconButton(
        contentDescription = label,
        tooltip = tooltip,
        tooltipPlacement = tooltipPlacement,
        interactionSource = iconInteractionSource,
        style = IconButtonStyle.Framed,
        size = ControlSize.ExtraLarge,
        onClick = onClick,
        modifier = modifier.sceneBlur(theme.buttonShape),
        shape = theme.buttonShape,
        tint = theme.textColor,
        blur = false,
    ) { tint ->
        Icon(icon, if (danger) dangerTint else tint, Modifier.size(18.dp))
    }
}

/**
 * Bell button that toggles a notifications popup. The open flag is remembered per bell, and three
 * paths set it back to false: the button itself, Escape, and the popup's dismiss request.
 */
@Composable
private fun NotificationBell() {
    val expanded = remember { mutableStateOf(false) }

    Box(contentAlignment = Alignment.TopStart) {
        // While the panel is open the tooltip is null, so no tooltip shows next to the popup.
        MenuIconButton(
            icon = "assets/polyplus/mainmenu/bell-01.svg",
            label = "Notifications",
            tooltip = if (notificationBellExpanded(expanded)) null else "Notifications",
            onClick = {
                setNotificationBellExpanded(expanded, !notificationBellExpanded(expanded))
            },
        )

        if (notificationBellExpanded(expanded)) {
            // EscapeCloses is composed only while the panel is open, so Escape affects the bell
            // only in that state.
            EscapeCloses(onEscape = { setNotificationBellExpanded(expanded, false) })

            val popupPositionProvider = rememberAnchoredPosition(
                placement = Placement.BelowEnd,
                offset = 12.dp,
            )
            // The popup sits below and end-aligned to the bell, 12dp away. focusable = true lets
            // it take key input, and any dismiss request closes it through the shared flag.
            Popup(
                popupPositionProvider = popupPositionProvider,
                onDismissRequest = { setNotificationBellExpanded(expanded, false) },
                properties = PopupProperties(focusable = true),
            ) {
                NotificationsCenterPanel()
            }
        }
    }
}

/**
 * This group of helpers only reads or writes the value of the state object passed in. None of them
 * keeps state of its own.
 */
private fun mainMenuAccountsOpen(accountsOpen: MutableState<Boolean>): Boolean = accountsOpen.value

private fun setMainMenuAccountsOpen(accountsOpen: MutableState<Boolean>, value: Boolean) {
    accountsOpen.value = value
}

private fun mainMenuRootSize(rootSize: MutableState<Size>): Size = rootSize.value

private fun setMainMenuRootSize(rootSize: MutableState<Size>, value: Size) {
    rootSize.value = value
}

/**
 * Converts the pixel IntSize to a float Size, for example 1920×1080 to Size(1920f, 1080f).
 */
private fun onMainMenuSizeChanged(rootSize: MutableState<Size>, size: IntSize) {
    setMainMenuRootSize(rootSize, Size(size.width.toFloat(), size.height.toFloat()))
}

// Shrinks a design offset by the scale, or centres it in the space beyond a 1240 wide layout; never negative.
private fun mainMenuWidthDp(dp: Float, safeScale: Float, innerWidth: Float): Dp {
    // Takes whichever of two positions lies nearer the edge: the design offset placed inside the
    // centred 1240 frame, or dp / safeScale. Example: dp 50, safeScale 0.8, innerWidth 1600 gives
    // min(62.5, 50 + 180) = 62.5. With safeScale 2 and innerWidth 1000 it gives min(25, −70),
    // which is clamped to 0.
    return min(dp / safeScale, dp + (innerWidth - 1240.0f) / 2.0f).coerceAtLeast(0.0f).dp
}

// Same as mainMenuWidthDp, against a 720 high layout.
private fun mainMenuHeightDp(dp: Float, safeScale: Float, innerHeight: Float): Dp {
    // Example: dp 16, safeScale 1.25, innerHeight 864 gives min(12.8, 16 + 72) = 12.8. With
    // safeScale 0.9 and innerHeight 600 it gives min(17.8, −44), which is clamped to 0.
    return min(dp / safeScale, dp + (innerHeight - 720.0f) / 2.0f).coerceAtLeast(0.0f).dp
}

private fun leftColumnExpanded(expanded: MutableState<Boolean>): Boolean = expanded.value

private fun setLeftColumnExpanded(expanded: MutableState<Boolean>, value: Boolean) {
    expanded.value = value
}

private fun featuredServerCardSnapshot(snapshot: State<FeaturedServersSnapshot>): FeaturedServersSnapshot =
    snapshot.value

private fun dropdownPillChevronAngle(chevronAngle: State<Float>): Float = chevronAngle.value

private fun dropdownPillChevronTint(chevronTint: State<Color>): Color = chevronTint.value

private fun serverRowChevronTint(chevronTint: State<Color>): Color = chevronTint.value

private fun accountPillChevronTint(chevronTint: State<Color>): Color = chevronTint.value

private fun menuIconButtonHovered(hovered: State<Boolean>): Boolean = hovered.value

private fun menuIconButtonDangerTint(dangerTint: State<Color>): Color = dangerTint.value

private fun notificationBellExpanded(expanded: MutableState<Boolean>): Boolean = expanded.value

private fun setNotificationBellExpanded(expanded: MutableState<Boolean>, value: Boolean) {
    expanded.value = value
}

// Recent servers and worlds of the left column; an empty list shows a placeholder row that opens singleplayer.
@Composable
private fun AnimatedVisibilityScope.RecentEntries(entries: List<QuickplayEntry>?, actions: MenuActions) {
    Column {
        // A null list shows nothing at all. Only an empty, non-null list gets the placeholder row,
        // and clicking it calls actions.singleplayer.
        if (entries?.isEmpty() == true) {
            Spacer(Modifier.height(12.dp))
            ServerRow(
                "Nothing played yet",
                "Recents show up here",
                null,
                "assets/polyplus/mainmenu/server.png",
                actions.singleplayer,
            )
        }
        // Every entry, like the placeholder, is preceded by a 12dp spacer, so the first row also
        // sits 12dp below the header.
        entries?.forEach { entry ->
            Spacer(Modifier.height(12.dp))
            // Server rows use the list label and the status text, and fall back to hypixel.png
            // when the address contains "hypixel" in any case, such as "mc.Hypixel.net". World
            // rows use "Singleplayer" plus the game mode's short name, joined with a middle dot.
            when (entry) {
                is QuickplayEntry.Server -> ServerRow(
                    PolyPlusRecentServers.listLabel(entry.data.name, entry.data.ip),
                    serverStatusText(entry.data),
                    rememberFavicon(entry.data.iconBytes),
                    // Hypixel addresses get their own fallback icon
                    "assets/polyplus/mainmenu/" + if (entry.data.ip.contains("hypixel", ignoreCase = true)) "hypixel.png" else "server.png",
                    remember(actions, entry) { { actions.connect(entry.data) } },
                )
                is QuickplayEntry.World -> ServerRow(
                    entry.world.name,
                    "Singleplayer \u00b7 " + entry.world.gameMode.shortDisplayName.string,
                    rememberFavicon(entry.world.iconBytes),
                    "assets/polyplus/mainmenu/server.png",
                    remember(actions, entry) { { actions.openWorld(entry.world.id) } },
                )
            }
        }
    }
}

// Leading icon slot of the dropdown pill.
@Composable
private fun DropdownPillIcon(leadingIcon: String, ink: Color) {
    Icon(leadingIcon, ink, Modifier.size(18.dp))
}

/**
 * The State objects are read here rather than in DropdownPill. Each animation frame then
 * recomposes only this icon.
 */
@Composable
private fun DropdownPillChevron(chevronTint: State<Color>, chevronAngle: State<Float>) {
    Icon("assets/polyplus/mainmenu/chevron-up.svg", chevronTint.value, Modifier.size(16.dp).rotate(chevronAngle.value))
}

/**
 * Shows the live player head when the profile id is known. Otherwise it shows a bundled avatar at
 * the same 28dp size, clipped to the same shape.
 */
@Composable
private fun AccountPillHead(localId: UUID?, headShape: Shape) {
    if (localId != null) {
        PlayerHead(player = localId, size = 28.dp, shape = headShape)
    } else {
        RasterImage(
            path = "assets/polyplus/mainmenu/avatar.png",
            modifier = Modifier.size(28.dp).clip(headShape),
            contentScale = ContentScale.Crop,
        )
    }
}

@Composable
private fun AccountPillChevron(chevronTint: State<Color>) {
    // Fixed 180° turn: the up-chevron always points down here.
    Icon("assets/polyplus/mainmenu/chevron-up.svg", chevronTint.value, Modifier.size(16.dp).rotate(180f))
}

// ========================================================================= //
//  QuickPlay entry type index
// ========================================================================= //

// -1 for null, 0 for a server, 1 for a world, 2 for any other entry.
private fun QuickplayEntry?.typeIndex(): Int = when (this) {
    null -> -1
    is QuickplayEntry.Server -> 0
    is QuickplayEntry.World  -> 1
    else -> 2
}

/**
 * The footer band - logo and platform label bottom-left, copyright bottom-right.
 */
@Composable
private fun Footer(modifier: Modifier, screen: Screen, edgeX: (Float) -> Dp, edgeY: (Float) -> Dp) {
    Box(modifier) {
        Row(
            modifier = Modifier.align(Alignment.BottomStart).padding(start = edgeX(24f), bottom = edgeY(18f)),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon("assets/polyplus/mainmenu/footer-logo.svg", OneConfigTheme.current.onMedia, Modifier.size(25.dp))
            FooterBrandText("${platformLabel()}   Gala V2", primary = OneConfigTheme.current.onMedia.copy(alpha = 0.7f))
        }
        CopyrightText(
            screen,
            fontSize = 13.sp,
            color = OneConfigTheme.current.onMedia.copy(alpha = 0.7f),
            textAlign = TextAlign.Center,
            modifier = Modifier.align(Alignment.BottomEnd).padding(end = edgeX(24f), bottom = edgeY(18f)),
        )
    }
}

/**
 * Quickplay header pill. Its chevron angle and tint are passed down as State objects rather than
 * values.
 */
@Composable
private fun DropdownPill(
    label: String,
    leadingIcon: String,
    expanded: Boolean,
    onClick: () -> Unit,
) {
    // Expanded maps to 180° and collapsed to 0°. The up-chevron therefore points down while the
    // list is open, which includes the initial state.
    val chevronAngle = Motion.animateFloatAsState(if (expanded) 180f else 0f, label = "chevron")
    val hover = rememberHoverState()
    val ink = ButtonDefaults.contentColor(ControlStyle.Secondary)
    val chevronTint = androidx.compose.animation.animateColorAsState(
        if (hover.hovered) ink else menuMutedIcon,
        menuFade(),
    )
    EdgePinnedPill(
        label,
        onClick,
        hover.interactionSource,
        leading = { DropdownPillIcon(leadingIcon, ink) },
        trailing = { DropdownPillChevron(chevronTint, chevronAngle) },
    )
}

// Scaled layout of the main menu: the box measures its constraints, derives a safe scale
// and inner size, and places the content and the accounts dialog.
@Composable
private fun MenuContent(
    guiScale: Int,
    screen: Screen,
    actions: MenuActions,
    pingTick: Int,
    quickplay: List<QuickplayEntry>?,
    accountsOpen: Boolean,
    onAccountsOpenChange: (Boolean) -> Unit,
) {
    // Measures its constraints and derives a scale from the window size and GUI scale. It provides
    // a scaled density and lays the layers out in inner-sized dp, with the accounts dialog
    // composed outside that scaled box.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Fit the 1240x720 design into the available space.
        val wScaleFactor = maxWidth.value / 1240f
        val hScaleFactor = maxHeight.value / 720f
        // containFit is the smaller of the two ratios. A 1240×900 dp window gives min(1.0, 1.25) =
        // 1.0, so width sets the fit.
        val containFit = minOf(wScaleFactor, hScaleFactor)
        // GUI scale 2 gives 2 / 2 × 0.88 = 0.88, and GUI scale 4 gives 1.76.
        val baseSize = guiScale / 2f * 0.88f
        val scale = MenuScale.scale(containFit, baseSize)

        // The menu lays out in fixed dp sized to this window, and visually scales via a
        // lowered Density. Translate design positions to INNER-sized dp (window ÷ safeScale)
        // so that, once scaled, the layout fills the window.
        val safeScale = usableScale(scale)
        // The inner size is the window divided by safeScale. With safeScale 0.88, a 1240dp wide
        // window gives innerW ≈ 1409.
        val innerW = maxWidth.value / safeScale
        val innerH = maxHeight.value / safeScale
        // The edge functions are recreated only when the scale or the inner size changes, so the
        // children receive stable lambdas in between.
        val edgeX: (Float) -> Dp = remember(safeScale, innerW) { { dp -> mainMenuWidthDp(dp, safeScale, innerW) } }
        val edgeY: (Float) -> Dp = remember(safeScale, innerH) { { dp -> mainMenuHeightDp(dp, safeScale, innerH) } }

        // User UI scale is applied through the Density.
        // Lay out at inner-sized dp, then scale visually via the lowered density.
        CompositionLocalProvider(LocalDensity provides scaledDensity(scale)) {
            // Only the content layer sees the scaled density. The dialog below keeps the density
            // from outside MenuContent.
            boxContentLayer(
                innerHeight = innerH,
                edgeX = edgeX,
                screen = screen,
                edgeY = edgeY,
                actions = actions,
                pingTick = pingTick,
                quickplay = quickplay,
                onAccountsOpenChange = onAccountsOpenChange,
            )
        }
    }

    // The dialog is composed after, and outside, BoxWithConstraints. It is therefore not under the
    // scaled density, and it draws above the whole menu.
    if (accountsOpen) {
        AccountsDialog(onClose = { onAccountsOpenChange(false) })
    }
}

/** The menu's layers in its scaled frame: the centre column, the side columns (swappable), the window controls, mod buttons and footer. */
@Composable
private fun boxContentLayer(
    innerHeight: Float,
    edgeX: (Float) -> Dp,
    screen: Screen,
    edgeY: (Float) -> Dp,
    actions: MenuActions,
    pingTick: Int,
    quickplay: List<QuickplayEntry>?,
    onAccountsOpenChange: (Boolean) -> Unit,
) {
    // Later children in this Box are drawn above earlier ones. The footer, composed last, fills
    // the Box on top of the other layers.
    Box(Modifier.fillMaxSize()) {
        // requiredSize ignores the incoming constraints, so the frame stays 1240×720 and centred.
        // When the inner size is smaller, it overflows equally on each side.
        Box(Modifier.align(Alignment.Center).requiredSize(BASE_WIDTH.dp, BASE_HEIGHT.dp)) {
            CenterColumn(Modifier.align(Alignment.BottomCenter).padding(bottom = COLUMN_INSET.dp), actions)
        }
        // The side columns start level with the top of the centred frame's columns.
        val sideTop = ((innerHeight - BASE_HEIGHT) / 2f + COLUMN_INSET).coerceAtLeast(0f).dp
        // sideTop = (innerHeight − 720) / 2 + 137, clamped at 0. For example, 900 gives 227dp, 600
        // gives 77dp, and 400 gives −23, which becomes 0. When swapped is true, the featured and
        // quickplay column and RightColumn trade their top corners.
        val swapped = PolyPlusMainMenuConfig.swapMainMenuSideColumns
        // Both side columns pad start and end by edgeX(50f). Whichever corner a column is aligned
        // to, its margin from that window edge is the same.
        Column(
            Modifier.align(if (swapped) Alignment.TopEnd else Alignment.TopStart).padding(start = edgeX(50f), top = sideTop, end = edgeX(50f)),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // A card or column that emits nothing gets no spacedBy gap. Quickplay then sits at the
            // top when there is no campaign.
            FeaturedServerCard(Modifier, pingTick, actions)
            if (!PolyPlusMainMenuConfig.hideMainMenuQuickplay) LeftColumn(Modifier, quickplay, pingTick, actions)
        }
        // The open-accounts callback is remembered under onAccountsOpenChange, so RightColumn
        // keeps one lambda until that callback changes.
        RightColumn(
            Modifier.align(if (swapped) Alignment.TopStart else Alignment.TopEnd).padding(start = edgeX(50f), top = sideTop, end = edgeX(50f)),
            screen,
            remember(onAccountsOpenChange) { { onAccountsOpenChange(true) } },
        )
        // Window controls sit in the top-end corner, inset by edgeX(16f) and edgeY(16f).
        WindowControls(Modifier.align(Alignment.TopEnd).padding(horizontal = edgeX(16f), vertical = edgeY(16f)), actions)
        // The mod bar is centred at the bottom with an edgeY(18f) gap. It also vanishes when
        // ModIntegrationBar finds no buttons.
        if (!PolyPlusMainMenuConfig.hideMainMenuModButtons) {
            ModIntegrationBar(Modifier.align(Alignment.BottomCenter).padding(bottom = edgeY(18f)), screen)
        }
        Footer(Modifier.fillMaxSize(), screen, edgeX, edgeY)
    }
}
