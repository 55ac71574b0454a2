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
import androidx.compose.ui.text.platform.Font
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.CreditsAndAttributionScreen
import net.minecraft.client.gui.screens.Screen
import org.melmevik.compose.backend.asComposeImageBitmap
import org.melmevik.compose.render.PolyBitmap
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

const val ASSETS = "assets/polyplus/mainmenu/"
private const val ONBOARDING_ASSETS = "assets/polyplus/onboarding/"

/**
 * Loads the bundled bold font once, on first access. A missing resource makes the !! throw, and
 * that or a font parse failure is caught by runCatching, which gives FontFamily.Default, so text
 * still renders.
 */
val Outfit: FontFamily by lazy {
    runCatching {
        val bytes = MainMenuRasterAssets::class.java
            .getResourceAsStream("/${ASSETS}font/Outfit-Bold.ttf")!!
            .use { it.readBytes() }
        FontFamily(Font("Outfit-Bold", bytes, FontWeight.Bold))
    }.getOrDefault(FontFamily.Default)
}

val PanelBackground: Color @Composable get() = OneConfigTheme.current.componentBackground
private val ServerIconBackground: Color @Composable get() = SocialTextPrimary.copy(alpha = 0.2f)
val PanelShape: Shape @Composable get() = OneConfigTheme.shape(9.dp)

const val REFERENCE_GUI_SCALE: Float = 2f
private const val COPYRIGHT_TEXT = "Copyright Mojang AB. Do not distribute!"
const val GUI_DENSITY_TRIM: Float = 0.88f
private const val MUTED_ICON_ALPHA: Float = 0.7f

val MenuButtonRadius = 8.dp
val MenuCardRadius = 16.dp
val MenuButtonLabel = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Medium)

/**
 * Multiplies the ambient density by scale and keeps the ambient fontScale. Both pass through
 * usableScale, so a bad product cannot reach layout: base 2 with scale 0.88 gives 1.76, while
 * scale 0 gives 1 instead of 0. The remember keys mean a new Density is built only when the base
 * density or the scale changes.
 */
@Composable
fun scaledDensity(scale: Float): Density {
    val base = LocalDensity.current
    return remember(base, scale) {
        Density(
            usableScale(base.density * scale),
            usableScale(base.fontScale),
        )
    }
}

/**
 * Returns value only when it is finite and strictly positive; 0f, -2f, NaN and infinity all become
 * 1f.
 */
fun usableScale(value: Float): Float =
    value.takeIf { it.isFinite() && it > 0f } ?: 1f

/**
 * True only when both dimensions are finite and above zero; 0 by 100, or NaN in either dimension,
 * gives false.
 */
fun usableSize(width: Float, height: Float): Boolean =
    width.isFinite() && height.isFinite() && width > 0f && height > 0f

const val MENU_PREVIEW_YAW: Float = 202.9f

/**
 * Chooses preview sizing by whether the locally equipped cosmetics fill the hat slot: with a hat,
 * a taller 270dp box and a smaller 0.82 model scale; without, 210dp and 0.96. The check runs each
 * time it is called.
 */
fun menuPreviewSpec(): MenuPreviewSpec =
    if (CosmeticCatalog.localEquipped().equipped.containsKey(BodySlot.Hat)) MenuPreviewSpec(270.dp, 0.82f, 0.784f)
    else MenuPreviewSpec(210.dp, 0.96f, 0.74622f)

@Composable
fun MenuPlayerPreview(modifier: Modifier) {
    val preview = menuPreviewSpec()
    Box(modifier.height(preview.height)) {
        PlayerPreview(
            source = PlayerPreviewSource.LocalLive,
            modifier = Modifier.fillMaxWidth().height(preview.height),
            modelScale = preview.modelScale,
            alpha = 1f,
            yaw = MENU_PREVIEW_YAW,
            backdrop = true,
            backdropBaseAlpha = 1f - preview.fadeStart,
        )
    }
}

@Composable
fun SocialPill(screen: Screen, modifier: Modifier) {
    val groups by GroupsRepository.groups.collectAsState()
    // Keyed on screen, so the same lambda is reused across recompositions until the screen
    // changes, and PillButton receives a stable onClick.
    val open = remember(screen) { { SocialOverlay.open(screen) } }
    // Whether any group has unread messages goes to socialDotLabel. A non-null result becomes the
    // badge, which shows the dot and extends the accessibility label.
    PillButton("Social", "${ASSETS}message-chat-circle.svg", modifier, open, socialDotLabel(groups.any { it.unread }))
}

@Composable
fun WardrobePill(modifier: Modifier) =
    PillButton("Wardrobe", "${ASSETS}diamond-01.svg", modifier, onClick = { PolyPlusOneConfigIntegration.openCosmetics() })

@Composable
fun HostWorldButton(screen: Screen, modifier: Modifier = Modifier.fillMaxWidth()) {
    // Whether the world picker is showing; the picker clears it through onDismiss.
    var pickingWorld by remember { mutableStateOf(false) }
    Box(modifier) {
        PillButton("Host World", "${ASSETS}log-in-04.svg", Modifier.fillMaxWidth(), {
            // Inside a world, hosting starts on the current world directly. Otherwise friends and
            // groups are refreshed first, so the picker opens with current lists, and then the
            // picker is shown.
            if (ClientPlatform.inWorld()) SocialOverlay.openHostCurrentWorld(screen)
            else {
                FriendsRepository.refreshAll()
                GroupsRepository.refreshGroups()
                pickingWorld = true
            }
        })
        // The flows are collected only while the picker is composed, so collection stops when it
        // is dismissed.
        if (pickingWorld) {
            val friends by FriendsRepository.friends.collectAsState()
            val groups by GroupsRepository.groups.collectAsState()
            HostWorldFlow(screen, friends, groups, ChatIdentity.selfId(), onDismiss = { pickingWorld = false })
        }
    }
}

fun switchToVanillaMenu() = MainMenuReplacement.switchToVanilla()

/**
 * Flips the fullscreen option and saves the options at once, so the change is persisted.
 */
fun toggleFullscreen() {
    val mc = Minecraft.getInstance()
    val fullscreen = mc.options.fullscreen()
    fullscreen.set(!fullscreen.get())
    mc.options.save()
}

@Composable
fun themeToggle(): ThemeToggle? {
    // Prefers the active theme and falls back to the composition's current theme.
    val theme = OneConfigTheme.active ?: OneConfigTheme.current
    val onLight = isLightTheme(theme)
    // Asks for the variant opposite to the current one. When none exists it returns null, so the
    // caller can omit the toggle.
    val target = OnboardingFeatures.themeVariant(!onLight) ?: return null
    return ThemeToggle(
        icon = if (onLight) "${ONBOARDING_ASSETS}sun.svg" else "${ASSETS}moon-star.svg",
        label = if (onLight) "Switch to dark theme" else "Switch to light theme",
        onClick = {
            PolyPlusConfig.setOnboardingLightTheme(!onLight)
            OneConfigTheme.activate(target)
            PolyPlusConfig.save()
        },
    )
}

@Composable
fun FooterBrandText(
    platform: String,
    fontSize: TextUnit = 13.sp,
    primary: Color = OneConfigTheme.current.onMedia,
    secondary: Color = SocialTextSecondary,
) {
    val bodyFont = OneConfigTheme.current.fontFamily
    // Builds two spans: the brand in bold Outfit with the primary colour, then three spaces and
    // the platform in the body font with the secondary colour. The whole line is centred.
    BasicText(
        buildAnnotatedString {
            withStyle(SpanStyle(color = primary, fontWeight = FontWeight.Bold, fontFamily = Outfit)) {
                append("GALA CLIENT")
            }
            withStyle(SpanStyle(color = secondary, fontFamily = bodyFont)) {
                append("   ")
                append(platform)
            }
        },
        style = TextStyle(fontSize = fontSize, fontFamily = bodyFont, textAlign = TextAlign.Center),
    )
}

@Composable
fun CopyrightText(
    screen: Screen,
    fontSize: TextUnit,
    color: Color,
    modifier: Modifier = Modifier,
    textAlign: TextAlign = TextAlign.Start,
    maxLines: Int = Int.MAX_VALUE,
) {
    // Hover state only switches the underline on and off.
    val hoverState = rememberHoverState()
    Text(
        COPYRIGHT_TEXT,
        modifier
            .hoverable(hoverState.interactionSource)
            .oneConfigClickable(
                COPYRIGHT_TEXT,
                { ClientPlatform.setScreen(CreditsAndAttributionScreen(screen)) },
                A11yRole.Link,
            )
            .pointerHoverIcon(PointerIcon.Hand),
        color = color,
        style = OneConfigTheme.current.typography.body.copy(
            fontSize = fontSize,
            textDecoration = if (hoverState.hovered) TextDecoration.Underline else null,
        ),
        maxLines = maxLines,
        softWrap = maxLines != 1,
        textAlign = textAlign,
    )
}

val MenuMutedIcon: Color @Composable get() = SocialTextPrimary.copy(alpha = MUTED_ICON_ALPHA)

/**
 * Passes the default tween through Motion.spec; the menu's border animations use this shared spec.
 */
fun <T> menuFade(): AnimationSpec<T> = Motion.spec(tween())

@Composable
fun Modifier.menuFrost(shape: Shape, radius: Dp, background: Color, hovered: Boolean): Modifier {
    val theme = OneConfigTheme.current
    // The border colour animates to the secondary text colour while hovered and back to the theme
    // border colour otherwise.
    val border by animateColorAsState(
        if (hovered) theme.textColorSecondary else theme.borderColor,
        menuFade(),
    )
    // The frost layer comes first; after that the content is clipped to the shape, and the
    // background and the 1dp animated border are drawn inside it.
    return sceneFrost(shape)
        .clip(shape)
        .background(background, shape)
        .border(1.dp, border, shape)
}

/**
 * The one interaction source from the caller goes to both hoverable and the clickable, so hover
 * and press events land on the same source.
 */
@Composable
fun Modifier.menuListRow(
    shape: Shape,
    background: Color,
    label: String,
    interaction: MutableInteractionSource,
    hovered: Boolean,
    onClick: () -> Unit,
): Modifier = menuFrost(shape, MenuButtonRadius, background, hovered)
    .hoverable(interaction)
    .oneConfigClickable(label, onClick, interactionSource = interaction, shape = shape)

@Composable
fun Modifier.menuButtonFrost(): Modifier = sceneFrost(ButtonDefaults.shape)

@Composable
fun PillButton(
    label: String,
    icon: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit = {},
    badge: String? = null,
) {
    // The Box lets the status dot overlay the button's end edge.
    Box(modifier) {
        TextButton(
            text = label, onClick = onClick,
            modifier = Modifier.fillMaxWidth().menuButtonFrost(),
            style = ControlStyle.Secondary, size = ControlSize.ExtraLarge,
            accessibilityLabel = badge?.let { "$label, $it" },
            icon = {
                ThemedIcon(
                    icon,
                    tint = ButtonDefaults.contentColor(ControlStyle.Secondary),
                    size = 18.dp,
                )
            },
            textStyle = MenuButtonLabel,
        )
        // Unread marker pinned to the pill's end edge.
        if (badge != null) StatusDot(BadgeTone.Accent, Modifier.align(Alignment.CenterEnd).padding(end = 14.dp), 8.dp)
    }
}

@Composable
fun RasterImage(
    path: String,
    modifier: Modifier,
    contentScale: ContentScale = ContentScale.Fit,
    alignment: Alignment = Alignment.Center,
) {
    // Draws the cached bitmap when there is one; otherwise the same modifier area is filled with
    // the translucent placeholder colour.
    rememberRaster(path)?.let { bitmap ->
        Image(
            bitmap = bitmap,
            contentDescription = null,
            modifier = modifier,
            alignment = alignment,
            contentScale = contentScale,
        )
    } ?: Box(modifier.background(ServerIconBackground))
}

@Composable
private fun rememberRaster(path: String): ImageBitmap? =
    if (MainMenuRasterAssets.ready) MainMenuRasterAssets.cached(path) else null

@Composable
fun rememberFavicon(bytes: ByteArray?): ImageBitmap? = remember(bytes) {
    val b = bytes ?: return@remember null
    if (b.isEmpty()) null
    else runCatching { PolyBitmap.decode(b)?.asComposeImageBitmap() }.getOrNull()
}

/**
 * Falls back to "Player" when reading the session user throws.
 */
fun playerName(): String = runCatching { Minecraft.getInstance().user.name }.getOrDefault("Player")

/**
 * Pairs "Fabric" with the friendly version string of the minecraft mod container. A blank or
 * absent version gives "Fabric" alone, a present one gives "Fabric " followed by the version, and
 * any exception also gives "Fabric".
 */
fun platformLabel(): String = runCatching {
    "Fabric" to FabricLoader.getInstance().getModContainer("minecraft")
        .map { it.metadata.version.friendlyString }
        .orElse("")
}.map { (loader, version) -> if (version.isBlank()) loader else "$loader $version" }.getOrDefault("Fabric")
