/*
 * Extends CapeSource with listing owned capes and equipping or unequipping them, each reporting
 * through Result.
 */
package org.melmevik.polyplus.client.cosmetics.capes

interface ManagedCapeSource : CapeSource {
    /** Live library of equippable capes */
    fun owned(): List<OwnedCape>

    suspend fun equip(id: String): Result<Unit>

    suspend fun unequip(): Result<Unit>
}
