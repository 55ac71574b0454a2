/*
 * Value wrapping a SlotKey that may be null, compared by value.
 */
package org.melmevik.polyplus.client.lobby

import org.melmevik.polyplus.client.events.SlotKey

data class GiftHit(val key: SlotKey?)
