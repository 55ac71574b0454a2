/*
 * Contract a direct-join dialog uses to prefill, validate, join or cancel.
 */
package org.melmevik.polyplus.client.gui.screens.world

interface DirectJoinDraft {

    val lastAddress: String

    fun isValid(address: String): Boolean

    fun join(address: String)

    fun cancel()
}
