package org.melmevik.polyplus.client.lobby

import net.minecraft.unmapped.C_18235233
import net.minecraft.unmapped.C_22168528
import net.minecraft.unmapped.C_53396390

private class AmbienceSound(id: C_22168528, private val loop: Boolean) : C_18235233(id) {
    /**
     * gain and ended are never changed here; whoever holds the sound sets them, and this class
     * only reports them through its overrides.
     */
    var gain = 0f
    var ended = false

    /** live fade multiplier; null falls back to a constant 1 */
    var fade: (() -> Float)? = null

    // never drops below the lobby ambience's silent floor
    override fun m_92241271(): Float = (gain * (fade?.invoke() ?: 1f)).coerceAtLeast(0.0001f)

    override fun m_45462145(): Boolean = loop

    override fun m_85273192(): C_53396390.C_94767121 = C_53396390.C_94767121.f_76649173

    override fun m_54353806(): Boolean = ended

    override fun m_65302345() = Unit
}
