// Stand-in for the Realms client's error answer (host library, not rebuilt): an HTTP-like status
// code and a message.
package com.mojang.realmsclient.client

import net.minecraft.network.chat.Component

class RealmsError(private val errorCode: Int, private val message: String) {
    fun errorCode(): Int = errorCode

    fun errorMessage(): Component = Component.literal(message)

    /** Intermediary names of [errorCode] and [errorMessage]. */
    fun method_21037(): Int = errorCode()
    fun method_52657(): Component = errorMessage()
}
