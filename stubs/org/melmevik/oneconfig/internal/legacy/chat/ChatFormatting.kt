// Stand-in for OneConfig's legacy chat colours (the maker's library, not served): the colours the
// mod's messages use, as Minecraft's section-sign codes.
package org.melmevik.oneconfig.internal.legacy.chat

enum class ChatFormatting(val code: Char) {
    GREEN('a'),
    RED('c'),
}
