package org.melmevik.polyplus.client.gui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.minecraft.client.multiplayer.ServerData
import org.melmevik.oneconfig.api.ui.v1.a11y.Motion
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme

@Composable
private fun MainLogo() {
	// Shadow copy drawn slightly lower, then the logo on top
	Box(Modifier.size(96.dp), contentAlignment = Alignment.Center) {
		// Drawn first so the Box stacks it beneath the second icon; the 3dp downward offset and
		// 20% alpha make it read as a drop shadow.
		Icon(
			"assets/polyplus/mainmenu/logo.svg",
			OneConfigTheme.current.onMediaShadow.copy(alpha = 0.20f),
			Modifier.size(96.dp).offset(y = 3.dp),
		)
		Icon("assets/polyplus/mainmenu/logo.svg", OneConfigTheme.current.onMedia, Modifier.size(96.dp))
	}
}

@Composable
private fun LeftColumn(
	modifier: Modifier,
	entries: List<QuickplayEntry>,
	pingTick: Int,
	actions: MenuActions,
) {
	// Starts expanded. remember keeps the toggle only while this composable stays in the
	// composition, so it resets to open when the menu is rebuilt.
	var expanded by remember { mutableStateOf(true) }

	Column(modifier.width(300.dp), Arrangement.Top, Alignment.Start) {
		DropdownPill(
			"Quickplay",
			"assets/polyplus/mainmenu/log-in-04.svg",
			expanded,
			onClick = { expanded = !expanded },
		)
		// Collapsing shrinks and fades the entries out rather than removing them instantly.
		AnimatedVisibility(
			visible = expanded,
			enter = Motion.enter(expandVertically() + fadeIn()),
			exit = Motion.exit(shrinkVertically() + fadeOut()),
		) {
			// Hands this AnimatedVisibility receiver scope to the content builder.
			leftColumnContent(entries, actions, this)
		}
	}
}

/** Server subtitle: player count when available, else the server address. */
private fun serverStatusText(server: ServerData): String =
	server.players?.let { "${"%,d".format(it.online())} players online" } ?: server.ip
