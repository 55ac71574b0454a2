// Stand-in for Minecraft's packet codec (host class, not rebuilt): writes a value to a buffer and
// reads it back.
package net.minecraft.network.codec

interface StreamCodec<B, V> {
    fun encode(buf: B, value: V)

    fun decode(buf: B): V

    fun interface Encoder<B, V> {
        fun encode(buf: B, value: V)
    }

    fun interface Decoder<B, V> {
        fun decode(buf: B): V
    }

    companion object {
        @JvmStatic
        fun <B, V> of(encoder: Encoder<B, V>, decoder: Decoder<B, V>): StreamCodec<B, V> = object : StreamCodec<B, V> {
            override fun encode(buf: B, value: V) = encoder.encode(buf, value)

            override fun decode(buf: B): V = decoder.decode(buf)
        }

        /** Intermediary name of [of]. */
        @JvmStatic
        fun <B, V> method_56437(encoder: Encoder<B, V>, decoder: Decoder<B, V>): StreamCodec<B, V> = of(encoder, decoder)
    }
}
