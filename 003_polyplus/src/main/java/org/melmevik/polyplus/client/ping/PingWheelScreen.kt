/*
 * Turns the fixed WHEEL_KINDS and WHEEL_REPLIES lists into RadialWheelEntry lists, caches them
 * with remember, and passes them with the caller's WheelSession to RadialWheel. Each entry draws
 * its icon through a drawIcon lambda that forwards size and ink to drawPingIcon or drawReplyIcon.
 */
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
    // Read on each composition and used as a remember key, so a theme change rebuilds the entries
    // and the icons switch style.
    val pixel = isMinecraftTheme
    val entries =
        remember(pixel) {
            // Entry order matches WHEEL_KINDS, so a picked index maps straight back to
            // WHEEL_KINDS[index].
            WHEEL_KINDS.map { kind ->
                RadialWheelEntry(
                    icon = null,
                    label = kind.title,
                    sublabel = kind.hint,
                    // Force the accent fully opaque
                    dot = Color(0xFF_000000.toInt() or kind.color),
                    drawIcon = { size, ink -> drawPingIcon(kind, size, ink, pixel) },
                )
            }
        }
    // With no raycast target, the title falls back to "Ping".
    RadialWheel(
        entries = entries,
        session = session,
        title = target?.label ?: "Ping",
        subtitle = if (shared) "Your party sees this" else "Only you see this",
    )
}

@Composable
internal fun PingReplyContent(session: WheelSession, ping: Ping, current: PingReply?) {
    val pixel = isMinecraftTheme
    val entries =
        remember(pixel, current) {
            WHEEL_REPLIES.map { reply ->
                RadialWheelEntry(
                    icon = null,
                    label = reply.title,
                    sublabel =
                        if (reply == current) "Pick again to take it back" else reply.hint,
                    dot = Color(0xFF_000000.toInt() or reply.color),
                    drawIcon = { size, ink -> drawReplyIcon(reply, size, ink, pixel) },
                )
            }
        }
    RadialWheel(
        entries = entries,
        session = session,
        title = "Reply",
        subtitle = PingTargeting.localLabel(ping.label) ?: ping.kind.title,
    )
}
