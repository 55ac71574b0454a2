// Stand-in for Minecraft's player (host class, not rebuilt): its abilities and the armour it wears.
package net.minecraft.world.entity.player

import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.item.ItemStack

open class Player(type: EntityType<*>) : LivingEntity(type) {
    private val abilities = Abilities()

    /** Armour by slot, feet (0) to head (3); null where none is worn. */
    private val armor = arrayOfNulls<ItemStack>(4)

    fun getAbilities(): Abilities = abilities

    /** Who the player is (its profile's name, for a client's player). */
    open fun nameAndId(): net.minecraft.server.players.NameAndId = net.minecraft.server.players.NameAndId(getUUID(), getName().string)

    /** The player's permissions: none, as the stand-in host's servers make no one an operator. */
    open fun permissions(): net.minecraft.server.permissions.PermissionSet = net.minecraft.server.permissions.PermissionSet(0)

    fun getCurrentArmor(slot: Int): ItemStack? = armor.getOrNull(slot)
    fun setCurrentArmor(slot: Int, stack: ItemStack?) {
        armor[slot] = stack
    }

    /** Hashed (legacy) name of [getCurrentArmor]. */
    fun m_37372558(slot: Int): ItemStack? = getCurrentArmor(slot)

    /** Whether the skin layer [part] is drawn; every layer is here. */
    open fun isModelPartShown(part: PlayerModelPart): Boolean = true

    /** Intermediary name of [isModelPartShown]. */
    open fun method_7348(part: PlayerModelPart): Boolean = isModelPartShown(part)
}
