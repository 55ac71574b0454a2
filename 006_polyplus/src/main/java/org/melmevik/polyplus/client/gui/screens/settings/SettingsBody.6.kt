package org.melmevik.polyplus.client.gui.screens.settings

import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.IconButton
import org.melmevik.oneconfig.api.ui.v1.components.TooltipBox
import org.melmevik.oneconfig.api.ui.v1.components.TooltipPlacement
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme

@Composable
private fun ResetButton(reset: SettingReset, enabled: Boolean, changed: () -> Unit) {
    val theme = OneConfigTheme.current
    // already-at-default resets are just invisible, still taking up the space.
    Row(modifier = Modifier.alpha(if (reset.atDefault) 0f else 1f), verticalAlignment = Alignment.Top) {
        // Disabled at default so the transparent button cannot still be clicked. The click lambda
        // is rebuilt whenever reset or changed changes.
        IconButton(
            "undo", "Reset to default", onClick = remember(reset, changed) { { reset.apply(); changed() } },
            enabled = enabled && !reset.atDefault, size = ControlSize.Compact, tint = theme.textColorSecondary,
            tooltip = "Reset to default",
        )
    }
}

@Composable
private fun SettingKindControl(row: SettingRow, changed: () -> Unit) {
    val label = SettingsLabels.label(row.key, row.label)
    val tooltip = row.hint
    TooltipBox(
        tooltip,
        320.dp,
        placement = TooltipPlacement.AboveCenter,
    ) {
        when (row.kind) {
            // changed() fires only when writeBool is set, so a row without a writer ignores the
            // toggle and triggers no refresh. A value that is not Bool shows as off.
            SettingKind.TOGGLE -> ToggleSetting(label, row.value is SettingValue.Bool && row.value.value, onChange = { row.writeBool?.invoke(it)?.run { changed() } }, disabled = row.disabled)
            // The other writers follow the same rule: a null writer skips changed().
            SettingKind.NUMBER -> NumberSetting(
                label, row.value is SettingValue.Num && row.value.integer,
                row.value is SettingValue.Num && row.value.wholePct, onChange = { v -> row.writeNum?.invoke(v)?.also { changed() } },
                row.min, row.max, disabled = row.disabled,
            )

            SettingKind.TEXT -> TextSetting(label, row.value is SettingValue.Text && row.value.value, onChange = { v -> row.writeText?.invoke(v)?.also { changed() } }, secret = row.secret, disabled = row.disabled)
            SettingKind.OPTION -> OptionSetting(label, row.value is SettingValue.Choice && row.value.options, row.value is SettingValue.Choice && row.value.currentKey, onChange = { v -> row.writeKey?.invoke(v)?.also { changed() } }, disabled = row.disabled)
            // A COLOUR row whose value is not Col renders nothing inside the tooltip box.
            SettingKind.COLOUR -> if (row.value is SettingValue.Col) {
                ColorSetting(label, row.value.value, onChange = { v -> row.writeColor?.invoke(v)?.also { changed() } }, disabled = row.disabled)
            }

            // Without a Tongue value the button text falls back to "run". While disabled the run
            // is skipped, but changed() still fires on every click.
            SettingKind.BUTTON -> ButtonSetting(label, if (row.value is SettingValue.Tongue) row.value.tongue else "run", onChange = { if (!row.disabled) row.run(); changed() }, disabled = row.disabled)
        }
    }
}
