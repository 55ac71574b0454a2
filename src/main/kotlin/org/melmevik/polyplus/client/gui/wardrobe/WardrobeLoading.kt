/*
 * Renders a centered column that switches between a loading view and a failure view from one
 * progress snapshot. The snapshot's failure text picks the mode: null means loading, showing the
 * snapshot label and fraction, while any non-null text means failure. The screen keeps no state of
 * its own, and retrying is left to the caller through onRetry.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.ProgressBar
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.cosmetics.CosmeticLoadProgress

/**
 * The cosmetics loading screen. Shows the current [CosmeticLoadProgress] label and progress; failures show the
 * cause and offer Retry, except when the Kotlin runtime is out of date.
 */
@Composable
fun CosmeticsLoadingScreen(state: CosmeticLoadProgress.Snapshot, onRetry: () -> Unit) {
    // Any non-null failure counts as failed, even an empty string.
    val failed = state.failure != null
    // This is an exact string match, so a differently worded message falls into the generic
    // failure branch, which offers Retry.
    val outdatedRuntime = state.failure == "Fabric Language Kotlin is out of date"
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = if (failed) "Couldn't load cosmetics" else "Loading cosmetics",
            color = OneConfigTheme.current.textColor,
            style = OneConfigTheme.current.typography.body.copy(fontSize = 16.sp, fontWeight = FontWeight.Medium),
            textAlign = TextAlign.Center,
        )
        // The outdated check has to come before the generic failed case, because both are true for
        // the outdated message.
        val detail = when {
            outdatedRuntime ->
                "Gala Client needs a newer Fabric Language Kotlin. Update it and restart the game."
            // The raw failure text is embedded in parentheses inside the message.
            failed -> "Gala Client couldn't reach its servers (${state.failure}). Check your connection and try again."
            else -> state.label
        }
        Text(
            text = detail,
            modifier = Modifier.width(360.dp),
            color = OneConfigTheme.current.textColorSecondary,
            style = OneConfigTheme.current.typography.small,
            textAlign = TextAlign.Center,
        )
        if (failed) {
            // The outdated-runtime detail asks for an update and a restart, so no Retry button is
            // shown.
            if (!outdatedRuntime) {
                // This adds a small gap on top of the column's 10dp spacing.
                Spacer(Modifier.height(2.dp))
                TextButton(
                    text = "Retry",
                    icon = "refresh",
                    onClick = onRetry,
                    style = ControlStyle.Primary,
                )
            }
        } else {
            // The bar shares the detail text's 360dp width.
            ProgressBar(
                value = state.fraction,
                modifier = Modifier.width(360.dp),
                size = ControlSize.Large,
            )
        }
    }
}
