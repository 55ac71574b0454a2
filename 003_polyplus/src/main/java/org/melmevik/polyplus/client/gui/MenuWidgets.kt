package org.melmevik.polyplus.client.gui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.util.Optional

import net.fabricmc.loader.api.FabricLoader
import net.fabricmc.loader.api.ModContainer
import net.minecraft.class_310
import net.minecraft.class_437
import net.minecraft.class_8219

import org.melmevik.compose.backend.asComposeImageBitmap
import org.melmevik.compose.render.PolyBitmap
import org.melmevik.oneconfig.api.ui.v1.a11y.A11yRole
import org.melmevik.oneconfig.api.ui.v1.a11y.Motion
import org.melmevik.oneconfig.api.ui.v1.a11y.a11y
import org.melmevik.oneconfig.api.ui.v1.components.onClick
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.PolyPlusConfig
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalog
import org.melmevik.polyplus.client.features.OnboardingFeatures
import org.melmevik.polyplus.client.gui.lobbyshell.sceneFrost
import org.melmevik.polyplus.client.gui.preview.PlayerPreview
import org.melmevik.polyplus.client.gui.preview.PlayerPreviewSource
import org.melmevik.polyplus.client.network.http.responses.BodySlot
import org.melmevik.polyplus.client.social.ChatIdentity
import org.melmevik.polyplus.client.social.FriendsRepository
import org.melmevik.polyplus.client.social.GroupsRepository
import org.melmevik.polyplus.client.social.SocialOverlay
import org.melmevik.polyplus.client.utils.ClientPlatform

internal const val ASSETS: String = "assets/polyplus/mainmenu/"

// The Outfit wordmark face, bundled in the jar, with the default family as fallback.
private const val ONBOARDING_ASSETS = "assets/polyplus/onboarding/"

/**
 * The `lazy` block runs once, and its result is kept even when it is the fallback. A missing
 * resource makes `getResourceAsStream` return null, the `!!` throws, and `runCatching` turns that
 * into `FontFamily.Default`. The font is not looked up again later.
 */
internal val Outfit: FontFamily by lazy {
    runCatching {
        // The leading slash makes the lookup start at the classpath root rather than at the
        // package of `MainMenuRasterAssets`. `ASSETS` deliberately has no leading slash, because
        // icon paths use it bare.
        val bytes = MainMenuRasterAssets::class.java
            .getResourceAsStream("/$ASSETS" + "font/Outfit-Bold.ttf")!!
            .use { it.readBytes() }
        FontFamily(Font("Outfit-Bold", bytes, FontWeight.Bold))
    }.getOrDefault(FontFamily.Default)
}

/** Reference GUI scale the menu is laid out at. */
internal const val REFERENCE_GUI_SCALE: Float = 2f

/** Density trim factor for the menu's layout. */
internal const val GUI_DENSITY_TRIM: Float = 0.88f

/** Yaw, in degrees, of the menu's local-player preview. */
internal const val MENU_PREVIEW_YAW: Float = 202.9f

// The menu's corner radii: buttons and the larger panel cards.
internal val MenuButtonRadius = 8.dp
internal val MenuCardRadius = 16.dp

/** Panel body: the theme's component background at half alpha. */
internal val PanelBackground: Color @Composable get() = OneConfigTheme.current.componentBackground.copy(alpha = 0.5f)

// Placeholder behind missing raster images: the primary ink at low alpha, so it follows the theme.
private val serverIconBackground: Color @Composable get() = socialTextPrimary.copy(alpha = 0.2f)

@Composable
private fun rememberRaster(path: String): ImageBitmap? =
    when {
        // Until the raster cache is ready this returns null and starts no load, so callers draw
        // the placeholder.
        MainMenuRasterAssets.ready -> MainMenuRasterAssets.cached(path)
        else -> null
    }

@Composable
internal fun RasterImage(path: String, modifier: Modifier, contentScale: ContentScale = ContentScale.Fit, alignment: Alignment = Alignment.Center) {
    // The placeholder reuses the same modifier, so a missing image takes the same space as the
    // loaded one.
    rememberRaster(path)?.let {
        Image(it, null, modifier = modifier, alignment = alignment, contentScale = contentScale)
    } ?: Box(modifier.background(serverIconBackground))
}

internal val PanelShape: Shape @Composable get() = ppShape(9.dp)

// Falls back to 1 for non-finite or non-positive scales.
internal fun usableScale(value: Float): Float =
    if (value.isFinite() && value > 0f) value else 1f

/**
 * NaN fails every comparison, so a NaN width or height always yields false.
 */
internal fun usableSize(width: Float, height: Float): Boolean =
    width.isFinite() && height.isFinite() && width > 0f && height > 0f

@Composable
internal fun scaledDensity(scale: Float): Density {
    val parent = LocalDensity.current
    // The density is rebuilt only when the parent density or the scale changes. For example, a
    // parent density of 2 with a scale of 0.88 gives 1.76. A NaN, infinite, zero or negative
    // product falls back to 1.
    return remember(parent, scale) {
        Density(
            density = usableScale(parent.density * scale),
            fontScale = usableScale(parent.fontScale),
        )
    }
}

/** Menu-only doll placement: a head cosmetic gets a taller frame and a smaller model. */
internal fun menuPreviewSpec(): MenuPreviewSpec {
    // This checks only whether the Hat slot has an entry. Any equipped hat picks the taller 270dp
    // frame with the smaller model; otherwise the frame is 210dp.
    val headOnly = CosmeticCatalog.localEquipped().equipped.containsKey(BodySlot.Hat)
    return if (headOnly) MenuPreviewSpec(270.dp, 0.82f, 0.784f) else MenuPreviewSpec(210.dp, 0.96f, 0.746220f)
}

/** The local player's live preview at the menu's fixed yaw, faded toward the right edge. */
@Composable
internal fun MenuPlayerPreview(modifier: Modifier) {
    val spec = menuPreviewSpec()
    Box(modifier.height(spec.height)) {
        // The fade width is `1 - fadeStart`, so a `fadeStart` of 0.75 fades the last 0.25 of the
        // width.
        PlayerPreview(
            Modifier.fillMaxWidth().height(spec.height),
            source = PlayerPreviewSource.LocalLive,
            size = spec.modelScale,
            alpha = 1f,
            yaw = MENU_PREVIEW_YAW,
            moving = true,
            rightEdgeFade = 1f - spec.fadeStart,
        )
    }
}

/** Opens the Social overlay; shows a dot while any group has unread messages. */
@Composable
internal fun SocialPill(screen: class_437, modifier: Modifier) {
    // Collecting as state makes the badge recompose whenever any group's unread flag changes.
    val groups by GroupsRepository.groups.collectAsState()
    PillButton(
        label = "Social",
        icon = ASSETS + "message-chat-circle.svg",
        modifier = modifier,
        onClick = { SocialOverlay.open(origin = screen) },
        badge = groups.any { it.unread },
    )
}

/** The account's cosmetic wardrobe: the main-menu entry for picking the character's looks. */
@Composable
internal fun WardrobePill(modifier: Modifier) {
    PillButton(
        label = "Wardrobe",
        icon = ASSETS + "diamond-01.svg",
        modifier = modifier,
        onClick = { PolyPlusOneConfigIntegration.openCosmetics() },
    )
}

/** Host World pill: hosts the current world when in one; otherwise refreshes friends and
    groups and opens the world-selection flow. */
@Composable
internal fun HostWorldButton(
    screen: class_437,
    modifier: Modifier = Modifier.fillMaxWidth(),
) {
    // `remember` keeps the open state across recompositions but resets it if the button leaves
    // composition.
    var selecting by remember { mutableStateOf(false) }
    Box(modifier) {
        PillButton(
            label = "Host World",
            icon = ASSETS + "log-in-04.svg",
            onClick = {
                if (ClientPlatform.inWorld()) SocialOverlay.openHostCurrentWorld(screen)
                else {
                    // Both refreshes start before the flow opens. Because the flow collects the
                    // repository states, any later update to the lists shows up in it.
                    FriendsRepository.refreshAll(); GroupsRepository.refreshGroups()
                    selecting = true
                }
            },
            modifier = Modifier.fillMaxWidth(),
        )
        if (selecting) {
            // These states are collected only while the flow is open, so the button does not
            // subscribe to either list while it is closed.
            val friends by FriendsRepository.friends.collectAsState()
            val groups by GroupsRepository.groups.collectAsState()
            HostWorldFlow(
                origin = screen,
                friends = friends,
                groups = groups,
                selfId = ChatIdentity.selfId(),
                close = { selecting = false },
            )
        }
    }
}

/** Utility button: switch to the vanilla main menu. */
internal fun switchToVanillaMenu() = MainMenuReplacement.switchToVanilla()

/** Utility button: toggle the game window's fullscreen. */
internal fun toggleFullscreen() {
    val mc = class_310.method_1551()
    mc.method_22683().method_4500()
}

/** The light/dark theme chip, or null when the pack exposes no variant of the current theme. */
@Composable
internal fun themeToggle(): ThemeToggle? {
    // `active` can be null; the current theme then decides which variant to offer.
    val theme = OneConfigTheme.active ?: OneConfigTheme.current
    val light = isLightTheme(theme)
    // A pack that distributes no variant of this theme owns the palette.
    val variant = OnboardingFeatures.themeVariant(!light) ?: return null
    val icon = if (light) ONBOARDING_ASSETS + "sun.svg" else ASSETS + "moon-star.svg"
    val label = if (light) "Switch to dark theme" else "Switch to light theme"
    return ThemeToggle(icon, label) {
        // The stored preference is the target theme, the opposite of the current one. It is set
        // before activation and written out only after the switch.
        PolyPlusConfig.setOnboardingLightTheme(!light)
        OneConfigTheme.activate(variant)
        PolyPlusConfig.save()
    }
}

/** Foot brand: the ONECLIENT wordmark in Outfit, followed by the platform line in the body font. */
@Composable
internal fun FooterBrandText(
    platform: String,
    fontSize: TextUnit = 13.sp,
    primary: Color = Color.White,
    secondary: Color = socialTextSecondary,
) {
    val body = OneConfigTheme.current.fontFamily
    val brand = buildAnnotatedString {
        withStyle(SpanStyle(color = primary, fontWeight = FontWeight.Bold, fontFamily = Outfit)) { append("ONECLIENT") }
        // Three spaces separate the wordmark from the platform line; the outer style supplies the
        // body font and centering.
        withStyle(SpanStyle(color = secondary, fontFamily = body)) { append("   $platform") }
    }
    BasicText(
        brand,
        style = TextStyle(fontSize = fontSize, fontFamily = body, textAlign = TextAlign.Center),
    )
}

/** The Mojang copyright notice as a link; clicking opens the vanilla attribution screen over [screen]. */
@Composable
internal fun CopyrightText(
    screen: class_437,
    fontSize: TextUnit,
    color: Color,
    modifier: Modifier = Modifier,
    textAlign: TextAlign = TextAlign.Start,
    maxLines: Int = Int.MAX_VALUE,
) {
    val (interaction, hovered) = rememberSocialHover()
    val link = clickableTextWithSound(
        Modifier.hoverable(interaction).a11y(COPYRIGHT_TEXT, A11yRole.Link, null, null, null, true),
    ) { ClientPlatform.setScreen(class_8219(screen)) }.pointerHoverIcon(PointerIcon.Hand)
    SocialText(
        COPYRIGHT_TEXT,
        fontSize,
        modifier.then(link),
        color,
        textAlign = textAlign,
        textDecoration = if (hovered) TextDecoration.Underline else null,
        maxLines = maxLines,
    )
}

/**
 * The same string is both the visible text and the accessibility label.
 */
private const val COPYRIGHT_TEXT: String = "Copyright Mojang AB. Do not distribute!"

/** Alpha of muted menu icons. */
private const val MUTED_ICON_ALPHA: Float = 0.7f

/** Default tween for menu color transitions, passed through [Motion.spec]. */
internal fun <T> menuFade(): AnimationSpec<T> = Motion.spec(tween())
internal val MenuMutedIcon: Color @Composable get() = socialTextPrimary.copy(alpha = MUTED_ICON_ALPHA)

// A clickable menu row on the shared frost surface from [menuFrost].
@Composable
internal fun Modifier.menuListRow(
    shape: Shape,
    background: Color,
    label: String,
    interaction: MutableInteractionSource,
    hovered: Boolean,
    onClick: () -> Unit,
): Modifier = menuFrost(shape, MenuButtonRadius, background, hovered)
    .hoverable(interaction)
    .a11y(label, A11yRole.Button, null, null, shape, true)
    .onClick(interaction, onClick)
    .pointerHoverIcon(PointerIcon.Hand)

@Composable
internal fun Modifier.menuFrost(shape: Shape, radius: Dp, background: Color, hovered: Boolean): Modifier {
    val theme = OneConfigTheme.current
    // The border animates between the hover and resting colors.
    val border = animateColorAsState(
        if (hovered) theme.textColorSecondary else theme.borderColor,
        menuFade(),
    )
    // `radius` goes only to `sceneFrost`; `shape` drives the clip, fill and border. The 1dp border
    // is drawn after the fill, so it stays visible on top.
    return sceneFrost(radius)
        .clip(shape)
        .background(background, shape)
        .border(1.dp, border.value, shape)
}

/** One button, one frost surface: the frosted recipe plus its click behavior, hover
 *  state, accessibility lane, and hand cursor. */
@Composable
internal fun MenuButtonSurface(
    label: String?,
    modifier: Modifier,
    onClick: () -> Unit,
    content: @Composable BoxScope.(Color, Boolean) -> Unit,
) {
    val theme = OneConfigTheme.current
    val (interaction, hovered) = rememberSocialHover()
    // One shape serves the frost surface and the accessibility outline, so the two match.
    val shape = theme.buttonShape
    Box(
        modifier
            .menuFrost(shape, MenuButtonRadius, theme.componentBackground, hovered)
            .hoverable(interaction)
            .a11y(label, A11yRole.Button, null, null, shape, true)
            .onClick(interaction, onClick)
            .pointerHoverIcon(PointerIcon.Hand),
        contentAlignment = Alignment.Center,
    ) { content(theme.textColor, hovered) }
}

// The menu label face: Medium, centered, one line with ellipsis.
@Composable
internal fun MenuButtonLabel(
    label: String,
    ink: Color,
    modifier: Modifier = Modifier,
) {
    SocialText(
        label,
        fontSize = 16.sp,
        modifier = modifier,
        color = ink,
        weight = FontWeight.Medium,
        textAlign = TextAlign.Center,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

/** Frosted pill button: an icon and label on the shared menu surface, with an optional
 *  dot at the end. */
@Composable
internal fun PillButton(
    label: String,
    icon: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit = {},
    badge: Boolean = false,
) {
    Box(modifier) {
        // The height is fixed at 45dp, so long labels ellipsize on one line instead of growing the
        // pill.
        MenuButtonSurface(label = label, modifier = Modifier.fillMaxWidth().height(45.dp), onClick = onClick) { ink, _ ->
            Row(
                Modifier.padding(horizontal = 20.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ThemedIcon(icon, ink, size = 18.dp)
                MenuButtonLabel(label, ink)
            }
        }
        // The dot is a sibling drawn after the surface, so it sits on top, inset 14dp from the
        // end.
        if (badge) Box(
            Modifier.align(Alignment.CenterEnd).padding(end = 14.dp).size(8.dp)
                .clip(OneConfigTheme.current.circleShape).background(OneConfigTheme.accent),
        )
    }
}

/** Decodes favicon bytes into an image, or null when they are missing or undecodable. */
@Composable
internal fun rememberFavicon(bytes: ByteArray?): ImageBitmap? = remember(bytes) {
    // An empty array is treated like a missing one and never reaches the decoder. A null decode
    // result trips the `!!` inside `runCatching`, so every failure ends as null. The `remember`
    // key is the array reference, because arrays compare by identity; a new array holding the same
    // bytes decodes again.
    if (bytes == null || bytes.isEmpty()) null
    else runCatching { PolyBitmap.decode(bytes)!!.asComposeImageBitmap() }.getOrNull()
}

/**
 * Any exception while reading the session name yields "Player".
 */
internal fun playerName(): String =
    runCatching { class_310.method_1551().method_1548().method_1676() }.getOrDefault("Player")

internal fun platformLabel(): String =
    runCatching {
        val loader = "Fabric"
        // An absent or blank version leaves just "Fabric". Any exception falls back to "Fabric" as
        // well.
        val mi: Optional<ModContainer> = FabricLoader.getInstance().getModContainer("minecraft")
        val mc: String = mi.map { it.metadata.version.friendlyString }.orElse("")
        if (mc.isBlank()) loader else "$loader $mc"
    }.getOrDefault("Fabric")
