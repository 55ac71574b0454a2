// Stand-in for authlib's profile lookup result (Mojang's account library, not served by a
// registry): the profile the session server answered with.
package com.mojang.authlib.yggdrasil

import com.mojang.authlib.GameProfile

class ProfileResult(val profile: GameProfile) {
    /** The record accessor form, as the Realms callers read it. */
    fun profile(): GameProfile = profile
}
