// Stand-in for blaze3d's blend function (host class, not rebuilt; no GL here): source and destination
// factors for colour and alpha.
package com.mojang.blaze3d.pipeline

data class BlendFunction(val sourceColor: String, val destColor: String, val sourceAlpha: String, val destAlpha: String) {
    companion object {
        /** Additive: the source adds onto what is drawn. */
        @JvmField
        val LIGHTNING = BlendFunction("SRC_ALPHA", "ONE", "SRC_ALPHA", "ONE")

        @JvmField
        val TRANSLUCENT = BlendFunction("SRC_ALPHA", "ONE_MINUS_SRC_ALPHA", "ONE", "ONE_MINUS_SRC_ALPHA")
    }
}
