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

    fun getCurrentArmor(slot: Int): ItemStack? = armor.getOrNull(slot)
    fun setCurrentArmor(slot: Int, stack: ItemStack?) {
        armor[slot] = stack
    }

    /** Hashed (legacy) name of [getCurrentArmor]. */
    fun m_37372558(slot: Int): ItemStack? = getCurrentArmor(slot)

    /** Whether the skin layer [part] is drawn; every layer is here. */
    open fun isModelPartShown(part: PlayerModelPart): Boolean = true
}
