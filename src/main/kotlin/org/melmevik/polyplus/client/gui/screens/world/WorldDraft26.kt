/*
 * Presents the vanilla create-world screen's state as a WorldDraft. Properties read and write
 * WorldCreationUiState directly, lock flags come from the debug and hardcore modes, and actions go
 * through accessor methods on the screen. World types come from the normal preset list plus the
 * current type, and the alternate presets not already shown form a separate list. Top-level
 * helpers turn vanilla confirm and alert screens into DialogSpec values and format registry keys.
 */
package org.melmevik.polyplus.client.gui.screens.world

import androidx.compose.runtime.mutableIntStateOf

import java.nio.file.Path

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

import com.mojang.blaze3d.Blaze3D

import net.minecraft.client.gui.screens.AlertScreen
import net.minecraft.client.gui.screens.ConfirmScreen
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen
import net.minecraft.client.gui.screens.worldselection.WorldCreationUiState
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.contents.TranslatableContents
import net.minecraft.resources.ResourceKey
import net.minecraft.world.Difficulty
import net.minecraft.world.flag.FeatureFlags

import org.melmevik.polyplus.client.utils.ClientPlatform
import org.melmevik.polyplus.mixin.client.access.WorldAlertAccessor
import org.melmevik.polyplus.mixin.client.access.WorldConfirmAccessor
import org.melmevik.polyplus.mixin.client.access.WorldCreateScreenAccessor

/**
 * [WorldDraft] over vanilla's [WorldCreationUiState].
 *
 * Every state-backed read goes through [read], which reads [tick]; the UI state's listener
 * bumps [tick], so Compose recomposes when anything on vanilla's side changes.
 */
internal class WorldDraft26(private val screen: CreateWorldScreen) : WorldDraft {
    private val ui: WorldCreationUiState = screen.uiState
    private val access = screen as WorldCreateScreenAccessor

    private val tick = mutableIntStateOf(0)
    /**
     * The tick value is read only so Compose records a dependency on it; the value is discarded
     * and the block's own result is returned.
     */
    private inline fun <T> read(block: () -> T): T = tick.intValue.let { block() }

    override val sections = WorldSection.entries.toSet()

    init {
        bindVanilla(screen)
        // Registered after bindVanilla in init, so every later change on the vanilla side
        // increments tick once and invalidates readers.
        ui.addListener { tick.intValue = tick.intValue + 1 }
    }

    override val recreated: Boolean
        get() = access.polyplusRecreated()

    override var name: String
        get() = read { ui.name }
        set(value) { ui.setName(value) }

    override val folder: String
        get() = read { ui.targetFolder }

    override var seed: String
        get() = read { ui.seed }
        set(value) { ui.seed = value }

    override val gameModes: List<WorldGameMode>
        get() = read {
            // Debug worlds offer only Spectator, which is what the getter below reports for DEBUG.
            if (ui.isDebug) {
                listOf(WorldGameMode.Spectator)
            } else {
                listOf(WorldGameMode.Survival, WorldGameMode.Hardcore, WorldGameMode.Creative)
            }
        }

    override var gameMode: WorldGameMode
        get() = read {
            when (ui.gameMode) {
                WorldCreationUiState.SelectedGameMode.HARDCORE -> WorldGameMode.Hardcore
                WorldCreationUiState.SelectedGameMode.CREATIVE -> WorldGameMode.Creative
                WorldCreationUiState.SelectedGameMode.DEBUG -> WorldGameMode.Spectator
                else -> WorldGameMode.Survival
            }
        }
        set(value) {
            val mode = when (value) {
                WorldGameMode.Survival -> WorldCreationUiState.SelectedGameMode.SURVIVAL
                WorldGameMode.Hardcore -> WorldCreationUiState.SelectedGameMode.HARDCORE
                WorldGameMode.Creative -> WorldCreationUiState.SelectedGameMode.CREATIVE
                // Spectator has no settable vanilla mode, so assigning it leaves the UI state
                // unchanged.
                WorldGameMode.Spectator -> return
            }
            ui.setGameMode(mode)
        }

    override val gameModeLocked: Boolean get() = read { ui.isDebug }

    override var difficulty: WorldDifficulty
        get() = read {
            if (ui.isDebug) {
                // Debug worlds always report Peaceful, whatever vanilla's stored difficulty is.
                WorldDifficulty.Peaceful
            } else {
                // Maps by ordinal and clamps it, so a vanilla ordinal past WorldDifficulty's last
                // entry reads as that last entry.
                WorldDifficulty.entries[ui.difficulty.ordinal.coerceIn(0, WorldDifficulty.entries.lastIndex)]
            }
        }
        set(value) { ui.setDifficulty(Difficulty.entries[value.ordinal]) }

    override val difficultyLocked: Boolean get() = read { ui.isHardcore || ui.isDebug }

    override val gameRulesLocked: Boolean get() = read { ui.isDebug }

    override var allowCommands: Boolean
        get() = read { ui.isAllowCommands }
        set(value) { ui.setAllowCommands(value) }

    override val allowCommandsLocked: Boolean get() = read { ui.isDebug || ui.isHardcore }

    override var bonusChest: Boolean
        get() = read { ui.isBonusChest }
        set(value) { ui.setBonusChest(value) }

    override val bonusChestLocked: Boolean get() = read { ui.isHardcore || ui.isDebug }

    override var generateStructures: Boolean
        get() = read { ui.isGenerateStructures }
        set(value) { ui.setGenerateStructures(value) }

    override val generateStructuresLocked: Boolean get() = read { ui.isDebug }

    private fun option(entry: WorldCreationUiState.WorldTypeEntry) = WorldTypeOption(
        id = entry.preset()?.unwrapKey()?.map { it.identifier().toString() }?.orElse(null) ?: "custom",
        label = entry.describePreset().string,
    )

    private fun entries(): List<WorldCreationUiState.WorldTypeEntry> {
        val normal = ui.normalPresetList.toMutableList()
        // The current type is appended when it is not a normal preset, so the selected value
        // always appears in the main list.
        if (ui.worldType !in normal) normal.add(ui.worldType)
        return normal
    }

    private fun extraEntries(): List<WorldCreationUiState.WorldTypeEntry> {
        val normal = entries()
        // Alternates already in the main list are dropped, so no type appears in both lists.
        return ui.altPresetList.filter { it !in normal }
    }

    override val worldTypes: List<WorldTypeOption> get() = read { entries().map(::option) }

    override val extraWorldTypes: List<WorldTypeOption> get() = read { extraEntries().map(::option) }

    override var worldType: WorldTypeOption
        get() = read { option(ui.worldType) }
        set(value) {
            // Searches both lists by id and takes the first match, so entries sharing the "custom"
            // id resolve to the earliest one; an unknown id does nothing.
            val entry = (entries() + extraEntries()).firstOrNull { option(it).id == value.id } ?: return
            if (entry.preset() != null) ui.setWorldType(entry) // entries without a preset aren't selectable
        }

    /**
     * A current type without a preset cannot be changed from here, matching the setter's refusal
     * to select such entries.
     */
    override val worldTypeLocked: Boolean get() = read { ui.worldType.preset() == null }

    override val canCustomizeType: Boolean get() = read { !ui.isDebug && ui.presetEditor != null }

    override fun customizeType() {
        // Opens the editor for the current settings with this screen as parent; if no editor
        // exists nothing happens.
        ui.presetEditor?.let { ClientPlatform.setScreen(it.createEditScreen(screen, ui.settings)) }
    }

    /**
     * Each call returns a new WorldRules26 over the same UI state.
     */
    override fun editRules(): WorldRules = WorldRules26(ui)

    override val dataPackCount: Int
        get() = read { ui.settings.dataConfiguration().dataPacks().enabled.count { it != VANILLA_PACK } }

    override val experimental: Boolean
        get() = read { FeatureFlags.isExperimental(ui.settings.dataConfiguration().enabledFeatures()) }

    override fun openDataPacks() {
        access.polyplusOpenDataPacks(ui.settings.dataConfiguration())
    }

    override fun openExperiments() {
        access.polyplusOpenExperiments(ui.settings.dataConfiguration())
    }

    override fun create() {
        // Creation runs through the screen's own create handler via the accessor.
        access.polyplusOnCreate()
    }

    /**
     * Returns to the screen beneath instead of creating the world.
     */
    override fun cancel() = screen.popScreen()

    /**
     * Hands this same vanilla screen to WorldRoutes to be shown as is.
     */
    override fun useVanilla() = WorldRoutes.openVanilla(screen)
}

private const val VANILLA_PACK = "vanilla"

/** Full id string of a registry key. */
internal fun <T : Any> keyId(key: ResourceKey<T>): String = key.identifier().toString()

/** Translated display name of a registry key under [prefix]. */
internal fun <T : Any> keyName(key: ResourceKey<T>, prefix: String): String =
    Component.translatable(key.identifier().toLanguageKey(prefix)).string

/** Nothing needs binding to the vanilla screen here. */
fun bindVanilla(screen: Screen) {
}

/** Opens [path] through the platform's file handler. */
internal fun openPath(path: Path) {
    Blaze3D.openPath(path)
}

/**
 * Translation keys of delete-confirmation titles; a dialog with one of these titles is flagged as
 * dangerous.
 */
private val DANGER_TITLES = setOf("selectWorld.deleteQuestion", "selectServer.deleteQuestion")

internal val LOGGER: Logger = LogManager.getLogger("PolyPlus/WorldDraft")

internal fun confirmSpec(screen: ConfirmScreen): DialogSpec {
    screen as WorldConfirmAccessor
    // Only translatable titles can match, so a dialog with a literal title is never marked
    // dangerous.
    val title = ((screen.title.contents as? TranslatableContents)?.key) in DANGER_TITLES
    val callback = screen.polyplusCallback()
    return DialogSpec(
        title = screen.title.string,
        message = screen.polyplusMessage().string,
        confirmLabel = screen.polyplusYes().string,
        dismissLabel = screen.polyplusNo().string,
        danger = title,
        onResult = { callback.accept(it) },
    )
}

internal fun alertSpec(screen: AlertScreen): DialogSpec {
    screen as WorldAlertAccessor
    val callback = screen.polyplusCallback()
    return DialogSpec(
        title = screen.title.string,
        message = screen.polyplusMessage().string,
        confirmLabel = screen.polyplusOk().string,
        dismissLabel = null,
        danger = false,
        onResult = { callback.run() },
    )
}
