// Stand-in for OneConfig's own settings screen (the maker's library, not served): a sidebar of the
// registered pages under their group titles and the chosen page's content; going back returns to
// the page shown before, and from the first page closes the screen. Escape closes the page's topmost
// popup (EscapeStack) before the screen.
package org.melmevik.oneconfig.internal.ui.compose.impls

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.minecraft.client.gui.screens.Screen
import org.lwjgl.glfw.GLFW
import org.melmevik.oneconfig.api.ui.v1.components.EscapeStack
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.page.OneConfigPage
import org.melmevik.oneconfig.api.ui.v1.page.OneConfigPages
import org.melmevik.oneconfig.api.ui.v1.platform.OneConfigComposeScreen
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme

class OneConfigUIScreen(first: OneConfigPage?, parent: Screen?) : OneConfigComposeScreen(parent) {
    var page: OneConfigPage? by mutableStateOf(first)
        private set
    private val history = ArrayDeque<OneConfigPage>()

    fun show(next: OneConfigPage) {
        page?.takeIf { it !== next }?.let(history::addLast)
        page = next
    }

    /** Back to the page shown before this one; false when there is none. */
    fun back(): Boolean {
        page = history.removeLastOrNull() ?: return false
        return true
    }

    override fun handleKeyPressed(key: Int, modifiers: Int): Boolean = key == GLFW.GLFW_KEY_ESCAPE && EscapeStack.closeTop()

    @Composable
    override fun Content() {
        val theme = OneConfigTheme.current
        Row(Modifier.fillMaxSize().background(theme.surface)) {
            Column(Modifier.width(200.dp).fillMaxHeight().background(theme.modCardBackground).padding(8.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                for ((group, pages) in OneConfigPages.all().filter { it.showInSidebar }.groupBy { it.group }) {
                    Text(group.title.string, Modifier.padding(top = 8.dp, bottom = 2.dp), color = theme.mutedText, style = theme.typography.caption)
                    for (entry in pages) {
                        val on = entry === page
                        Text(
                            entry.title.string,
                            Modifier.fillMaxWidth().background(if (on) theme.control else theme.modCardBackground, theme.buttonShape)
                                .clickable { show(entry) }.padding(horizontal = 8.dp, vertical = 6.dp),
                            color = if (on) theme.text else theme.mutedText,
                        )
                    }
                }
            }
            Box(Modifier.weight(1f).fillMaxHeight().padding(12.dp)) { page?.Content() }
        }
    }

    companion object {
        /** The screen prepares nothing ahead of being opened, so there is no warm-up to stop. */
        @JvmStatic
        fun stopWarmUp() {}
    }
}
