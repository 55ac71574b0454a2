package org.melmevik.polyplus.client.lobby

import net.minecraft.unmapped.C_38554624

/** Looks up translated lobby text. */
object LobbyI18n {
    /**
     * The arguments are spread into the lookup call unchanged, in the order given.
     */
    operator fun get(key: String, vararg args: Any): String =
        C_38554624.m_54126296(key, *args)
}
