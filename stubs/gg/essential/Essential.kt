// Stand-in for the Essential mod's entry and event bus (another mod, not served; its connection is to
// a server this machine lacks): on each ReAuthEvent posted to the bus, Essential signs in again as
// the event's session, kept here in order. It runs only when installed (its fabric.mod.json loaded),
// so a bus of Essential that isn't installed hears nothing.
package gg.essential

import gg.essential.event.client.ReAuthEvent
import gg.essential.util.USession
import net.fabricmc.loader.api.FabricLoader

object Essential {
    class Bus {
        val reauthenticated = ArrayList<USession>()

        fun post(event: Any) {
            if (event is ReAuthEvent && FabricLoader.getInstance().isModLoaded("essential")) reauthenticated += event.session
        }
    }

    @JvmField
    val EVENT_BUS = Bus()
}
