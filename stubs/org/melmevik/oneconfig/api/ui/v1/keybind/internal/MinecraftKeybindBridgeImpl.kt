// Stand-in for OneConfig's bridge between the game's key mappings and its own chord keybinds (the
// maker's library, not served): a mapping rebound to a chord from the menu is mirrored by a
// keybind; a preview chord is shown while one is being recorded.
package org.melmevik.oneconfig.api.ui.v1.keybind.internal

import com.mojang.blaze3d.platform.InputConstants
import net.minecraft.client.KeyMapping
import net.minecraft.network.chat.Component
import org.melmevik.oneconfig.api.ui.v1.keybind.OneConfigKeybind

class MinecraftKeybindBridgeImpl private constructor() {
    private val binds = HashMap<String, OneConfigKeybind>()
    private var preview: Pair<String, OneConfigKeybind>? = null

    /** The chord mirroring [key], or null when the mapping is a plain single key. */
    fun bindFor(key: KeyMapping): OneConfigKeybind? = binds[key.name]

    fun setPreview(key: KeyMapping, keys: IntArray?, mouse: IntArray?) {
        preview = key.name to OneConfigKeybind(keys, mouse, 0)
    }

    fun clearPreview() {
        preview = null
    }

    /** The preview chord of [key] as text, keys then buttons joined by " + ". */
    fun previewFor(key: KeyMapping): Component? {
        val bind = preview?.takeIf { it.first == key.name }?.second ?: return null
        val parts = (bind.keyCodes ?: IntArray(0)).map { InputConstants.Type.KEYSYM.getOrCreate(it).displayName.string } +
            (bind.mouseBtns ?: IntArray(0)).map { InputConstants.Type.MOUSE.getOrCreate(it).displayName.string }
        return Component.literal(parts.joinToString(" + "))
    }

    /** Rebinds [key] to the chord of [keys] and [mouse]; with [mirror] the chord is kept for it. */
    fun menuRebind(key: KeyMapping, keys: IntArray?, mouse: IntArray?, mirror: Boolean) {
        if (mirror) binds[key.name] = OneConfigKeybind(keys, mouse, 0) else binds -= key.name
        preview = null
    }

    /** Drops the chords of mappings the game no longer has. */
    fun reconcile() {
        binds.keys.retainAll(KeyMapping.ALL.keys)
    }

    companion object {
        private val INSTANCE = MinecraftKeybindBridgeImpl()

        @JvmStatic
        fun instance(): MinecraftKeybindBridgeImpl? = INSTANCE
    }
}
