package org.melmevik.polyplus.client.gui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.class_310
import net.minecraft.class_437
import net.minecraft.class_8219
import org.melmevik.compose.backend.asComposeImageBitmap
import org.melmevik.compose.render.PolyBitmap
import org.melmevik.compose.text.Font
import org.melmevik.oneconfig.api.ui.v1.a11y.A11yRole
import org.melmevik.oneconfig.api.ui.v1.a11y.Motion
import org.melmevik.oneconfig.api.ui.v1.components.BadgeTone
import org.melmevik.oneconfig.api.ui.v1.components.ButtonDefaults
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.StatusDot
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.oneconfig.api.ui.v1.components.oneConfigClickable
import org.melmevik.oneconfig.api.ui.v1.components.rememberHoverState
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.PolyPlusConfig
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalog
import org.melmevik.polyplus.client.features.OnboardingFeatures
import org.melmevik.polyplus.client.gui.lobbyshell.sceneFrost
import org.melmevik.polyplus.client.gui.lobbyshell.socialDotLabel
import org.melmevik.polyplus.client.gui.preview.PlayerPreview
import org.melmevik.polyplus.client.gui.preview.PlayerPreviewSource
import org.melmevik.polyplus.client.network.http.responses.BodySlot
import org.melmevik.polyplus.client.social.ChatIdentity
import org.melmevik.polyplus.client.social.FriendsRepository
import org.melmevik.polyplus.client.social.GroupsRepository
import org.melmevik.polyplus.client.social.SocialOverlay
import org.melmevik.polyplus.client.utils.ClientPlatform

/**
 * Ends with a slash so callers append file names directly; the font loader adds a leading slash to
 * make the classpath lookup absolute.
 */
const val ASSETS: String = "assets/polyplus/mainmenu/"
private const val ONBOARDING_ASSETS: String = "assets/polyplus/onboarding/"

const val REFERENCE_GUI_SCALE: Float = 2f

const val GUI_DENSITY_TRIM: Float = 0.88f

/**
 * Passed to PlayerPreview as rotationDegrees for the menu preview.
 */
const val MENU_PREVIEW_YAW: Float = 202.9f

private const val COPYRIGHT_TEXT: String = "Copyright Mojang AB. Do not distribute!"

val MenuButtonRadius = 8.dp
val MenuCardRadius = 16.dp

val MenuButtonLabel = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Medium)

// Bundled Outfit font, falling back to the default family if it can't be loaded.
val Outfit: FontFamily by lazy {
    // Because the lazy block runs once, a missing resource (the !! throws) or a font that fails to
    // load yields FontFamily.Default for the rest of the session.
    runCatching {
        val bytes = MainMenuRasterAssets::class.java
            .getResourceAsStream("/$ASSETS" + "font/Outfit-Bold.ttf")!!.use { it.readBytes() }
        FontFamily(Font("Outfit-Bold", bytes, FontWeight.Bold))
    }.getOrDefault(FontFamily.Default)
}

val PanelBackground: Color @Composable get() = OneConfigTheme.current.componentBackground
/**
 * Fill colour for the box that RasterImage draws while no bitmap is available.
 */
private val serverIconBackground: Color @Composable get() = SocialTextPrimary.copy(alpha = 0.20f)
/**
 * The radius passed to the theme shape is 9dp, written as 8dp plus 1dp.
 */
val PanelShape: Shape @Composable get() = OneConfigTheme.shape(8.dp + 1.dp)

// Falls back to 1 for NaN, infinite or non-positive scales.
fun usableScale(value: Float): Float =
    if (value.isFinite() && value > 0f) value else 1f

/**
 * False for NaN, infinite, zero or negative values in either dimension; for example (0, 100) is
 * not usable.
 */
fun usableSize(width: Float, height: Float): Boolean =
    width.isFinite() && height.isFinite() && width > 0f && height > 0f

@Composable
fun scaledDensity(scale: Float): Density {
    val density = LocalDensity.current
    // Keyed on density and scale, so a new Density is built only when either changes. With density
    // 2 and scale 0.88 the result is 1.76; a NaN scale makes the product NaN, which becomes 1.
    // fontScale is cleaned up on its own and is not multiplied by scale.
    return remember(density, scale) {
        Density(usableScale(density.density * scale), usableScale(density.fontScale))
    }
}

fun menuPreviewSpec(): MenuPreviewSpec {
    // Checks whether the local player has a hat cosmetic equipped, which selects the taller
    // preview spec.
    val hasHeadCosmetic = CosmeticCatalog.localEquipped().equipped.containsKey(BodySlot.Hat)
    // With a hat the spec uses a 270dp height instead of 210dp, along with different model scale
    // and fade values.
    return if (hasHeadCosmetic) MenuPreviewSpec(270.dp, 0.820f, 0.784f) else MenuPreviewSpec(210.dp, 0.96f, 0.74622f)
}

@Composable
fun MenuPlayerPreview(modifier: Modifier) {
    val spec = menuPreviewSpec()
    Box(modifier.height(spec.height), contentAlignment = Alignment.TopStart) {
        PlayerPreview(
            Modifier.fillMaxWidth().height(spec.height),
            source = PlayerPreviewSource.LocalLive,
            modelScale = spec.modelScale,
            opacity = 1f,
            rotationDegrees = MENU_PREVIEW_YAW,
            showShadow = true,
            shadowOpacity = 1f - spec.fadeStart
        )
    }
}

@Composable
fun SocialPill(screen: class_437, modifier: Modifier) {
    // Collecting the groups flow recomposes the pill whenever the group list changes, so the badge
    // tracks whether any group is unread.
    val groups by GroupsRepository.groups.collectAsState()
    PillButton(
        "Social",
        ASSETS + "message-chat-circle.svg",
        modifier,
        onClick = remember(screen) { { SocialOverlay.open(screen) } },
        badge = socialDotLabel(groups.any { it.unread })
    )
}

@Composable
fun WardrobePill(modifier: Modifier) {
    PillButton(
        "Wardrobe",
        ASSETS + "diamond-01.svg",
        modifier,
        remember { { PolyPlusOneConfigIntegration.openCosmetics() } }
    )
}

@Composable
fun HostWorldButton(screen: class_437, modifier: Modifier = Modifier.fillMaxWidth()) {
    // Local composition state; when it is true the world selection flow is drawn over the button.
    var selectingWorld by remember { mutableStateOf(false) }
    Box(modifier) {
        PillButton(
            "Host World",
            ASSETS + "log-in-04.svg",
            Modifier.fillMaxWidth(),
            remember(screen) {
                {
                    // Inside a world the current world is hosted straight away. Otherwise friends
                    // and groups are refreshed and HostWorldFlow opens, reading the repositories'
                    // flows.
                    if (ClientPlatform.inWorld()) {
                        SocialOverlay.openHostCurrentWorld(screen)
                    } else {
                        FriendsRepository.refreshAll()
                        GroupsRepository.refreshGroups()
                        selectingWorld = true
                    }
                }
            }
        )
        if (selectingWorld) {
            // These flows are collected only while the selection flow is showing, and its close
            // callback clears the flag.
            val friends by FriendsRepository.friends.collectAsState()
            val groups by GroupsRepository.groups.collectAsState()
            HostWorldFlow(screen, friends, groups, ChatIdentity.selfId()) { selectingWorld = false }
        }
    }
}

fun switchToVanillaMenu() {
    MainMenuReplacement.switchToVanilla()
}

fun toggleFullscreen() {
    val mc = class_310.method_1551()
    mc.method_22683().method_4500()
}

@Composable
fun themeToggle(): ThemeToggle? {
    // Prefers the active theme and falls back to the current one when none is active.
    val active = OneConfigTheme.active ?: OneConfigTheme.current
    val light = active.isLightTheme
    // With no variant from OnboardingFeatures for the requested side, no toggle is offered at all.
    val variant = OnboardingFeatures.themeVariant(!light) ?: return null
    return ThemeToggle(
        icon = if (light) ONBOARDING_ASSETS + "sun.svg" else ASSETS + "moon-star.svg",
        label = if (light) "Switch to dark theme" else "Switch to light theme"
    ) {
        // The preference is recorded before the variant is activated, and then persisted to disk.
        PolyPlusConfig.setOnboardingLightTheme(!light)
        OneConfigTheme.activate(variant)
        PolyPlusConfig.save()
    }
}

@Composable
fun FooterBrandText(
    platform: String,
    fontSize: TextUnit = 13.sp,
    primary: Color = OneConfigTheme.current.onMedia,
    secondary: Color = SocialTextSecondary
) {
    val bodyFont = OneConfigTheme.current.fontFamily
    // With platform "Fabric" this renders "ONECLIENT" in bold Outfit, then three spaces and
    // "Fabric" in the secondary colour and body font.
    val annotated = buildAnnotatedString {
        withStyle(SpanStyle(color = primary, fontWeight = FontWeight.Bold, fontFamily = Outfit)) { append("ONECLIENT") }
        withStyle(SpanStyle(color = secondary, fontFamily = bodyFont)) {
            append("   ")
            append(platform)
        }
    }
    BasicText(annotated, style = TextStyle(fontSize = fontSize, fontFamily = bodyFont, textAlign = TextAlign.Center))
}

@Composable
private fun rememberRaster(path: String): ImageBitmap? =
    if (MainMenuRasterAssets.ready) MainMenuRasterAssets.cached(path) else null

@Composable
fun rememberFavicon(bytes: ByteArray?): ImageBitmap? = remember(bytes) {
    if (bytes == null || bytes.isEmpty()) null
    else runCatching { PolyBitmap.decode(bytes)!!.asComposeImageBitmap() }.getOrNull()
}

@Composable
fun RasterImage(
    path: String,
    modifier: Modifier,
    contentScale: ContentScale = ContentScale.Fit,
    alignment: Alignment = Alignment.Center
) {
    val bitmap = rememberRaster(path)
    // The placeholder box gets the same modifier, so it takes up the same area as the image would.
    if (bitmap != null) Image(bitmap, contentDescription = null, modifier = modifier, alignment = alignment, contentScale = contentScale)
    else Box(modifier.background(serverIconBackground))
}

@Composable
fun CopyrightText(
    screen: class_437,
    fontSize: TextUnit,
    color: Color,
    modifier: Modifier = Modifier,
    textAlign: TextAlign = TextAlign.Start,
    maxLines: Int = Int.MAX_VALUE
) {
    // The hover state drives the underline added to the text style below.
    val hover = rememberHoverState()
    val linked = modifier
        .hoverable(hover.interactionSource)
        .oneConfigClickable(
            role = A11yRole.Link,
            label = COPYRIGHT_TEXT,
            selected = false,
            onClick = remember(screen) { { ClientPlatform.setScreen(class_8219(screen)) } }
        )
        .pointerHoverIcon(PointerIcon.Hand)
    Text(
        COPYRIGHT_TEXT,
        modifier = linked,
        color = color,
        style = OneConfigTheme.current.typography.body.copy(
            fontSize = fontSize,
            textDecoration = if (hover.hovered) TextDecoration.Underline else null
        ),
        maxLines = maxLines,
        softWrap = maxLines != 1,
        textAlign = textAlign
    )
}

val MenuMutedIcon: Color @Composable get() = SocialTextPrimary.copy(alpha = 0.70f)

private const val MUTED_ICON_ALPHA: Float = 0.70f

/**
 * Wraps a default tween in Motion.spec and is generic, so any animated value type can share the
 * same fade timing.
 */
fun <T> menuFade(): AnimationSpec<T> = Motion.spec(tween())

@Composable
fun Modifier.menuFrost(shape: Shape, radius: Dp, background: Color, hovered: Boolean): Modifier {
    val theme = OneConfigTheme.current
    // The border colour fades to textColorSecondary while hovered and back to borderColor
    // otherwise.
    val border by animateColorAsState(
        if (hovered) theme.textColorSecondary else theme.borderColor,
        animationSpec = menuFade()
    )
    // The order matters: clipping comes after the scene frost, then the fill, and the animated
    // border is drawn last on top.
    return sceneFrost(shape)
        .clip(shape)
        .background(background, shape)
        .border(1.dp, border, shape)
}

@Composable
fun Modifier.menuListRow(
    shape: Shape,
    background: Color,
    label: String,
    interaction: MutableInteractionSource,
    hovered: Boolean,
    onClick: () -> Unit
): Modifier =
    menuFrost(shape, MenuButtonRadius, background, hovered)
        .hoverable(interaction)
        .oneConfigClickable(label = label, shape = shape, selected = false, onClick = onClick, interactionSource = interaction)

@Composable
fun Modifier.menuButtonFrost(): Modifier =
    sceneFrost(shape = ButtonDefaults.shape)

@Composable
fun PillButton(label: String, icon: String, modifier: Modifier = Modifier, onClick: () -> Unit = {}, badge: String? = null) {
    Box(modifier) {
        TextButton(
            text = label,
            onClick = onClick,
            modifier = Modifier.fillMaxWidth().menuButtonFrost(),
            style = ControlStyle.Secondary,
            size = ControlSize.ExtraLarge,
            contentDescription = badge?.let { "$label, $it" },
            labelTextStyle = MenuButtonLabel,
            uppercase = false,
            leadingIcon = { ThemedIcon(icon, tint = ButtonDefaults.contentColor(ControlStyle.Secondary), size = 18.dp) }
        )
        if (badge != null) {
            // As a later child of the Box, the dot draws over the button at its right edge, inset
            // by 14dp.
            StatusDot(BadgeTone.Accent, Modifier.align(Alignment.CenterEnd).padding(end = 14.dp), size = 8.dp)
        }
    }
}

fun playerName(): String =
    runCatching { class_310.method_1551().method_1548().method_1676() }.getOrDefault("Player")

fun platformLabel(): String = runCatching {
    val loaderName = "Fabric"
    // Reads the version of the mod container with id "minecraft", or an empty string when there is
    // none. A blank version gives just "Fabric", and any exception also gives "Fabric".
    val mcVersion: String = FabricLoader.getInstance().getModContainer("minecraft")
        .map { it.metadata.version.friendlyString }
        .orElse("")
    if (mcVersion.isBlank()) loaderName else "$loaderName $mcVersion"
}.getOrDefault("Fabric")
