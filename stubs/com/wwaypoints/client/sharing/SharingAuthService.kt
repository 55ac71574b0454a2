// Stand-in for the wWaypoints mod's sharing subscription (another mod, not served; a billing
// service): no one here has paid for sharing.
package com.wwaypoints.client.sharing

class SharingAuthService private constructor() {
    class Snapshot(private val paid: Boolean) {
        fun paid(): Boolean = paid
    }

    fun snapshot(): Snapshot = Snapshot(false)

    companion object {
        private val INSTANCE = SharingAuthService()

        @JvmStatic
        fun get(): SharingAuthService = INSTANCE
    }
}
