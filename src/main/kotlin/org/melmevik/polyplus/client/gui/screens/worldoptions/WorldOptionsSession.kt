package org.melmevik.polyplus.client.gui.screens.worldoptions

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import net.minecraft.network.chat.Component
import net.minecraft.world.Difficulty
import net.minecraft.world.level.GameType
import org.melmevik.polyplus.client.gui.screens.settings.SettingKind
import org.melmevik.polyplus.client.gui.screens.settings.SettingRow

/**
 * The world options screen's edits over [snapshot]: the page shown, the chosen values, and the
 * game rules typed in, until [changes] hands what differs from the snapshot to
 * [WorldOptionsPlatform.apply]. [onHost] opens the host modal for the current world.
 */
class WorldOptionsSession internal constructor(private val snapshot: WorldOptionsSnapshot, private val onHost: () -> Unit) {
    internal var page by mutableStateOf(OptionsPage.Main)

    var ruleQuery by mutableStateOf("")

    private var difficulty by mutableStateOf(snapshot.difficulty)
    private var lock by mutableStateOf(false)
    private var defaultMode by mutableStateOf(snapshot.defaultMode)
    private var personalMode by mutableStateOf(snapshot.personalMode)
    private var allowCommands by mutableStateOf(snapshot.allowCommands)
    private var published by mutableStateOf(snapshot.multiplayer?.published)
    private var port by mutableStateOf(snapshot.multiplayer?.port?.toString())
    private var guestCommands by mutableStateOf(snapshot.multiplayer?.guestCommands)
    private var forceMode by mutableStateOf(snapshot.multiplayer?.forceMode)

    /** Typed rule values by rule id: a Boolean for switches, the raw text for numbers. */
    private val rules = mutableStateMapOf<String, Any>()

    /** Whether Apply also locks the difficulty, which can't be undone. */
    val lockPending: Boolean get() = lock

    val difficultyName: String get() = difficultyLabel(difficulty)

    val ruleCount: Int get() = snapshot.rules.size

    val dirty: Boolean
        get() = changes().let {
            it.difficulty != null || it.lockDifficulty || it.defaultMode != null || it.personalMode != null ||
                it.allowCommands != null || it.rules.isNotEmpty() || it.lan != null || it.guestCommands != null || it.forceMode != null
        }

    /** Whether every typed number is one the game takes. */
    val valid: Boolean get() = !portInvalid() && snapshot.rules.none { !it.bool && ruleInvalid(it) }

    fun changes(): WorldOptionsChanges {
        val mp = snapshot.multiplayer
        val portValue = port?.trim()?.toIntOrNull()
        val lanChanged = mp != null && (published != mp.published || (published == true && portValue != mp.port))
        return WorldOptionsChanges(
            difficulty = difficulty.takeIf { it != snapshot.difficulty },
            lockDifficulty = lock,
            defaultMode = defaultMode.takeIf { it != snapshot.defaultMode },
            personalMode = personalMode.takeIf { it != snapshot.personalMode },
            allowCommands = allowCommands.takeIf { it != snapshot.allowCommands },
            rules = snapshot.rules.mapNotNull { rule -> changedRule(rule)?.let { rule.id to it } }.toMap(),
            lan = if (lanChanged) LanChange(published == true, portValue ?: mp!!.port, defaultMode ?: 0, guestCommands == true) else null,
            guestCommands = guestCommands.takeIf { it != mp?.guestCommands },
            forceMode = forceMode.takeIf { it != mp?.forceMode },
        )
    }

    /** The main page's cards: difficulty, game modes, multiplayer, game rules and chat restrictions, each where it applies. */
    internal fun sections(): List<OptionsSection> = listOfNotNull(
        OptionsSection("Difficulty", listOfNotNull(
            OptionsItem.Setting(SettingRow(
                "difficulty", "Difficulty", if (snapshot.hardcore) "Hardcore worlds stay on hard." else null,
                SettingKind.Choice(Difficulty.entries.map { difficultyLabel(it.ordinal) }, difficulty) { difficulty = it },
                enabled = snapshot.canChange && !snapshot.difficultyLocked && !snapshot.demo,
            )),
            OptionsItem.Action(
                "lock", "Lock difficulty", if (lock) "Locks when you press Apply" else "Lock", "A locked difficulty can never be changed again.",
                enabled = snapshot.commandsOwner && !snapshot.difficultyLocked && !lock,
            ) { lock = true },
        )),
        if (snapshot.owner) OptionsSection("Game", listOfNotNull(
            defaultMode?.let { mode -> OptionsItem.Setting(SettingRow("defaultMode", "Default game mode", null, modeChoice(mode) { defaultMode = it })) },
            personalMode?.let { mode -> OptionsItem.Setting(SettingRow("personalMode", "Your game mode", null, modeChoice(mode) { personalMode = it })) },
            allowCommands?.let { on -> OptionsItem.Setting(SettingRow("allowCommands", "Allow commands", null, SettingKind.Toggle(on) { allowCommands = it })) },
            OptionsItem.Action("rules", "Game rules", "Edit", "$ruleCount rules", enabled = ruleCount > 0) { page = OptionsPage.Rules },
        )) else null,
        snapshot.multiplayer?.let { mp ->
            OptionsSection("Multiplayer", listOfNotNull(
                OptionsItem.Setting(SettingRow("published", "Open to LAN", null, SettingKind.Toggle(published == true) { published = it })),
                OptionsItem.Number(
                    "port", "Port", "${MultiplayerPlatform.PORT_MIN} to ${MultiplayerPlatform.PORT_MAX}", port.orEmpty(), mp.port.toString(),
                    enabled = mp.portEditable, invalid = portInvalid(),
                ) { port = it },
                guestCommands?.let { on -> OptionsItem.Setting(SettingRow("guestCommands", "Guests may use commands", null, SettingKind.Toggle(on) { guestCommands = it })) },
                forceMode?.let { on -> OptionsItem.Setting(SettingRow("forceMode", "Force game mode", null, SettingKind.Toggle(on) { forceMode = it })) },
                OptionsItem.Action("host", "Play with friends", "Host", null, enabled = true, onClick = onHost),
            ))
        },
        snapshot.restrictions?.let { OptionsSection("Chat", listOf(OptionsItem.Info("restrictions", "Chat restrictions", it))) },
    )

    /** The rules whose label or id holds the search text, under their categories in the snapshot's order. */
    internal fun ruleGroups(): List<RuleGroup> {
        val query = ruleQuery.trim()
        return snapshot.rules
            .filter { query.isEmpty() || it.label.contains(query, ignoreCase = true) || it.id.contains(query, ignoreCase = true) }
            .groupBy { it.category }
            .map { (title, rules) -> RuleGroup(title, rules) }
    }

    internal fun ruleBool(rule: RuleEntry): Boolean = rules[rule.id] as? Boolean ?: rule.value as Boolean

    internal fun setRuleBool(rule: RuleEntry, value: Boolean) {
        rules[rule.id] = value
    }

    /** The rule's id where the label doesn't show it, and its bounds where it has any. */
    internal fun ruleHint(rule: RuleEntry): String? = listOfNotNull(
        rule.id.takeIf { it != rule.label },
        "${rule.min} to ${rule.max}".takeIf { rule.min != Int.MIN_VALUE || rule.max != Int.MAX_VALUE },
    ).joinToString(" · ").ifEmpty { null }

    internal fun ruleText(rule: RuleEntry): String = rules[rule.id] as? String ?: rule.value.toString()

    internal fun setRuleText(rule: RuleEntry, value: String) {
        rules[rule.id] = value
    }

    /** Whether the typed text is no whole number within the rule's bounds. */
    internal fun ruleInvalid(rule: RuleEntry): Boolean = ruleText(rule).trim().toIntOrNull()?.let { it !in rule.min..rule.max } ?: true

    /** The rule's new value, or null while it is unchanged or not a valid number. */
    private fun changedRule(rule: RuleEntry): Any? {
        val value: Any = if (rule.bool) ruleBool(rule) else ruleText(rule).trim().toIntOrNull()?.takeIf { !ruleInvalid(rule) } ?: return null
        return value.takeIf { it != rule.value }
    }

    /** Whether LAN is to be open on a port that is no number within the bounds. */
    private fun portInvalid(): Boolean =
        published == true && (port?.trim()?.toIntOrNull()?.let { it !in MultiplayerPlatform.PORT_MIN..MultiplayerPlatform.PORT_MAX } ?: true)

    private fun modeChoice(selected: Int, select: (Int) -> Unit) =
        SettingKind.Choice(GameType.entries.map { it.longDisplayName.string }, selected, select)

    private fun difficultyLabel(ordinal: Int): String =
        Component.translatable("options.difficulty." + Difficulty.entries[ordinal].name.lowercase()).string
}
