package org.melmevik.polyplus.client.lobby

import net.minecraft.class_1102
import net.minecraft.class_1113
import net.minecraft.class_1117
import net.minecraft.class_2960

/**
 * A lobby track, tied to nothing in the level. It plays until [ended] is set.
 *
 * [fade], when set, scales the final volume each frame; [gain] is the volume before the fade.
 */
internal class AmbienceSound(id: class_2960, private val loop: Boolean) :
    class_1102(id, AMBIENCE_SOURCE, class_1113.method_43221()), class_1117 {

    /**
     * Starts at 0, so a new track reports only the 0.0001 floor until the owner raises it.
     */
    var gain = 0f
    var ended = false
    var fade: (() -> Float)? = null

    // Clamped just above zero, so even a muted track reports a volume.
    override fun method_4781(): Float = (gain * (fade?.invoke() ?: 1f)).coerceAtLeast(0.0001f)

    override fun method_4786(): Boolean = loop

    override fun method_4787(): Boolean = true

    override fun method_4777(): class_1113.class_1114 = class_1113.class_1114.field_5478

    override fun method_4785(): Boolean = true

    override fun method_16896() {}

    /**
     * Nothing but [ended] stops a track early; a non-looping track may still end on its own.
     */
    override fun method_4793(): Boolean = ended
}
