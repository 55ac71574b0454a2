/*
 * Fabric pre-launch hook: calls PolyPlusSentry's markGameThread, then initialize, then applies
 * ModConfigDefaults, in that order.
 */
package org.melmevik.polyplus

import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint
import org.melmevik.polyplus.client.PolyPlusSentry
import org.melmevik.polyplus.compat.ModConfigDefaults

class PolyPlusPreLaunch : PreLaunchEntrypoint {
    override fun onPreLaunch() {
        PolyPlusSentry.markGameThread()
        PolyPlusSentry.initialize()
        ModConfigDefaults.apply()
    }
}
