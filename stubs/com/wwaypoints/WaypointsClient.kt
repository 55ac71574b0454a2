// Stand-in for the wWaypoints mod's client entry (another mod, not served): its toggle-sneak
// setting.
package com.wwaypoints

object WaypointsClient {
    @Volatile
    private var toggleSneak = false

    @JvmStatic
    fun isToggleSneakEnabled(): Boolean = toggleSneak

    @JvmStatic
    fun setToggleSneakEnabled(enabled: Boolean) {
        toggleSneak = enabled
    }
}
