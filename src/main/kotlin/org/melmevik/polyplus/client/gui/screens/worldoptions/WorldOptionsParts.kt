/*
 * Renders the world-options panel and the game-rules page as Compose UI. OptionsCard picks a row
 * composable for each item based on its OptionsItem subtype. RulesPage reads the query and the
 * filtered groups from a WorldOptionsSession, and RuleCard turns each rule into a toggle or a
 * number field. Both card builders use the same layout: a section header above a rounded card
 * column, with rows wrapped in key() so each row's composition follows its identity rather than
 * its position. None of these composables remembers state; every edit goes back through session
 * methods or the item's own callbacks.
 */
package org.melmevik.polyplus.client.gui.screens.worldoptions

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.SearchField
import org.melmevik.oneconfig.api.ui.v1.components.SectionHeader
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.oneconfig.api.ui.v1.components.TextField
import org.melmevik.oneconfig.api.ui.v1.components.TooltipBox
import org.melmevik.oneconfig.api.ui.v1.components.TooltipPlacement
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.lobbyshell.PanelPageColumn
import org.melmevik.polyplus.client.gui.lobbyshell.PanelToggle
import org.melmevik.polyplus.client.gui.lobbyshell.card
import org.melmevik.polyplus.client.gui.screens.settings.SettingControl
import org.melmevik.polyplus.client.gui.screens.settings.SettingsPageHeader

// Content for the world-options panel. Every row is a full-width card item with
// the label LEFT and an actionable control RIGHT, built from OneConfig
// primitives (SectionHeader, SearchField, TextButton, TextField) and the shared
// settings page system.

private val RowMinHeight = 44.dp
/**
 * Every number field gets this fixed width while its label takes the remaining space, so the right
 * edges of number fields line up across rows whatever the label length.
 */
private val FieldWidth = 150.dp
/**
 * Passed as maxLength to every number field, both option rows and non-boolean rules.
 */
private const val NUMBER_MAX_LENGTH = 11
/**
 * Applied in RulesPage's onQueryChange with take(), so a 60-character paste is stored as its first
 * 48 characters.
 */
private const val SEARCH_MAX_LENGTH = 48

/** Renders one [OptionsSection] card - a section header, then its rows stacked
 * inside the card surface. */
@Composable
internal fun OptionsCard(section: OptionsSection) {
    // Spaces the section header and the card surface 6dp apart; the inner column spaces rows only
    // 2dp apart.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        SectionHeader(
            section.title,
            modifier = Modifier.padding(start = 4.dp),
            contentPadding = PaddingValues(0.dp),
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .card(radius = 14.dp)
                .padding(6.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // Keying by item.key means that when a section's items are reordered or one is
            // removed, each remaining row keeps the composition state tied to its own key instead
            // of inheriting its neighbour's.
            for (item in section.items) key(item.key) { OptionItemRow(item) }
        }
    }
}

@Composable
private fun OptionItemRow(item: OptionsItem) {
    // Number items are unpacked into plain parameters because NumberRow is shared with RuleCard,
    // which has rules rather than OptionsItem values.
    when (item) {
        // Setting rows delegate to the shared SettingControl of the settings page.
        is OptionsItem.Setting -> SettingControl(item.row, changed = {})
        is OptionsItem.Action -> ActionRow(item)
        is OptionsItem.Number -> NumberRow(
            label = item.label,
            hint = item.hint,
            value = item.value,
            placeholder = item.placeholder,
            enabled = item.enabled,
            invalid = item.invalid,
            onChange = item.onChange,
        )
        is OptionsItem.Info -> InfoRow(item)
    }
}

@Composable
private fun ActionRow(item: OptionsItem.Action) {
    val theme = OneConfigTheme.current
    // The tooltip wraps the whole row, so the hint is attached to both the label and the button.
    TooltipBox(
        text = item.hint,
        placement = TooltipPlacement.AboveCenter,
        maxWidth = 320.dp,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = RowMinHeight)
                .padding(horizontal = 10.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the label all width left after the button, and a single ellipsized
            // line keeps a long label from pushing the button out of the row.
            Text(
                text = item.label,
                color = theme.textColor,
                style = theme.typography.body,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            // The button's enabled state and click handler come straight from the item; this row
            // adds no logic of its own.
            TextButton(
                text = item.button,
                onClick = item.onClick,
                style = ControlStyle.Secondary,
                size = ControlSize.Regular,
                enabled = item.enabled,
            )
        }
    }
}

/**
 * Takes plain values so option items and game rules can share it. The value is the displayed text,
 * not a parsed number, and invalid only sets the field's error styling; no checking happens here.
 */
@Composable
private fun NumberRow(
    label: String,
    hint: String?,
    value: String,
    placeholder: String,
    enabled: Boolean,
    invalid: Boolean,
    onChange: (String) -> Unit,
) {
    val theme = OneConfigTheme.current
    TooltipBox(
        text = hint,
        placement = TooltipPlacement.AboveCenter,
        maxWidth = 320.dp,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = RowMinHeight)
                .padding(horizontal = 10.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = label,
                color = theme.textColor,
                style = theme.typography.body,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            // Each change is forwarded as raw text to onChange, and the field shows whatever value
            // the caller passes back in.
            TextField(
                value = value,
                onValueChange = onChange,
                placeholder = placeholder,
                enabled = enabled,
                isError = invalid,
                // Fixed-width field; maxLength hard-caps the text so a long
                // digit run cannot scroll the field's text horizontally.
                modifier = Modifier.width(FieldWidth),
                maxLength = NUMBER_MAX_LENGTH,
            )
        }
    }
}

/**
 * Has no control; if item.lines is empty, only the label is drawn.
 */
@Composable
private fun InfoRow(item: OptionsItem.Info) {
    val theme = OneConfigTheme.current
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(
            text = item.label,
            color = theme.textColor,
            style = theme.typography.body,
        )
        // Detail lines use the secondary colour and small typography to set them apart from the
        // label.
        item.lines.forEach { line ->
            Text(
                text = line,
                color = theme.textColorSecondary,
                style = theme.typography.small,
            )
        }
    }
}

/**
 * The game-rules page: a header with the rule count, a search field that
 * filters the rule groups, then one card per matching group.
 */
@Composable
fun RulesPage(
    session: WorldOptionsSession,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The subtitle shows session.ruleCount as given by the session; this page does not count
        // the groups it draws.
        SettingsPageHeader(
            title = "Game rules",
            subtitle = "${session.ruleCount} rules. Changes apply when you press Apply.",
        )

        // The query is stored on the session, so the text the field shows is the truncated value
        // read back from session.ruleQuery.
        SearchField(
            query = session.ruleQuery,
            onQueryChange = { session.ruleQuery = it.take(SEARCH_MAX_LENGTH) },
            placeholder = "Search game rules",
            modifier = Modifier.fillMaxWidth(),
        )

        // Filtering by the query is left to session.ruleGroups(); this page draws whatever list it
        // returns.
        val groups = session.ruleGroups()
        // weight(1f) gives the rule list all height left below the header and the search field.
        PanelPageColumn(
            modifier = Modifier.weight(1f),
        ) {
            // The empty-state message appears only when no group is returned, and the loop below
            // then draws nothing.
            if (groups.isEmpty()) {
                val theme = OneConfigTheme.current
                Text(
                    text = "No game rules match your search.",
                    color = theme.textColorSecondary,
                    style = theme.typography.body,
                )
            }
            // Group titles act as the identity of each group card.
            for (group in groups) key(group.title) { RuleCard(session, group) }
        }
    }
}

@Composable
private fun RuleCard(session: WorldOptionsSession, group: RuleGroup) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // One header per rule group, with the group's rules beneath it.
        SectionHeader(
            group.title,
            modifier = Modifier.padding(start = 4.dp),
            contentPadding = PaddingValues(0.dp),
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .card(radius = 14.dp)
                .padding(6.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            for (rule in group.rules) {
                // Rule ids key each rule row, so a rule keeps its own composition when filtering
                // changes which rules appear above it.
                key(rule.id) {
                    // rule.bool chooses the control: a toggle for boolean rules, a number field
                    // for every other rule.
                    if (rule.bool) {
                        TooltipBox(
                            text = rule.id.takeUnless { it == rule.label },
                            placement = TooltipPlacement.AboveCenter,
                            maxWidth = 320.dp,
                        ) {
                            // The checked state comes from session.ruleBool rather than
                            // rule.value, so the toggle shows the session's value, and each flip
                            // goes to setRuleBool.
                            PanelToggle(
                                label = rule.label,
                                checked = session.ruleBool(rule),
                                onCheckedChange = { checked -> session.setRuleBool(rule, checked) },
                                modifier = Modifier.heightIn(min = RowMinHeight),
                            )
                        }
                    } else {
                        // The placeholder is rule.value as text, while the field's contents and
                        // error state come from the session. Rule fields are always enabled.
                        NumberRow(
                            label = rule.label,
                            hint = session.ruleHint(rule),
                            value = session.ruleText(rule),
                            placeholder = rule.value.toString(),
                            enabled = true,
                            invalid = session.ruleInvalid(rule),
                            onChange = { value -> session.setRuleText(rule, value) },
                        )
                    }
                }
            }
        }
    }
}
