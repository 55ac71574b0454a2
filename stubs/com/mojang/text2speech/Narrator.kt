// Stand-in for Mojang's text-to-speech library (host library, not rebuilt). This machine has no
// speech engine, so the narrator it gives is never active and says nothing.
package com.mojang.text2speech

interface Narrator {
    fun say(msg: String, interrupt: Boolean)

    /** Speaks at [volume]; an engine without volume says it as it is. */
    fun say(msg: String, interrupt: Boolean, volume: Float) = say(msg, interrupt)

    fun clear()

    fun active(): Boolean

    fun destroy()

    companion object {
        @JvmStatic
        fun getNarrator(): Narrator = object : Narrator {
            override fun say(msg: String, interrupt: Boolean) {}

            override fun clear() {}

            override fun active(): Boolean = false

            override fun destroy() {}
        }
    }
}
