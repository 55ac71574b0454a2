// Stand-in for OneConfig's version-neutral input key (the maker's library, not served): a key or
// mouse button as a type and a GLFW code.
package org.melmevik.oneconfig.internal.legacy

object InputConstants {
    enum class Type { KEYSYM, SCANCODE, MOUSE }

    data class Key(val type: Type, val value: Int)
}
