// Stand-in for WaveyCapes' mod support (another mod, not served): what a mod answers about a player's
// cape.
package dev.tr7zw.waveycapes.support

import dev.tr7zw.transition.mc.entitywrapper.PlayerWrapper

interface ModSupport {
    fun shouldBeUsed(player: PlayerWrapper): Boolean
}
