package org.melmevik.polyplus.client.gui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.minecraft.class_310
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme

private fun copyToClipboard(text: String) {
    // Any exception from setting the clipboard is caught and dropped, so a failed copy is silent
    // and callers get no result.
    runCatching { class_310.method_1551().field_1774.method_1455(text) }
}

@Composable
private fun OrDivider() {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Both rules take weight 1f, so they split the width left after the label and the two 12dp
        // gaps equally, keeping "or" centred.
        Box(
            modifier = Modifier
                .weight(1f)
                .height(1.dp)
                .background(socialPanelBorderBrush),
        )
        SocialText(text = "or", size = 12.sp, color = socialTextSecondary, textAlign = TextAlign.Center)
        Box(
            modifier = Modifier
                .weight(1f)
                .height(1.dp)
                .background(socialPanelBorderBrush),
        )
    }
}

@Composable
private fun LoadingSpinner(size: Dp) {
    ThemedIcon(
        resourceName = "assets/polyplus/mainmenu/loading-02.svg",
        color = OneConfigTheme.accent,
        size = size,
    )
}
