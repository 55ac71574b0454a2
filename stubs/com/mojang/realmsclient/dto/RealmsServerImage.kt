// Stand-in for the Realms client's realm image (host library, not rebuilt): the picture a realm
// carries in the realm list. The files name it by its intermediary names only (class_4888, whose
// variant class_4889 gives the image as Base64 text through comp_723).
package com.mojang.realmsclient.dto

sealed interface RealmsServerImage {
    /** An image given as Base64 text; null or empty when the realm has none. */
    data class Base64(val image: String?) : RealmsServerImage {
        /** Intermediary name of [image]. */
        fun comp_723(): String? = image
    }

    /** Intermediary name of [Base64], reached as `class_4888.class_4889`. */
    typealias class_4889 = Base64
}
