/*
 * Every callback defaults to a no-op, so implementers override only the events they need, and
 * NameplateBundles fires the bundle events.
 */
package org.melmevik.polyplus.client.nameplate

import java.util.UUID

/** Receives nameplate bundle and wearer events. */
interface NameplateBundleListener {
    fun bundleInstalled(bundle: NameplateBundle) {}
    fun bundleReleased(bundle: NameplateBundle) {}
    fun wearerBound(wearer: UUID, equip: NameplateEquip?) {}
    fun wearerForgotten(wearer: UUID) {}
}
