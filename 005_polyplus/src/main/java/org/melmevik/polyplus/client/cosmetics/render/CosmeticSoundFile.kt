/*
 * Wraps one cosmetic sound path as a supplier that builds a new sound object for that path on
 * every call.
 */
package org.melmevik.polyplus.client.cosmetics.render

import net.minecraft.unmapped.C_13152511
import net.minecraft.unmapped.C_22168528
import net.minecraft.unmapped.C_29682944

/** Supplies the sound for a cosmetic sound file. */
internal class CosmeticSoundFile(private val file: C_22168528) : C_29682944<C_13152511> {
    fun m_86658146(): Int = 1

    override fun m_31395348(): C_13152511 = C_13152511(file, 1.0, 1.0, false)
}
