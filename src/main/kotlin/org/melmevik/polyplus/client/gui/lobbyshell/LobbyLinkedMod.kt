/*
 * Builds the lobby bottom bar's entry point into a linked mod: a button with the mod's logo and
 * name that toggles a dropdown of the sections LinkedModMenus reports, plus a composable that
 * shows the mod's start-up notices once the lobby overlay is fully visible. Both composables do
 * nothing when LinkedModMenus.entries is empty. The button keeps its open flag as remembered local
 * state: a click flips it, the dropdown's dismiss callback clears it, and picking an item passes
 * that entry to LinkedModMenus.open. Logo bytes are decoded once and drawn at a pixel-snapped
 * size, with a bundled icon used when decoding gives null.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import net.minecraft.client.gui.screens.Screen
import org.melmevik.compose.backend.asComposeImageBitmap
import org.melmevik.compose.render.PolyBitmap
import org.melmevik.oneconfig.api.ui.v1.components.DropdownMenu
import org.melmevik.oneconfig.api.ui.v1.components.MenuAction
import org.melmevik.oneconfig.api.ui.v1.components.MenuItemSize
import org.melmevik.oneconfig.api.ui.v1.components.Placement
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.oneConfigClickable
import org.melmevik.oneconfig.api.ui.v1.components.rememberHoverState
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.socialHoverBorder
import org.melmevik.polyplus.client.gui.socialTextPrimary
import org.melmevik.polyplus.client.lobby.LobbyScene
import org.melmevik.polyplus.compat.LinkedModMenus

/**
 * Delay between checks of the scene's fade and phase in LinkedModNotices.
 */
private const val NOTICE_POLL_MILLIS = 250L

/**
 * Menu width in dp, fixed because matchAnchorWidth is false, so the menu does not follow the
 * button's width.
 */
private const val MENU_WIDTH = 250

/**
 * Icon handed to LobbyIcon when the mod's logo bytes are missing or cannot be decoded.
 */
private const val FALLBACK_ICON = "link-external-01"

/** The logo's square footprint. */
private val LOGO_SIZE = 18.dp

/** Shown when the linked mod gives no display name. */
const val LINKED_MOD_CAPTION = "More from your mods"

/** The menu label for this section. */
val LinkedModMenus.Entry.label: String
    get() =
        when (this) {
            LinkedModMenus.Entry.Friends -> "Friends & invites"
            LinkedModMenus.Entry.Wardrobe -> "Emotes & outfits"
            LinkedModMenus.Entry.Screenshots -> "Screenshots"
            LinkedModMenus.Entry.Host -> "Invite to a world"
            LinkedModMenus.Entry.FriendsWorlds -> "Friends' worlds"
            LinkedModMenus.Entry.Accounts -> "Saved accounts"
            LinkedModMenus.Entry.Settings -> "Settings"
        }

/**
 * Full asset path of each section's menu icon; like label, this when has no else branch, so a new
 * Entry value will not compile until it is mapped in both places.
 */
val LinkedModMenus.Entry.icon: String
    get() =
        "assets/polyplus/mainmenu/" +
            when (this) {
                LinkedModMenus.Entry.Friends -> "users-01.svg"
                LinkedModMenus.Entry.Wardrobe -> "diamond-01.svg"
                LinkedModMenus.Entry.Screenshots -> "image-01.svg"
                LinkedModMenus.Entry.Host -> "user-plus-01.svg"
                LinkedModMenus.Entry.FriendsWorlds -> "globe-01.svg"
                LinkedModMenus.Entry.Accounts -> "log-in-04.svg"
                LinkedModMenus.Entry.Settings -> "settings-02.svg"
            }

/** Runs the one-off start-up prompts once the lobby has faded in. */
@Composable
fun LinkedModNotices(screen: Screen, waiting: Boolean) {
    // Keyed on waiting, so the effect restarts whenever waiting changes; only a run started while
    // waiting is false gets past the early return, and leaving composition cancels the polling
    // before any notice is shown.
    LaunchedEffect(waiting) {
        if (waiting || LinkedModMenus.entries.isEmpty()) return@LaunchedEffect
        // Wait until the overlay is fully shown (or the scene has failed) before prompting.
        while (LobbyScene.overlayAlpha < 1f && LobbyScene.phase != LobbyScene.Phase.FAILED) delay(NOTICE_POLL_MILLIS)
        // Called once per effect run, so if waiting turns true and then false again, this is
        // called again.
        LinkedModMenus.showStartupNotices(screen)
    }
}

/** The bottom bar's linked-mod button: the mod's logo and name, with a menu of what it can open. */
@Composable
fun LinkedModButton(modifier: Modifier) {
    val entries = LinkedModMenus.entries
    // With no entries the button is not composed at all, so the bar lays out without it.
    if (entries.isEmpty()) return

    // Survives recomposition but resets to closed whenever the button leaves composition.
    var open by remember { mutableStateOf(false) }
    // The popup is placed inside the button's box.
    val hover = rememberHoverState()
    // The border and the click area use the same 20.dp shape; the border stays 1.dp wide but turns
    // transparent when not hovered, so hovering does not change the layout, and a second click
    // closes the menu.
    val modifier1 =
        modifier.height(LobbyLayout.barHeight).panel()
            .border(1.dp, if (hover.hovered) socialHoverBorder else Color.Transparent, OneConfigTheme.shape(20.dp))
            .hoverable(hover.interactionSource)
            .oneConfigClickable(
                tooltip = LinkedModMenus.displayName ?: LINKED_MOD_CAPTION,
                onClick = { open = !open },
                shape = OneConfigTheme.shape(20.dp),
            )
    // The padding is added after clickable, so the padded edge still responds to clicks.
    Box(modifier = modifier1.padding(horizontal = 12.dp), contentAlignment = Alignment.CenterStart) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            LinkedModLogo()
            Text(
                LinkedModMenus.displayName ?: LINKED_MOD_CAPTION,
                style = OneConfigTheme.current.typography.body,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
            )
        }
        // LobbyUserTheme wraps only the dropdown, not the button's own logo and text.
        if (open) {
            LobbyUserTheme {
                LinkedModMenu(entries, onClose = { open = false })
            }
        }
    }
}

/** A dropdown listing each section the mod offers. */
@Composable
private fun LinkedModMenu(entries: List<LinkedModMenus.Entry>, onClose: () -> Unit) {
    // An item's onClick only calls LinkedModMenus.open; the open flag is cleared only through
    // onDismissRequest.
    val items = entries.map { entry ->
        MenuAction(
            label = entry.label,
            icon = entry.icon,
            size = MenuItemSize.Regular,
            onClick = { LinkedModMenus.open(entry) },
        )
    }
    // expanded is fixed at true because the caller composes this menu only while open is set.
    DropdownMenu(
        expanded = true,
        onDismissRequest = onClose,
        items = items,
        modifier = Modifier.width(MENU_WIDTH.dp),
        placement = Placement.AboveStart,
        gap = 10.dp,
        matchAnchorWidth = false,
    )
}

/**
 * Draws the linked mod's logo tinted with the primary text colour, or the fallback icon when there
 * is no usable logo.
 */
@Composable
private fun LinkedModLogo() {
    // Decoded once, on first composition.
    val logo = remember {
        decodeModLogo(LinkedModMenus.logo)
    }
    // Null covers both absent logo bytes and bytes that failed to decode.
    if (logo == null) {
        LobbyIcon(FALLBACK_ICON, size = LOGO_SIZE)
        return
    }
    ModLogo(logo, LOGO_SIZE, tint = socialTextPrimary)
}

/** Decodes a mod's logo into an [ImageBitmap], null when it can't be read. */
fun decodeModLogo(bytes: ByteArray?): ImageBitmap? = runCatching {
    // runCatching turns any exception from decoding or conversion into null, the same result as
    // null bytes or a null decode.
    bytes?.let { PolyBitmap.decode(it)?.asComposeImageBitmap() }
}.getOrNull()

/**
 * Draws a bitmap square, sized from its width, with each source texel covering a whole number of
 * pixels.
 */
@Composable
fun ModLogo(logo: ImageBitmap, size: Dp, tint: Color? = null) {
    // Snapped to a whole number of pixels per source texel, so the logo stays crisp pixel art
    // rather than smearing across fractional cells.
    val density = LocalDensity.current
    val snapped = with(density) {
        // Example: 18.dp at density 2 is 36 px; for a 16-px-wide logo, 36/16 = 2.25 rounds to 2,
        // giving 32 px, or 16.dp. For a 64-px logo at density 1, 0.28 rounds to 0 and is raised to
        // 1, so the logo draws at 64.dp, larger than asked.
        val cell = (size.toPx() / logo.width).roundToInt().coerceAtLeast(1)
        (cell * logo.width).toDp()
    }
    // FilterQuality.None samples nearest texels so edges stay hard; the tint, when given,
    // recolours the image while keeping its alpha.
    Image(
        bitmap = logo,
        contentDescription = null,
        modifier = Modifier.size(snapped),
        colorFilter = tint?.let { ColorFilter.tint(it) },
        filterQuality = FilterQuality.None,
    )
}
