package dynamic_fps.impl

/** Dynamic FPS's entry class as DynamicFpsCompat finds it by name: counts the status re-evaluations asked for. */
object DynamicFPSMod {
    var statusChanges = 0

    @JvmStatic
    fun onStatusChanged(userInitiated: Boolean) {
        statusChanges++
    }
}
