/*
 * Invoking this object calls cancelLink on the DiscordLink given at construction.
 */
package org.melmevik.polyplus.client.gui

import org.melmevik.polyplus.client.social.DiscordLink

internal class DiscordRowCancelLink(
    private val receiver: DiscordLink,
) : Function0<Unit> by receiver::cancelLink
