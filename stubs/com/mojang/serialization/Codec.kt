// Stand-in for DataFixerUpper's codec type (Mojang library, not on Maven Central): encodes a value
// to a format's data ([encodeStart]) and decodes it back ([parse]).
package com.mojang.serialization

interface Codec<A> {
    fun <T> encodeStart(ops: DynamicOps<T>, input: A): DataResult<T>

    fun <T> parse(ops: DynamicOps<T>, input: T): DataResult<A>
}
