/*
 * Builds the world options screen as a shell screen that reads and writes a shared
 * WorldOptionsSession, which holds the current page, the pending changes and the dirty, valid and
 * lock flags. Body reads session.page on each composition to show either the rules page or the
 * section cards, then draws a footer. The footer's left button and the Escape key both go through
 * leave. Apply goes through applyOrAsk, which hands session.changes() to WorldOptionsPlatform and
 * then calls back.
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
import org.lwjgl.glfw.GLFW
import org.melmevik.design.ui.components.Confirm
import org.melmevik.design.ui.components.ControlSize
import org.melmevik.design.ui.components.ControlStyle
import org.melmevik.design.ui.components.TextButton
import org.melmevik.polyplus.client.gui.lobbyshell.PanelPageColumn
import org.melmevik.polyplus.client.gui.screens.ScreenShell
import org.melmevik.polyplus.client.gui.screens.ShellScreen
import org.melmevik.polyplus.client.gui.screens.settings.SettingsPageHeader
import org.melmevik.polyplus.client.gui.screens.world.WorldContentColumn
import net.minecraft.class_437

// The shell's footer: Back/Cancel (and Esc) leave a sub-page first, then the whole screen.
// Apply asks for a second confirm, but only while a difficulty lock is pending.
class WorldOptionsShell(
    shell: ScreenShell,
    parent: class_437?,
    private val session: WorldOptionsSession,
) : ShellScreen(shell, parent) {

    override val title: String = "World options"

    // A sub-page shouldn't be abandoned by a stray Esc — leaving walks back a page first.
    override val closeOnEscape: Boolean get() = false

    /**
     * Escape always returns true, so the shell's default key handling never sees it; every other
     * key falls through to super.
     */
    override fun handleKeyPressed(key: Int, modifiers: Int): Boolean =
        if (key == GLFW.GLFW_KEY_ESCAPE) { leave(); true } else super.handleKeyPressed(key, modifiers)

    private fun leave() {
        // From Rules, one Esc returns to Main and a second Esc closes the screen through back().
        if (session.page == OptionsPage.Main) back() else session.page = OptionsPage.Main
    }

    private fun apply() {
        // The screen closes only after the platform call returns, so an exception there leaves it
        // open.
        WorldOptionsPlatform.apply(session.changes())
        back()
    }

    private fun applyOrAsk() {
        if (session.lockPending) {
            // apply is passed as onConfirm rather than called here, so with a lock pending nothing
            // is applied unless the dialog confirms.
            Confirm.ask(
                title = "Lock the difficulty?",
                body = "The difficulty stays on ${session.difficultyName} and can't be " +
                    "changed again, ever.",
                confirmLabel = "Lock difficulty",
                onConfirm = ::apply,
            )
        } else {
            apply()
        }
    }

    @Composable
    override fun Body() {
        // The page is checked once and reused, so the content and the footer label always agree.
        val rules = session.page == OptionsPage.Rules
        WorldContentColumn {
            if (rules) {
                // weight(1f) gives the page all leftover height, which keeps the footer row at the
                // bottom.
                RulesPage(session = session, modifier = Modifier.weight(1f))
            } else {
                PanelPageColumn(modifier = Modifier.weight(1f)) {
                    SettingsPageHeader("World options", "Changes apply when you press Apply.")
                    session.sections().forEach { OptionsCard(it) }
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Both labels call leave: Back on Rules returns to Main, while Cancel on Main
                // closes without applying.
                if (rules) {
                    TextButton("Back", onClick = ::leave, style = ControlStyle.Ghost, size = ControlSize.Large)
                } else {
                    TextButton("Cancel", onClick = ::leave, style = ControlStyle.Ghost, size = ControlSize.Large)
                }
                // The weighted spacer pushes Apply to the right edge.
                Spacer(Modifier.weight(1f))
                TextButton(
                    "Apply",
                    onClick = ::applyOrAsk,
                    style = ControlStyle.Primary,
                    size = ControlSize.Large,
                    enabled = session.dirty && session.valid,
                )
            }
        }
    }
}
