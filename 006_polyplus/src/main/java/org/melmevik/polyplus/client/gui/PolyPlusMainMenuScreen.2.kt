package org.melmevik.polyplus.client.gui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme

@Composable
private fun CenterColumn(modifier: Modifier, actions: MenuActions) {
    // The buttons below fill the width, so this fixed 440dp width sets their size.
    Column(
        modifier = modifier.width(440.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        MainLogo()

        Spacer(Modifier.height(16.dp))

        // Drop shadow behind title: an offset, faded copy of the same text.
        Box(contentAlignment = Alignment.Center) {
            // Box draws children in order, so this faded copy sits under the title. Its style must
            // match the title's exactly or the 3dp drop shadow will not line up.
            Text(
                text = "GALA CLIENT",
                color = OneConfigTheme.current.onMediaShadow.copy(alpha = 0.20f),
                style = OneConfigTheme.current.typography.body.copy(
                    fontSize = 42.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = Outfit,
                    letterSpacing = 2.5.sp,
                ),
                textAlign = TextAlign.Center,
                modifier = Modifier.offset(y = 3.dp),
            )
            Text(
                text = "GALA CLIENT",
                color = OneConfigTheme.current.onMedia,
                style = OneConfigTheme.current.typography.body.copy(
                    fontSize = 42.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = Outfit,
                    letterSpacing = 2.5.sp,
                ),
                textAlign = TextAlign.Center,
            )
        }

        Spacer(Modifier.height(48.dp))

        // Button container.
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            PillButton("Singleplayer", "assets/polyplus/mainmenu/user-01.svg", Modifier.fillMaxWidth(), actions.singleplayer)
            PillButton("Multiplayer", "assets/polyplus/mainmenu/users-01.svg",      Modifier.fillMaxWidth(), actions.multiplayer)
            // Realms is shown only when actions.realms is non-null. spacedBy puts gaps only
            // between the buttons present, so leaving it out leaves no empty slot.
            actions.realms?.let { PillButton("Realms", "assets/polyplus/mainmenu/globe-01.svg", Modifier.fillMaxWidth(), it) }

            Row(
                horizontalArrangement = Arrangement.spacedBy(15.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Equal weights split the row's width after the 15dp gap. At 440dp, each button is
                // 212.5dp.
                PillButton("Settings", "assets/polyplus/mainmenu/settings-02.svg", Modifier.weight(1f), actions.settings)
                PillButton("Mods", "settings", Modifier.weight(1f), actions.mods)
            }
        }
    }
}
