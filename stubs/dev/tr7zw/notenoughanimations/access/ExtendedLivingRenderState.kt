// Stand-in for the Not Enough Animations mod's render-state extension (another mod, not served): the
// living entity the mod animates a render state from, handed over before the state is posed.
package dev.tr7zw.notenoughanimations.access

import net.minecraft.world.entity.LivingEntity

interface ExtendedLivingRenderState {
    fun setEntity(entity: LivingEntity?)
}
