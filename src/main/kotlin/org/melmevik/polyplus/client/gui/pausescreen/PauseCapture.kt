package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.components.AbstractSliderButton
import net.minecraft.client.gui.components.AbstractStringWidget
import net.minecraft.client.gui.components.AbstractWidget
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.components.ImageButton
import net.minecraft.client.gui.components.SpriteIconButton
import net.minecraft.client.gui.screens.PauseScreen
import net.minecraft.network.chat.contents.TranslatableContents
import net.minecraft.resources.Identifier
import org.melmevik.compose.backend.asComposeImageBitmap
import org.melmevik.compose.render.PolyBitmap
import org.melmevik.polyplus.client.gui.PauseMenuPanel
import org.melmevik.polyplus.client.gui.WidgetPress
import org.melmevik.polyplus.compat.replay.ReplayProviders
import org.melmevik.polyplus.mixin.client.access.AbstractWidgetAccessor
import org.melmevik.polyplus.mixin.client.access.ButtonAccessor
import org.melmevik.polyplus.mixin.client.access.ImageButtonAccessor
import org.melmevik.polyplus.mixin.client.access.SpriteIconButtonAccessor
import org.melmevik.polyplus.mixin.client.access.TooltipAccessor

/**
 * Mirrors vanilla's [PauseScreen] and reads its widgets back into a list of [PauseEntry] that the pause panel
 * draws.
 */
class PauseCapture(private val vanilla: PauseScreen) {
    /** The mirrored buttons. */
    var entries: List<PauseEntry> by mutableStateOf(emptyList())
        private set

    /** Visible controls that were not mirrored, labels aside. */
    var uncaptured by mutableStateOf(0)
        private set

    private var refreshedAt = 0L

    /** Vanilla's screen size. */
    val width: Int get() = vanilla.width
    val height: Int get() = vanilla.height

    /**
     * If several entries share a slot, the first one in order is returned.
     */
    fun entry(slot: PauseSlot): PauseEntry? = entries.firstOrNull { it.slot == slot }

    val more: List<PauseEntry> get() = entries.filter { it.slot == PauseSlot.MORE }

    /** Re-initialises vanilla at this size, detaches replay overlays, and re-reads its widgets. */
    fun sync(width: Int, height: Int) {
        run {
            // Init comes first so the replay overlays it adds can be detached. Detaching comes
            // before read() so those overlays are not mirrored.
            vanilla.init(width, height)
            ReplayProviders.available.forEach { provider ->
                runCatching { provider.detachPauseOverlay(vanilla) }
            }
            store(read())
        }
    }

    /** Ticks vanilla's screen. */
    fun tick() {
        run { vanilla.tick() }
    }

    /** Re-reads the widgets, at most once every [REFRESH_NANOS]. */
    fun refresh() {
        val now = System.nanoTime()
        // Subtracting nanoTime values stays correct even if the clock counter wraps. Reads closer
        // than REFRESH_NANOS to the last one are skipped.
        if (now - refreshedAt < REFRESH_NANOS) return
        refreshedAt = now
        run { store(read()) }
    }

    private fun store(next: List<PauseEntry>) {
        // A steady state must not replace the list.
        val current = entries
        // Compares position by position with same(), so identical contents in the same order keep
        // the existing list and its state is not written. Two empty lists also count as unchanged.
        if (current.size == next.size && current.indices.all { current[it].same(next[it]) }) return
        entries = next
    }

    /** The section a button belongs to: the mod that added it, else its group. */
    private fun section(mod: String?, group: String): String = mod ?: group

    private fun read(): List<PauseEntry> {
        val widgets = vanilla.children().filterIsInstance<AbstractWidget>()
        val shown = widgets.filter { it.visible && !PauseMenuPanel.drawnElsewhere(it) && !shownAsRecording(it) && !isWorldOptions(it) }
        val mirrored = shown.filter { mirrorable(it) }
        // Counts visible sliders and edit boxes, plus anything else that was shown but not
        // mirrored, while skipping labels.
        uncaptured = shown.count { it !in mirrored && it !is AbstractStringWidget }
        val resolved = mirrored.map { it to slotOf(it) }.toMutableList()

        // With no recognised quit button, the lowest full-width button still in More is taken as the one that leaves.
        if (resolved.none { (_, s) -> s.slot == PauseSlot.QUIT }) {
            // Only buttons at least WIDE_BUTTON wide are considered, and the one with the greatest
            // y wins. On a tie, maxByOrNull keeps the first in child order. If that button already
            // holds a named slot such as RESUME, no quit button is guessed.
            val bottom = resolved.filter { (w, _) -> w.width >= WIDE_BUTTON }.maxByOrNull { (w, _) -> w.y }
            if (bottom != null && bottom.second.slot == PauseSlot.MORE) {
                // The pair is taken from resolved itself, so indexOf finds its own position.
                resolved[resolved.indexOf(bottom)] = bottom.first to Slotted(PauseSlot.QUIT, GROUP_OTHER, GLYPH_LEAVE)
            }
        }

        return resolved.map { (w, s) -> entryFor(w, s) }
    }

    /** Vanilla's "World options" button is left out of the mirrored list. */
    private fun isWorldOptions(widget: AbstractWidget): Boolean {
        val contents = widget.message.contents as? TranslatableContents
        return contents?.key == WORLD_OPTIONS_KEY
    }

    /** Whether a replay mod claims this control by its label or tooltip key. */
    private fun shownAsRecording(widget: AbstractWidget): Boolean {
        val prefixes = ReplayProviders.available
            .flatMap { runCatching { it.controlKeyPrefixes }.getOrElse { emptyList() } }
        if (prefixes.isEmpty()) return false
        val keys = listOfNotNull(
            (widget.message.contents as? TranslatableContents)?.key,
            widget.tooltipKey(),
        )
        return keys.any { key -> prefixes.any { key.startsWith(it) } }
    }

    /** The translation key of the widget's tooltip, if it has one. */
    private fun AbstractWidget.tooltipKey(): String? {
        // The tooltip holder may be empty, and then the widget has no tooltip key.
        val tooltip = (this as AbstractWidgetAccessor).`polyplus$tooltip`().get() ?: return null
        return ((tooltip as TooltipAccessor).`polyplus$message`().contents as? TranslatableContents)?.key
    }

    /** What we replace with buttons: everything but labels, sliders and edit boxes. */
    private fun mirrorable(widget: AbstractWidget): Boolean =
        widget !is AbstractStringWidget && widget !is AbstractSliderButton && widget !is EditBox

    private fun slotOf(widget: AbstractWidget): Slotted {
        val key = (widget.message.contents as? TranslatableContents)?.key
        return when (key) {
            "menu.returnToGame" -> Slotted(PauseSlot.RESUME, GROUP_GAME, GLYPH_ROW)
            "menu.options" -> Slotted(PauseSlot.OPTIONS, GROUP_GAME, "cog")
            "menu.shareToLan", "menu.multiplayerOptions.button", "polyplus.hostWorld" -> Slotted(PauseSlot.WORLD, GROUP_GAME, GLYPH_WORLD)
            "gui.advancements" -> Slotted(PauseSlot.ADVANCEMENTS, GROUP_GAME, "star")
            "gui.stats" -> Slotted(PauseSlot.STATS, GROUP_GAME, "align")
            in VANILLA_QUIT_KEYS -> Slotted(PauseSlot.QUIT, GROUP_GAME, GLYPH_LEAVE)
            "menu.sendFeedback", "menu.reportBugs", "menu.feedback", "menu.playerReporting" ->
                Slotted(PauseSlot.MORE, GROUP_HELP, GLYPH_ROW)
            "menu.server_links" ->
                Slotted(PauseSlot.MORE, GROUP_SERVER, GLYPH_ROW)
            else ->
                Slotted(PauseSlot.MORE, GROUP_OTHER, GLYPH_ROW)
        }
    }

    private fun entryFor(widget: AbstractWidget, s: Slotted): PauseEntry {
        val tooltip = WidgetPress.tooltip(widget)
        val press = (widget as? Button)?.let { (it as ButtonAccessor).`polyplus$onPress`() }
        // A source mod is looked up only for unrecognised buttons, by the widget class and its
        // press handler's class.
        val modSource = if (s.group == GROUP_OTHER) PauseModSource.of(widget.javaClass, press?.javaClass) else null
        // Translated labels under Other are vanilla's own, so they stay in Game.
        val group = if (s.group == GROUP_OTHER && widget.message.contents is TranslatableContents) GROUP_GAME else s.group
        // Falls back from the label to the tooltip, then to UNNAMED when both are blank.
        val title = PauseText.of(widget.message).ifBlank { tooltip ?: "" }.ifBlank { UNNAMED }
        return PauseEntry(
            key = System.identityHashCode(widget),
            slot = s.slot,
            label = title.removeSuffix("...").removeSuffix("…").trim(),
            section = section(modSource, group),
            enabled = widget.isActive,
            tooltip = tooltip.takeIf { it != null && it != title },
            sprite = spriteOf(widget),
            glyph = s.glyph,
            modMenu = s.slot == PauseSlot.MORE && isModMenu(widget, press),
            relabelled = s.slot == PauseSlot.QUIT && (widget.message.contents as? TranslatableContents)?.key !in VANILLA_QUIT_KEYS,
            press = { WidgetPress.press(widget) },
        )
    }

    /** Mod Menu's own button, by its key or by the package of its classes. */
    private fun isModMenu(widget: AbstractWidget, press: Any?): Boolean {
        if ((widget.message.contents as? TranslatableContents)?.key == MOD_MENU_KEY) return true
        return listOfNotNull(widget.javaClass, press?.javaClass).any { it.name.startsWith(MOD_MENU_PACKAGE) }
    }

    private fun spriteOf(widget: AbstractWidget): ImageBitmap? {
        val id = runCatching { spriteId(widget) }.getOrNull() ?: return null
        // getOrPut treats a stored null as absent, so a sprite that failed to load is tried again
        // on each read.
        return sprites.getOrPut(id) { loadSprite(id) }
    }

    private fun spriteId(widget: AbstractWidget): Identifier? = when (widget) {
        is SpriteIconButton ->
            (widget as SpriteIconButtonAccessor).`polyplus$sprite`()
                ?.get(widget.isActive, false)
        is ImageButton ->
            (widget as ImageButtonAccessor).`polyplus$sprites`()
                ?.get(widget.isActive, false)
        else -> null
    }

    private val sprites = HashMap<Identifier, ImageBitmap?>()
    private fun loadSprite(id: Identifier): ImageBitmap? = runCatching {
        // For example, "minecraft:icon/x" becomes "minecraft:textures/gui/sprites/icon/x.png".
        val path = Identifier.fromNamespaceAndPath(
            id.namespace,
            "textures/gui/sprites/${id.path}.png",
        )
        // A missing resource returns null from loadSprite directly, and any decode failure also
        // yields null.
        val resource = Minecraft.getInstance().resourceManager.getResource(path).orElse(null) ?: return null
        val bytes = resource.open().use { it.readBytes() }
        PolyBitmap.decode(bytes)?.asComposeImageBitmap()
    }.getOrNull()

    private class Slotted(val slot: PauseSlot, val group: String, val glyph: String)

    private companion object {
        /** A fifth of a second between re-reads. */
        const val REFRESH_NANOS = 200_000_000L

        /** Minimum width for a button to count as full width. */
        const val WIDE_BUTTON = 150

        // Section headings.
        const val GROUP_GAME = "Game"
        const val GROUP_HELP = "Help"
        const val GROUP_SERVER = "Server"
        const val GROUP_OTHER = "Other"

        const val GLYPH_ROW = "dots-grid"
        const val GLYPH_WORLD = "assets/polyplus/mainmenu/globe-01.svg"
        const val GLYPH_LEAVE = "assets/polyplus/mainmenu/log-out-04.svg"

        const val UNNAMED = "Mod button"

        /** Translation key of Mod Menu's button. */
        const val MOD_MENU_KEY = "modmenu.title"

        /** Translation key of vanilla's "World options" button. */
        const val WORLD_OPTIONS_KEY = "options.worldOptions.button"

        /** Package prefix of Mod Menu's classes. */
        const val MOD_MENU_PACKAGE = "com.terraformersmc.modmenu."

        // Translation keys of vanilla's leave buttons.
        val VANILLA_QUIT_KEYS = setOf("menu.returnToMenu", "menu.disconnect", "gui.toTitle")

    }
}
