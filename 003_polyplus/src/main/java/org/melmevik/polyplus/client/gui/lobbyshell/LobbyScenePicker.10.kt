package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import org.melmevik.polyplus.client.gui.SocialText
import org.melmevik.polyplus.client.gui.socialTextPrimary
import org.melmevik.polyplus.client.gui.socialTextSecondary
import org.melmevik.polyplus.client.lobby.LobbyRealm
import org.melmevik.polyplus.client.lobby.LobbyScene
import org.melmevik.polyplus.client.lobby.LobbySceneEntry
import org.melmevik.polyplus.client.lobby.LobbySceneScore
import org.melmevik.polyplus.client.lobby.LobbySceneStore

@Composable
private fun Heading(text: String) {
    Column {
        Spacer(Modifier.height(6.dp))
        Label(text, 12.sp, color = socialTextPrimary, fontWeight = FontWeight.Medium)
    }
}

@Composable
private fun Note(text: String) {
    SocialText(text, 12.sp, color = socialTextSecondary)
}

// Pins the scene; reloads unless the pinned scene is already the one shown.
private fun pick(id: String?) {
    if (LobbySceneStore.pinned == id) return
    LobbySceneStore.pinned = id
    // Clearing the pin always reloads. A new pin reloads only if that scene is not already
    // current.
    if (id == null || LobbyScene.currentId != id) LobbyScene.reload()
}

private fun describe(entry: LobbySceneEntry): String {
    // "minecraft:lush_caves" becomes "Lush caves". An id without a colon is used whole.
    val biome = entry.biome.substringAfter(':').replace('_', ' ').let { b ->
        if (b.isEmpty()) b else b.first().titlecase(Locale.ROOT) + b.substring(1)
    }
    // Clock is taken modulo one 24000-tick day, so 36000 gives 12000 and reads "Sunset". A
    // negative clock keeps its sign under % and falls to "Day".
    val time = when (entry.clock % 24000L) {
        in 0L until 11500 -> "Day"
        in 11500L until 13500 -> "Sunset"
        in 13500L until 22500 -> "Night"
        else -> "Day"
    }
    val score = entry.points?.let { "$it pts" }
    // Integer division, so under 1024 bytes shows "0 KB". Zero or negative size is left out.
    val size = if (entry.bytes > 0) "${entry.bytes / 1024} KB" else null

    return when (entry.setting) {
        LobbySceneScore.Profile.CAVE -> {
            // caveName maps every other id to "Cave", so Nether caves keep their biome name.
            val place = if (entry.realm == LobbyRealm.NETHER) biome else caveName(entry.biome)
            listOfNotNull(place, score, size)
        }
        LobbySceneScore.Profile.INDOOR -> listOfNotNull(biome, "Indoors", score, size)
        LobbySceneScore.Profile.OUTDOOR -> {
            val tod = if (entry.realm == LobbyRealm.OVERWORLD) time else null
            listOfNotNull(biome, tod, score, size)
        }
    }.joinToString(", ")
}

private fun caveName(biome: String): String = when (biome) {
    "minecraft:deep_dark" -> "Deep dark"
    "minecraft:lush_caves" -> "Lush cave"
    "minecraft:dripstone_caves" -> "Dripstone cave"
    else -> "Cave"
}
