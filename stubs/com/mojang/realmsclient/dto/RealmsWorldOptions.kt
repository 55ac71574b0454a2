// Stand-in for the Realms client's world slot settings (host library, not rebuilt): the slot's game
// mode and its template image.
package com.mojang.realmsclient.dto

class RealmsWorldOptions(@JvmField var gameMode: Int = 0, @JvmField var templateImage: String? = null) {
    /** Intermediary names of [gameMode] and [templateImage]. */
    val field_22640: Int get() = gameMode
    val field_22643: String? get() = templateImage
}
