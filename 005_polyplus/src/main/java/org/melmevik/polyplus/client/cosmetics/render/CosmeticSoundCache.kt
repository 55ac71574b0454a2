package org.melmevik.polyplus.client.cosmetics.render

import java.util.function.BooleanSupplier
import net.minecraft.unmapped.C_22168528

/** A sound cache that can drop a cosmetic sound file's entry. */
interface CosmeticSoundCache {

    /** Detaches the cached sound for [path]. */
    fun `polyplus$detach`(path: C_22168528): BooleanSupplier?
}
