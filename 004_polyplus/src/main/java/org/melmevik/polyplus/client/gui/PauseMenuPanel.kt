/*
 * Adds extra buttons, a playtime button and a spinning, draggable player preview around the
 * vanilla pause menu, and sends their clicks to the matching screens. addLegacyButtons measures
 * the existing buttons, gets positions from layout (or compactLayout), appends the new buttons,
 * and stores the layout, icon positions and playtime button per screen in weak maps. Each frame,
 * render reads those maps to draw the playtime button, turn raw mouse input into preview rotation,
 * and paint the preview and icons on an inline canvas. onLegacyButton maps the appended button ids
 * to their actions. render draws nothing for a screen until addLegacyButtons has stored a layout
 * for it.
 */
package org.melmevik.polyplus.client.gui

import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import java.util.WeakHashMap
import kotlin.jvm.JvmStatic
import kotlin.math.min
import kotlin.math.roundToInt
import net.minecraft.client.Minecraft
import net.minecraft.unmapped.C_38554624
import net.minecraft.unmapped.C_85125467
import net.minecraft.unmapped.C_85740840
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.melmevik.compose.backend.asComposeImageBitmap
import org.melmevik.compose.minecraft.canvas.InlinePolyCanvas
import org.melmevik.compose.render.PolyBitmap
import org.melmevik.polyplus.client.PolyPlusPauseConfig
import org.melmevik.polyplus.client.gui.pausescreen.OneClientPauseScreen
import org.melmevik.polyplus.client.gui.pausescreen.PauseRouter
import org.melmevik.polyplus.client.gui.pausescreen.PauseScreenStyle
import org.melmevik.polyplus.client.gui.preview.PlayerPreviewOffscreen
import org.melmevik.polyplus.client.gui.preview.PlayerPreviewSource
import org.melmevik.polyplus.client.social.SocialOverlay
import org.melmevik.polyplus.client.stats.PlaySessions
import org.melmevik.polyplus.client.utils.ClientPlatform
import org.melmevik.polyplus.mixin.client.access.ScreenAccessor
import org.melmevik.polyplus.privacy.PrivacyConsent

/**
 * Decorates the vanilla pause menu with Poly+ controls: extra buttons with
 * icons, a playtime button and a draggable player preview.
 */
object PauseMenuPanel {
    private val LOGGER: Logger = LogManager.getLogger()

    // Compose dp per GUI pixel, used to convert the preview spec's height.
    const val DP_PER_GUI_PIXEL = 2.25f

    /**
     * Full width of the preview column; layout scales the preview by the available column width
     * divided by this, and previewScale uses it as the 1.0 reference.
     */
    const val WIDTH = 133

    private const val BUTTON_WIDTH = 112

    private const val EDGE_MARGIN = 22

    const val BUTTON_HEIGHT = 20

    private const val PREVIEW_GAP = 6

    private const val MIN_EDGE_MARGIN = 6

    private const val MENU_GAP = 8

    /**
     * Narrowest button column that layout accepts; below this it returns null, and the left column
     * is used only if it reaches this width.
     */
    private const val MIN_WIDTH = 80

    private const val TOP_MARGIN = 4

    private const val VANILLA_ROW_STEP = 24

    private const val DRAG_DEGREES_PER_PIXEL = 0.5f

    private const val MAX_DRAG_PITCH = 45f

    private const val COMPACT_WIDTH = 98

    /**
     * Keyed weakly by screen, so an entry goes away once its screen is no longer referenced;
     * layouts, icons and playtimeButtons are filled by addLegacyButtons and read by render.
     */
    private val layouts = WeakHashMap<C_85740840, Layout>()

    private val icons = WeakHashMap<C_85740840, List<ButtonIcon>>()

    private val playtimeButtons = WeakHashMap<C_85740840, C_85125467>()

    /**
     * Created and registered on first use only, so a menu that never renders a preview never
     * registers one; one instance is shared by every screen.
     */
    private val preview by lazy { PlayerPreviewOffscreen.register().also {
        it.vanillaHost = true
        it.source = PlayerPreviewSource.LocalLive
        it.autoSpin = true
        it.verticalAnchor = 1f
        it.initialYaw = 202.9f
    } }

    private const val CUSTOMIZE_LABEL = "Customize"

    private const val CUSTOMIZE_MARGIN = 4

    private const val CUSTOMIZE_PADDING = 16

    private val ESSENTIAL_LEFT_SIDE_BAR = setOf("player", "wardrobe_2")

    /**
     * Distinct button ids given to the appended buttons and matched again in onLegacyButton; they
     * must not collide with ids the screen already uses.
     */
    private const val LEGACY_SOCIAL_ID = 0x50505301

    private const val LEGACY_WARDROBE_ID = 0x50505302

    private const val LEGACY_HOST_WORLD_ID = 0x50505303

    private const val LEGACY_SETTINGS_ID = 0x50505304

    private const val LEGACY_CUSTOMIZE_ID = 0x50505305

    /**
     * Shared by all screens, so the once-per-second refresh limit is global rather than per
     * screen.
     */
    private var playtimeRefreshedAt = 0L

    private const val PLAYTIME_REFRESH_NANOS = 1_000_000_000L

    /**
     * Previous frame's button state and mouse position, kept so updateDrag can detect a fresh
     * press and compute per-frame deltas.
     */
    private var mouseWasDown = false

    private var lastMouseX = 0f

    private var lastMouseY = 0f

    private const val ICON_SIZE = 12

    private const val ICON_SOURCE_SIZE = 24

    private const val ICON_GAP = 4

    private const val ICON_SHADOW = 0xFF3F3F3F.toInt()

    private val iconImages = HashMap<String, ImageBitmap?>()

    private val iconPaint by lazy {
        Paint().apply { filterQuality = FilterQuality.None }
    }

    private val iconShadowFilter by lazy {
        // Scales red, green and blue by 63/255 and keeps alpha, so the same icon image can be
        // drawn a second time as a dark shadow.
        val value = 63f / 255f
        val matrix = ColorMatrix().apply { setToScale(value, value, value, 1f) }
        ColorFilter.colorMatrix(matrix)
    }

    private val iconSource = IntSize(ICON_SOURCE_SIZE, ICON_SOURCE_SIZE)

    /**
     * Returns the controls layout or null when nothing should render (config
     * off, sidebar too cramped, or no vanilla button rows).
     */
    fun layout(screenWidth: Int, screenHeight: Int, menuLeft: Int, menuRight: Int, menuRowsY: List<Int>, onLeft: Boolean = false): Layout? {
        // The vanilla rows are needed to place anything, so an empty menuRowsY also yields null.
        if (!PolyPlusPauseConfig.vanillaPausePlayerPanel) return null
        val lastRow = menuRowsY.maxOrNull() ?: return null
        val social = PrivacyConsent.allowsOnlineServices()
        val singleplayer = Minecraft.m_20213497().m_37046522() != null
        val menuHostsWorld = PolyPlusPauseConfig.replacePauseLanButton
        // The host-world button appears only when online services are allowed, a local world is
        // running and the menu's own LAN button has not been replaced.
        val hostWorld = social && singleplayer && !menuHostsWorld
        if (PolyPlusPauseConfig.compactPauseMenuPanel) {
            return compactLayout(screenHeight, menuLeft, menuRight, lastRow, social, hostWorld)
        }
        // Worked example: screenWidth 427, menuLeft 113, menuRight 313 gives rightRoom 106 and
        // rightWidth 100, leftRoom 105 and leftWidth 99, so leftFits holds, columnWidth is 99,
        // width is 99, edgeMargin is min(7, 22) = 7, x = 427 - 99 - 7 = 321 and leftX = 6.
        val rightRoom = screenWidth - menuRight - MENU_GAP
        val rightWidth = min(WIDTH, rightRoom - MIN_EDGE_MARGIN)
        val leftRoom = menuLeft - MENU_GAP
        val leftWidth = min(WIDTH, leftRoom - MIN_EDGE_MARGIN)
        val leftFits = leftWidth >= MIN_WIDTH
        val columnWidth = when {
            onLeft -> leftWidth
            // When both sides fit, the narrower one sets the width, so the right-side and
            // left-side buttons come out the same size.
            leftFits -> min(rightWidth, leftWidth)
            else -> rightWidth
        }
        val width = min(BUTTON_WIDTH, columnWidth)
        if (width < MIN_WIDTH) return null
        val edgeRoom = if (onLeft) leftRoom else rightRoom
        val edgeMargin = (edgeRoom - width).coerceAtMost(EDGE_MARGIN)
        val x = if (onLeft) edgeMargin else screenWidth - width - edgeMargin
        // leftX is the x of the optional settings and playtime buttons on the left side; it is
        // null when the panel itself is on the left or there is no room there.
        val leftX = if (!onLeft && leftFits) (leftRoom - width).coerceAtMost(EDGE_MARGIN) else null

        // Social and host-world buttons take the rows above the last vanilla row.
        val menuRowOrigins = menuRowsY.distinct().sorted()
        // With rows 100, 124, 148 and 172, secondLastRow is 148. With a single row it falls back
        // to one row step above the last row.
        val secondLastRow = menuRowOrigins.getOrNull(menuRowOrigins.size - 2) ?: (lastRow - VANILLA_ROW_STEP)
        val socialY = if (social) secondLastRow else null
        // Host world sits one row above social and is dropped when social is off, even if
        // hostWorld is true.
        val hostWorldY = if (hostWorld && socialY != null) socialY - VANILLA_ROW_STEP else null
        val buttonsTopY = hostWorldY ?: socialY ?: lastRow
        val playtimeY = if (onLeft) buttonsTopY - VANILLA_ROW_STEP else secondLastRow
        val topButtonY = if (onLeft) playtimeY else buttonsTopY

        // The preview and the button stack below it are centered vertically
        // together; the preview shrinks to fit the column and remaining height.
        val fullPreviewHeight = menuPreviewSpec().height.value / DP_PER_GUI_PIXEL
        // Continuing the rows example with social and host world on: topButtonY 124, so
        // buttonsHeight = 172 + 20 - 124 = 68.
        val buttonsHeight = (lastRow + BUTTON_HEIGHT - topButtonY)
        val gapHeight = screenHeight - MENU_GAP - buttonsHeight - PREVIEW_GAP
        // With screenHeight 240, gapHeight = 240 - 8 - 68 - 6 = 158; for a spec height of 200 GUI
        // pixels, scale = min(99/133 ≈ 0.744, 0.79) ≈ 0.744, giving a 99 by 149 preview. A
        // negative gap clamps the scale to 0 and hides the preview.
        val scale = min(
            columnWidth.toFloat() / WIDTH,
            gapHeight.toFloat() / fullPreviewHeight
        ).coerceAtLeast(0f)
        val previewWidth = (WIDTH * scale).roundToInt()
        val previewHeight = (fullPreviewHeight * scale).roundToInt()

        // Continuing: previewY = (240 - 149 - 6 - 68) / 2 = 8 and rowShift = 8 + 149 + 6 - 124 =
        // 39, so social moves to 187, host world to 163, wardrobe to 211 and playtime to 187.
        val previewY = (screenHeight - previewHeight - PREVIEW_GAP - buttonsHeight) / 2
        val rowShift = previewY + previewHeight + PREVIEW_GAP - topButtonY
        return Layout(
            x, width,
            previewX = x + (width - previewWidth) / 2,
            previewY = previewY,
            previewWidth = previewWidth,
            previewHeight = previewHeight,
            socialY = socialY?.plus(rowShift),
            wardrobeY = lastRow + rowShift,
            hostWorldY = hostWorldY?.plus(rowShift),
            leftX = leftX,
            playtimeY = playtimeY + rowShift,
            onLeft = onLeft
        )
    }

    // Stacks the extra buttons below the vanilla rows without a preview;
    // null when the stack would not fit on screen.
    private fun compactLayout(screenHeight: Int, menuLeft: Int, menuRight: Int, lastRow: Int, social: Boolean, hostWorld: Boolean): Layout? {
        // With lastRow 172 and host world on, the rows become 196, 220 and 244; 244 + 20 exceeds
        // 240 - 4, so a 240-high screen gets null.
        val hostWorldY = if (hostWorld) lastRow + VANILLA_ROW_STEP else null
        val socialY = (hostWorldY ?: lastRow) + VANILLA_ROW_STEP
        val wardrobeY = socialY + VANILLA_ROW_STEP
        if (wardrobeY + BUTTON_HEIGHT > screenHeight - TOP_MARGIN) return null
        // All preview fields are zero, so showsPreview is false and drawPreview skips this layout;
        // playtime shares socialY even when social is off.
        return Layout(
            x = menuRight - COMPACT_WIDTH,
            width = COMPACT_WIDTH,
            previewX = 0,
            previewY = 0,
            previewWidth = 0,
            previewHeight = 0,
            socialY = if (social) socialY else null,
            wardrobeY = wardrobeY,
            hostWorldY = hostWorldY,
            leftX = menuLeft,
            playtimeY = socialY,
            onLeft = false
        )
    }

    /** Playtime at the current place, or blank when unknown. "Xh Ym" or "Xm"
     *  under an hour. */
    fun playtimeShort(): String = PlaySessions.currentPlaceMillis()?.let(::formatPlaytime) ?: ""

    fun playtimeLabel(): String = "Playtime: ${PlaySessions.currentPlaceMillis()?.let(::formatPlaytime) ?: "-"}"

    /**
     * Whole minutes are truncated: 5,400,000 ms is 90 minutes, which gives "1h 30m", and 3,599,999
     * ms gives "59m".
     */
    internal fun formatPlaytime(millis: Long): String {
        val minutes = millis / 60_000L
        return if (minutes < 60L) "${minutes}m" else "${minutes / 60L}h ${minutes % 60L}m"
    }

    private fun openSocial(from: C_85740840) {
        SocialOverlay.open(from)
    }

    private fun openWardrobe(from: C_85740840) {
        PauseRouter.openWardrobe(from, true)
    }

    private fun openHostWorld(from: C_85740840) {
        SocialOverlay.openHostCurrentWorld(from)
    }

    private fun openSettings() {
        PolyPlusOneConfigIntegration.openSettings()
    }

    /**
     * True only while the vanilla style is selected and the open screen is not the OneClient pause
     * screen.
     */
    private fun vanillaMenuShown(): Boolean =
        PauseRouter.shownStyle() == PauseScreenStyle.VANILLA &&
            ClientPlatform.currentScreen() !is OneClientPauseScreen

    private fun customizeWidth(): Int = textWidth(CUSTOMIZE_LABEL) + CUSTOMIZE_PADDING

    private fun openCustomize(from: C_85740840) {
        PauseRouter.openCustomize(from)
    }

    // True for widgets that belong to Essential.
    fun drawnElsewhere(widget: Any): Boolean {
        // Judged only by the package prefix of the widget's runtime class name.
        val name = widget.javaClass.name
        return name.startsWith("gg.essential.")
    }

    fun register() {
    }

    @JvmStatic
    fun addLegacyButtons(screen: C_85740840) {
        // Called for each screen setup; it does nothing unless the vanilla menu style is the one
        // shown.
        if (!vanillaMenuShown()) return
        val buttons = (screen as ScreenAccessor).`polyplus$buttons`()
        // Only buttons with f_59331544 set count as menu rows; if there are none, nothing is
        // added, not even the Customize button.
        val vanillaButtons = buttons.filter { it.f_59331544 }
        val menuLeft = vanillaButtons.minOfOrNull { it.f_99054304 }
            ?: return
        val menuRight = vanillaButtons.maxOf { it.f_99054304 + it.m_28570376() }

        // Added before the layout check, so Customize stays in the top-left corner even when
        // layout returns null.
        buttons.add(C_85125467(LEGACY_CUSTOMIZE_ID, CUSTOMIZE_MARGIN, CUSTOMIZE_MARGIN,
            customizeWidth(), BUTTON_HEIGHT, CUSTOMIZE_LABEL))

        val layout = layout(
            screenWidth = screen.f_05230747,
            screenHeight = screen.f_07021018,
            menuLeft = menuLeft,
            menuRight = menuRight,
            menuRowsY = vanillaButtons.map { it.f_24716782 }
        ) ?: run {
            // Clearing the stored entries stops render from drawing a layout or icons left over
            // from an earlier setup of this screen.
            layouts.remove(screen)
            icons.remove(screen)
            return
        }
        layouts[screen] = layout
        val buttonIcons = mutableListOf<ButtonIcon>()

        layout.socialY?.let {
            addIconButton(buttons, layout, buttonIcons, LEGACY_SOCIAL_ID, "Social", "social", layout.x, it)
        }
        addIconButton(buttons, layout, buttonIcons, LEGACY_WARDROBE_ID, "Wardrobe", "wardrobe", layout.x, layout.wardrobeY)
        layout.hostWorldY?.let {
            addIconButton(
                buttons, layout, buttonIcons, LEGACY_HOST_WORLD_ID,
                C_38554624.m_54126296("polyplus.hostWorld"), "host-world", layout.x, it
            )
        }
        // Stored before the left-side settings button is added; that button's icon is appended to
        // this same list afterwards, so it is drawn too.
        icons[screen] = buttonIcons
        val controlsLeft = layout.leftX ?: run {
            playtimeButtons.remove(screen)
            return
        }
        addIconButton(
            buttons, layout, buttonIcons, LEGACY_SETTINGS_ID,
            "Settings", "settings", controlsLeft, layout.wardrobeY
        )
        // Kept out of the screen's button list and drawn by render instead, so its label can be
        // refreshed; its id 0 is not handled by onLegacyButton.
        playtimeButtons[screen] = C_85125467(
            0,
            controlsLeft,
            layout.playtimeY,
            layout.width,
            BUTTON_HEIGHT,
            playtimeLabel()
        )
    }

    @JvmStatic
    fun onLegacyButton(screen: C_85740840, id: Int): Boolean {
        // Returns true when the id belongs to one of the appended buttons, and false so the caller
        // can go on with its own handling.
        when (id) {
            LEGACY_SOCIAL_ID -> openSocial(screen)
            LEGACY_WARDROBE_ID -> openWardrobe(screen)
            LEGACY_HOST_WORLD_ID -> openHostWorld(screen)
            LEGACY_SETTINGS_ID -> openSettings()
            LEGACY_CUSTOMIZE_ID -> openCustomize(screen)
            else -> return false
        }
        return true
    }

    @JvmStatic
    fun render(screen: C_85740840, mouseX: Int, mouseY: Int) {
        val layout = layouts[screen] ?: return
        // The label is rebuilt at most once per second, then the button is drawn under the current
        // mouse position.
        playtimeButtons[screen]?.let { button ->
            if (playtimeDue()) {
                button.f_35112386 = playtimeLabel()
            }
            button.m_43811351(Minecraft.m_20213497(), mouseX, mouseY)
        }
        updateDrag(screen, layout)
        // Preview first, then icons, so icons paint over the preview.
        InlinePolyCanvas.draw { canvas ->
            drawPreview(canvas, screen, layout)
            drawIcons(canvas, screen)
        }
    }

    // Limits playtime label refreshes to once per PLAYTIME_REFRESH_NANOS.
    private fun playtimeDue(): Boolean {
        val now = System.nanoTime()
        // The first call normally succeeds, because playtimeRefreshedAt starts at 0.
        if (now - playtimeRefreshedAt < PLAYTIME_REFRESH_NANOS) return false
        playtimeRefreshedAt = now
        return true
    }

    private fun updateDrag(screen: C_85740840, layout: Layout) {
        val mouse = mouseState()
        // mouseState gives fractions of the window, so multiplying by the screen's width and
        // height values turns them into GUI coordinates.
        val mouseX = mouse.x * screen.f_05230747
        val mouseY = mouse.y * screen.f_07021018
        // Dragging starts only on the frame the button goes down, and only inside the preview
        // rectangle; holding the button and then moving onto the preview does not start a drag.
        if (mouse.down && !mouseWasDown) {
            preview.dragging = mouseX >= layout.previewX && mouseX < layout.previewX + layout.previewWidth &&
                mouseY >= layout.previewY && mouseY < layout.previewY + layout.previewHeight
        }
        if (!mouse.down) preview.dragging = false
        if (preview.dragging) {
            // Mouse deltas are in GUI pixels; scale them to framebuffer pixels.
            val fbPerGui = Minecraft.m_20213497().window.width.toFloat() / screen.f_05230747
            // Example: at a framebuffer-to-GUI ratio of 2, a 10 GUI pixel move is 20 framebuffer
            // pixels and turns the model 10 degrees; pitch is clamped to ±45 degrees.
            preview.dragYaw -= (mouseX - lastMouseX) * fbPerGui * DRAG_DEGREES_PER_PIXEL
            preview.dragPitch = (preview.dragPitch + (mouseY - lastMouseY) * fbPerGui * DRAG_DEGREES_PER_PIXEL)
                .coerceIn(-MAX_DRAG_PITCH, MAX_DRAG_PITCH)
        }
        // Updated on every frame, dragging or not, so the first drag frame measures from the real
        // previous position instead of a stale one.
        lastMouseX = mouseX
        lastMouseY = mouseY
        mouseWasDown = mouse.down
    }

    private fun mouseState(): MouseState {
        val minecraft = Minecraft.m_20213497()
        // Clamped to at least 1 so a zero-sized window cannot cause a division by zero.
        val width = minecraft.window.width.coerceAtLeast(1)
        val height = minecraft.window.height.coerceAtLeast(1)
        return MouseState(
            org.lwjgl.input.Mouse.getX().toFloat() / width,
            (height - org.lwjgl.input.Mouse.getY()).toFloat() / height,
            org.lwjgl.input.Mouse.isButtonDown(0)
        )
    }

    // Pads the label with spaces so the icon fits left of the text.
    private fun iconLabel(text: String): String {
        val prefixWidth = ICON_SIZE + ICON_GAP
        val spaceWidth = textWidth(" ").coerceAtLeast(1)
        // Rounds the space count up so the padding is at least as wide as icon plus gap; with a
        // 4-pixel space, 16 pixels needs 4 spaces.
        return " ".repeat((prefixWidth + spaceWidth - 1) / spaceWidth) + text
    }

    private fun buttonIcon(icon: String, x: Int, y: Int, width: Int, label: String, raw: String): ButtonIcon {
        // Centers the padded label in the button, then steps past the padding to where the
        // unpadded text begins; the icon sits ICON_GAP plus ICON_SIZE to its left and 4 pixels
        // down, which centers 12 within 20.
        val textX = x + width / 2 - textWidth(label) / 2 + textWidth(label) - textWidth(raw)
        return ButtonIcon(textX - ICON_GAP - ICON_SIZE, y + (BUTTON_HEIGHT - ICON_SIZE) / 2, icon)
    }

    /**
     * Loads the image from the bundled textures; a failed load stores null, which getOrPut treats
     * as absent, so that name is looked up again on the next call.
     */
    private fun iconImage(name: String): ImageBitmap? = iconImages.getOrPut(name) {
        runCatching {
            PauseMenuPanel::class.java.getResourceAsStream(
                "/assets/polyplus/textures/gui/pause/$name.png"
            )?.use { PolyBitmap.decode(it.readBytes())?.asComposeImageBitmap() }
        }.getOrNull()
    }

    private fun drawIcons(canvas: org.melmevik.compose.backend.PolyCanvas, screen: C_85740840) {
        val buttonIcons = icons[screen] ?: return
        val width = screen.f_05230747
        if (width <= 0) return
        // Ratio of framebuffer width to GUI width, used to turn GUI coordinates into canvas
        // pixels.
        val guiScale = Minecraft.m_20213497().window.width.toFloat() / width
        buttonIcons.forEach { button ->
            val image = iconImage(button.icon) ?: return@forEach
            // Shadow drawn one GUI pixel down and right with the darkening filter, then the icon
            // drawn unfiltered on top.
            drawIcon(canvas, image, button.x + 1, button.y + 1, guiScale, iconShadowFilter)
            drawIcon(canvas, image, button.x, button.y, guiScale, null)
        }
    }

    private fun drawIcon(canvas: org.melmevik.compose.backend.PolyCanvas, image: ImageBitmap, x: Int, y: Int, guiScale: Float, filter: ColorFilter?) {
        // iconPaint is shared, so its filter is set on every call, letting the unfiltered draw
        // clear the shadow filter.
        iconPaint.colorFilter = filter
        val size = (ICON_SIZE * guiScale).roundToInt()
        canvas.drawImageRect(
            image,
            IntOffset.Zero,
            iconSource,
            IntOffset((x * guiScale).roundToInt(), (y * guiScale).roundToInt()),
            IntSize(size, size),
            iconPaint
        )
    }

    private fun textWidth(text: String): Int = Minecraft.m_20213497().f_21497584.m_09235706(text)

    private fun drawPreview(canvas: org.melmevik.compose.backend.PolyCanvas, screen: C_85740840, layout: Layout) {
        if (!layout.showsPreview || screen.f_05230747 <= 0 || screen.f_07021018 <= 0) return
        val spec = menuPreviewSpec()
        preview.modelScale = spec.modelScale
        // fw and fh give the preview size as fractions of the screen, while the draw call receives
        // framebuffer pixel positions.
        preview.fw = layout.previewWidth.toFloat() / screen.f_05230747
        preview.fh = layout.previewHeight.toFloat() / screen.f_07021018
        val guiScale = Minecraft.m_20213497().window.width.toFloat() / screen.f_05230747
        PlayerPreviewOffscreen.drawFaded(
            preview, canvas,
            layout.previewX * guiScale,
            layout.previewY * guiScale,
            layout.previewWidth * guiScale,
            layout.previewHeight * guiScale,
            1f - spec.fadeStart
        )
    }

    private fun addIconButton(
        buttons: MutableList<C_85125467>,
        layout: Layout,
        buttonIcons: MutableList<ButtonIcon>,
        id: Int,
        text: String,
        icon: String,
        x: Int,
        y: Int,
    ) {
        // The text is padded first, so the icon position can be worked out from the padded and
        // unpadded widths.
        val label = iconLabel(text)
        buttons.add(C_85125467(id, x, y, layout.width, BUTTON_HEIGHT, label))
        buttonIcons.add(buttonIcon(icon, x, y, layout.width, label, text))
    }

    private class MouseState(
        val x: Float,
        val y: Float,
        val down: Boolean
    )

    private class ButtonIcon(
        val x: Int,
        val y: Int,
        val icon: String
    )

    class Layout(
        val x: Int,
        val width: Int,
        val previewX: Int,
        val previewY: Int,
        val previewWidth: Int,
        val previewHeight: Int,
        val socialY: Int?,
        val wardrobeY: Int,
        val hostWorldY: Int?,
        val leftX: Int?,
        val playtimeY: Int,
        val onLeft: Boolean
    ) {
        /**
         * The playtime button goes in the panel column when the panel is on the left, otherwise in
         * the left-side column, which may be null.
         */
        val playtimeX: Int? get() = if (onLeft) x else leftX

        val previewScale: Float get() = previewWidth / WIDTH.toFloat()

        val showsPreview: Boolean get() = previewWidth > 0 && previewHeight > 0
    }

}
