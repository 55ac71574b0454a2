/*
 * Adapts a PartyJoin into a no-argument function whose invocation confirms it.
 */
package org.melmevik.polyplus.client.gui.lobbysocial

import org.melmevik.polyplus.client.party.PartyJoin

private class ConfirmPartyJoin(private val receiver: PartyJoin) : () -> Unit {
    override fun invoke() = receiver.confirm()
}
