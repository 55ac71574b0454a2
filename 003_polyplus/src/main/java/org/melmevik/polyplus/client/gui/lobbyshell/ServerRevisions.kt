package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import net.minecraft.class_642
import java.util.WeakHashMap

/**
 * A server's revision: a counter per [class_642] that is bumped whenever it
 * changes, so observers can recompose.
 */
object ServerRevisions {

    /**
     * Weak keys let a counter go once nothing else holds its server data; a counter starts at 0 on
     * first use.
     */
    private val states = WeakHashMap<class_642, MutableIntState>()

    private fun state(data: class_642) = states.getOrPut(data) { mutableIntStateOf(0) }

    fun of(data: class_642): Int = state(data).intValue

    fun bump(data: class_642) {
        val state = state(data)
        state.intValue = state.intValue + 1
    }
}
