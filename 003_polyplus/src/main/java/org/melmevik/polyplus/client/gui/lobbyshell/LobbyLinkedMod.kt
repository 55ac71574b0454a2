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
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import kotlinx.coroutines.delay
import kotlin.math.roundToInt
import net.minecraft.class_437
import org.melmevik.compose.backend.asComposeImageBitmap
import org.melmevik.compose.render.PolyBitmap
import org.melmevik.oneconfig.api.ui.v1.components.EscapeCloses
import org.melmevik.oneconfig.api.ui.v1.components.MenuItem
import org.melmevik.oneconfig.api.ui.v1.components.MenuItemSize
import org.melmevik.oneconfig.api.ui.v1.components.MenuSurface
import org.melmevik.polyplus.client.gui.clickableWithSound
import org.melmevik.polyplus.client.gui.ppShape
import org.melmevik.polyplus.client.gui.rememberSocialHover
import org.melmevik.polyplus.client.gui.socialHoverBorder
import org.melmevik.polyplus.client.gui.socialTextPrimary
import org.melmevik.polyplus.client.gui.themedIcon
import org.melmevik.polyplus.client.lobby.LobbyScene
import org.melmevik.polyplus.compat.LinkedModMenus

/** How often the notice effect re-checks the scene. */
private const val NOTICE_POLL_MILLIS = 250L

/** Width of the linked-mod popup menu, in dp. */
private const val MENU_WIDTH = 250

/** Shown in place of the mod's logo when it posted none or it does not decode. */
private const val FALLBACK_ICON = "link-external-01"

/** Size of the mod's logo in the button. */
private val LOGO_SIZE = 18.dp

/** Gap between the button and the popup that opens above it. */
private val POPUP_GAP = 10.dp

/** Button caption used when the linked mod has no display name. */
const val LINKED_MOD_CAPTION = "More from your mods"

/** What each entry opens, as the popup labels them. */
val LinkedModMenus.Entry.label: String
    get() = when (this) {
        // The when has no else, so a new Entry will not compile until it gets a label here and an
        // icon below.
        LinkedModMenus.Entry.Friends -> "Friends & invites"
        LinkedModMenus.Entry.Wardrobe -> "Emotes & outfits"
        LinkedModMenus.Entry.Screenshots -> "Screenshots"
        LinkedModMenus.Entry.Host -> "Invite to a world"
        LinkedModMenus.Entry.FriendsWorlds -> "Friends' worlds"
        LinkedModMenus.Entry.Accounts -> "Saved accounts"
        LinkedModMenus.Entry.Settings -> "Settings"
    }

/** Path of the entry's menu icon. */
val LinkedModMenus.Entry.icon: String
    get() = "assets/polyplus/mainmenu/" + when (this) {
        LinkedModMenus.Entry.Friends -> "users-01.svg"
        LinkedModMenus.Entry.Wardrobe -> "diamond-01.svg"
        LinkedModMenus.Entry.Screenshots -> "image-01.svg"
        LinkedModMenus.Entry.Host -> "user-plus-01.svg"
        LinkedModMenus.Entry.FriendsWorlds -> "globe-01.svg"
        LinkedModMenus.Entry.Accounts -> "log-in-04.svg"
        LinkedModMenus.Entry.Settings -> "settings-02.svg"
    }

/**
 * Shows the linked mod's startup notices on [screen] once the lobby overlay is fully visible (or the scene
 * has failed), unless still [waiting] or the mod offers no entries.
 */
@Composable
fun LinkedModNotices(screen: class_437, waiting: Boolean) {
    // Keyed on waiting, so the effect restarts whenever waiting changes and is cancelled when this
    // leaves composition, which also stops the polling below.
    LaunchedEffect(waiting) {
        // Entries are read once per run; entries appearing later in the same run show no notices.
        if (waiting || LinkedModMenus.entries.isEmpty()) return@LaunchedEffect

        // Wait until the overlay is fully shown or the scene has failed.
        while (LobbyScene.overlayAlpha < 1f && LobbyScene.phase != LobbyScene.Phase.FAILED) delay(NOTICE_POLL_MILLIS)

        // Reached only after the loop exits. If the overlay never becomes fully opaque and the
        // scene never fails, this never runs.
        LinkedModMenus.showStartupNotices(screen)
    }
}

/**
 * The bar button for the linked mod: shows its logo and name, and toggles a popup menu of its entries
 * above the bar.
 */
@Composable
fun LinkedModButton(modifier: Modifier) {
    val entries = LinkedModMenus.entries
    // Nothing to offer: draw nothing.
    if (entries.isEmpty()) return

    // The open state is lost when the button leaves composition, so the popup starts closed again.
    var open by remember { mutableStateOf(false) }
    // Lifts the popup above the bar and the gap, in pixels.
    val density = LocalDensity.current
    // A negative y offset moves the popup up by the bar height plus the gap, so it clears the bar
    // instead of covering it.
    val lift = with(density) { -(LobbyLayout.BarHeight + POPUP_GAP).roundToPx() }

    val (interaction, hovered) = rememberSocialHover()
    // Hovering only changes the border colour; the transparent border keeps the same shape
    // otherwise.
    val widthModifier = modifier.height(LobbyLayout.BarHeight).panel().border(
        1.dp,
        if (hovered) socialHoverBorder else Color.Transparent,
        ppShape(20.dp),
    ).hoverable(interaction)
    // Same fallback as the visible caption, so the click label and the text always match.
    val label = LinkedModMenus.displayName ?: LINKED_MOD_CAPTION
    val shape = ppShape(20.dp)
    Box(
        widthModifier.clickableWithSound(label, shape = shape) { open = !open }.padding(horizontal = 12.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            LinkedModLogo()
            Label(LinkedModMenus.displayName ?: LINKED_MOD_CAPTION, 14.sp)
        }

        if (open) {
            // Escape closes the popup only while it is open; outside clicks reach onDismissRequest
            // because the popup is focusable.
            EscapeCloses { open = false }
            // Anchored at the button's bottom-left and lifted above the bar.
            Popup(
                alignment = Alignment.BottomStart,
                offset = IntOffset(0, lift),
                onDismissRequest = { open = false },
                properties = PopupProperties(focusable = true),
            ) {
                LobbyUserTheme { LinkedModMenu(entries) { open = false } }
            }
        }
    }
}

/** The popup's menu: one item per entry, closing the popup before opening the entry. */
@Composable
private fun LinkedModMenu(entries: List<LinkedModMenus.Entry>, onClose: () -> Unit) {
    MenuSurface(Modifier.width(MENU_WIDTH.dp)) {
        // onClose runs before open, so the popup is dismissed before the entry's screen is shown.
        entries.forEach { entry ->
            MenuItem(
                entry.label,
                themedIcon(entry.icon),
                null,
                MenuItemSize.Regular,
                false,
                false,
                true,
                null,
                Modifier,
                null,
            ) { onClose(); LinkedModMenus.open(entry) }
        }
    }
}

/**
 * The posted logo, tinted to the lobby's text colour; anything missing or undecodable falls back to one of
 * the lobby's own icons.
 */
@Composable
private fun LinkedModLogo() {
    // Decoded once and kept across recompositions.
    val logo = remember { decodeModLogo(LinkedModMenus.logo) }
    if (logo == null) {
        LobbyIcon(FALLBACK_ICON, size = LOGO_SIZE)
        return
    }

    // The tint recolours every opaque pixel, so a multi-coloured logo becomes one colour.
    ModLogo(logo, LOGO_SIZE, tint = socialTextPrimary)
}

/**
 * The logo drawn at an integral multiple of its pixel width close to [size], without smoothing, and
 * optionally recoloured with [tint]; without one it keeps its own colours.
 */
@Composable
fun ModLogo(logo: androidx.compose.ui.graphics.ImageBitmap, size: Dp, tint: Color? = null) {
    val density = LocalDensity.current

    // An integral scale factor, so every source texel lands on whole screen pixels.
    val cell = (density.run { size.toPx() } / logo.width).roundToInt().coerceAtLeast(1)
    // Example: an 18 dp size at density 2 is 36 px; a 16-px-wide logo gives 36 / 16 = 2.25,
    // rounded to 2, so it is drawn 32 px wide (16 dp). A logo wider than the target rounds to 0,
    // is held at 1 and drawn at its own width, larger than size.
    val snapped = with(density) { (cell * logo.width).toDp() }

    Image(
        bitmap = logo,
        contentDescription = null,
        modifier = Modifier.size(snapped),
        colorFilter = tint?.let { ColorFilter.tint(it) },
        // No smoothing: nearest-neighbour at integral scale stays crisp.
        filterQuality = FilterQuality.None,
    )
}

/** Null when the mod posted no logo, or posted one that does not decode. */
fun decodeModLogo(bytes: ByteArray?): androidx.compose.ui.graphics.ImageBitmap? {
    // Any Throwable during decoding, not just exceptions, yields null, so a broken logo falls back
    // to the lobby icon instead of failing composition.
    bytes ?: return null
    return try {
        PolyBitmap.decode(bytes)?.asComposeImageBitmap()
    } catch (_: Throwable) {
        null
    }
}
