/*
 * Puts a lobby state into Picture Mode's static client field while that field is empty, and later
 * removes only that same object. The field and the state object are looked up and built once, on
 * the first call to either method. swapIn must run before swapOut, because swapOut only clears the
 * field when it still holds the object swapIn put there.
 */
package org.melmevik.polyplus.compat

import java.lang.reflect.Field
import org.apache.logging.log4j.LogManager

/**
 * Gives Picture Mode's client a fresh state for the lobby while it has none, and clears that
 * state again afterwards.
 */
public object PictureModeCompat {
    private const val CLIENT = "mod.icanttellyou.picturemode.client.PictureModeClient"
    private const val STATE = "mod.icanttellyou.picturemode.client.PictureModeState"

    private val hook = ReflectiveHook(LogManager.getLogger("PolyPlus/PictureModeCompat"))
    private val installed: Boolean by lazy { Mods.loaded("picturemode") }

    private var lookedUp = false
    private var field: Field? = null
    private var lobbyState: Any? = null

    private fun field(): Field? {
        if (lookedUp) return field
        // The flag is set before any lookup, so a missing class or a constructor that throws is
        // not retried on later calls.
        lookedUp = true
        val client = Reflect.find(CLIENT) ?: return null
        val state = Reflect.find(STATE) ?: return null
        lobbyState = state.getConstructor().newInstance()
        field = Reflect.declared(client, "state")
        return field
    }

    @JvmStatic
    public fun swapIn() {
        if (!installed || hook.broken) return
        hook.attempt("Could not give Picture Mode a state for the lobby", Unit) {
            val target = field() ?: return@attempt
            // The field is static, so it is read and written with a null receiver. A state Picture
            // Mode already holds is left untouched.
            if (target.get(null) == null) target.set(null, lobbyState)
        }
    }

    @JvmStatic
    public fun swapOut() {
        if (!installed || hook.broken) return
        hook.attempt("Could not clear the lobby's Picture Mode state", Unit) {
            val target = field() ?: return@attempt
            val state = lobbyState ?: return@attempt
            // Identity comparison leaves any state Picture Mode set in the meantime in place.
            if (target.get(null) === state) target.set(null, null)
        }
    }
}
