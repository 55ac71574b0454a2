/*
 * Adapts a vanilla world-creation screen to the WorldDraft interface by reading and writing the UI
 * state object taken from that screen. Every getter goes through read, which touches a Compose int
 * counter that a listener registered on the UI state increments, so Compose readers re-read after
 * each reported change. Setters write straight to the UI state and rely on that same listener to
 * refresh readers. Many lock flags and the game-mode and difficulty getters depend on one shared
 * UI-state flag, method_48729. Screen actions such as creating, cancelling and opening pack
 * screens go through mixin accessor methods on the screen.
 */
package org.melmevik.polyplus.client.gui.screens.world

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf

import net.minecraft.class_1267
import net.minecraft.class_525
import net.minecraft.class_7701
import net.minecraft.class_8100

import org.melmevik.polyplus.client.utils.ClientPlatform
import org.melmevik.polyplus.mixin.client.access.WorldCreateScreenAccessor

/** World-create screen state, read through the vanilla UI state of the screen. */
class WorldDraft26(private val screen: class_525) : WorldDraft {
    private val ui: class_8100 = screen.method_48657()
    private val access = screen as WorldCreateScreenAccessor
    private val tick: MutableIntState = mutableIntStateOf(0)

    /**
     * The screen is never opened, so bindVanilla gives it a client and font before anything else
     * uses it.
     */
    init {
        bindVanilla(screen)
        // Writing a Compose state from the listener is what notifies every snapshot that read the
        // counter.
        ui.method_48712 { tick.intValue++ }
    }

    // Reading the tick subscribes the caller to every change of the UI state.
    private inline fun <T> read(block: () -> T): T {
        // The value is discarded; only the state read matters.
        tick.intValue
        return block()
    }

    override val sections: Set<WorldSection> = WorldSection.entries.toSet()

    override val recreated: Boolean get() = access.polyplusRecreated()

    override var name: String
        get() = read { ui.method_48715() }
        set(value) { ui.method_48710(value) }

    override val folder: String get() = read { ui.method_49703() }

    override var seed: String
        get() = read { ui.method_48725() }
        set(value) { ui.method_48716(value) }

    override val gameModes: List<WorldGameMode>
        get() = read {
            // While method_48729 is true, Spectator is the only choice offered; otherwise the
            // three other modes are.
            if (ui.method_48729()) listOf(WorldGameMode.Spectator)
            else listOf(WorldGameMode.Survival, WorldGameMode.Hardcore, WorldGameMode.Creative)
        }

    override var gameMode: WorldGameMode
        get() = read {
            when (ui.method_48721()) {
                class_8100.class_4539.field_20625 -> WorldGameMode.Hardcore
                class_8100.class_4539.field_20626 -> WorldGameMode.Creative
                class_8100.class_4539.field_20627 -> WorldGameMode.Spectator
                else -> WorldGameMode.Survival
            }
        }
        set(value) {
            ui.method_48704(
                when (value) {
                    WorldGameMode.Survival -> class_8100.class_4539.field_20624
                    WorldGameMode.Hardcore -> class_8100.class_4539.field_20625
                    WorldGameMode.Creative -> class_8100.class_4539.field_20626
                    // Spectator has no mapping here, so the setter returns without touching the UI
                    // state and the mode stays as it was.
                    WorldGameMode.Spectator -> return
                },
            )
        }

    override val gameModeLocked: Boolean get() = read { ui.method_48729() }

    override var difficulty: WorldDifficulty
        get() = read {
            if (ui.method_48729()) WorldDifficulty.Peaceful
            else WorldDifficulty.entries[ui.method_48722().ordinal.coerceIn(0, WorldDifficulty.entries.size - 1)]
        }
        set(value) { ui.method_48696(class_1267.entries[value.ordinal]) }

    override val difficultyLocked: Boolean get() = read { ui.method_48723() || ui.method_48729() }

    override val gameRulesLocked: Boolean get() = read { ui.method_48729() }

    override var allowCommands: Boolean
        get() = read { ui.method_48724() }
        set(value) { ui.method_48713(value) }

    override val allowCommandsLocked: Boolean get() = read { ui.method_48729() || ui.method_48723() }

    override var bonusChest: Boolean
        get() = read { ui.method_48727() }
        set(value) { ui.method_48720(value) }

    override val bonusChestLocked: Boolean get() = read { ui.method_48723() || ui.method_48729() }

    override var generateStructures: Boolean
        get() = read { ui.method_48726() }
        set(value) { ui.method_48717(value) }

    override val generateStructuresLocked: Boolean get() = read { ui.method_48729() }

    private fun option(entry: class_8100.class_8101) = WorldTypeOption(
        entry.comp_1238()?.method_40230()?.map { "${it.method_29177()}" }?.orElse(null) ?: "custom",
        entry.method_48737().string,
    )

    private fun entries(): List<class_8100.class_8101> =
        ui.method_48732().toMutableList().also { if (ui.method_48730() !in it) it.add(ui.method_48730()) }

    private fun extraEntries(): List<class_8100.class_8101> {
        val normal = entries()
        // Skips anything already in the normal list, so no type appears in both lists.
        return ui.method_48733().filter { it !in normal }
    }

    override val worldTypes: List<WorldTypeOption>
        get() = read { entries().map(::option) }

    override val extraWorldTypes: List<WorldTypeOption>
        get() = read { extraEntries().map(::option) }

    override var worldType: WorldTypeOption
        get() = read { option(ui.method_48730()) }
        set(value) {
            // Matches by id only, so among entries sharing an id such as "custom" the first wins;
            // an unknown id leaves the selection unchanged.
            val entry = (entries() + extraEntries()).firstOrNull { option(it).id == value.id } ?: return
            // Entries with a null comp_1238 are never applied, the same condition that marks the
            // type as locked.
            if (entry.comp_1238() != null) ui.method_48705(entry)
        }

    override val worldTypeLocked: Boolean get() = read { ui.method_48730().comp_1238() == null }

    override val canCustomizeType: Boolean
        get() = read { !ui.method_48729() && ui.method_48731() != null }

    override fun customizeType() {
        val editor = ui.method_48731() ?: return
        // The current screen is passed to the editor along with the current method_48728 value.
        ClientPlatform.setScreen(editor.createEditScreen(screen, ui.method_48728()))
    }

    override fun editRules(): WorldRules = WorldRules26(ui)

    override val dataPackCount: Int
        get() = read {
            // Counts every pack id other than VANILLA_PACK, e.g. ["vanilla", "file/x"] gives 1.
            ui.method_48728().comp_1030().comp_1010().method_29547().count { it != VANILLA_PACK }
        }

    override val experimental: Boolean
        get() = read { class_7701.method_45406(ui.method_48728().comp_1030().comp_1011()) }

    override fun openDataPacks() {
        access.polyplusOpenDataPacks(ui.method_48728().comp_1030())
    }

    override fun openExperiments() {
        access.polyplusOpenExperiments(ui.method_48728().comp_1030())
    }

    override fun create() = access.polyplusOnCreate()

    override fun cancel() = screen.method_30297()

    override fun useVanilla() = WorldRoutes.openVanilla(screen)
}
