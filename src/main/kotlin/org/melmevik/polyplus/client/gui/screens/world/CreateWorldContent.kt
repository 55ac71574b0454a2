/*
 * Renders the three-step create-world flow over a WorldDraft: a page column holding the current
 * step's options, then a button row that moves between steps, cancels, switches to the vanilla
 * screen or creates the world. Each step builds OptionsCard sections only from the WorldSection
 * entries in the draft's sections, disables rows the draft reports as locked, and writes changes
 * straight back through the draft's setters. Game rules come from one rules object per draft.
 * Typed values go into it when accepted, while rejected text stays in the caller's invalidRules
 * map, which keeps Create world disabled.
 */
package org.melmevik.polyplus.client.gui.screens.world

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.oneconfig.api.ui.v1.components.TextField
import org.melmevik.polyplus.client.gui.lobbyshell.PanelPageColumn
import org.melmevik.polyplus.client.gui.screens.settings.SettingKind
import org.melmevik.polyplus.client.gui.screens.settings.SettingRow
import org.melmevik.polyplus.client.gui.screens.settings.SettingsPageHeader
import org.melmevik.polyplus.client.gui.screens.worldoptions.OptionsCard
import org.melmevik.polyplus.client.gui.screens.worldoptions.OptionsItem
import org.melmevik.polyplus.client.gui.screens.worldoptions.OptionsSection

/** The create-world steps, in order: the world itself, how it generates, and its rules and packs. */
private val STEPS = listOf("World", "Generation", "Advanced")

/** Upper bound on characters the name and seed fields accept. */
private const val MAX_TEXT = 128

/**
 * The create-world flow over [draft] at [step] (0-based), drawn with the world options' cards: only
 * the sections the draft offers, locked ones disabled. Game rules typed in that the draft's rules
 * reject stay in [invalidRules] (by rule id) and keep Create off; [onStep] moves between the steps.
 */
@Composable
fun CreateWorldContent(
    draft: WorldDraft,
    step: Int,
    invalidRules: SnapshotStateMap<String, String>,
    onStep: (Int) -> Unit,
) = WorldContentColumn {
    // Keyed on draft, so rule edits accumulate in one rules object across recompositions; a
    // different draft gets a fresh one.
    val rules = remember(draft) { draft.editRules() }
    // Rule values are read from the draft's copy, which Compose doesn't observe: each change bumps this.
    var edits by remember(draft) { mutableIntStateOf(0) }
    // Create world needs a name that isn't blank or whitespace-only and no pending rejected rule
    // text; a single entry in invalidRules is enough to disable it.
    val valid = draft.name.isNotBlank() && invalidRules.isEmpty()
    // With three steps lastIndex is 2, so only step 2 shows Create world instead of Next, and Next
    // can never move past it.
    val last = step == STEPS.lastIndex

    // weight(1f) lets the page column take the height that the button row below leaves free.
    PanelPageColumn(modifier = Modifier.weight(1f)) {
        // step must stay within 0..2: STEPS[step] throws outside that range, even though the when
        // below would send any other value to the Advanced step.
        SettingsPageHeader(STEPS[step], "Step ${step + 1} of ${STEPS.size}")
        when (step) {
            0 -> WorldStep(draft)
            1 -> GenerationStep(draft)
            else -> AdvancedStep(draft, rules, edits, invalidRules) { edits++ }
        }
    }

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Cancel and Vanilla screen are offered on every step, whatever the draft's validity.
        TextButton("Cancel", onClick = draft::cancel, style = ControlStyle.Ghost, size = ControlSize.Large)
        TextButton("Vanilla screen", onClick = draft::useVanilla, style = ControlStyle.Ghost, size = ControlSize.Large)
        // The weighted spacer pushes Back and Next or Create world to the right end of the row.
        Spacer(Modifier.weight(1f))
        // Back appears from step 1 on; onStep only reports the target index, and the caller
        // decides what step comes next.
        if (step > 0) TextButton("Back", onClick = { onStep(step - 1) }, style = ControlStyle.Secondary, size = ControlSize.Large)
        if (last) {
            TextButton("Create world", onClick = draft::create, style = ControlStyle.Primary, size = ControlSize.Large, enabled = valid)
        } else {
            TextButton("Next", onClick = { onStep(step + 1) }, style = ControlStyle.Primary, size = ControlSize.Large)
        }
    }
}

/**
 * The Name field and the Game card. A section missing from the draft's sections yields null, which
 * listOfNotNull drops, so the card can hold fewer rows. Game mode's choice index comes from
 * indexOf in gameModes, and a pick maps back through the same list. Difficulty uses ordinal and
 * entries, so its list order is the index order.
 */
@Composable
private fun WorldStep(draft: WorldDraft) {
    val shown = draft.sections
    if (WorldSection.Name in shown) {
        WorldBlock(title = "Name") {
            TextField(
                value = draft.name,
                onValueChange = { draft.name = it },
                modifier = Modifier.fillMaxWidth(),
                invalid = draft.name.isBlank(),
                maxCharacters = MAX_TEXT,
                placeholder = "World name",
            )
        }
        // The gap is added only with the Name block, so the Game card gets no leading space when
        // the name is hidden.
        SectionSpace()
    }
    OptionsCard(OptionsSection("Game", listOfNotNull(
        if (WorldSection.GameMode in shown) OptionsItem.Setting(SettingRow(
            "gameMode", "Game mode", draft.gameMode.info,
            SettingKind.Choice(draft.gameModes.map { it.label }, draft.gameModes.indexOf(draft.gameMode)) { draft.gameMode = draft.gameModes[it] },
            enabled = !draft.gameModeLocked,
        )) else null,
        if (WorldSection.Difficulty in shown) OptionsItem.Setting(SettingRow(
            "difficulty", "Difficulty", draft.difficulty.info,
            SettingKind.Choice(WorldDifficulty.entries.map { it.label }, draft.difficulty.ordinal) { draft.difficulty = WorldDifficulty.entries[it] },
            enabled = !draft.difficultyLocked,
        )) else null,
        if (WorldSection.AllowCommands in shown) OptionsItem.Setting(SettingRow(
            "allowCommands", "Allow commands", "Commands like /gamemode and /experience.",
            SettingKind.Toggle(draft.allowCommands) { draft.allowCommands = it },
            enabled = !draft.allowCommandsLocked,
        )) else null,
    )))
}

/**
 * The Seed field and the Generation card. The world-type choice and its callback both index types,
 * which joins the normal and extra lists. For example, with two normal types and one extra type,
 * picking index 2 selects the extra one. The Customize action is shown whenever the world type row
 * is, and is enabled only when the draft allows customizing.
 */
@Composable
private fun GenerationStep(draft: WorldDraft) {
    val shown = draft.sections
    if (WorldSection.Seed in shown) {
        WorldBlock(title = "Seed") {
            TextField(
                value = draft.seed,
                onValueChange = { draft.seed = it },
                modifier = Modifier.fillMaxWidth(),
                maxCharacters = MAX_TEXT,
                placeholder = "Leave blank for a random seed",
            )
        }
        SectionSpace()
    }
    val types = draft.worldTypes + draft.extraWorldTypes
    OptionsCard(OptionsSection("Generation", listOfNotNull(
        if (WorldSection.WorldType in shown) OptionsItem.Setting(SettingRow(
            "worldType", "World type", null,
            SettingKind.Choice(types.map { it.label }, types.indexOf(draft.worldType)) { draft.worldType = types[it] },
            enabled = !draft.worldTypeLocked,
        )) else null,
        if (WorldSection.WorldType in shown) OptionsItem.Action(
            "customize", "Customize world type", "Customize", null, enabled = draft.canCustomizeType, onClick = GenerationStepCustomizeType(draft),
        ) else null,
        if (WorldSection.GenerateStructures in shown) OptionsItem.Setting(SettingRow(
            "structures", "Generate structures", "Villages, shipwrecks and the like.",
            SettingKind.Toggle(draft.generateStructures) { draft.generateStructures = it },
            enabled = !draft.generateStructuresLocked,
        )) else null,
        if (WorldSection.BonusChest in shown) OptionsItem.Setting(SettingRow(
            "bonusChest", "Bonus chest", null,
            SettingKind.Toggle(draft.bonusChest) { draft.bonusChest = it },
            enabled = !draft.bonusChestLocked,
        )) else null,
    )))
}

/** The game rules, by category, and the data packs and experiments. [edits] is read so that a rule change recomposes. */
@Composable
private fun AdvancedStep(draft: WorldDraft, rules: WorldRules, edits: Int, invalidRules: SnapshotStateMap<String, String>, changed: () -> Unit) {
    val shown = draft.sections
    // The data packs row shows the draft's count of enabled packs other than vanilla; the
    // experiments row has no subtitle unless experimental features are on.
    OptionsCard(OptionsSection("Packs", listOfNotNull(
        if (WorldSection.DataPacks in shown) OptionsItem.Action(
            "dataPacks", "Data packs", "Manage", "${draft.dataPackCount} on besides vanilla", enabled = true, onClick = AdvancedStepOpenDataPacks(draft),
        ) else null,
        if (WorldSection.Experiments in shown) OptionsItem.Action(
            "experiments", "Experiments", "Manage", if (draft.experimental) "Experimental features are on" else null, enabled = true,
            onClick = AdvancedStepOpenExperiments(draft),
        ) else null,
    )))
    // Without the GameRules section only the Packs card is drawn.
    if (WorldSection.GameRules !in shown) return
    // Locked rules are still listed with their values, but every row is disabled. In type below,
    // set runs only when accepts passes, and apply runs only after both succeed. changed runs in
    // every case, so the rejected text shows at once too.
    val locked = draft.gameRulesLocked
    // Typed text goes to the rules when they take it; rejected text is kept, and shown, until it is fixed.
    val type = { rule: WorldRule, text: String ->
        if (rules.accepts(rule, text) && rules.set(rule, text)) {
            invalidRules.remove(rule.id)
            rules.apply()
        } else {
            invalidRules[rule.id] = text
        }
        changed()
    }
    // groupBy keeps categories in the order they first appear and the rules in list order, and
    // each category gets its own card after a gap.
    rules.rules.groupBy { it.category }.forEach { (category, group) ->
        SectionSpace()
        OptionsCard(OptionsSection(category, group.map { rule ->
            when (rule.kind) {
                // toBoolean is true only for "true", ignoring case. A flip writes "true" or
                // "false" back through type.
                WorldRuleKind.Toggle -> OptionsItem.Setting(SettingRow(
                    rule.id, rule.label, rule.description,
                    SettingKind.Toggle(rules.value(rule).toBoolean()) { type(rule, it.toString()) },
                    enabled = !locked,
                ))
                // A pending rejected text is shown in place of the stored value and the field is
                // flagged invalid. For example, typing "abc" keeps "abc" on screen and Create
                // world off until an accepted value replaces it.
                WorldRuleKind.Number -> OptionsItem.Number(
                    rule.id, rule.label, rule.description, invalidRules[rule.id] ?: rules.value(rule), rule.defaultValue,
                    enabled = !locked, invalid = rule.id in invalidRules,
                ) { type(rule, it) }
            }
        }))
    }
}
