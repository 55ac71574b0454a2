// Stand-in for the Realms client's service failure (host library, not rebuilt): the error the
// service answered with.
package com.mojang.realmsclient.exception

import com.mojang.realmsclient.client.RealmsError

class RealmsServiceException(@JvmField val realmsError: RealmsError) : Exception(realmsError.errorMessage().string) {
    /** Intermediary name of [realmsError]. */
    val field_36320: RealmsError get() = realmsError
}
