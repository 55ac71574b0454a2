// Stand-in for Minecraft's packet buffer (host class, not rebuilt): bytes written at the end and
// read from a cursor, as a packet body on the wire.
package net.minecraft.network

class FriendlyByteBuf(bytes: ByteArray = ByteArray(0)) {
    private var data = bytes.copyOf()
    private var size = bytes.size
    private var reader = 0

    fun readableBytes(): Int = size - reader

    fun writeBytes(bytes: ByteArray): FriendlyByteBuf {
        if (size + bytes.size > data.size) data = data.copyOf(maxOf(data.size * 2, size + bytes.size))
        bytes.copyInto(data, size)
        size += bytes.size
        return this
    }

    fun readBytes(into: ByteArray): FriendlyByteBuf {
        require(into.size <= readableBytes()) { "Not enough bytes in the buffer" }
        data.copyInto(into, 0, reader, reader + into.size)
        reader += into.size
        return this
    }

    /** Intermediary names of writeBytes, readBytes and skipping [count] unread bytes. */
    fun method_52983(bytes: ByteArray): FriendlyByteBuf = writeBytes(bytes)
    fun method_52979(into: ByteArray): FriendlyByteBuf = readBytes(into)
    fun method_52994(count: Int): FriendlyByteBuf = readBytes(ByteArray(count))

    /** The unread bytes, as they go on the wire. */
    fun toByteArray(): ByteArray = data.copyOfRange(reader, size)
}
