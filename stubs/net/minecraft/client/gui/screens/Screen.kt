// Stand-in for Minecraft's screen base (host class, not rebuilt). The host window (KnotClient)
// draws the current screen through HostContent: a vanilla screen shows, on the dark menu background that its frame drew, its title, its buttons (with those added to be
// drawn only, which take no click) and its text fields, where they lie; a click presses a button, typing goes into the field clicked (an empty one shows its hint, else its name). MixinScreenWatermark is merged in (the stand-in extends it,
// as its hook casts itself to the screen): its hook ends the screen's frame.
package net.minecraft.client.gui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import net.fabricmc.loader.impl.launch.knot.MixinHandlers
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.components.Renderable
import net.minecraft.client.gui.components.events.GuiEventListener
import net.minecraft.client.gui.narration.NarratableEntry
import net.minecraft.network.chat.Component
import org.melmevik.polyplus.mixin.client.MixinScreenWatermark
import org.melmevik.polyplus.mixin.client.access.LegacyScreenAccessor
import org.melmevik.polyplus.mixin.client.access.ScreenAccessor
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

// In the game Mixin merges ScreenAccessor (and on 1.8.9 LegacyScreenAccessor) into Screen; the stand-in launcher applies no mixins, so the
// stand-in answers the accessor's members itself.
abstract class Screen(private val title: Component) : MixinScreenWatermark(), ScreenTitle, ScreenAccessor, LegacyScreenAccessor {
    override fun getTitle(): Component = title

    /** Legacy screens have no title. */
    constructor() : this(Component.literal(""))

    protected var minecraft: Minecraft? = null

    /** Yarn name of [minecraft]: the game, once the screen is opened (the running one before). */
    protected val client: Minecraft get() = minecraft ?: Minecraft.getInstance()

    @JvmField
    var width = 0
    @JvmField
    var height = 0

    /** Legacy (hashed) names of [width] and [height]: the legacy screens read them as fields. */
    @JvmField
    var f_05230747 = 0
    @JvmField
    var f_07021018 = 0

    @JvmField
    protected var font = Font()

    private val children = ArrayList<GuiEventListener>()

    /** The screen's buttons. */
    @JvmField
    protected val buttons: MutableList<Button> = ArrayList()

    /** Legacy (hashed) name of [buttons]. */
    @JvmField
    protected val f_78519977: MutableList<Button> = buttons

    /** Called by Minecraft.setScreen with the window's size. */
    fun init(minecraft: Minecraft, width: Int, height: Int) {
        this.minecraft = minecraft
        this.font = minecraft.font
        this.width = width
        this.height = height
        f_05230747 = width
        f_07021018 = height
        rebuildWidgets()
        net.fabricmc.fabric.api.client.screen.v1.ScreenEvents.AFTER_INIT.invoker().afterInit(minecraft, this, width, height)
    }

    /** Lays the screen's widgets out (again, after a change of what they show). */
    protected fun rebuildWidgets() {
        children.clear()
        renderables.clear()
        init()
        laidOut++
    }

    /** Counts the layouts of the widgets, so that the window shows the new ones. */
    private var laidOut by mutableIntStateOf(0)

    /** Re-initialises the screen at a new size, for the Minecraft it was opened on. */
    fun init(width: Int, height: Int) {
        (minecraft ?: Minecraft.getInstance()).let { init(it, width, height) }
    }

    fun children(): List<GuiEventListener> = children

    protected fun <T : GuiEventListener> addRenderableWidget(widget: T): T = widget.also { children += it }

    /** Widgets drawn with the screen that take no input. */
    private val renderables = ArrayList<Renderable>()

    override fun <T> polyplusAddRenderableWidget(widget: T): T where T : GuiEventListener, T : Renderable, T : NarratableEntry =
        addRenderableWidget(widget)

    override fun <T : Renderable> polyplusAddRenderableOnly(widget: T): T = widget.also { renderables += it }

    override fun `polyplus$buttons`(): MutableList<Button> = buttons

    override fun `polyplus$buttonClicked`(button: Button) = m_30778170(button)

    /** Adds the screen's widgets; hands on to [method_25426], the name intermediary screens override. */
    protected open fun init() = method_25426()

    /** Intermediary name of [init]. */
    protected open fun method_25426() {}

    /** Called each client tick; hands on to [method_25393], the name intermediary screens override. */
    open fun tick() = method_25393()

    /** Intermediary names of [tick] and [init] (with the client). */
    open fun method_25393() {}
    fun method_25423(minecraft: Minecraft, width: Int, height: Int) = init(minecraft, width, height)

    /** Hashed (1.8.9) name of [init] with the client. */
    fun m_55923303(minecraft: Minecraft, width: Int, height: Int) = init(minecraft, width, height)

    /** Called when the screen is closed or replaced; hands on to [method_25432], the name intermediary screens override. */
    open fun removed() = method_25432()

    /** Intermediary name of [removed]. */
    open fun method_25432() {}

    /** Files dropped on the window; hands on to [method_29638], the name intermediary screens override. */
    open fun onFilesDrop(files: List<java.nio.file.Path>) = method_29638(files)
    open fun method_29638(files: List<java.nio.file.Path>) {}

    /** This frame's draw state, collected each frame by the game renderer: the background first. */
    open fun extractRenderState(graphics: net.minecraft.client.gui.GuiGraphicsExtractor, mouseX: Int, mouseY: Int, tickDelta: Float) {
        method_25394(graphics, mouseX, mouseY, tickDelta)
    }

    /**
     * The screen's draw state with its tooltip and subtitles (neither is kept here: the state alone),
     * then, on a layer over it (which the window paints over the screen), Fabric's after-render event
     * and MixinScreenWatermark's tail hook.
     */
    fun extractRenderStateWithTooltipAndSubtitles(graphics: net.minecraft.client.gui.GuiGraphicsExtractor, mouseX: Int, mouseY: Int, tickDelta: Float) {
        extractRenderState(graphics, mouseX, mouseY, tickDelta)
        graphics.nextStratum()
        net.fabricmc.fabric.api.client.screen.v1.ScreenEvents.afterRender(this).invoker().afterRender(this, graphics, mouseX, mouseY, tickDelta)
        MixinHandlers.call(this, "polyplus\$drawWatermark", graphics, mouseX, mouseY, tickDelta, CallbackInfo("extractRenderStateWithTooltipAndSubtitles", false))
    }

    /** Intermediary name of [extractRenderState]; a screen may override either. */
    open fun method_25394(graphics: net.minecraft.client.gui.GuiGraphicsExtractor, mouseX: Int, mouseY: Int, tickDelta: Float) {
        extractBackground(graphics, mouseX, mouseY, tickDelta)
    }

    open fun extractBackground(graphics: net.minecraft.client.gui.GuiGraphicsExtractor, mouseX: Int, mouseY: Int, tickDelta: Float) {
        method_25420(graphics, mouseX, mouseY, tickDelta)
    }

    /** Narrates the screen's title now (the narrator speaks it when on). */
    fun triggerImmediateNarration(onlyChanged: Boolean) = (minecraft ?: Minecraft.getInstance()).narrator.saySystemNow(title)

    /** Intermediary name of [extractBackground]; a screen may override either. The game's dark menu background (see-through over a world): a plain fill here, which [HostContent] paints. */
    open fun method_25420(graphics: net.minecraft.client.gui.GuiGraphicsExtractor, mouseX: Int, mouseY: Int, tickDelta: Float) {
        menuBackground = if ((minecraft ?: Minecraft.getInstance()).level == null) MENU_BACKGROUND else IN_WORLD_BACKGROUND
        graphics.fill(0, 0, width, height, menuBackground)
    }

    /** The menu background the screen's frame drew, 0 for none. */
    private var menuBackground by mutableIntStateOf(0)

    /** The title panorama behind the screen. */
    protected fun extractPanorama(graphics: net.minecraft.client.gui.GuiGraphicsExtractor, partialTick: Float) {
        Minecraft.getInstance().gameRenderer.panorama.extractRenderState(graphics, width, height, true)
    }

    /** Intermediary name of [extractPanorama]. */
    protected fun method_57728(graphics: net.minecraft.client.gui.GuiGraphicsExtractor, tickDelta: Float) = extractPanorama(graphics, tickDelta)

    open fun shouldCloseOnEsc(): Boolean = true

    /** Whether this screen pauses a singleplayer game while it is open. */
    open fun isPauseScreen(): Boolean = true

    /** [isPauseScreen] as Kotlin's property syntax reads it. */
    val isPauseScreen: Boolean @JvmName("isPauseScreenProperty") get() = isPauseScreen()

    /** A mouse button pressed or released over the screen; true when the screen used it. */
    open fun mouseClicked(event: net.minecraft.client.input.MouseButtonEvent, doubleClick: Boolean): Boolean = false

    open fun mouseReleased(event: net.minecraft.client.input.MouseButtonEvent): Boolean = false

    /** A key pressed while the screen is open; Escape closes a screen that allows it. True when the screen used the key. */
    open fun keyPressed(event: net.minecraft.client.input.KeyEvent): Boolean {
        if (!event.isEscape || !shouldCloseOnEsc()) return false
        onClose()
        return true
    }

    open fun onClose() {
        minecraft?.setScreen(null)
    }

    /** Legacy (hashed) name of a press on one of the screen's [buttons] (actionPerformed): legacy screens override it. */
    protected open fun m_30778170(button: Button) {}

    @Composable
    open fun HostContent() {
        BoxWithConstraints(Modifier.fillMaxSize().background(Color(menuBackground))) {
            val perGuiPixel = minOf(maxWidth / width.coerceAtLeast(1), maxHeight / height.coerceAtLeast(1))
            // Widgets lie under the frame's drawing over them, which the window scales to it axis by axis (OverlayFrame).
            val perX = maxWidth / width.coerceAtLeast(1)
            val perY = maxHeight / height.coerceAtLeast(1)
            val label = TextStyle(fontSize = with(LocalDensity.current) { (perGuiPixel * 8).toSp() })
            // Read with the layout count, so a new layout of the widgets shows.
            val widgets = laidOut.let { (children + renderables).filterIsInstance<net.minecraft.client.gui.components.AbstractButton>().filter { it.visible } }
            // The title in white, as the game draws it (over a world's black frame too).
            if (widgets.isEmpty()) BasicText(getTitle().string, Modifier.align(Alignment.Center), TextStyle(Color.White))
            else BasicText(getTitle().string, Modifier.align(Alignment.TopCenter).offset(y = perY * 15), TextStyle(Color.White))
            for (button in widgets) {
                Box(
                    Modifier.offset(perX * button.x, perY * button.y).size(perX * button.width, perY * button.height)
                        .background(if (button.active) BUTTON else BUTTON_INACTIVE).clickable(button.active && button in children) { button.onPress() },
                    contentAlignment = Alignment.Center,
                ) {
                    BasicText(button.message.string, style = label.copy(if (button.active) Color.White else Color.LightGray))
                }
            }
            for (field in laidOut.let { children.filterIsInstance<net.minecraft.client.gui.components.EditBox>().filter { it.visible } }) {
                BasicTextField(
                    field.getValue(), field::setValue,
                    Modifier.offset(perX * field.getX(), perY * field.getY()).size(perX * field.width, perY * field.height)
                        .background(Color.Black),
                    textStyle = label.copy(Color.White), singleLine = true, cursorBrush = SolidColor(Color.White),
                ) { text ->
                    Box(Modifier.fillMaxSize().padding(horizontal = perX * 4), contentAlignment = Alignment.CenterStart) {
                        // While empty, the field shows its hint, else its name.
                        if (field.getValue().isEmpty()) BasicText((field.hint() ?: field.getMessage()).string, style = label.copy(Color.Gray))
                        text()
                    }
                }
            }
        }
    }

    private companion object {
        /** A vanilla button's face, and a greyed one's. */
        val BUTTON = Color(0xFF5B5B5B)
        val BUTTON_INACTIVE = Color(0xFF2E2E2E)
        const val MENU_BACKGROUND = 0xFF202020.toInt()
        const val IN_WORLD_BACKGROUND = 0xC0101010.toInt()
    }
}
