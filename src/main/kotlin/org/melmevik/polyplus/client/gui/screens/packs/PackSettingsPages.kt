package org.melmevik.polyplus.client.gui.screens.packs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.minecraft.client.gui.screens.Screen
import org.melmevik.polyplus.client.gui.screens.settings.SettingsCategory
import org.melmevik.polyplus.client.gui.screens.settings.SettingsPageProvider

/**
 * The Packs settings page. The session is taken from [PackParking] when one is parked; when there is
 * nothing parked, a plain resources session is opened. While the page is shown the session is the active
 * target for file drops.
 */
internal object PackSettingsPages : SettingsPageProvider {

    override fun handles(category: SettingsCategory): Boolean =
        category == SettingsCategory.Packs

    @Composable
    override fun Page(category: SettingsCategory, parent: () -> Screen) {
        // remember keeps one session for as long as the page stays in composition, so the parked
        // session is taken once on entry, not on every recomposition.
        val session = remember { PackParking.take() ?: PackSession.resources() }
        // SideEffect runs after every successful composition, so the host always follows the
        // latest parent provider.
        SideEffect { session.host = parent }
        // Make this session the target for file drops while the page is shown.
        DisposableEffect(session) {
            PackDrops.active = session
            onDispose {
                // Drops stop targeting this session before it is disposed; the clear is
                // conditional in case another session is already active.
                if (PackDrops.active === session) PackDrops.active = null
                // This runs when the page leaves composition, matching the header's promise that
                // changes apply on leaving.
                session.commit()
            }
        }
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            PackHeader(category.label, "Changes apply when you leave this page.")
            // weight(1f) gives the body all the height left below the header.
            PackBody(session, Modifier.weight(1f))
        }
    }
}
