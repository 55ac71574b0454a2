// Stand-in for the wWaypoints mod's server-controllable features (another mod, not served): each
// is one bit of a disabled mask.
package com.wwaypoints.protocol

enum class WaypointsFeature {
    WAYPOINTS,
    SHARING,
    SNEAK_MODIFICATIONS,
    SIGN_MODIFICATIONS;

    fun mask(): Int = 1 shl ordinal
}
