/*
 * Supplies the shared building blocks of the replacement main menu: font and density helpers,
 * player preview framing, pill action buttons, frosted plate and row modifiers, footer text and
 * image loaders. Composables read the friends and groups repositories through collectAsState, so
 * badges and the host-world lists recompose when those flows emit. Buttons hold no state of their
 * own and hand clicks to overlays, config and screen switches; only HostWorldButton keeps a local
 * flag, which shows its flow until the flow calls back. Helpers that call the game or the loader
 * wrap those calls in runCatching, so the menu still renders with defaults when they throw.
 */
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
import org.melmevik.design.ui.a11y.A11yRole
import org.melmevik.design.ui.components.BadgeTone
import org.melmevik.design.ui.components.ButtonDefaults
import org.melmevik.design.ui.components.ControlSize
import org.melmevik.design.ui.components.ControlStyle
import org.melmevik.design.ui.components.StatusDot
import org.melmevik.design.ui.components.Text
import org.melmevik.design.ui.components.TextButton
import org.melmevik.design.ui.components.control
import org.melmevik.design.ui.components.rememberHoverState
import org.melmevik.design.ui.theme.PolyTheme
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
 * Classpath-relative prefix with no leading slash; callers that use Class.getResourceAsStream must
 * prepend "/", because a name without it resolves relative to the class's package.
 */
const val ASSETS = "assets/polyplus/mainmenu/"
private const val ONBOARDING_ASSETS = "assets/polyplus/onboarding/"

// Bundled bold Outfit family for the footer brand lockup; falls back to the default family
// when the font cannot be loaded.
internal val Outfit: FontFamily by lazy {
    // The !! turns a missing resource into an exception, and runCatching maps that, a read error
    // or a font construction error to FontFamily.Default; since the value is lazy, the load is
    // tried once, on first use.
    runCatching {
        val bytes = MainMenuRasterAssets::class.java
            .getResourceAsStream("/${ASSETS}font/Outfit-Bold.ttf")!!
            .use { it.readBytes() }
        FontFamily(Font("Outfit-Bold", bytes, FontWeight.Bold))
    }.getOrElse { FontFamily.Default }
}

// Non-finite or non-positive scales fall back to 1.
internal fun usableScale(value: Float): Float =
    value.takeIf { it.isFinite() && it > 0f } ?: 1f

/**
 * True only when both sides are finite and strictly positive, so (0, 100), (NaN, 10) and (-1, 5)
 * all return false.
 */
internal fun usableSize(width: Float, height: Float): Boolean =
    width.isFinite() && height.isFinite() && width > 0f && height > 0f

internal const val REFERENCE_GUI_SCALE = 2f
internal const val GUI_DENSITY_TRIM = 0.88f

internal const val MENU_PREVIEW_YAW = 202.9f

private const val COPYRIGHT_TEXT = "Copyright Mojang AB. Do not distribute!"
private const val MUTED_ICON_ALPHA = 0.7f

/**
 * Multiplies the surrounding density by scale, so an outer density of 2 with scale 1.5 gives 3; a
 * non-finite or non-positive product becomes 1, and fontScale passes through the same check. The
 * remember keys mean a new Density is built only when the outer density or the scale changes.
 */
@Composable
internal fun scaledDensity(scale: Float): Density = LocalDensity.current.let { outer ->
    remember(outer, scale) { Density(usableScale(outer.density * scale), usableScale(outer.fontScale)) }
}

// Taller framing when a hat cosmetic is equipped.
internal fun menuPreviewSpec(): MenuPreviewSpec {
    // The equipped set is read on every call and the spec is not remembered, so the framing
    // reflects whatever is equipped when the caller composes.
    val equipped = CosmeticCatalog.localEquipped().equipped
    return if (equipped.containsKey(BodySlot.Hat))
        // With a hat the preview box is 270dp instead of 210dp, which gives 60dp of extra
        // headroom.
        MenuPreviewSpec(270.dp, 0.82f, 0.784f)
    else
        MenuPreviewSpec(210.dp, 0.96f, 0.74622f)
}

@Composable
internal fun MenuPlayerPreview(modifier: Modifier) {
    val spec = menuPreviewSpec()
    // The Box and the preview share spec.height, so the preview fills the box exactly.
    Box(modifier.height(spec.height), contentAlignment = Alignment.TopStart) {
        // plateAlpha is derived as 1 minus the spec's fadeStart, so a larger fadeStart gives a
        // fainter plate.
        PlayerPreview(
            modifier = Modifier.fillMaxWidth().height(spec.height),
            source = PlayerPreviewSource.LocalLive,
            scale = spec.modelScale,
            manualZoom = 1f,
            manualYaw = MENU_PREVIEW_YAW,
            frostedPlate = true,
            plateAlpha = 1f - spec.fadeStart,
        )
    }
}

@Composable
internal fun SocialPill(screen: class_437, modifier: Modifier) {
    val groups by GroupsRepository.groups.collectAsState()
    // any is false for an empty list, so with no groups the badge is computed from false;
    // socialDotLabel alone decides whether that yields a label.
    val unread = groups.any { group -> group.unread }
    PillButton(
        label = "Social", icon = "${ASSETS}message-chat-circle.svg", modifier = modifier,
        onClick = { SocialOverlay.open(screen) }, badge = socialDotLabel(unread),
    )
}

@Composable
internal fun WardrobePill(modifier: Modifier) {
    PillButton("Wardrobe", "${ASSETS}diamond-01.svg", modifier, onClick = {
        PolyPlusOneConfigIntegration.openCosmetics()
    })
}

@Composable
internal fun HostWorldButton(
    screen: class_437,
    modifier: Modifier = Modifier.fillMaxWidth(),
) {
    // Set to true only in the not-in-world branch, and set back to false only by HostWorldFlow's
    // completion callback.
    var selecting by remember { mutableStateOf(false) }
    Box(modifier, contentAlignment = Alignment.TopStart) {
        // Inside a world the overlay opens directly; otherwise friends and groups are refreshed
        // first, so the flow starts its load before it is shown.
        PillButton("Host World", "${ASSETS}log-in-04.svg", Modifier.fillMaxWidth(), onClick = {
            if (ClientPlatform.inWorld()) SocialOverlay.openHostCurrentWorld(screen)
            else { FriendsRepository.refreshAll(); GroupsRepository.refreshGroups(); selecting = true }
        })
        if (selecting) {
            // These collectAsState calls run only while selecting is true, so the repositories are
            // observed only while the flow is visible.
            val friends by FriendsRepository.friends.collectAsState()
            val groups by GroupsRepository.groups.collectAsState()
            HostWorldFlow(screen, friends, groups, ChatIdentity.selfId()) { selecting = false }
        }
    }
}

internal fun switchToVanillaMenu() {
    MainMenuReplacement.switchToVanilla()
}

internal fun toggleFullscreen() {
    val mc = net.minecraft.class_310.method_1551()
    mc.method_22683().method_4500()
}

// Null when no theme variant exists for the opposite mode.
@Composable
internal fun themeToggle(): ThemeToggle? {
    // Uses the active theme when one is set and falls back to the current one otherwise.
    val theme = PolyTheme.active ?: PolyTheme.current
    val light = theme.isLightTheme
    val target = OnboardingFeatures.themeVariant(!light) ?: return null
    // The icon shows the current mode (sun when light, moon-star when dark) while the label names
    // the target mode. light is captured when the toggle is built, so each ThemeToggle flips in
    // one direction only.
    return ThemeToggle(
        icon = if (light) "${ONBOARDING_ASSETS}sun.svg" else "${ASSETS}moon-star.svg",
        label = if (light) "Switch to dark theme" else "Switch to light theme",
        toggle = {
            PolyPlusConfig.setOnboardingLightTheme(!light)
            PolyTheme.activate(target)
            PolyPlusConfig.save()
        },
    )
}

// Footer brand lockup: bold Outfit "ONECLIENT" followed by the platform label in the body font.
@Composable
internal fun FooterBrandText(
    platform: String,
    fontSize: TextUnit = 13.sp,
    primary: Color = PolyTheme.current.onMedia,
    secondary: Color = socialTextSecondary,
) {
    val bodyFont = PolyTheme.current.fontFamily
    BasicText(
        text = buildAnnotatedString {
            withStyle(SpanStyle(color = primary, fontWeight = FontWeight.Bold, fontFamily = Outfit)) { append("ONECLIENT") }
            // Three spaces separate the two parts; bodyFont is also the base style's family, so
            // only the first span switches to Outfit.
            withStyle(SpanStyle(color = secondary, fontFamily = bodyFont)) { append("   "); append(platform) }
        },
        style = TextStyle(fontSize = fontSize, fontFamily = bodyFont, textAlign = TextAlign.Center),
    )
}

@Composable
internal fun CopyrightText(
    screen: class_437, fontSize: TextUnit, color: Color, modifier: Modifier = Modifier,
    textAlign: TextAlign = TextAlign.Start, maxLines: Int = Int.MAX_VALUE,
) {
    // One hover state drives both the hoverable interaction and the underline below, so the
    // underline follows the pointer.
    val hover = rememberHoverState()
    // A click replaces the current screen with a class_8219 built from the screen passed in.
    val clickable = Modifier.hoverable(hover.interactionSource)
        .control(COPYRIGHT_TEXT, onClick = { ClientPlatform.setScreen(class_8219(screen)) }, role = A11yRole.Link, focusRing = false)
        .pointerHoverIcon(PointerIcon.Hand)
    // Wrapping is turned off only when maxLines is 1, so single-line callers truncate instead of
    // wrapping; the default Int.MAX_VALUE wraps freely.
    Text(
        COPYRIGHT_TEXT,
        modifier.then(clickable),
        color = color,
        style = PolyTheme.current.typography.body.copy(
            fontSize = fontSize,
            textDecoration = if (hover.hovered) TextDecoration.Underline else null,
        ),
        maxLines = maxLines,
        softWrap = maxLines != 1,
        textAlign = textAlign,
    )
}

// Primary text color at reduced opacity, for quiet icons.
internal val menuMutedIcon: Color @Composable get() = socialTextPrimary.copy(alpha = MUTED_ICON_ALPHA)

/**
 * Generic, so one spec can drive color or any other animated type; it wraps a default tween in
 * fadeSpec.
 */
internal fun <T> menuFade(): AnimationSpec<T> = fadeSpec(tween())

internal val panelBackground: Color @Composable get() = PolyTheme.current.componentBackground
/**
 * Placeholder tile color: the primary text color at 20% alpha.
 */
private val serverIconBackground: Color @Composable get() = socialTextPrimary.copy(alpha = 0.2f)
internal val panelShape: Shape @Composable get() = PolyTheme.shape(9.dp)
internal val MenuButtonRadius: Dp = 8.dp
internal val MenuCardRadius: Dp = 16.dp

// Frosted plate with a background fill and a border that animates on hover.
@Composable
internal fun Modifier.menuFrost(shape: Shape, radius: Dp, background: Color, hovered: Boolean): Modifier {
    val theme = PolyTheme.current
    // The border eases between borderColor and textColorSecondary with menuFade instead of
    // snapping on hover.
    val border by animateColorAsState(
        if (hovered) theme.textColorSecondary else theme.borderColor,
        menuFade(),
    )
    // sceneFrost comes first and clip after it, so the fill and the 1dp border are drawn inside
    // the clipped shape.
    return sceneFrost(shape)
        .clip(shape)
        .background(background, shape)
        .border(1.dp, border, shape)
}

// Frosted, hoverable and clickable list row chrome; callers lay out their own label.
@Composable
internal fun Modifier.menuListRow(
    shape: Shape,
    background: Color,
    label: String,
    interaction: MutableInteractionSource,
    hovered: Boolean,
    onClick: () -> Unit,
): Modifier = this
    .menuFrost(shape, MenuButtonRadius, background, hovered)
    .hoverable(interaction)
    .control(label, onClick, shape = shape, focusRing = false, interactionSource = interaction)

/**
 * The shared label style passed to PillButton's TextButton.
 */
internal val MenuButtonLabel = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Medium)

@Composable
internal fun Modifier.menuButtonFrost(): Modifier = this.sceneFrost(ButtonDefaults.shape)

// Full-width secondary button with a leading icon; a non-null badge adds an accent dot and
// is appended to the content description.
@Composable
internal fun PillButton(label: String, icon: String, modifier: Modifier = Modifier, onClick: () -> Unit = {}, badge: String? = null) {
    // The Box lets the badge dot overlay the button's right end, 14dp in from the edge, without
    // changing the button's layout.
    Box(modifier, contentAlignment = Alignment.TopStart) {
        // contentDescription stays null when there is no badge; the label "Social" with badge b
        // becomes "Social, b".
        TextButton(
            text = label, onClick = onClick,
            modifier = Modifier.fillMaxWidth().menuButtonFrost(),
            contentDescription = badge?.let { "$label, $it" },
            style = ControlStyle.Secondary, size = ControlSize.ExtraLarge,
            leadingIcon = { ThemedIcon(icon, ButtonDefaults.contentColor(ControlStyle.Secondary), 18.dp) },
            textStyle = MenuButtonLabel,
            uppercase = false,
        )
        if (badge != null) StatusDot(BadgeTone.Accent, Modifier.align(Alignment.CenterEnd).padding(end = 14.dp), size = 8.dp)
    }
}

// Draws a cached raster asset as-is, falling back to the server-icon tile while it is unavailable.
@Composable
internal fun RasterImage(path: String, modifier: Modifier, contentScale: ContentScale = ContentScale.Fit, alignment: Alignment = Alignment.Center) {
    // The placeholder Box uses the same modifier as the image, so it keeps the image's size until
    // the raster arrives.
    val bitmap = rememberRaster(path)
    bitmap?.let { Image(it, null, modifier, alignment = alignment, contentScale = contentScale) }
        ?: Box(modifier.background(serverIconBackground))
}

// Null for missing, empty or undecodable favicon bytes.
@Composable
internal fun rememberFavicon(bytes: ByteArray?): ImageBitmap? = remember(bytes) {
    // A null decode result becomes an exception through !!, and runCatching turns it into null,
    // the same as a failed decode. remember is keyed on the array reference, so a new array with
    // equal contents is decoded again.
    if (bytes == null || bytes.isEmpty()) null else runCatching { PolyBitmap.decode(bytes)!!.asComposeImageBitmap() }.getOrNull()
}

/**
 * Reads the cache directly on each composition, with no remember, and yields null whenever the
 * assets are not ready.
 */
@Composable
private fun rememberRaster(path: String): ImageBitmap? = if (MainMenuRasterAssets.ready) MainMenuRasterAssets.cached(path) else null

/**
 * Any exception from the client calls falls back to the literal "Player".
 */
internal fun playerName(): String = runCatching {
    class_310.method_1551().method_1548().method_1676()
}.getOrDefault("Player")

// "Fabric" plus the Minecraft version when it is known.
internal fun platformLabel(): String = runCatching {
    val loaderName = "Fabric"
    // orElse("") turns a missing container into a blank version, so the label is just "Fabric"; a
    // version string v gives "Fabric v".
    val mcVersion = FabricLoader.getInstance().getModContainer("minecraft")
        .map { it.metadata.version.friendlyString }
        .orElse("")
    if (mcVersion.isBlank()) loaderName else "$loaderName $mcVersion"
}.getOrDefault("Fabric")
