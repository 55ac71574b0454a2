package org.melmevik.polyplus.client.ping

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import org.melmevik.polyplus.client.gui.RadialWheel
import org.melmevik.polyplus.client.gui.RadialWheelEntry
import org.melmevik.polyplus.client.gui.WheelSession
import org.melmevik.polyplus.client.gui.isMinecraftTheme

/**
 * The two wheels: [PingWheelContent] picks the kind of ping to send, [PingReplyContent] picks
 * a reply to an existing ping.
 */
@Composable
internal fun PingWheelContent(session: WheelSession, target: PingHit?, shared: Boolean) {
    val pixel = isMinecraftTheme()
    val entries =
        remember(pixel) {
            // Entries keep WHEEL_KINDS order, which PingWheel relies on when it maps a picked
            // index back to a kind.
            WHEEL_KINDS.map { kind ->
                RadialWheelEntry(
                    icon = null,
                    title = getTitle(kind),
                    hint = getHint(kind),
                    // Force the accent fully opaque
                    accent = Color(0xFF_000000.toInt() or getColor(kind)),
                    iconDraw = { size, ink -> drawPingIcon(kind, size, ink, pixel) },
                )
            }
        }
    RadialWheel(
        entries = entries,
        session = session,
        title = target?.label ?: "Ping",
        hint = if (shared) "Your party sees this" else "Only you see this",
    )
}

@Composable
internal fun PingReplyContent(session: WheelSession, ping: Ping, current: PingReply?) {
    val pixel = isMinecraftTheme()
    val entries =
        remember(pixel, current) {
            WHEEL_REPLIES.map { reply ->
                RadialWheelEntry(
                    icon = null,
                    title = getTitle(reply),
                    hint =
                        if (reply == current) "Pick again to take it back" else getHint(reply),
                    accent = Color(0xFF_000000.toInt() or getColor(reply)),
                    iconDraw = { size, ink -> drawReplyIcon(reply, size, ink, pixel) },
                )
            }
        }
    RadialWheel(
        entries = entries,
        session = session,
        title = "Reply",
        hint = PingTargeting.localLabel(ping.label) ?: getTitle(ping.kind),
    )
}
