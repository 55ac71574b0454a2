/*
 * Invoking this object calls refresh on the DiscordLink given at construction.
 */
package org.melmevik.polyplus.client.gui

import org.melmevik.polyplus.client.social.DiscordLink

internal class DiscordRowRefresh(
    private val receiver: DiscordLink,
) : Function0<Unit> by receiver::refresh
