package gg.essential

import gg.essential.event.client.ReAuthEvent
import gg.essential.util.USession

/** Essential's event bus as AccountSwitchCompat finds it by name: keeps the sessions of the ReAuthEvents posted. */
object Essential {
    class Bus {
        val reauthenticated = ArrayList<USession>()
        fun post(event: Any) { if (event is ReAuthEvent) reauthenticated += event.session }
    }

    @JvmField
    val EVENT_BUS = Bus()
}
