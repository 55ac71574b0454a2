/*
 * Hosts a two-page world options screen: the main page lists the session's option cards, and the
 * rules page shows RulesPage. WorldOptionsSession holds the shared state, including the current
 * page, pending changes, the dirty and valid flags and whether a difficulty lock is pending. Esc
 * and Back return to the main page before leaving. Apply asks for confirmation first when a lock
 * is pending, then passes session.changes() to WorldOptionsPlatform and goes back.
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
import net.minecraft.client.gui.screens.Screen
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
 * Shell screen for the world options. It picks the content off [session]'s page.
 */
class WorldOptionsShell(
    shell: ScreenShell,
    parent: Screen?,
    private val session: WorldOptionsSession,
) : ShellScreen(shell, parent) {
    override val title = "World options"

    // Esc returns to the main page first, and leaves the screen once you're on the main page.
    override fun handleKeyPressed(key: Int, modifiers: Int): Boolean = when (key) {
        256 -> {
            leave(); true
        }

        else -> super.handleKeyPressed(key, modifiers)
    }

    /**
     * Always false, so Escape reaches the screen only through the key branch above and leave().
     */
    override val closeOnEscape: Boolean
        get() = false

    private fun leave() {
        if (session.page == OptionsPage.Main) back() else session.page = OptionsPage.Main
    }

    private fun apply() {
        // Changes are read from the session and applied before back(), so the screen only closes
        // after the platform has received them.
        WorldOptionsPlatform.apply(session.changes())
        back()
    }

    // Locking the difficulty can't be undone, so it gets a confirm; everything else just applies.
    private fun applyOrAsk() {
        // Without a pending lock this applies at once. Otherwise apply runs only from onConfirm,
        // and declining leaves the screen open with its edits intact.
        if (!session.lockPending) return apply()
        Confirm.ask(
            "Lock the difficulty?",
            "The difficulty stays on ${session.difficultyName} and can't be changed again, ever.",
            "Lock difficulty",
            onConfirm = this::apply,
        )
    }

    @Composable
    override fun Body() {
        // Read once per composition and used for both the content and the left button, so
        // switching pages swaps them together.
        val rules = session.page == OptionsPage.Rules
        WorldContentColumn {
            if (rules) RulesPage(session, Modifier.weight(1f))
            else PanelPageColumn(Modifier.weight(1f)) {
                SettingsPageHeader("World options", "Changes apply when you press Apply.")
                session.sections().forEach { OptionsCard(it) }
            }
            Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
                // On the rules page the left button only returns to the main page. On the main
                // page it leaves without applying anything.
                if (rules) TextButton("Back", ::leave, style = ControlStyle.Ghost, size = ControlSize.Large)
                else TextButton("Cancel", ::back, style = ControlStyle.Ghost, size = ControlSize.Large)
                Spacer(Modifier.weight(1f))
                // Disabled for an untouched session and for any invalid edit, since it needs both
                // dirty and valid.
                TextButton("Apply", ::applyOrAsk, style = ControlStyle.Primary, size = ControlSize.Large, enabled = session.dirty && session.valid)
            }
        }
    }
}
