/*
 * A SubscriptionSnapshot is wrapped as a two-argument function object bound to that snapshot, so
 * callers can pass its emoteDefinitionFor around as a Function2 value.
 */
package org.melmevik.polyplus.client.cosmetics

import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

import org.melmevik.polyplus.client.network.http.responses.EmoteDefinition
import org.melmevik.polyplus.client.network.websocket.ClientboundPacket

// Bound reference to ClientboundPacket.SubscriptionSnapshot.emoteDefinitionFor
internal class SubscriptionEmoteDefinitionRef(value: ClientboundPacket.SubscriptionSnapshot) : FunctionReferenceImpl(
    2, value, ClientboundPacket.SubscriptionSnapshot::class.java, "emoteDefinitionFor",
    "emoteDefinitionFor(Ljava/util/Collection;I)Lorg/melmevik/polyplus/client/network/http/responses/EmoteDefinition;", 0
), Function2<Collection<String>, Int, EmoteDefinition?> {
    /**
     * Casts the stored receiver back to the snapshot given to the constructor and forwards both
     * arguments; a null definition is returned as is.
     */
    override fun invoke(ids: Collection<String>, count: Int): EmoteDefinition? =
        (receiver as ClientboundPacket.SubscriptionSnapshot).emoteDefinitionFor(ids, count)
}
