package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import net.minecraft.client.multiplayer.ServerData
import org.melmevik.oneconfig.api.ui.v1.components.TooltipBox

/**
 * [content] with the server's sampled players ([playerSample]) as its tooltip, after [name] when
 * given: "Hypixel · Steve, Alex and 3 more". No tooltip while no player is known.
 */
@Composable
fun PlayerSampleTooltip(data: ServerData, name: String? = null, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    val sample = playerSample(data)?.takeIf { it.names.isNotEmpty() || it.more > 0 }
    val players = sample?.let {
        val more = if (it.more == 0) "" else if (it.names.isEmpty()) "${it.more} online" else " and ${it.more} more"
        it.names.joinToString(", ") + more
    }
    TooltipBox(players?.let { if (name != null) "$name \u00b7 $it" else it }, modifier, content = content)
}
