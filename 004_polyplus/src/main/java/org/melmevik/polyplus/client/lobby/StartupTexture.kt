/*
 * Loads texture contents on request by opening the stream from openArt at the stored path,
 * building a class_1011 from it and returning it with fixed true, true settings.
 */
package org.melmevik.polyplus.client.lobby

import net.minecraft.class_1011
import net.minecraft.class_10537
import net.minecraft.class_10539
import net.minecraft.class_1084
import net.minecraft.class_2960
import net.minecraft.class_3300

/** A texture whose image is read through [openArt] from [path]. */
internal class StartupTexture(
    id: class_2960,
    private val path: String,
) : class_10537(id) {
    override fun method_65809(resourceManager: class_3300): class_10539 {
        // use closes the stream after method_4309 returns or throws, so no stream stays open past
        // this call.
        val native: class_1011 = openArt(path).use { class_1011.method_4309(it) }
        return class_10539(native, class_1084(true, true))
    }
}
