/*
 * Shows an in-world options editor whose edits are held in a session object and sent to
 * WorldOptionsPlatform only when Apply is pressed. Body chooses between a list of option sections
 * and a rules page from session.page. Escape and the Back button first return from the rules page
 * to the main page, and close the screen only from the main page. Apply needs the session to be
 * both dirty and valid, and asks for confirmation when a difficulty lock is pending.
 */
package org.melmevik.polyplus.client.gui.screens.worldoptions

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.minecraft.unmapped.C_85740840
import org.melmevik.oneconfig.api.ui.v1.components.Confirm
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.polyplus.client.gui.lobbyshell.PanelPageColumn
import org.melmevik.polyplus.client.gui.screens.ScreenShell
import org.melmevik.polyplus.client.gui.screens.ShellScreen
import org.melmevik.polyplus.client.gui.screens.settings.SettingsPageHeader
import org.melmevik.polyplus.client.gui.screens.world.WorldContentColumn

/**
 * The in-world Options editor.
 *
 * Changes are buffered in [session] and only applied on confirm.
 */
class WorldOptionsShell internal constructor(
    shell: ScreenShell,
    parent: C_85740840?,
    private val session: WorldOptionsSession,
) : ShellScreen(shell, parent) {
    override val title: String
        get() = "World options"

    val closeOnEscape: Boolean
        get() = false

    /**
     * Escape is consumed by returning true, so the superclass never handles it; every other key
     * goes to the superclass unchanged.
     */
    override fun handleKeyPressed(key: Int, modifiers: Int): Boolean {
        // 41 = Escape
        if (key != 41) return super.handleKeyPressed(key, modifiers)
        leave()
        return true
    }

    private fun leave() {
        // Exit takes two steps: from Rules, Escape lands on Main, and a second Escape closes the
        // screen.
        if (session.page == OptionsPage.Main) back() else session.page = OptionsPage.Main
    }

    private fun apply() {
        // Changes are sent before the screen closes; Cancel calls back directly, so buffered
        // changes are dropped.
        WorldOptionsPlatform.apply(session.changes())
        back()
    }

    private fun applyOrAsk() {
        if (!session.lockPending) {
            apply()
            return
        }
        // apply is reached only through onConfirm, so declining sends nothing and keeps the edits
        // buffered.
        Confirm.ask(
            title = "Lock the difficulty?",
            body = "The difficulty stays on ${session.difficultyName} and can't be changed again, ever.",
            confirmLabel = "Lock difficulty",
            onConfirm = ::apply,
        )
    }

    @Composable
    override fun Body() {
        // Read once so the page content and the button row always agree on which page is shown.
        val rulesPage = session.page == OptionsPage.Rules
        WorldContentColumn {
            if (rulesPage) RulesPage(session, Modifier.weight(1f))
            else PanelPageColumn(Modifier.weight(1f)) {
                SettingsPageHeader(title = "World options", subtitle = "Changes apply when you press Apply.")
                for (section in session.sections()) OptionsCard(section)
            }
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (rulesPage) {
                    TextButton(text = "Back", onClick = ::leave, style = ControlStyle.Ghost, size = ControlSize.Large)
                } else {
                    TextButton(text = "Cancel", onClick = ::back, style = ControlStyle.Ghost, size = ControlSize.Large)
                }
                // The weighted spacer pushes Apply to the right edge of the row.
                Spacer(Modifier.weight(1f))
                TextButton(
                    text = "Apply",
                    onClick = ::applyOrAsk,
                    style = ControlStyle.Primary,
                    size = ControlSize.Large,
                    enabled = session.dirty && session.valid,
                )
            }
        }
    }
}
