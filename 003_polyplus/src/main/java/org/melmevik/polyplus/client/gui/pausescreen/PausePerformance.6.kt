package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.melmevik.oneconfig.api.ui.v1.components.MenuAction
import org.melmevik.polyplus.client.gui.SocialNotices
import org.melmevik.polyplus.client.gui.mutedText
import org.melmevik.polyplus.client.gui.socialTextPrimary
import org.melmevik.polyplus.client.gui.lobbyshell.Label
import org.melmevik.polyplus.client.social.SocialErrors
import org.melmevik.polyplus.client.utils.ClientPlatform
import org.melmevik.polyplus.compat.SparkCompat
import org.melmevik.polyplus.compat.SparkProfile

@Composable
private fun PanelSection(title: String, rows: @Composable ColumnScope.() -> Unit) {
    Hairline()
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Label(text = title, size = 11.sp, color = mutedText, weight = FontWeight.Medium)
        rows()
    }
}

@Composable
private fun PanelStat(label: String, value: String) {
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 takes the free width, pushing the value chip to the right edge.
        Label(text = label, size = 12.sp, color = mutedText, modifier = Modifier.weight(1f))
        ChipText(
            text = value,
            color = socialTextPrimary,
            weight = FontWeight.Medium,
            align = TextAlign.End,
        )
    }
}

/**
 * Offers stop while profiling, otherwise the two start durations. Link items appear only once a
 * previous profile or health report has produced a link.
 */
private fun menuItems(screen: OneClientPauseScreen, view: PerfView, refresh: () -> Unit): List<MenuAction> {
    val items = mutableListOf<MenuAction>()
    if (view.profiling) {
        // Disabled while the profile is uploading, so a second stop can't be sent mid-upload.
        items += MenuAction("Stop and upload now", asset("check-circle"), enabled = view.profile != SparkProfile.Uploading) {
            if (!SparkCompat.stopProfile()) {
                SocialErrors.emit("spark couldn't stop the profiler.")
            }
            refresh()
        }
    } else {
        items += profileItem(screen, 30, "Profile 30 seconds", view, refresh)
        items += profileItem(screen, 120, "Profile 2 minutes", view, refresh)
    }
    // Read once so the label and the enabled state always agree for this build of the menu.
    val reporting = SparkCompat.healthRunning
    items += MenuAction(if (reporting) "Making health report" else "Health report", asset("globe-01"), enabled = view.available && !reporting) {
        if (SparkCompat.healthReport()) {
            SocialNotices.emit("Making a health report")
        } else {
            SocialErrors.emit("spark couldn't make a health report.")
        }
    }
    items += MenuAction("Copy stats", asset("copy-01")) {
        SparkCompat.copy(snapshot(view))
        SocialNotices.emit("Stats copied")
    }
    val lastProfile = SparkCompat.lastProfileUrl
    if (lastProfile != null) {
        // Copying into a local val gives the click action a non-null link captured when the menu
        // is built, so it keeps that link even if the property changes before the click.
        val url = lastProfile
        items += MenuAction("Copy last profile link", asset("copy-01")) {
            SparkCompat.copy(url)
            SocialNotices.emit("Profile link copied")
        }
        items += MenuAction("Open last profile", asset("link-external-01")) {
            ClientPlatform.openUri(url)
        }
    }
    val lastHealth = SparkCompat.lastHealthUrl
    if (lastHealth != null) {
        val url = lastHealth
        items += MenuAction("Open last health report", asset("link-external-01")) {
            ClientPlatform.openUri(url)
        }
    }
    return items
}

private fun profileItem(
    screen: OneClientPauseScreen,
    seconds: Int,
    label: String,
    view: PerfView,
    refresh: () -> Unit,
): MenuAction = MenuAction(label, asset("play-circle"), enabled = view.available) {
    if (SparkCompat.startProfile(seconds)) {
        // The screen closes only when profiling actually started; refresh runs either way so the
        // menu shows the new state.
        screen.closeIfCurrent()
    } else {
        SocialErrors.emit("spark couldn't start the profiler.")
    }
    refresh()
}
