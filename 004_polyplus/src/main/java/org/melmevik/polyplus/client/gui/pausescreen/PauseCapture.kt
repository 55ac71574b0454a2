package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import net.minecraft.client.Minecraft
import net.minecraft.unmapped.C_38554624
import net.minecraft.unmapped.C_55401126
import net.minecraft.unmapped.C_85125467
import net.minecraft.unmapped.C_85740840
import org.melmevik.polyplus.client.utils.ClientPlatform
import org.melmevik.polyplus.compat.replay.ReplayProviders
import org.melmevik.polyplus.mixin.client.access.ScreenAccessor

/**
 * Reads the visible buttons of the vanilla pause screen into [PauseEntry] state and routes clicks
 * back through the vanilla screen's own button callback.
 */
internal class PauseCapture(private val vanilla: C_55401126) {

    var entries: List<PauseEntry> by mutableStateOf(emptyList())
        private set

    /** Number of buttons the last read could not capture; reset on every read. */
    var uncaptured by mutableStateOf(0)
        private set

    val width: Int
        get() = vanilla.f_05230747

    val height: Int
        get() = vanilla.f_07021018

    /**
     * Returns null when no entry has the slot; if several do, the first in read order wins.
     */
    fun entry(slot: PauseSlot): PauseEntry? = entries.firstOrNull { it.slot == slot }

    val more: List<PauseEntry>
        get() = entries.filter { it.slot == PauseSlot.MORE }

    /** Lays the buttons out for the given screen size, detaches replay overlays and re-reads the buttons. */
    fun sync(width: Int, height: Int) {
        // Lays out and builds the vanilla buttons at the given size; the read below depends on
        // this layout.
        vanilla.m_55923303(Minecraft.m_20213497(), width, height)
        // Each provider runs in runCatching, so one failing provider does not stop the others or
        // the read.
        ReplayProviders.available.forEach { runCatching { it.detachPauseOverlay(vanilla) } }
        store(read())
    }

    /** Runs the vanilla screen's tick. */
    fun tick() {
        // Install the vanilla screen as the current one only while it ticks, then restore the
        // previous screen unless the tick switched to another one.
        val mc = Minecraft.m_20213497()
        val shown = mc.f_70816363
        mc.f_70816363 = vanilla as C_85740840
        try {
            vanilla.m_53520780()
        } finally {
            if (mc.f_70816363 === vanilla) mc.f_70816363 = shown
        }
    }

    private var refreshedAt = 0L

    /**
     * Re-reads the vanilla buttons at most once per [REFRESH_NANOS]; the result is only committed
     * when it differs from the current entries.
     */
    fun refresh() {
        val now = System.nanoTime()
        // REFRESH_NANOS is 200_000_000 ns, which is 200 ms, so this reads at most five times per
        // second.
        if (now - refreshedAt < REFRESH_NANOS) return
        refreshedAt = now
        store(read())
    }

    private fun store(next: List<PauseEntry>) {
        val cur = entries
        // Entries are compared one by one with same(), so a read with no changes keeps the current
        // state and readers are not notified.
        if (cur.size == next.size && cur.indices.all { cur[it].same(next[it]) }) return
        entries = next
    }

    /**
     * The mod name takes precedence; the group is used only when mod is null.
     */
    private fun section(mod: String?, group: String) = mod ?: group

    private fun read(): List<PauseEntry> {
        uncaptured = 0
        // Only buttons with f_59331544 set are kept, in the vanilla list order; store() compares
        // entries by that order.
        return (vanilla as ScreenAccessor).`polyplus$buttons`().filter { it.f_59331544 }.map { raw ->
            val slot = when (raw.f_92999450) {
                // Known legacy ids map to fixed slots; any other id, such as a mod's button, goes
                // to MORE.
                LEGACY_OPTIONS -> PauseSlot.OPTIONS
                LEGACY_QUIT -> PauseSlot.QUIT
                LEGACY_RESUME -> PauseSlot.RESUME
                LEGACY_ACHIEVEMENTS -> PauseSlot.ADVANCEMENTS
                LEGACY_STATS -> PauseSlot.STATS
                LEGACY_LAN -> PauseSlot.WORLD
                else -> PauseSlot.MORE
            }
            // The id is tied to the button object, so a rebuilt button gets a new id.
            val mod = PauseModSource.of(raw::class.java, null)
            PauseEntry(
                id = System.identityHashCode(raw),
                slot = slot,
                label = PauseText.plain(raw.f_35112386).ifBlank { UNNAMED },
                section = section(mod, GROUP_OTHER),
                enabled = raw.f_89460239,
                mod = null,
                hop = null,
                glyph = when (slot) {
                    PauseSlot.OPTIONS -> "cog"
                    PauseSlot.WORLD -> GLYPH_WORLD
                    PauseSlot.QUIT -> GLYPH_LEAVE
                    PauseSlot.ADVANCEMENTS -> "star"
                    PauseSlot.STATS -> "align"
                    else -> GLYPH_ROW
                },
                // A quit button whose label is none of the vanilla quit labels.
                wide = slot == PauseSlot.QUIT &&
                    VANILLA_QUIT_KEYS.none { C_38554624.m_54126296(it) == raw.f_35112386 },
                invoke = { press(raw) },
            )
        }
    }

    private fun press(button: C_85125467) {
        ClientPlatform.runOnMain {
            // The enabled flag is checked again on the main thread because the button may have
            // changed since it was read.
            if (button.f_89460239) (vanilla as ScreenAccessor).`polyplus$buttonClicked`(button)
        }
    }

    private companion object {
        const val REFRESH_NANOS = 200_000_000L

        const val WIDE_BUTTON = 150

        const val GROUP_GAME = "Game"

        const val GROUP_HELP = "Help"

        const val GROUP_SERVER = "Server"

        const val GROUP_OTHER = "Other"

        const val GLYPH_ROW = "dots-grid"
        const val GLYPH_WORLD = "assets/polyplus/mainmenu/globe-01.svg"
        const val GLYPH_LEAVE = "assets/polyplus/mainmenu/log-out-04.svg"

        const val UNNAMED = "Mod button"

        const val MOD_MENU_KEY = "modmenu.title"

        const val WORLD_OPTIONS_KEY = "options.worldOptions.button"

        const val MOD_MENU_PACKAGE = "com.terraformersmc.modmenu."

        val VANILLA_QUIT_KEYS = setOf("menu.returnToMenu", "menu.disconnect", "gui.toTitle")

        // Legacy button ids of the vanilla pause screen.
        const val LEGACY_OPTIONS = 0
        const val LEGACY_QUIT = 1
        const val LEGACY_RESUME = 4
        const val LEGACY_ACHIEVEMENTS = 5
        const val LEGACY_STATS = 6
        const val LEGACY_LAN = 7
    }
}
