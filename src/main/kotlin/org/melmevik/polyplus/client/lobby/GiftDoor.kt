/*
 * Value pairing a SlotKey with a ready flag, compared field by field.
 */
package org.melmevik.polyplus.client.lobby

import org.melmevik.polyplus.client.events.SlotKey

data class GiftDoor(val key: SlotKey, val ready: Boolean)
