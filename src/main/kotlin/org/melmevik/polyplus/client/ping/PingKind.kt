package org.melmevik.polyplus.client.ping

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The kinds of ping. The serial names are the wire names, so renaming them
 * changes the serialized form.
 */
@Serializable
enum class PingKind {
    /**
     * These lowercase strings are what gets written and read, so changing one breaks compatibility
     * with peers using the old name.
     */
    @SerialName("go")
    GO,

    @SerialName("enemy")
    ENEMY,

    @SerialName("look")
    LOOK,

    @SerialName("loot")
    LOOT,

    @SerialName("danger")
    DANGER,
}
