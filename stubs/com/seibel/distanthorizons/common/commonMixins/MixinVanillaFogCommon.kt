// Stand-in for Distant Horizons' own hook on the game's fog (another mod, not served): whether vanilla fog
// gives way to the LODs' fog; it does only where LODs are drawn, and none are here.
package com.seibel.distanthorizons.common.commonMixins

class MixinVanillaFogCommon {
    fun cancelFog(): Boolean = false
}
