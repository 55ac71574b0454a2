// Stand-in for Essential's settings (another mod, not served; its classes load only while Essential is
// installed): the multiplayer screen's tab to show next, kept for the run.
package gg.essential.config

import net.fabricmc.loader.impl.launch.knot.ModStandIn

@ModStandIn("essential")
object EssentialConfig {
    var currentMultiplayerTab = 0
}
