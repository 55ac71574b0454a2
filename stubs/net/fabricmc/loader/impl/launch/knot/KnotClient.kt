// Stand-in for Fabric's client launcher and the game's main (host program, not rebuilt). It reads
// every fabric.mod.json on the classpath, calls the preLaunch entrypoints, creates the stand-in
// Minecraft, calls the client entrypoints, fires OSL's keybind registration, starts the first
// resource load (under the loading overlay, which opens the first screen) and runs the client's
// frames (20 a second) while a window shows the current screen, the layer drawn over it (the overlay's
// frame, or the screen's own) and the notifications; the window goes fullscreen when the game toggles
// it, and closes when the game stops. Each key of the window reaches the keyboard handler, as GLFW's
// callbacks hand them on, whatever has focus in the window; the control a key focuses is narrated.
// The window's focus gains and losses reach Minecraft.isWindowActive, as GLFW's focus callback hands them on.
package net.fabricmc.loader.impl.launch.knot

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.tooling.ComposeToolingApi
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.awtEventOrNull
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsOwner
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import net.fabricmc.api.ClientModInitializer
import net.fabricmc.loader.api.FabricLoader
import net.fabricmc.loader.api.ModContainer
import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint
import net.fabricmc.loader.api.metadata.ModMetadata
import net.fabricmc.loader.api.metadata.Person
import net.minecraft.client.Minecraft
import net.minecraft.client.input.KeyEvent
import org.lwjgl.glfw.GLFW
import net.ornithemc.osl.keybinds.api.KeybindEvents
import org.melmevik.oneconfig.api.event.v1.EventManager
import org.melmevik.oneconfig.api.event.v1.events.ShutdownEvent
import org.melmevik.oneconfig.api.notifications.v1.Notifications
import org.melmevik.oneconfig.api.ui.v1.a11y.A11y

object KnotClient {
    const val MINECRAFT_VERSION = "1.21.10"
    const val TICK_MILLIS = 50L

    /** The mods' fabric.mod.json files, by mod id. */
    val mods = LinkedHashMap<String, JsonObject>()

    /**
     * Everything before the first frame: loading, entrypoints, the first resource load. With a
     * [window] to show frames in, the load runs under the loading overlay, whose tick opens the first
     * menu; without one, it runs at once and the first menu opens.
     */
    fun start(window: Boolean = false): Minecraft {
        val loader = FabricLoader.getInstance()
        loader.addMod(ModContainer(ModMetadata("minecraft", "Minecraft", MINECRAFT_VERSION)))
        val found = KnotClient::class.java.classLoader.getResources("fabric.mod.json")
        for (url in found) {
            val json = url.openStream().reader().use { JsonParser.parseReader(it).asJsonObject }
            val id = json["id"].asString
            mods[id] = json
            val people = { key: String -> json.getAsJsonArray(key)?.map { Person(if (it.isJsonObject) it.asJsonObject["name"].asString else it.asString) }.orEmpty() }
            val metadata = ModMetadata(id, json["name"]?.asString ?: id, json["version"].asString, people("authors"), people("contributors"), json["description"]?.asString.orEmpty())
            loader.addMod(ModContainer(metadata, listOf(origin(url))))
        }
        entrypoints<PreLaunchEntrypoint>("preLaunch").forEach { it.onPreLaunch() }
        val minecraft = Minecraft(net.minecraft.client.main.GameConfig())
        entrypoints<ClientModInitializer>("client").forEach { it.onInitializeClient() }
        KeybindEvents.REGISTER_KEYBINDS.invoker().run()
        minecraft.loadFirstResources(window)
        return minecraft
    }

    /** The jar or folder a fabric.mod.json was found in. */
    private fun origin(url: java.net.URL): java.nio.file.Path =
        if (url.protocol == "jar") java.nio.file.Path.of(java.net.URI(url.path.substringBefore("!/")))
        else java.nio.file.Path.of(url.toURI()).parent

    private inline fun <reified T> entrypoints(name: String): List<T> =
        mods.values.flatMap { json ->
            json.getAsJsonObject("entrypoints")?.getAsJsonArray(name)?.map { entry ->
                val type = Class.forName(entry.asString)
                val instance = type.kotlin.objectInstance ?: type.getDeclaredConstructor().newInstance()
                instance as T
            } ?: emptyList()
        }

    @OptIn(ExperimentalComposeUiApi::class, ComposeToolingApi::class)
    @JvmStatic
    fun main(args: Array<String>) {
        // The game's classes are Knot's: started from the plain class path, start again through it.
        val loader = KnotClient::class.java.classLoader
        if (loader !is KnotClassLoader) {
            val knot = KnotClassLoader(loader)
            Thread.currentThread().contextClassLoader = knot
            try {
                knot.loadClass(KnotClient::class.java.name).getMethod("main", Array<String>::class.java).invoke(null, args)
            } catch (failure: java.lang.reflect.InvocationTargetException) {
                throw failure.cause!!
            }
            return
        }
        val minecraft = start(window = true)
        val keys = WindowKeys(minecraft)
        java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(keys)
        application {
            var screen by remember { mutableStateOf(minecraft.screen) }
            var overlayFrame by remember { mutableStateOf(minecraft.gameRenderer.overlayFrame) }
            var screenFrame by remember { mutableStateOf(minecraft.gameRenderer.screenFrame) }
            var levelDrawn by remember { mutableStateOf(false) }
            var title by remember { mutableStateOf(minecraft.createTitle()) }
            val windowState = rememberWindowState(size = DpSize(minecraft.window.guiScaledWidth.dp, minecraft.window.guiScaledHeight.dp))
            // The game's window is up before its first frame: frames begin once the window has drawn.
            var drawn by remember { mutableStateOf(false) }
            LaunchedEffect(minecraft) {
                snapshotFlow { drawn }.first { it }
                while (minecraft.isRunning()) {
                    minecraft.runTick(true)
                    screen = minecraft.screen
                    overlayFrame = minecraft.gameRenderer.overlayFrame
                    screenFrame = minecraft.gameRenderer.screenFrame
                    levelDrawn = minecraft.gameRenderer.levelDrawn
                    title = minecraft.createTitle()
                    windowState.placement = if (minecraft.window.isFullscreen) WindowPlacement.Fullscreen else WindowPlacement.Floating
                    delay(TICK_MILLIS)
                }
                // The game stopped itself (quit): the same shutdown as closing the window.
                EventManager.post(ShutdownEvent)
                exitApplication()
            }
            Window(
                // The game closes: OneConfig's shutdown event first, as the real client posts it on stop.
                onCloseRequest = { EventManager.post(ShutdownEvent); exitApplication() },
                title = title,
                state = windowState,
            ) {
                keys.semantics = { window.semanticsOwners }
                // GLFW's focus callback: the game learns when the window gains or loses the input focus.
                val focused = LocalWindowInfo.current.isWindowFocused
                LaunchedEffect(focused) { minecraft.isWindowActive = focused }
                // GLFW's cursor, button and scroll callbacks: the mouse handler sees each; the content gets what it leaves.
                // A frame that drew a level (a world, the lobby's scene) clears the window to the game's black first.
                Box(Modifier.fillMaxSize().drawBehind { drawn = true; if (levelDrawn) drawRect(Color.Black) }.onPointerEvent(PointerEventType.Move, PointerEventPass.Initial) { mouse(minecraft, it) }
                    .onPointerEvent(PointerEventType.Press, PointerEventPass.Initial) { mouse(minecraft, it) }
                    .onPointerEvent(PointerEventType.Release, PointerEventPass.Initial) { mouse(minecraft, it) }
                    .onPointerEvent(PointerEventType.Scroll, PointerEventPass.Initial) { mouse(minecraft, it) }) {
                    key(screen) { screen?.HostContent() }
                    (overlayFrame ?: screenFrame)?.let { OverlayFrame(it, minecraft.textureManager) }
                    Notifications.Toasts(Modifier.align(Alignment.TopEnd))
                }
            }
        }
    }

    /**
     * GLFW's key and character callbacks: each key event of the window, whatever has focus in it, goes
     * to the keyboard handler under GLFW's key code first (a typed character to its character
     * callback); what the handler leaves goes on to the focused content (a typed character to a text field).
     * When a key the content got moves keyboard focus, the narrator is told the control focused (its label).
     */
    class WindowKeys(private val minecraft: Minecraft) : java.awt.KeyEventDispatcher {
        /** The window's controls, once it shows. */
        var semantics: () -> Collection<SemanticsOwner> = { emptyList() }
        private var narrated: Int? = null

        /** True when the game used [event]: the window's content doesn't get it. */
        override fun dispatchKeyEvent(event: java.awt.event.KeyEvent): Boolean {
            val modifiers = (if (event.isShiftDown) GLFW.GLFW_MOD_SHIFT else 0) or (if (event.isControlDown) GLFW.GLFW_MOD_CONTROL else 0) or
                (if (event.isAltDown) GLFW.GLFW_MOD_ALT else 0) or (if (event.isMetaDown) GLFW.GLFW_MOD_SUPER else 0)
            val window = minecraft.window.handle()
            val action = when (event.id) {
                java.awt.event.KeyEvent.KEY_PRESSED -> GLFW.GLFW_PRESS
                java.awt.event.KeyEvent.KEY_RELEASED -> GLFW.GLFW_RELEASE
                // GLFW hands on no control characters (Enter, Backspace, Escape) as typed text.
                else -> return !event.keyChar.isISOControl() && !minecraft.keyboardHandler.method_1457(window, event.keyChar.code, modifiers)
            }
            val key = glfwKey(event)
            if (key == GLFW.GLFW_KEY_UNKNOWN) return false
            val taken = minecraft.keyboardHandler.keyPress(window, action, KeyEvent(key, event.keyCode, modifiers))
            // The content takes the key after this dispatcher: the focus it moved is read once it has.
            if (!taken && action == GLFW.GLFW_PRESS) java.awt.EventQueue.invokeLater(::narrateFocus)
            return taken
        }

        private fun narrateFocus() {
            fun SemanticsNode.all(): Sequence<SemanticsNode> = sequenceOf(this) + children.asSequence().flatMap { it.all() }
            val focused = semantics().flatMap { it.rootSemanticsNode.all() }.firstOrNull { it.config.getOrNull(SemanticsProperties.Focused) == true }
            if (focused?.id == narrated) return
            narrated = focused?.id
            val label = focused?.config?.let { it.getOrNull(SemanticsProperties.ContentDescription).orEmpty() + it.getOrNull(SemanticsProperties.Text).orEmpty().map { text -> text.text } }
            if (!label.isNullOrEmpty()) A11y.say(label.joinToString(" "), interrupt = true)
        }
    }

    /** GLFW's key code for an AWT key: letters, digits and most punctuation share their codes. */
    private fun glfwKey(awt: java.awt.event.KeyEvent): Int {
        val code = awt.keyCode
        val right = awt.keyLocation == java.awt.event.KeyEvent.KEY_LOCATION_RIGHT
        return when (code) {
            in java.awt.event.KeyEvent.VK_A..java.awt.event.KeyEvent.VK_Z, in java.awt.event.KeyEvent.VK_0..java.awt.event.KeyEvent.VK_9,
            java.awt.event.KeyEvent.VK_SPACE, java.awt.event.KeyEvent.VK_COMMA, java.awt.event.KeyEvent.VK_MINUS,
            java.awt.event.KeyEvent.VK_PERIOD, java.awt.event.KeyEvent.VK_SLASH, java.awt.event.KeyEvent.VK_SEMICOLON,
            java.awt.event.KeyEvent.VK_EQUALS, java.awt.event.KeyEvent.VK_OPEN_BRACKET, java.awt.event.KeyEvent.VK_BACK_SLASH,
            java.awt.event.KeyEvent.VK_CLOSE_BRACKET -> code
            java.awt.event.KeyEvent.VK_QUOTE -> GLFW.GLFW_KEY_APOSTROPHE
            java.awt.event.KeyEvent.VK_BACK_QUOTE -> GLFW.GLFW_KEY_GRAVE_ACCENT
            java.awt.event.KeyEvent.VK_ESCAPE -> GLFW.GLFW_KEY_ESCAPE
            java.awt.event.KeyEvent.VK_ENTER -> if (awt.keyLocation == java.awt.event.KeyEvent.KEY_LOCATION_NUMPAD) GLFW.GLFW_KEY_KP_ENTER else GLFW.GLFW_KEY_ENTER
            java.awt.event.KeyEvent.VK_TAB -> GLFW.GLFW_KEY_TAB
            java.awt.event.KeyEvent.VK_BACK_SPACE -> GLFW.GLFW_KEY_BACKSPACE
            java.awt.event.KeyEvent.VK_INSERT -> GLFW.GLFW_KEY_INSERT
            java.awt.event.KeyEvent.VK_DELETE -> GLFW.GLFW_KEY_DELETE
            java.awt.event.KeyEvent.VK_RIGHT -> GLFW.GLFW_KEY_RIGHT
            java.awt.event.KeyEvent.VK_LEFT -> GLFW.GLFW_KEY_LEFT
            java.awt.event.KeyEvent.VK_DOWN -> GLFW.GLFW_KEY_DOWN
            java.awt.event.KeyEvent.VK_UP -> GLFW.GLFW_KEY_UP
            java.awt.event.KeyEvent.VK_PAGE_UP -> GLFW.GLFW_KEY_PAGE_UP
            java.awt.event.KeyEvent.VK_PAGE_DOWN -> GLFW.GLFW_KEY_PAGE_DOWN
            java.awt.event.KeyEvent.VK_HOME -> GLFW.GLFW_KEY_HOME
            java.awt.event.KeyEvent.VK_END -> GLFW.GLFW_KEY_END
            in java.awt.event.KeyEvent.VK_F1..java.awt.event.KeyEvent.VK_F12 -> GLFW.GLFW_KEY_F1 + code - java.awt.event.KeyEvent.VK_F1
            in java.awt.event.KeyEvent.VK_F13..java.awt.event.KeyEvent.VK_F24 -> GLFW.GLFW_KEY_F13 + code - java.awt.event.KeyEvent.VK_F13
            in java.awt.event.KeyEvent.VK_NUMPAD0..java.awt.event.KeyEvent.VK_NUMPAD9 -> GLFW.GLFW_KEY_KP_0 + code - java.awt.event.KeyEvent.VK_NUMPAD0
            java.awt.event.KeyEvent.VK_ADD -> GLFW.GLFW_KEY_KP_ADD
            java.awt.event.KeyEvent.VK_SUBTRACT -> GLFW.GLFW_KEY_KP_SUBTRACT
            java.awt.event.KeyEvent.VK_MULTIPLY -> GLFW.GLFW_KEY_KP_MULTIPLY
            java.awt.event.KeyEvent.VK_DIVIDE -> GLFW.GLFW_KEY_KP_DIVIDE
            java.awt.event.KeyEvent.VK_DECIMAL -> GLFW.GLFW_KEY_KP_DECIMAL
            java.awt.event.KeyEvent.VK_CAPS_LOCK -> GLFW.GLFW_KEY_CAPS_LOCK
            java.awt.event.KeyEvent.VK_NUM_LOCK -> GLFW.GLFW_KEY_NUM_LOCK
            java.awt.event.KeyEvent.VK_SCROLL_LOCK -> GLFW.GLFW_KEY_SCROLL_LOCK
            java.awt.event.KeyEvent.VK_PRINTSCREEN -> GLFW.GLFW_KEY_PRINT_SCREEN
            java.awt.event.KeyEvent.VK_PAUSE -> GLFW.GLFW_KEY_PAUSE
            java.awt.event.KeyEvent.VK_CONTEXT_MENU -> GLFW.GLFW_KEY_MENU
            java.awt.event.KeyEvent.VK_WINDOWS -> if (right) GLFW.GLFW_KEY_RIGHT_SUPER else GLFW.GLFW_KEY_LEFT_SUPER
            java.awt.event.KeyEvent.VK_SHIFT -> if (right) GLFW.GLFW_KEY_RIGHT_SHIFT else GLFW.GLFW_KEY_LEFT_SHIFT
            java.awt.event.KeyEvent.VK_CONTROL -> if (right) GLFW.GLFW_KEY_RIGHT_CONTROL else GLFW.GLFW_KEY_LEFT_CONTROL
            java.awt.event.KeyEvent.VK_ALT -> if (right) GLFW.GLFW_KEY_RIGHT_ALT else GLFW.GLFW_KEY_LEFT_ALT
            else -> GLFW.GLFW_KEY_UNKNOWN
        }
    }

    /**
     * Hands a window pointer event to the mouse handler: the cursor in window pixels, GLFW's button
     * numbers, a scroll as GLFW's offsets (up positive, where Compose counts down); a button or scroll
     * event the handler takes doesn't reach the content.
     */
    @OptIn(ExperimentalComposeUiApi::class)
    internal fun mouse(minecraft: Minecraft, event: PointerEvent) {
        val change = event.changes.first()
        minecraft.mouseHandler.onMove(minecraft.window.handle(), change.position.x.toDouble(), change.position.y.toDouble())
        if (event.type == PointerEventType.Scroll) {
            val scroll = change.scrollDelta
            if (minecraft.mouseHandler.method_1598(minecraft.window.handle(), -scroll.x.toDouble(), -scroll.y.toDouble())) change.consume()
            return
        }
        val button = event.button?.index ?: return
        val action = if (event.type == PointerEventType.Press) GLFW.GLFW_PRESS else GLFW.GLFW_RELEASE
        if (minecraft.mouseHandler.onPress(minecraft.window.handle(), button, action, 0)) change.consume()
    }
}
