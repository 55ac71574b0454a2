// Stand-in for Essential's additions to the multiplayer screen (another mod, not rebuilt; its classes load
// only while Essential is installed): its friends' worlds tab, chosen through EssentialConfig, needs
// Essential's servers, which this machine lacks, so the screen it adds to stays the game's own.
package gg.essential.gui.multiplayer

import net.fabricmc.loader.impl.launch.knot.ModStandIn

@ModStandIn("essential")
class EssentialMultiplayerGui
