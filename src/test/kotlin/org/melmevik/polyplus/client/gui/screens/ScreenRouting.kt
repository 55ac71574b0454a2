package org.melmevik.polyplus.client.gui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerButtons
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.Density
import java.awt.EventQueue
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CountDownLatch
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import net.fabricmc.loader.api.FabricLoader
import net.fabricmc.loader.impl.launch.knot.KnotClient
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.gui.screens.TitleScreen
import org.junit.jupiter.api.extension.AfterAllCallback
import org.junit.jupiter.api.extension.BeforeAllCallback
import org.junit.jupiter.api.extension.ExtensionContext
import org.melmevik.polyplus.client.MainMenuChoice
import org.melmevik.polyplus.client.PolyPlusMainMenuConfig
import org.melmevik.polyplus.compat.Mods
import org.melmevik.polyplus.mixin.field
import org.melmevik.polyplus.mixin.fieldValue

/** The running client, started once for every test that needs it. */
internal fun client(): Minecraft = runCatching { Minecraft.getInstance() }.getOrElse { KnotClient.start() }

/** Opens [screen] as the game does (Gui.setScreen, which MixinGui wraps: the router picks the screen). Returns the screen now showing. */
internal fun openThroughGui(screen: Screen?): Screen? {
    val minecraft = client()
    minecraft.setScreen(screen)
    return minecraft.screen
}

/**
 * Runs [block], then marks unread again the mod flags (Mods) that were unread before it: opening the
 * lobby reads some, Mods keeps what it read, and later tests (ReplayProvidersTest) add mods first.
 */
internal fun <T> keepingModsUnread(block: () -> T): T {
    val unread = Mods::class.java.declaredFields.filter { it.name.endsWith("\$delegate") }
        .map { it.apply { isAccessible = true }.get(null) as Lazy<*> }
        .filterNot { it.isInitialized() }.associateWith { it.fieldValue("initializer") }
    val marker = lazy { }.let { it.fieldValue("_value") }
    try {
        return block()
    } finally {
        for ((flag, read) in unread) {
            flag.field("initializer", read)
            flag.field("_value", marker)
        }
    }
}

/**
 * Marks Mods' [flags] unread again (Mods reads each once, and the lobby, which any test may open, reads them): each
 * flag's next read asks the loader whether the mod its id names is loaded, after a test has added it.
 */
internal fun readModsAgain(vararg flags: Pair<String, String>) {
    val unread = lazy { }.fieldValue("_value")
    for ((flag, id) in flags) {
        val read = Mods::class.java.getDeclaredField("$flag\$delegate").apply { isAccessible = true }.get(Mods) as Lazy<*>
        read.field("initializer", { FabricLoader.getInstance().isModLoaded(id) })
        read.field("_value", unread)
    }
}

/**
 * Runs [block] over the game's own title screen (the vanilla menu chosen), as a session that another mod starts
 * through LobbyApi runs where the lobby screen isn't up: the lobby screen, which the start opens, reads the scene too.
 */
internal fun <T> overTheGamesTitle(block: () -> T): T {
    val minecraft = client()
    val menu = PolyPlusMainMenuConfig.mainMenu
    PolyPlusMainMenuConfig.mainMenu = MainMenuChoice.VANILLA
    minecraft.setScreen(TitleScreen())
    try {
        return block()
    } finally {
        PolyPlusMainMenuConfig.mainMenu = menu
        minecraft.setScreen(null)
    }
}

/** Ticks the client until [done] holds (at most ten seconds). */
internal fun tickUntil(done: () -> Boolean): Boolean {
    val minecraft = client()
    val deadline = System.currentTimeMillis() + 10_000
    while (!done() && System.currentTimeMillis() < deadline) {
        minecraft.tick()
        Thread.sleep(20)
    }
    return done()
}

/**
 * A scene's coroutines kept on the test thread, as the game keeps its UI on the render thread: work that resumes on
 * another thread (a state written there, a load) waits until [drain]ed before the next frame, so no other thread
 * changes the layout tree while the test draws or closes it.
 */
internal class UiThread : CoroutineDispatcher() {
    private val thread = Thread.currentThread()
    private val queue = ConcurrentLinkedQueue<Runnable>()

    override fun isDispatchNeeded(context: CoroutineContext) = Thread.currentThread() != thread

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        queue.add(block)
    }

    fun drain() {
        while (true) queue.poll()?.run() ?: break
    }
}

/**
 * Keeps AWT's event thread waiting while a test class runs. An offscreen scene still posts one thing there (skiko's main
 * UI dispatcher): its RectManager's debounced rect callbacks, which also compact the scene's RectList. In the game's
 * window that is the scene's own thread; here the test thread draws, and a compaction in the middle of a frame's inserts
 * loses their rects (later "LayoutNode N not found in RectList"). Held, the event thread runs them between classes.
 */
class AwtThreadHeld : BeforeAllCallback, AfterAllCallback {
    private var release = CountDownLatch(0)

    override fun beforeAll(context: ExtensionContext) {
        val parked = CountDownLatch(1)
        val held = CountDownLatch(1)
        release = held
        EventQueue.invokeLater { parked.countDown(); held.await() }
        parked.await()
    }

    override fun afterAll(context: ExtensionContext) = release.countDown()
}

/** A composition drawn offscreen, with the player's ways in: clicking a labelled control, typing into a field. */
internal class Drawn(private val scene: ImageComposeScene, private val ui: UiThread? = null) {
    private fun render() {
        ui?.drain()
        scene.render()
    }

    private fun nodes(merged: Boolean = true): List<SemanticsNode> {
        render()
        fun SemanticsNode.all(): Sequence<SemanticsNode> = sequenceOf(this) + children.asSequence().flatMap { it.all() }
        return scene.semanticsOwners.flatMap { (if (merged) it.rootSemanticsNode else it.unmergedRootSemanticsNode).all() }
    }

    private fun SemanticsNode.labels() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    /** Clicks the control labelled [label]; the last one drawn when [last]. */
    fun click(label: String, last: Boolean = false) {
        val all = nodes().let { if (last) it.reversed() else it }
        val target = all.firstOrNull { label in it.labels() && it.config.getOrNull(SemanticsActions.OnClick) != null }
            // An icon button is named by its description.
            ?: all.firstOrNull { label in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() && it.config.getOrNull(SemanticsActions.OnClick) != null }
            ?: error("no control \"$label\" among ${all.flatMap { it.labels() }}")
        target.config[SemanticsActions.OnClick].action!!.invoke()
        render()
    }

    /** Clicks the control labelled just [label], not a clickable container (a modal's scrim) whose merged text also holds it. */
    fun clickOnly(label: String) {
        val target = nodes().firstOrNull { it.labels() == listOf(label) && it.config.getOrNull(SemanticsActions.OnClick) != null }
            ?: error("no control labelled just \"$label\"")
        target.config[SemanticsActions.OnClick].action!!.invoke()
        render()
    }

    /** Where the control holding [label] is drawn (the innermost one, not a scrim whose merged text also holds it). */
    fun bounds(label: String): Rect = nodes().filter { label in it.labels() && it.config.getOrNull(SemanticsActions.OnClick) != null }
        .minBy { it.boundsInRoot.width * it.boundsInRoot.height }.boundsInRoot

    /** A press and release of the pointer's [button] at ([x], [y]), as the player clicks. */
    @OptIn(ExperimentalComposeUiApi::class)
    fun tap(x: Float, y: Float, button: PointerButton = PointerButton.Primary) {
        val held = PointerButtons(isPrimaryPressed = button == PointerButton.Primary, isSecondaryPressed = button == PointerButton.Secondary)
        scene.sendPointerEvent(PointerEventType.Press, Offset(x, y), buttons = held, button = button)
        scene.sendPointerEvent(PointerEventType.Release, Offset(x, y), buttons = PointerButtons(), button = button)
        render()
    }

    /** A turn of the mouse wheel by [notches] at ([x], [y]), down positive, as the window gets it. */
    @OptIn(ExperimentalComposeUiApi::class)
    fun scroll(x: Float, y: Float, notches: Float) {
        scene.sendPointerEvent(PointerEventType.Scroll, Offset(x, y), scrollDelta = Offset(0f, notches))
        render()
    }

    /** A press of the primary button at [from], moved to [to] in steps and released there, as the player drags. */
    @OptIn(ExperimentalComposeUiApi::class)
    fun drag(from: Offset, to: Offset) {
        val held = PointerButtons(isPrimaryPressed = true)
        scene.sendPointerEvent(PointerEventType.Press, from, buttons = held, button = PointerButton.Primary)
        for (step in 1..10) {
            scene.sendPointerEvent(PointerEventType.Move, from + (to - from) * (step / 10f), buttons = held)
            render()
        }
        scene.sendPointerEvent(PointerEventType.Release, to, button = PointerButton.Primary)
        render()
    }

    /** Where each node showing [text] is drawn. */
    fun textBounds(text: String): List<Rect> = nodes().filter { text in it.labels() }.map { it.boundsInRoot }

    /** Whether some node shows [text]. */
    fun shows(text: String) = nodes().any { text in it.labels() }

    /** Whether the text holding [part] is drawn whole: none of its lines cut off (each text on its own, not a control's first). */
    fun showsWhole(part: String) = nodes(merged = false).any { node ->
        node.labels().any { part in it } && node.config.getOrNull(SemanticsActions.GetTextLayoutResult)?.action
            ?.let { layout -> mutableListOf<TextLayoutResult>().also { layout(it) }.singleOrNull()?.didOverflowHeight == false } == true
    }

    /** Whether some node shows a text [pattern] matches. */
    fun shows(pattern: Regex) = nodes().any { node -> node.labels().any(pattern::matches) }

    /**
     * A press and release of the key [code] (with Shift when [shift]), as the window hands it on: the game's key path
     * first, the focused content what it leaves. A Tab the content leaves moves the window's focus on, which enters
     * the content again from its start (its end with Shift), as the window's focus traversal does.
     */
    fun key(code: Int, shift: Boolean = false) {
        for (id in listOf(java.awt.event.KeyEvent.KEY_PRESSED, java.awt.event.KeyEvent.KEY_RELEASED)) {
            val modifiers = if (shift) java.awt.event.KeyEvent.SHIFT_DOWN_MASK else 0
            val event = java.awt.event.KeyEvent(javax.swing.JPanel(), id, System.currentTimeMillis(), modifiers, code, java.awt.event.KeyEvent.CHAR_UNDEFINED)
            if (KnotClient.WindowKeys(Minecraft.getInstance()).dispatchKeyEvent(event)) continue
            val down = id == java.awt.event.KeyEvent.KEY_PRESSED
            val used = scene.sendKeyEvent(
                androidx.compose.ui.input.key.KeyEvent(Key(code), if (down) KeyEventType.KeyDown else KeyEventType.KeyUp, isShiftPressed = shift, nativeEvent = event),
            )
            if (!used && down && code == java.awt.event.KeyEvent.VK_TAB) {
                (scene.fieldValue("scene") as androidx.compose.ui.scene.ComposeScene).focusManager
                    .takeFocus(if (shift) androidx.compose.ui.focus.FocusDirection.Previous else androidx.compose.ui.focus.FocusDirection.Next)
            }
        }
        render()
    }

    /** The colour the text [text], drawn on its own, is drawn in. */
    fun textColor(text: String): androidx.compose.ui.graphics.Color {
        render()
        fun SemanticsNode.all(): Sequence<SemanticsNode> = sequenceOf(this) + children.asSequence().flatMap { it.all() }
        val node = scene.semanticsOwners.flatMap { it.unmergedRootSemanticsNode.all() }.first { it.labels() == listOf(text) }
        return mutableListOf<TextLayoutResult>().also { node.config[SemanticsActions.GetTextLayoutResult].action!!(it) }.single().layoutInput.style.color
    }

    /** The colour drawn at ([x], [y]). */
    fun pixel(x: Int, y: Int): androidx.compose.ui.graphics.Color {
        ui?.drain()
        return androidx.compose.ui.graphics.Color(org.jetbrains.skia.Bitmap.makeFromImage(scene.render()).getColor(x, y))
    }

    /** The labels and descriptions of the control that has keyboard focus. */
    fun focused() = nodes().filter { it.config.getOrNull(SemanticsProperties.Focused) == true }
        .flatMap { it.labels() + it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }

    /** Types [text] into the [index]th text field, top first. */
    fun type(index: Int, text: String) {
        nodes().filter { it.config.getOrNull(SemanticsActions.SetText) != null }[index]
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        render()
    }
}

/** Draws [content] as the game window would ([width] px wide) and lets [actions] use it. */
internal fun drawn(content: @Composable () -> Unit, width: Int = 1600, actions: Drawn.() -> Unit) {
    val ui = UiThread()
    val scene = ImageComposeScene(width, 900, Density(1f), ui) { content() }
    try {
        Drawn(scene, ui).actions()
    } finally {
        ui.drain()
        scene.close()
    }
}

/** Draws [screen] and clicks its control labelled [label], as a player would. */
internal fun click(screen: Screen, label: String) = drawn({ screen.HostContent() }) { click(label) }
