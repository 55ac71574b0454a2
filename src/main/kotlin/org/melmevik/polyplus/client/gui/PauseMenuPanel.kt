package org.melmevik.polyplus.client.gui

import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import java.util.WeakHashMap
import kotlin.math.min
import kotlin.math.roundToInt
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.components.AbstractButton
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.screens.PauseScreen
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import org.apache.logging.log4j.LogManager
import org.melmevik.compose.backend.PolyCanvas
import org.melmevik.compose.backend.asComposeImageBitmap
import org.melmevik.compose.render.PolyBitmap
import org.melmevik.oneconfig.api.ui.v1.platform.InlinePolyCanvas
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
 * Adds a "Customize" button to the vanilla pause screen and, when enabled, a column beside the menu
 * with a player preview, the Social, Wardrobe and host-world buttons and a playtime line.
 */
@Suppress("TooManyFunctions")
object PauseMenuPanel {
	private val LOGGER = LogManager.getLogger()
	const val DP_PER_GUI_PIXEL = 2.25f
	const val WIDTH = 133
	private const val BUTTON_WIDTH = 112
	private const val EDGE_MARGIN = 22
	const val BUTTON_HEIGHT = 20
	private const val PREVIEW_GAP = 6
	private const val MIN_EDGE_MARGIN = 6
	private const val MENU_GAP = 8
	private const val MIN_WIDTH = 80
	private const val TOP_MARGIN = 4
	private const val VANILLA_ROW_STEP = 24
	private const val DRAG_DEGREES_PER_PIXEL = 0.5f
	private const val MAX_DRAG_PITCH = 45f

	/** Width of the compact buttons. */
	private const val COMPACT_WIDTH = 98

	/** Positions of the panel's elements, in the pause screen's gui pixels. */
	class Layout(
		val x: Int,
		val width: Int,
		val previewX: Int,
		val previewY: Int,
		val previewWidth: Int,
		val previewHeight: Int,
		val socialY: Int?,
		val wardrobeY: Int,
		/** The extra "host this world" button above Social, in a singleplayer world. */
		val hostWorldY: Int?,
		/** Settings' column on the left side; null when it does not fit. */
		val leftX: Int?,
		val playtimeY: Int,
		/** The column moved to the left side because Essential's buttons are present. */
		val onLeft: Boolean,
	) {
		/** The playtime line's column: the panel's own on the left side, otherwise the left column. */
		val playtimeX: Int? get() = if (onLeft) x else leftX

		/** Whether the preview has a visible size. */
		val showsPreview: Boolean get() = previewWidth > 0 && previewHeight > 0

		/**
		 * 1.0 at the full width of 133.
		 */
		val previewScale: Float get() = previewWidth / WIDTH.toFloat()
	}

	fun layout(
		screenWidth: Int,
		screenHeight: Int,
		menuLeft: Int,
		menuRight: Int,
		menuRowsY: List<Int>,
		/** Essential's buttons are present, so the panel takes the left side. */
		onLeft: Boolean = false,
	): Layout? {
		if (!PolyPlusPauseConfig.vanillaPausePlayerPanel) return null
		// Null when there are no menu rows to align with.
		val bottomRowY = menuRowsY.maxOrNull() ?: return null

		val shownSocial = PrivacyConsent.allowsOnlineServices()
		// Host world is only offered when online services are allowed and a singleplayer server is
		// running.
		val shownHostWorld = shownSocial &&
			Minecraft.getInstance().hasSingleplayerServer()
		if (PolyPlusPauseConfig.compactPauseMenuPanel) {
			return compactLayout(screenHeight, menuLeft, menuRight, bottomRowY, shownSocial, shownHostWorld)
		}

		// room on either side of the menu, and the column width that fits there.
		val rightRoom = screenWidth - menuRight - MENU_GAP
		val rightWidth = min(WIDTH, rightRoom - MIN_EDGE_MARGIN)
		val leftRoom = menuLeft - MENU_GAP
		val leftWidth = min(WIDTH, leftRoom - MIN_EDGE_MARGIN)
		val leftFits = leftWidth >= MIN_WIDTH
		// When both sides fit, the right column is limited to the left one's width so the two
		// columns match.
		val columnWidth = if (onLeft) leftWidth else if (leftFits) min(rightWidth, leftWidth) else rightWidth
		val width = min(BUTTON_WIDTH, columnWidth)
		// Null when the column would be narrower than 80 gui pixels.
		if (width < MIN_WIDTH) return null
		// Uses what is left beside the column, capped at 22, so a tight screen gets a smaller
		// margin. For example, room 150 and width 112 leave 38, which is capped to 22.
		val edgeMargin = ((if (onLeft) leftRoom else rightRoom) - width).coerceAtMost(EDGE_MARGIN)
		val x = if (onLeft) edgeMargin else screenWidth - width - edgeMargin

		// the left column only opens when the menu's left edge leaves room too.
		val leftX = if (!onLeft && leftFits) (leftRoom - width).coerceAtMost(EDGE_MARGIN) else null
		// The second-lowest distinct row is where Social goes. For rows 100, 124 and 148 it is
		// 124; with a single row it falls back to one vanilla step above it.
		val rowsTopY = menuRowsY.distinct().sorted().let { it.getOrNull(it.size - 2) ?: (bottomRowY - VANILLA_ROW_STEP) }
		val socialY = if (shownSocial) rowsTopY else null
		val hostWorldY = socialY?.takeIf { shownHostWorld }?.let { it - VANILLA_ROW_STEP }
		val buttonsTopY = hostWorldY ?: socialY ?: bottomRowY
		// On the left side the playtime line sits one row above the topmost button. On the right
		// it shares Social's row in the left column.
		val playtimeY = if (onLeft) buttonsTopY - VANILLA_ROW_STEP else rowsTopY

		// the preview is scaled down whenever it would not fit above the buttons.
		val buttonsTop = if (onLeft) playtimeY else buttonsTopY
		// The spec's height is in dp and is converted to gui pixels at 2.25 dp per pixel.
		val fullHeight = menuPreviewSpec().height.value / DP_PER_GUI_PIXEL
		val buttonsHeight = bottomRowY + BUTTON_HEIGHT - buttonsTop
		val available = screenHeight - TOP_MARGIN * 2 - buttonsHeight - PREVIEW_GAP
		// Floored at zero because available space goes negative on short screens. For example,
		// columnWidth 133, available 150 and fullHeight 200 give min(1.0, 0.75), so the preview is
		// 100 wide and 150 high.
		val scale = min(columnWidth / WIDTH.toFloat(), available / fullHeight).coerceAtLeast(0f)
		val previewWidth = (WIDTH * scale).roundToInt()
		val previewHeight = (fullHeight * scale).roundToInt()
		// the preview and the buttons under it are centered vertically as a whole.
		val previewY = (screenHeight - previewHeight - PREVIEW_GAP - buttonsHeight) / 2
		// Moves every button row so the topmost one sits PREVIEW_GAP below the preview. The rows
		// keep their vanilla spacing.
		val shift = previewY + previewHeight + PREVIEW_GAP - buttonsTop
		return Layout(
			x, width,
			(x + (width - previewWidth) / 2), previewY,
			previewWidth, previewHeight,
			socialY?.plus(shift), bottomRowY + shift, hostWorldY?.plus(shift), leftX,
			playtimeY + shift, onLeft,
		)
	}

	/**
	 * Compact buttons without a preview, stacked under the menu's bottom row: "Host this world",
	 * then Social, then Wardrobe. Null when the stack runs off the screen.
	 */
	private fun compactLayout(
		screenHeight: Int,
		menuLeft: Int,
		menuRight: Int,
		bottomRowY: Int,
		shownSocial: Boolean,
		shownHostWorld: Boolean,
	): Layout? {
		// Each row is one vanilla step below the previous one. With the bottom row at 148, host
		// world is at 172, Social at 196 and Wardrobe at 220, which needs a screen height of at
		// least 244.
		val hostWorldY = (bottomRowY + VANILLA_ROW_STEP).takeIf { shownHostWorld }
		val socialY = (hostWorldY ?: bottomRowY) + VANILLA_ROW_STEP
		val wardrobeY = socialY + VANILLA_ROW_STEP
		if (wardrobeY + BUTTON_HEIGHT > screenHeight - TOP_MARGIN) return null

		// Zero preview size makes showsPreview false. The playtime line shares Social's row in the
		// left column at menuLeft.
		return Layout(
			menuRight - COMPACT_WIDTH, COMPACT_WIDTH,
			0, 0, 0, 0,
			socialY.takeIf { shownSocial }, wardrobeY, hostWorldY, menuLeft, socialY, false,
		)
	}

	fun playtimeShort(): String = PlaySessions.currentPlaceMillis()?.let(::formatPlaytime).orEmpty()

	fun playtimeLabel(): String = "Playtime: ${PlaySessions.currentPlaceMillis()?.let(::formatPlaytime) ?: "-"}"

	internal fun formatPlaytime(millis: Long): String {
		// Integer division drops partial minutes. 5,400,000 ms is 90 minutes, shown as "1h 30m".
		val minutes = millis / 60_000
		return if (minutes < 60) "${minutes}m" else "${minutes / 60}h ${minutes % 60}m"
	}

	private fun openSocial(from: Screen) = SocialOverlay.open(from)

	private fun openWardrobe(from: Screen) = PauseRouter.openWardrobe(from, true)

	private fun openHostWorld(from: Screen) = SocialOverlay.openHostCurrentWorld(from)

	private fun openSettings() = PolyPlusOneConfigIntegration.openSettings()

	/** True while the vanilla pause menu style is shown. */
	private fun vanillaMenuShown(): Boolean =
		PauseRouter.shownStyle() == PauseScreenStyle.VANILLA &&
			ClientPlatform.currentScreen() !is OneClientPauseScreen

	private const val CUSTOMIZE_LABEL = "Customize"
	private const val CUSTOMIZE_MARGIN = 4
	private const val CUSTOMIZE_PADDING = 16

	private val customizeWidth: Int get() = textWidth(CUSTOMIZE_LABEL) + CUSTOMIZE_PADDING

	private fun openCustomize(from: Screen) {
		PauseRouter.openCustomize(from)
	}

	/** Essential's proxy buttons, which Essential draws itself. */
	fun drawnElsewhere(widget: Any): Boolean = widget.javaClass.name.startsWith("gg.essential.")

	/** Ids of the buttons in Essential's left side bar. */
	private val ESSENTIAL_LEFT_SIDE_BAR = setOf("player", "wardrobe_2")

	/**
	 * Hides the container holding Essential's LeftSideBar in its pause menu overlay, once per screen.
	 */
	private fun hideEssentialFlags(screen: Screen) {
		if (screen in essentialFlagsHidden) return
		try {
			val handler = reflectCall(screen, "essential\$getProxyHandler") ?: return
			val layer = reflectCall(handler, "getLayer") ?: return
			// the window's child that holds Essential's LeftSideBar.
			val container = essentialChildren(reflectCall(layer, "getWindow")!!)
				.firstOrNull { child ->
					essentialChildren(child).any { it.javaClass.name == "gg.essential.gui.menu.LeftSideBar" }
				} ?: return
			container
				.javaClass
				.getMethod("hide", java.lang.Boolean.TYPE)
				.invoke(container, true)
		} catch (e: ReflectiveOperationException) {
			LOGGER.warn("Couldn't hide Essential's pause menu flags", e)
		}
		// Recorded even after a reflection failure, so the lookup is not retried every frame. An
		// early null return inside the try skips this line, so that case is tried again on the
		// next frame.
		essentialFlagsHidden[screen] = Unit
	}

	private fun hideEssentialLeftSideBar(proxies: List<AbstractButton>) {
		proxies.forEach { proxy ->
			val id =
				runCatching { proxy.javaClass.getMethod("getEssentialId").invoke(proxy) as String }.getOrNull()
			if (id != null && id in ESSENTIAL_LEFT_SIDE_BAR) {
				proxy.visible = false
				proxy.active = false
			}
		}
	}

	/** Screens whose Essential flags were already hidden. */
	private val essentialFlagsHidden = WeakHashMap<Screen, Unit>()

	/** Layouts per screen, so a reinit drops the old ones along with the screen. */
	private val layouts = WeakHashMap<Screen, Layout>()

	/** The playtime button, updated while the menu is open. */
	private val playtimeButtons = WeakHashMap<Screen, Button>()
	private val icons = WeakHashMap<Screen, List<ButtonIcon>>()
	/**
	 * The offscreen preview is only registered on first use.
	 */
	private val preview by lazy {
		PlayerPreviewOffscreen.register().apply {
			vanillaHost = true
			source = PlayerPreviewSource.LocalLive
			autoSpin = true
			verticalAnchor = 1f
			initialYaw = 202.9f
		}
	}

	private class ButtonIcon(val x: Int, val y: Int, val icon: String)

	/**
	 * One timestamp is shared by all screens.
	 */
	private var playtimeRefreshedAt = 0L
	private const val PLAYTIME_REFRESH_NANOS = 1_000_000_000L

	private var mouseWasDown = false

	/** Set from the mouse button callback. */
	private var leftButtonDown = false

	/** The drag's last pointer position, in gui pixels. */
	private var lastMouseX = 0f
	private var lastMouseY = 0f

	@JvmStatic
	fun onMouseButton(
		button: Int,
		action: Int,
	) {
		if (button == 0) leftButtonDown = action == 1
	}

	private class MouseState(val x: Float, val y: Float, val down: Boolean)

	/** The mouse position as a fraction of the window size. */
	private fun mouseState(): MouseState {
		val mc = Minecraft.getInstance()
		val window = mc.window
		return MouseState(
			(mc.mouseHandler.xpos() / window.screenWidth.coerceAtLeast(1)).toFloat(),
			(mc.mouseHandler.ypos() / window.screenHeight.coerceAtLeast(1)).toFloat(),
			leftButtonDown,
		)
	}

	/** Pads the label with spaces so the icon fits before the text. */
	private fun iconLabel(text: String): String {
		val space = textWidth(" ").coerceAtLeast(1)
		// Rounds 16 / space up. A space 4 pixels wide gives 4 spaces, and one 5 pixels wide gives
		// 4 spaces (20 pixels).
		val pad = " ".repeat((16 + space - 1) / space)
		return pad + text
	}

	/** The icon's gui position, just left of the text at the end of the centered label. */
	private fun buttonIcon(icon: String, x: Int, y: Int, width: Int, label: String, text: String) =
		ButtonIcon(x + width / 2 - textWidth(label) / 2 + textWidth(label) - textWidth(text) - ICON_GAP - ICON_SIZE, y + 4, icon)

	private const val ICON_SIZE = 12 // gui pixels
	private const val ICON_SOURCE_SIZE = 24 // source asset resolution
	private const val ICON_GAP = 4 // between the icon and the text
	private const val ICON_SHADOW = 0xFF3F3F3F.toInt()

	private val iconImages = HashMap<String, ImageBitmap?>()

	private val iconPaint by lazy { Paint().apply { filterQuality = FilterQuality.None } }

	/** Scales the icon's colours down to the shadow shade (0x3F of 0xFF). */
	private val iconShadowFilter by lazy {
		ColorFilter.colorMatrix(ColorMatrix().apply { setToScale(0.24705882f, 0.24705882f, 0.24705882f, 1f) })
	}
	private val iconSource = IntSize(ICON_SOURCE_SIZE, ICON_SOURCE_SIZE)

	private fun iconImage(name: String): ImageBitmap? =
		iconImages.getOrPut(name) {
			runCatching {
				PauseMenuPanel::class.java
					.getResourceAsStream("/assets/polyplus/textures/gui/pause/$name.png")
					?.use {
						PolyBitmap.decode(it.readBytes())?.asComposeImageBitmap()
					}
			}.getOrNull()
		}

	private fun drawIcons(ctx: PolyCanvas, screen: Screen) {
		val icons = icons[screen] ?: return
		if (screen.width <= 0) return
		val fbPerGui = Minecraft.getInstance().window.width.toFloat() / screen.width
		for (icon in icons) {
			val image = iconImage(icon.icon) ?: continue
			// The shadow is drawn one gui pixel down and right first, so the icon covers it.
			drawIcon(ctx, image, icon.x + 1, icon.y + 1, fbPerGui, iconShadowFilter)
			drawIcon(ctx, image, icon.x, icon.y, fbPerGui, null)
		}
	}

	private fun drawIcon(
		ctx: PolyCanvas,
		image: ImageBitmap,
		x: Int,
		y: Int,
		fbPerGui: Float,
		colorFilter: ColorFilter?,
	) {
		// The paint is shared, so its filter must be set before each draw.
		iconPaint.colorFilter = colorFilter
		ctx.drawImageRect(
			image,
			IntOffset.Zero, iconSource,
			IntOffset((x * fbPerGui).roundToInt(), (y * fbPerGui).roundToInt()), IntSize((ICON_SIZE * fbPerGui).roundToInt(), (ICON_SIZE * fbPerGui).roundToInt()),
			iconPaint,
		)
	}

	private fun textWidth(text: String): Int = Minecraft.getInstance().font.width(text)

	/** Limits the playtime label refresh to once per second. */
	private fun playtimeDue(): Boolean {
		val now = System.nanoTime()
		// Compares a difference, not absolute times, as System.nanoTime values are only meaningful
		// relative to each other.
		if (now - playtimeRefreshedAt < PLAYTIME_REFRESH_NANOS) return false
		playtimeRefreshedAt = now
		return true
	}

	private fun updateDrag(screen: Screen, layout: Layout) {
		val mouse = mouseState()
		val mouseX = mouse.x * screen.width
		val mouseY = mouse.y * screen.height
		val pointInPreview =
			mouseX >= layout.previewX &&
				mouseX < layout.previewX + layout.previewWidth &&
				mouseY >= layout.previewY &&
				mouseY < layout.previewY + layout.previewHeight
		// only a press that starts on the model rotates it.
		if (mouse.down && !mouseWasDown) preview.dragging = pointInPreview
		// Releasing the button ends the drag wherever the pointer is.
		if (!mouse.down) preview.dragging = false
		if (preview.dragging) {
			// the drag is measured in framebuffer pixels.
			val physicalPerGui = Minecraft.getInstance().window.width.toFloat() / screen.width
			// For example, 10 gui pixels of movement at 2 framebuffer pixels per gui pixel turns
			// the model 10 degrees. Pitch stays within ±45.
			preview.dragYaw -= (mouseX - lastMouseX) * physicalPerGui * DRAG_DEGREES_PER_PIXEL
			preview.dragPitch =
				(preview.dragPitch + (mouseY - lastMouseY) * physicalPerGui * DRAG_DEGREES_PER_PIXEL)
					.coerceIn(-MAX_DRAG_PITCH, MAX_DRAG_PITCH)
		}
		// Updated every frame, even when not dragging, so the first dragged frame measures from
		// the press position.
		lastMouseX = mouseX
		lastMouseY = mouseY
		mouseWasDown = mouse.down
	}

	/**
	 * Draws the player preview and the button icons over the pause screen, and keeps the playtime
	 * label current.
	 */
	@JvmStatic
	@Suppress("LongMethod")
	fun render(
		ctx: GuiGraphicsExtractor,
		screen: Screen,
	) {
		// Only screens that received a layout in AFTER_INIT draw anything.
		val layout = layouts[screen] ?: return
		// Runs every frame, but the work happens once per screen.
		if (layout.onLeft) hideEssentialFlags(screen)
		if (playtimeDue()) playtimeButtons[screen]?.message = Component.literal(playtimeLabel())
		updateDrag(screen, layout)
		InlinePolyCanvas.draw(ctx) { given ->
			val g = given as PolyCanvas
			drawPreview(g, screen, layout)
			drawIcons(g, screen)
		}
	}

	private fun drawPreview(
		g: PolyCanvas,
		screen: Screen,
		layout: Layout,
	) {
		if (!layout.showsPreview || screen.width <= 0 || screen.height <= 0) return
		val spec = menuPreviewSpec()
		preview.modelScale = spec.modelScale
		// Preview size as a fraction of the screen, in the range 0 to 1.
		preview.fw = (layout.previewWidth / screen.width.toFloat())
		preview.fh = (layout.previewHeight / screen.height.toFloat())

		// the canvas works in framebuffer pixels, the layout in gui pixels.
		val physicalPerGui = Minecraft.getInstance().window.width.toFloat() / screen.width
		PlayerPreviewOffscreen.drawFaded(
			preview, g,
			layout.previewX * physicalPerGui, layout.previewY * physicalPerGui,
			layout.previewWidth * physicalPerGui, layout.previewHeight * physicalPerGui, 1f - spec.fadeStart,
		)
	}

	/** Calls a no-argument method by name. */
	private fun reflectCall(
		target: Any,
		method: String,
	): Any? {
		val getter = target.javaClass.getMethod(method)
		getter.isAccessible = true
		return getter.invoke(target)
	}

	/** The non-null children of an Essential UI component. */
	private fun essentialChildren(target: Any): List<Any> = (reflectCall(target, "getChildren") as List<*>).filterNotNull()

	private fun addIconButton(
		access: ScreenAccessor,
		layout: Layout,
		buttons: MutableList<ButtonIcon>,
		text: String,
		icon: String,
		x: Int,
		y: Int,
		onPress: () -> Unit,
	) {
		val label = iconLabel(text)
		access.polyplusAddRenderableWidget(
			Button
				.builder(Component.literal(label)) { onPress() }
				.bounds(x, y, layout.width, BUTTON_HEIGHT)
				.build(),
		)
		buttons.add(buttonIcon(icon, x, y, layout.width, label, text))
	}

	/** Adds the panel's buttons to each vanilla pause screen after it is initialised. */
	fun register() {
		ScreenEvents.AFTER_INIT.register { _, screen, _, _ ->
			if (screen !is PauseScreen || !screen.showsPauseMenu() || !vanillaMenuShown()) return@register

			// Essential's proxy buttons are drawn by Essential; the rest are the menu's own buttons.
			val platformButtons = screen.children().filterIsInstance<AbstractButton>().filter { it.visible }
			val (proxies, vanillaWidgets) = platformButtons.partition { drawnElsewhere(it) }
			// Without any vanilla buttons there is no menu to align with, so not even Customize is
			// added.
			val menuLeft = vanillaWidgets.minOfOrNull { it.x } ?: return@register
			val menuRight = vanillaWidgets.maxOf { it.x + it.width }

			val access = screen as ScreenAccessor
			// Customize is added before the layout check, so it shows even when the panel does not
			// fit.
			access.polyplusAddRenderableWidget(
				Button
					.builder(Component.literal(CUSTOMIZE_LABEL)) { openCustomize(screen) }
					.bounds(CUSTOMIZE_MARGIN, CUSTOMIZE_MARGIN, customizeWidth, BUTTON_HEIGHT)
					.build(),
			)

			val layout =
				layout(
					screen.width,
					screen.height,
					menuLeft,
					menuRight,
					vanillaWidgets.map { it.y },
					onLeft = proxies.isNotEmpty(),
				)
			// A reinit of the same screen must not keep an earlier layout or icons.
			if (layout == null) {
				layouts.remove(screen)
				icons.remove(screen)
				return@register
			}
			layouts[screen] = layout
			ScreenEvents.afterRender(screen).register { shown, ctx, _, _, _ -> render(ctx, shown) }
			if (layout.onLeft) hideEssentialLeftSideBar(proxies)

			val buttons = ArrayList<ButtonIcon>()
			layout.socialY?.let {
				addIconButton(access, layout, buttons, "Social", "social", layout.x, it) { openSocial(screen) }
			}
			addIconButton(access, layout, buttons, "Wardrobe", "wardrobe", layout.x, layout.wardrobeY) { openWardrobe(screen) }
			layout.hostWorldY?.let {
				addIconButton(access, layout, buttons, Component.translatable("polyplus.hostWorld").string, "host-world", layout.x, it) {
					openHostWorld(screen)
				}
			}
			// Settings is added to this same list after it is stored, so its icon is still drawn.
			icons[screen] = buttons

			layout.leftX?.let {
				// Settings shares the Wardrobe row, in the left column.
				addIconButton(access, layout, buttons, "Settings", "settings", it, layout.wardrobeY) { openSettings() }
			}

			val playtimeX = layout.playtimeX
			if (playtimeX == null) {
				playtimeButtons.remove(screen)
				return@register
			}
			val playtimeButton =
				access.polyplusAddRenderableOnly(
					Button
						.builder(Component.literal(playtimeLabel())) {}
						.bounds(playtimeX, layout.playtimeY, layout.width, BUTTON_HEIGHT)
						.build(),
				)
			playtimeButtons[screen] = playtimeButton
		}
	}
}
