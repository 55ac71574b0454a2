package org.melmevik.polyplus.client.gui.screens.world

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import java.util.Random

import net.minecraft.client.Minecraft
import net.minecraft.unmapped.C_06007608
import net.minecraft.unmapped.C_16162222
import net.minecraft.unmapped.C_38554624
import net.minecraft.unmapped.C_61837504
import net.minecraft.unmapped.C_66111194
import net.minecraft.unmapped.C_77279411
import net.minecraft.unmapped.C_85740840
import net.minecraft.unmapped.C_90716798

import org.apache.commons.lang3.StringUtils
import org.melmevik.polyplus.client.utils.ClientPlatform
import org.melmevik.polyplus.mixin.client.access.WorldLegacyCreateAccessor

/**
 * World-creation draft for Minecraft 1.8.9 — the data and actions behind the
 * customized page over [C_90716798].
 *
 * Difficulty is not chosen on this version and is surfaced as a fixed, locked
 * value. Mappings mirror what [C_90716798] exposes.
 */
internal class WorldDraft189(private val screen: C_90716798) : WorldDraft {
    private val mc: Minecraft = Minecraft.m_20213497()
    private val access = screen as WorldLegacyCreateAccessor

    /**
     * Set on the first create() and never cleared, so one draft starts at most one world, even on
     * repeated clicks.
     */
    private var creating = false
    // Whether the user has already changed commands, so that changing game mode
    // does not keep toggling them.
    private var cheatsEnabled = false

    override val sections: Set<WorldSection> = setOf(
        WorldSection.Name, WorldSection.Seed, WorldSection.GameMode,
        WorldSection.AllowCommands, WorldSection.BonusChest,
        WorldSection.GenerateStructures, WorldSection.WorldType,
    )

    /**
     * Fixed at construction: true when the screen already held a seed, not when the user types one
     * later.
     */
    override val recreated: Boolean = access.polyplusSeed().isNotEmpty()

    override var name: String by mutableStateOf(access.polyplusWorldName())
    override var seed: String by mutableStateOf(access.polyplusSeed())
    override var generateStructures: Boolean by mutableStateOf(access.polyplusStructures())

    /** Generator-type id, an index into the generator type table. */
    private var typeId by mutableIntStateOf(access.polyplusGeneratorType())

    /**
     * The debug type is offered only here, since worldTypes filters it out.
     */
    override val extraWorldTypes: List<WorldTypeOption> = listOf(typeOption(C_61837504.f_04417246))

    override var worldType: WorldTypeOption
        get() = typeOption(type)
        set(value) {
            // An id that matches no listed generator type is ignored.
            val next = C_61837504.f_13359166.filterNotNull()
                .firstOrNull { typeOption(it).id == value.id } ?: return
            // Reselecting the current type returns early, so the customized settings string is
            // kept.
            if (next.m_91726897() == typeId) return
            typeId = next.m_91726897()
            // Selecting a world type resets the customized-generator settings.
            screen.f_98569724 = ""
        }
    override val worldTypeLocked: Boolean get() = false

    override val canCustomizeType: Boolean
        get() = type == C_61837504.f_74160535 || type == C_61837504.f_31133954

    override fun customizeType() {
        val settings = screen.f_98569724
        // Only the two customizable types open a screen; any other type does nothing.
        when {
            type == C_61837504.f_74160535 ->
                ClientPlatform.setScreen(C_16162222(screen, settings) as C_85740840)
            type == C_61837504.f_31133954 ->
                ClientPlatform.setScreen(C_66111194(screen as C_85740840, settings))
        }
    }

    /**
     * A null slot in the type table falls back to f_99408143.
     */
    private val type: C_61837504
        get() = C_61837504.f_13359166[typeId] ?: C_61837504.f_99408143

    /** Whether the debug-all-block-states type is selected. */
    private val debug: Boolean
        get() = type == C_61837504.f_04417246

    override var gameMode: WorldGameMode
        get() = when {
            debug -> WorldGameMode.Spectator
            modeName == "hardcore" -> WorldGameMode.Hardcore
            modeName == "creative" -> WorldGameMode.Creative
            else -> WorldGameMode.Survival
        }
        set(value) {
            // Under the debug type the mode is pinned to Spectator, and Spectator itself is never
            // stored.
            if (debug) return
            val name = when (value) {
                WorldGameMode.Survival -> "survival"
                WorldGameMode.Hardcore -> "hardcore"
                WorldGameMode.Creative -> "creative"
                WorldGameMode.Spectator -> return
            }
            // Until the user has touched commands, the mode decides them.
            if (!cheatsEnabled) commandsValue = name == "creative"
            modeName = name
        }
    override val gameModeLocked: Boolean get() = debug

    // Difficulty cannot be chosen here; it stays fixed at Normal.
    override var difficulty: WorldDifficulty
        get() = WorldDifficulty.Normal
        set(value) {}
    override val difficultyLocked: Boolean get() = true

    // Backing state for the two toggles; hardcore locks them and reads them as off.
    private var commandsValue: Boolean by mutableStateOf(access.polyplusAllowCommands())
    private var bonusChestValue: Boolean by mutableStateOf(false)

    override var allowCommands: Boolean
        get() = commandsValue && !hardcore
        set(value) {
            // Any explicit choice stops later game-mode changes from overriding commands.
            cheatsEnabled = true
            commandsValue = value
        }
    override val allowCommandsLocked: Boolean get() = debug || hardcore

    override var bonusChest: Boolean
        get() = bonusChestValue && !hardcore
        set(value) {
            bonusChestValue = value
        }
    override val bonusChestLocked: Boolean get() = debug || hardcore

    // Structures are locked for the debug type and while f_31133954 is selected.
    override val generateStructuresLocked: Boolean
        get() = debug || type == C_61837504.f_31133954

    /**
     * The debug type wins over a stored hardcore mode name.
     */
    private val hardcore: Boolean get() = !debug && modeName == "hardcore"

    private var modeName: String by mutableStateOf(access.polyplusGameModeName())

    override val worldTypes: List<WorldTypeOption>
        get() {
            // Creatable generator types, without the debug type.
            val existing = C_61837504.f_13359166.filterNotNull()
                .filter { it.m_98450906() && it != C_61837504.f_04417246 }
            // The current type is always listed, unless it is the debug type.
            val shown = if (existing.contains(type) || type == C_61837504.f_04417246) existing
                else existing + type
            return shown.map(::typeOption)
        }

    private var folderKey: String? = null
    private var folderValue = ""

    /** The save-directory name derived from the world name, vanilla's folder rule. */
    override val folder: String
        get() {
            val text = name
            // Cached per name string, so saveName reruns only after the name changes.
            if (text != folderKey) {
                folderKey = text
                folderValue = saveName(text)
            }
            return folderValue
        }

    private fun saveName(name: String): String {
        // Trimmed first; each character listed in C_77279411.f_14827427 becomes '_'. A name that
        // is blank after trimming takes the translated selectWorld.newWorld text.
        var folder = name.trim()
        for (c in C_77279411.f_14827427) folder = folder.replace(c, '_')
        if (StringUtils.isEmpty(folder)) folder = C_38554624.m_54126296("selectWorld.newWorld")
        return C_90716798.m_87457721(mc.m_98129977(), folder)
    }

    override val gameModes: List<WorldGameMode>
        get() = if (debug) listOf(WorldGameMode.Spectator) else
            listOf(WorldGameMode.Survival, WorldGameMode.Hardcore, WorldGameMode.Creative)

    override fun editRules(): WorldRules = NoWorldRules

    override val dataPackCount: Int get() = 0
    override val experimental: Boolean get() = false

    override fun openDataPacks() {}

    override fun openExperiments() {}

    override fun create() {
        // The screen closes even when a second call then returns at the guard below.
        ClientPlatform.setScreen(null)
        if (creating) return
        creating = true

        // Empty text or "0" keeps the random seed, and a non-zero number is used as is. Any other
        // text, including only spaces, uses String.hashCode, so "abc" gives 96354.
        var seedLong = Random().nextLong()
        val seedText = seed
        if (!StringUtils.isEmpty(seedText)) {
            try {
                val parsed = seedText.toLong()
                if (parsed != 0L) seedLong = parsed
            } catch (e: NumberFormatException) {
                seedLong = seedText.hashCode().toLong()
            }
        }

        // The debug type always creates in spectator, whatever modeName holds.
        val mode = C_06007608.C_36868821.m_36171853(if (debug) "spectator" else modeName)
        val settings = C_06007608(seedLong, mode, generateStructures, hardcore, type)
        settings.m_28886047(screen.f_98569724)
        // Hardcore drops the bonus chest and commands even when their backing values are still
        // true.
        if (bonusChestValue && !hardcore) settings.m_47639778()
        if (commandsValue && !hardcore) settings.m_53339308()

        // A blank name falls back to the folder name for display.
        val display = if (name.trim().isEmpty()) folder else name.trim()
        mc.m_16362034(folder, display, settings)
    }

    override fun cancel() = ClientPlatform.setScreen(access.polyplusParent())

    // Push the draft state into the live screen before routing to it, so the
    // vanilla screen shows the current values rather than those from open.
    override fun useVanilla() {
        access.polyplusSetWorldName(name)
        access.polyplusSetSeed(seed)
        access.polyplusSetStructures(generateStructures)
        access.polyplusSetBonusChest(bonusChestValue)
        access.polyplusSetAllowCommands(commandsValue)
        access.polyplusSetCheatsEnabled(cheatsEnabled)
        // Under the debug type the generator type, mode name and hardcore flag stay as the screen
        // already had them.
        if (!debug) {
            access.polyplusSetGeneratorType(typeId)
            access.polyplusSetGameModeName(modeName)
            access.polyplusSetHardcore(hardcore)
        }
        WorldRoutes.openVanilla(screen as C_85740840)
    }
}
