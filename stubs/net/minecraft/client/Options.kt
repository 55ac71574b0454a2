// Stand-in for Minecraft's options (host class, not rebuilt): the frame-rate limit, and whether a
// key binding is held.
package net.minecraft.client

class Options {
    var framerateLimit = 120

    companion object {
        /** The slider's top, which means no limit. */
        const val UNLIMITED_FRAMERATE = 260

        /** Whether [binding]'s key is held; an unbound key never is. */
        @JvmStatic
        fun isKeyDown(binding: KeyMapping): Boolean = binding.getKeyCode() != 0 && binding.isDown()

        /** Legacy (hashed) name of [isKeyDown]. */
        @JvmStatic
        fun m_40094820(binding: KeyMapping): Boolean = isKeyDown(binding)
    }
}
