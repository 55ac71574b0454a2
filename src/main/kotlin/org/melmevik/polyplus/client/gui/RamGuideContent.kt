/*
 * Shows a modal dialog that tells the player how much memory the game may use and how much the
 * given JvmAdvisor.Advice recommends. It then walks them through changing the -Xmx argument in
 * their launcher. Its only button and any dismiss request both call onDismiss.
 */
package org.melmevik.polyplus.client.gui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.DialogTitle
import org.melmevik.oneconfig.api.ui.v1.components.ModalDialog
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.polyplus.client.features.JvmAdvisor

/** The RAM guide: how much memory the game has, what to give it, and how to raise it in the launcher. */
@Composable
fun RamGuideContent(advice: JvmAdvisor.Advice, onDismiss: () -> Unit) {
    // Clicks outside the dialog do not dismiss it, so the guide stays until OK or another dismiss
    // request.
    ModalDialog(onDismiss = onDismiss, width = 480.dp, dismissOnClickOutside = false) {
        DialogTitle("Minecraft is low on memory")
        Text(
            "Minecraft may use ${advice.allocatedMb} MB of memory. Gala Client runs best with " +
                "${advice.recommendedMb} MB, which this computer can spare.",
            color = socialTextSecondary,
        )
        // Both figures are megabytes, matching the M suffix: allocatedMb 2048 and recommendedMb
        // 4096 read as changing -Xmx2048M to -Xmx4096M.
        Text(
            "In your launcher, open this installation's settings and find its JVM arguments. " +
                "Change -Xmx${advice.allocatedMb}M (or add it if it isn't there) to " +
                "-Xmx${advice.recommendedMb}M, save, and restart the game.",
        )
        TextButton(
            text = "OK",
            onClick = onDismiss,
            modifier = Modifier.fillMaxWidth(),
            size = ControlSize.Large,
            style = ControlStyle.Primary,
        )
    }
}
