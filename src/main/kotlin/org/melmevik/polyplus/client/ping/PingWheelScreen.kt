/*
 * Two composables build the item lists for radial HUD menus and pass them, with the wheel session,
 * to HudRadialMenu: one for choosing a ping kind, one for replying to an existing ping. Each item
 * is drawn in compact style while the Minecraft theme is active.
 */
package org.melmevik.polyplus.client.ping

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import org.melmevik.design.ui.components.RadialMenuItem
import org.melmevik.polyplus.client.gui.HudRadialMenu
import org.melmevik.polyplus.client.gui.WheelSession
import org.melmevik.polyplus.client.gui.isMinecraftTheme

@Composable
internal fun PingWheelContent(session: WheelSession, target: PingHit?, shared: Boolean) {
    val compact = isMinecraftTheme()
    // Items are rebuilt only when the theme flag changes; other recompositions reuse the same
    // list.
    val items = remember(compact) {
        // OR-ing with 0xFF000000 forces a fully opaque alpha, so a kind color of 0x3366CC becomes
        // 0xFF3366CC.
        WHEEL_KINDS.map { kind ->
            RadialMenuItem(
                kind.title, null, kind.hint, color = Color(0xFF000000.toInt() or kind.color),
                icon = { size, tint -> drawPingIcon(kind, size, tint, compact) })
        }
    }
    // With no target the title falls back to "Ping".
    HudRadialMenu(
        items, session,
        title = target?.label ?: "Ping",
        subtitle = if (shared) "Your party sees this" else "Only you see this"
    )
}

@Composable
internal fun PingReplyContent(session: WheelSession, ping: Ping, current: PingReply?) {
    val compact = isMinecraftTheme()
    // current is a key so the "take it back" hint moves when the chosen reply changes.
    val items = remember(compact, current) {
        WHEEL_REPLIES.map { reply ->
            RadialMenuItem(
                reply.title, null,
                if (reply == current) "Pick again to take it back" else reply.hint,
                color = Color(0xFF000000.toInt() or reply.color),
                icon = { size, tint -> drawReplyIcon(reply, size, tint, compact) })
        }
    }
    // The subtitle uses the local label when localLabel returns one, otherwise the ping kind's
    // title.
    HudRadialMenu(
        items, session,
        title = "Reply",
        subtitle = PingTargeting.localLabel(ping.label) ?: ping.kind.title
    )
}
